// Stand-in for Minecraft 1.20.1 (net.minecraft.stats.StatFormatter): the game is not served here; written from the mod's calls.
package net.minecraft.stats;

public interface StatFormatter {
    StatFormatter f_12873_ = Integer::toString;

    String m_12882_(int value);
}
