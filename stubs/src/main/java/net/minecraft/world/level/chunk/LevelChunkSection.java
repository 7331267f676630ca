// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.LevelChunkSection): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states; unset cells read as air. */
public class LevelChunkSection {
    private BlockState[] states;
    /**
     * Only non-air blocks are counted; Minecraft's section also counts randomly ticking blocks and
     * fluids.
     */
    private int nonAir;

    public BlockState m_62982_(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        if (states == null) states = new BlockState[4096];
        int i = index(x, y, z);
        BlockState old = states[i] == null ? Blocks.f_50016_.m_49966_() : states[i];
        // Only plain air is left unset: other air-like states (cave air, an invisible vent) are kept.
        states[i] = state == Blocks.f_50016_.m_49966_() ? null : state;
        nonAir += (state.m_60795_() ? 0 : 1) - (old.m_60795_() ? 0 : 1);
        return old;
    }
    public boolean m_188008_() { return nonAir == 0; }
    public boolean m_63002_(Predicate<BlockState> test) {
        if (test.test(Blocks.f_50016_.m_49966_()) && nonAir < 4096) return true;
        if (states != null) for (BlockState s : states) if (s != null && test.test(s)) return true;
        return false;
    }
    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }
}
