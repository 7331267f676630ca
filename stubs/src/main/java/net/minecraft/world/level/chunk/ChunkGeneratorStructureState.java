// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.chunk;

/** Structure placement state of a generator for a world seed (no structures are placed here). */
public class ChunkGeneratorStructureState {
    private final long seed;

    public ChunkGeneratorStructureState(long seed) { this.seed = seed; }

}
