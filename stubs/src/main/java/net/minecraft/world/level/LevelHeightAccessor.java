// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelHeightAccessor): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();
    int m_141937_();

    default int m_151558_() { return m_141937_() + m_141928_(); }
    default int m_151560_() { return m_141937_() >> 4; }
    default int m_151561_() { return ((m_151558_() - 1) >> 4) + 1; }
    default int m_151559_() { return m_151561_() - m_151560_(); }
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); }
    default boolean m_151570_(BlockPos p) { return m_151562_(p.m_123342_()); }
    default int m_151564_(int y) { return (y >> 4) - m_151560_(); }
}
