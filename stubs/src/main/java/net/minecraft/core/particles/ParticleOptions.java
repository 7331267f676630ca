// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.ParticleOptions): the game is not served here; written from the mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
