// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.EffectInstance): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

/** A post effect program by name: keeps its uniforms (created on first use); running it draws nothing. */
public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /** Reads shaders/program/&lt;name&gt;.json and looks up the vertex and fragment files it names (nothing is compiled);
     *  a missing one throws, as in the game. */
    public EffectInstance(ResourceManager resources, String name) throws IOException {
        this.name = name;
        ResourceLocation id = new ResourceLocation(name);
        JsonObject program;
        try (Reader r = resources.m_215593_(new ResourceLocation(id.m_135827_(), "shaders/program/" + id.m_135815_() + ".json")).m_215508_()) {
            program = GsonHelper.m_13859_(r);
        }
        // "sobel" is the game's own, "taltanex:x" the mod's: each shader name carries its namespace.
        for (String[] s : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation f = new ResourceLocation(GsonHelper.m_13906_(program, s[0]));
            resources.m_215593_(new ResourceLocation(f.m_135827_(), "shaders/program/" + f.m_135815_() + s[1]));
        }
    }

    public String name() { return name; }
    /**
     * Any name gets a uniform that is kept here; the game gives a name it does not know a shared
     * dummy.
     */
    public AbstractUniform m_108960_(String uniform) { return uniforms.computeIfAbsent(uniform, Uniform::new); }
    public void m_108957_() {}
    public void m_108965_() {}
    @Override public void close() { uniforms.clear(); }
}
