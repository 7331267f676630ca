// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.PostChain): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private int width, height;
    private float time;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name) throws IOException {
        this.screenTarget = screenTarget; this.name = name;
        this.width = screenTarget.f_83915_; this.height = screenTarget.f_83916_;
    }

    public void m_110025_(int w, int h) { width = w; height = h; }
    public void m_110023_(float partialTick) { time += partialTick; }
    @Override public void close() {}
}
