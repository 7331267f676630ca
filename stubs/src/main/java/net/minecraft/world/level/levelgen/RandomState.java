// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.RandomState): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen;

/** Per-level noise state made from the world seed. */
public final class RandomState {
    private final long seed;

    private RandomState(long seed) { this.seed = seed; }

    public static RandomState forSeed(long seed) { return new RandomState(seed); }
    public long seed() { return seed; }
}
