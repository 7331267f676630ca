// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.NoiseColumn): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A column of block states starting at minY, as a generator describes it before the chunk exists. */
public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) { this.minY = minY; this.column = column; }

    public BlockState m_183556_(int y) {
        int i = y - minY;
        // A null entry also gives air here; the game returns whatever the array holds, null
        // included.
        return i < 0 || i >= column.length || column[i] == null ? Blocks.f_50016_.m_49966_() : column[i];
    }
}
