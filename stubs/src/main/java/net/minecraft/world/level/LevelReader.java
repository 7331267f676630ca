// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelReader): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess m_6325_(int cx, int cz);
    int m_6924_(Heightmap.Types type, int x, int z);
    int m_45517_(LightLayer layer, BlockPos pos);
    int m_7445_();
    boolean m_5776_();
    Holder<Biome> m_204166_(BlockPos pos);
    /** Whether chunk (cx, cz) is there to read without making it. */
    boolean m_7232_(int cx, int cz);

    default ChunkAccess m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
    default boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }
    default int m_46849_(BlockPos pos, int darken) {
        return Math.max(m_45517_(LightLayer.BLOCK, pos), m_45517_(LightLayer.SKY, pos) - darken);
    }
    default int m_46803_(BlockPos pos) { return m_46849_(pos, m_7445_()); }
    /**
     * Only build height is checked here, not m_7232_; the game's method asks whether the chunk
     * holding pos is there, at any height.
     */
    default boolean m_46805_(BlockPos pos) { return !m_151570_(pos); }
}
