// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_, f_83916_;
    public int f_83917_, f_83918_;
    public final boolean f_83919_;
    public int f_83920_;
    private final float[] clearChannels = {1, 1, 1, 0};

    protected RenderTarget(boolean useDepth) { this.f_83919_ = useDepth; }

    public void m_83941_(int w, int h, boolean onOsx) { f_83915_ = f_83917_ = w; f_83916_ = h; f_83918_ = h; }
    public void m_83930_() {}
    public void m_83931_(float r, float g, float b, float a) { clearChannels[0] = r; clearChannels[1] = g; clearChannels[2] = b; clearChannels[3] = a; }
    public void m_83947_(boolean setViewport) {}
    /**
     * Always 0 here; the game returns its colour texture's GL id.
     */
    public int m_83975_() { return 0; }
}
