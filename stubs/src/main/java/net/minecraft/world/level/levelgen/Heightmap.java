// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.Heightmap): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** A chunk's height map: a view of the column tops the chunk keeps from its stored blocks. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) { this.chunk = chunk; this.type = type; }

    /** Called after a block is set; true if that block is now the column's top of this kind. */
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        // Removing the top block gives false here; Minecraft's update also reports a lowered top.
        return type.matches(state) && m_64242_(x, z) == y + 1;
    }

    /** The first y above the highest block of this kind in column (x, z) of the chunk. */
    public int m_64242_(int x, int z) { return chunk.top(type, x, z); }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;


        /** Whether a block counts for this kind of height map. */
        public boolean matches(BlockState s) {
            if (s.m_60795_()) return false;
            if (this == WORLD_SURFACE || this == WORLD_SURFACE_WG) return true;
            boolean blocks = !s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
            if (this == OCEAN_FLOOR || this == OCEAN_FLOOR_WG) return blocks;
            if (this == MOTION_BLOCKING_NO_LEAVES && s.m_60734_() instanceof LeavesBlock) return false;
            return blocks || !s.m_60819_().m_76178_();
        }
    }
}
