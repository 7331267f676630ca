// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Templates by id, kept in memory and saved to / read from &lt;generated&gt;/&lt;ns&gt;/structures/&lt;path&gt;.nbt. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final File generatedDir;

    public StructureTemplateManager(File generatedDir) { this.generatedDir = generatedDir; }

    private File file(ResourceLocation id) {
        return new File(generatedDir, id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt");
    }

    public StructureTemplate m_230359_(ResourceLocation id) {
        return m_230407_(id).orElseGet(() -> {
            StructureTemplate t = new StructureTemplate();
            templates.put(id, t);
            return t;
        });
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        StructureTemplate t = templates.get(id);
        // Only the generated folder is read; the game's manager also looks in mod resources and
        // data packs.
        if (t == null && generatedDir != null && file(id).exists()) {
            try {
                CompoundTag tag = NbtIo.m_128937_(file(id));
                t = new StructureTemplate();
                t.m_74638_(BuiltInRegistries.f_256975_.m_255303_(), tag);
                templates.put(id, t);
            } catch (IOException e) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(t);
    }

    /** Writes the template to its file; false when there is no such template or no folder. */
    public boolean m_230416_(ResourceLocation id) {
        StructureTemplate t = templates.get(id);
        if (t == null || generatedDir == null) return false;
        File f = file(id);
        f.getParentFile().mkdirs();
        try {
            NbtIo.m_128944_(t.m_74618_(new CompoundTag()), f);
            return true;
        } catch (IOException e) {
            // Throws, where the game's manager returns false on a failed write.
            throw new UncheckedIOException(e);
        }
    }
}
