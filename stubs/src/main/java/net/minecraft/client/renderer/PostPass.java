// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.PostPass): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Matrix4f;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    public final RenderTarget f_110058_;
    public final RenderTarget f_110059_;
    private Matrix4f shaderOrthoMatrix = new Matrix4f();
    private float lastTime;

    public PostPass(ResourceManager resources, String name, RenderTarget in, RenderTarget out) throws IOException {
        this.effect = new EffectInstance(resources, name);
        this.f_110058_ = in; this.f_110059_ = out;
    }

    public EffectInstance m_110074_() { return effect; }
    public void m_253214_(Matrix4f m) { shaderOrthoMatrix = m; }
    /** Runs the pass (draws nothing here; prints the program that ran). */
    public void m_110065_(float time) { lastTime = time; effect.m_108957_(); effect.m_108965_(); System.out.println("[post] " + effect.name()); }
    @Override public void close() { effect.close(); }
}
