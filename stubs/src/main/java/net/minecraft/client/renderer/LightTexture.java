// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LightTexture): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public static final int f_173040_ = 0xF000F0;

    public static int m_109885_(int block, int sky) { return block << 4 | sky << 20; }
    @Override public void close() {}
}
