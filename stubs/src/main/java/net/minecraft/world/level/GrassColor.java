// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.GrassColor): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

/** Grass tint from temperature and downfall; interpolates between a few fixed corner colours (no colormap image here). */
public final class GrassColor {
    private GrassColor() {}

    public static int m_46415_(double temperature, double downfall) {
        double t = Math.max(0, Math.min(1, temperature)), d = Math.max(0, Math.min(1, downfall)) * t;
        int dry = 0xBFB755, wet = 0x47CD33, cold = 0x80B497;
        return mix(mix(cold, dry, t), wet, d);
    }
    private static int mix(int a, int b, double f) {
        int r = (int) Math.round(((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = (int) Math.round(((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bl = (int) Math.round((a & 255) * (1 - f) + (b & 255) * f);
        return (r << 16) | (g << 8) | bl;
    }
}
