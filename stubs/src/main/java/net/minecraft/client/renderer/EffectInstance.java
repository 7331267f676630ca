// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.EffectInstance): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post effect program by name: keeps its uniforms (created on first use); running it draws nothing. */
public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(ResourceManager resources, String name) { this.name = name; }

    public String name() { return name; }
    public AbstractUniform m_108960_(String uniform) { return uniforms.computeIfAbsent(uniform, Uniform::new); }
    public void m_108957_() {}
    public void m_108965_() {}
    @Override public void close() { uniforms.clear(); }
}
