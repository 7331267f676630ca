// Stand-in for Minecraft 1.20.1 (net.minecraft.Util): the game is not served here; written from the mod's calls.
package net.minecraft;

public final class Util {
    private Util() {}

    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }
}
