// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.LegacyRandomSource): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The seeded 48-bit random, delegating to the util random's generator. */
public class LegacyRandomSource implements RandomSource {
    private final RandomSource r;

    public LegacyRandomSource(long seed) { r = RandomSource.m_216335_(seed); }

    @Override public void m_188584_(long seed) { r.m_188584_(seed); }
    @Override public int m_188502_() { return r.m_188502_(); }
    @Override public int m_188503_(int bound) { return r.m_188503_(bound); }
    @Override public long m_188505_() { return r.m_188505_(); }
    @Override public boolean m_188499_() { return r.m_188499_(); }
    @Override public float m_188501_() { return r.m_188501_(); }
    @Override public double m_188500_() { return r.m_188500_(); }
    @Override public double m_188583_() { return r.m_188583_(); }
}
