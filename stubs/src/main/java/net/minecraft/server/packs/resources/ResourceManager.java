// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManager): the game is not served here; written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Resource files by id (assets/&lt;namespace&gt;/&lt;path&gt;). */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);

    default Resource m_215593_(ResourceLocation id) throws FileNotFoundException {
        return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** Reads assets from the class path (the mod jar and the game's own files in it). */
    static ResourceManager classpath(String root) {
        return id -> {
            String path = root + "/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = ResourceManager.class.getClassLoader();
            if (cl.getResource(path) == null) return Optional.empty();
            ClassLoader loader = cl;
            return Optional.of(new Resource(() -> {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null) throw new FileNotFoundException(path);
                return in;
            }));
        };
    }
}
