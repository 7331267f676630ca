// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.NativeImage): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int w, int h, boolean calloc) { width = w; height = h; pixels = new int[w * h]; }

    public int m_84985_(int x, int y) { return pixels[y * width + x]; }
    /** Reads the bound GL texture into this image; there is no GL here, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {}
    @Override public void close() {}
}
