// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.ParticleType): the game is not served here; written from the mod's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

}
