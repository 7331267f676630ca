// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkAccess): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16-wide column of sections holding block states, block entities and light sources. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    protected final LevelChunkSection[] f_187612_;
    protected final Map<BlockPos, BlockEntity> f_187610_ = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Set<BlockPos> lights = new HashSet<>();
    private final int[][] tops = new int[Heightmap.Types.values().length][];
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        f_187604_ = pos;
        f_187611_ = height;
        f_187612_ = new LevelChunkSection[height.m_151559_()];
        for (int i = 0; i < f_187612_.length; i++) f_187612_[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() { return f_187604_; }
    @Override public int m_141928_() { return f_187611_.m_141928_(); }
    @Override public int m_141937_() { return f_187611_.m_141937_(); }
    public LevelChunkSection m_183278_(int index) { return f_187612_[index]; }
    public int m_151566_(int sectionY) { return sectionY - m_151560_(); }

    @Override public BlockState m_8055_(BlockPos pos) { return getAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return f_187610_.get(pos); }

    public BlockState getAt(int x, int y, int z) {
        if (m_151562_(y)) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        return f_187612_[m_151564_(y)].m_62982_(x & 15, y & 15, z & 15);
    }

    /** Stores a state; returns the previous one. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (m_151562_(y)) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        BlockState old = f_187612_[m_151564_(y)].m_62986_(x & 15, y & 15, z & 15, state);
        int col = (z & 15) << 4 | (x & 15);
        for (Heightmap.Types t : Heightmap.Types.values()) {
            int[] top = tops[t.ordinal()];
            if (top == null || top[col] == Integer.MIN_VALUE) continue;
            if (t.matches(state)) { if (y + 1 > top[col]) top[col] = y + 1; }
            else if (y + 1 == top[col]) top[col] = Integer.MIN_VALUE;
        }
        BlockPos key = new BlockPos(x, y, z);
        if (state.m_60791_() > 0) lights.add(key); else lights.remove(key);
        if (old != state) unsaved = true;
        // Returns the old state even when it is the same as the new one, where the game's
        // LevelChunk returns null.
        return old;
    }

    /**
     * Stores the block entity under its position whatever block stands there; the game's
     * LevelChunk only stores it when the block has a block entity, and marks a replaced one
     * removed.
     */
    public void m_142169_(BlockEntity be) { f_187610_.put(be.m_58899_(), be); }
    /**
     * Drops the entry without marking the block entity removed, as the game's LevelChunk does.
     */
    public void m_8114_(BlockPos pos) { f_187610_.remove(pos); }
    public Set<BlockPos> lightSources() { return lights; }

    /** The first y above the highest block of the type's kind in column (x, z); kept up to date as blocks are set. */
    public int top(Heightmap.Types type, int x, int z) {
        int[] top = tops[type.ordinal()];
        if (top == null) { top = tops[type.ordinal()] = new int[256]; java.util.Arrays.fill(top, Integer.MIN_VALUE); }
        int col = (z & 15) << 4 | (x & 15);
        if (top[col] == Integer.MIN_VALUE) top[col] = scan(type, x, z);
        return top[col];
    }
    private int scan(Heightmap.Types type, int x, int z) {
        int wx = f_187604_.m_45604_() + (x & 15), wz = f_187604_.m_45605_() + (z & 15);
        for (int si = f_187612_.length - 1; si >= 0; si--) {
            if (f_187612_[si].m_188008_()) continue;
            int base = (si + m_151560_()) << 4;
            for (int y = base + 15; y >= base; y--) if (type.matches(getAt(wx, y, wz))) return y + 1;
        }
        return m_141937_();
    }

    public Heightmap m_6005_(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }

    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }
}
