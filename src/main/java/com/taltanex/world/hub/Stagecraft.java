package com.taltanex.world.hub;

import com.taltanex.world.set.Hash;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import org.jetbrains.annotations.Nullable;

/**
 * Drawing tools for a building type, writing into one {@link Plan} in its local coordinates, with
 * block choices taken from the stage's set where it names them.
 */
public final class Stagecraft { private final com.taltanex.world.hub.Plan plan; @Nullable private final SetSpec spec; private final long h;

    /**
     * Every drawing call writes into this one Plan; h seeds all random choices.
     */
    Stagecraft(com.taltanex.world.hub.Plan plan, @Nullable SetSpec spec, long h) { this.plan = plan; this.spec = spec; this.h = h; }

    public void put(int x, int y, int z, BlockState s) { plan.put(x, y, z, s); }

    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) { plan.fill(x0, y0, z0, x1, y1, z1, s); }

    public void clear(int x0, int y0, int z0, int x1, int y1, int z1) { plan.clear(x0, y0, z0, x1, y1, z1); }

    /** A hollow box: walls, floor and lid, with the inside cleared. */
    public void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) { fill(x0, y0, z0, x1, y1, z1, s); clear(x0 + 1, y0 + 1, z0 + 1, x1 - 1, y1 - 1, z1 - 1); }

    public void door(int x, int y, int z) { plan.door(x, y, z); }

    /** Already placed on this plan. */
    public boolean has(int x, int y, int z) { return plan.has(x, y, z); }

    /** Deterministic, 0..1, from the stage hash and {@code k}. */
    public double unit(int k) { return Hash.unit(h, k, 7L, 3L); }
    /**
     * Same seed as unit, so equal k gives matching choices across calls and rebuilds.
     */
    public int range(int k, int lo, int hi) { return Hash.range(h, k, 7L, 3L, lo, hi); }

    /**
     * The set's block for {@code role}, unchecked; {@code def} when there is no set or it names none.
     */
    public BlockState raw(String role, BlockState def) { return spec == null ? def : spec.block(role, def); }

    /**
     * {@link #raw} for what a building is made of: falls back to {@code def} unless the block is a
     * solid full cube that neither falls nor has a block entity.
     */
    public BlockState solid(String role, BlockState def) {
        BlockState s = raw(role, def);
        // Falling blocks would drop, and block-entity blocks are placed without their data, so
        // these fall back to def.
        return !full(s) || s.m_60734_() instanceof FallingBlock || s.m_155947_() ? def : leafy(s);
    }

    /** Leaves made persistent so they do not decay. */
    private static BlockState leafy(BlockState s) {
        // Only leaves with the persistent property are changed; without it they would decay once
        // placed with no logs nearby.
        return s.m_60734_() instanceof LeavesBlock && s.m_61138_(LeavesBlock.f_54419_)
                ? s.m_61124_(LeavesBlock.f_54419_, true) : s;
    }

    /**
     * The set's light block; falls back to {@code def} unless it emits light and has no block entity.
     */
    public BlockState light(BlockState def) {
        BlockState s = raw("light", def);
        // Light blocks need not be full cubes, so only light level and block entity are checked.
        return s.m_60791_() > 0 && !s.m_155947_() ? s : def;
    }

    /** Stairs turned to face {@code facing} and set top or bottom; other blocks unchanged. */
    public static BlockState stairs(BlockState base, Direction facing, boolean top) {
        // Lets a set name a non-stair block for a stair role without failing.
        if (!(base.m_60734_() instanceof StairBlock)) return base;
        return base.m_61124_(StairBlock.f_56841_, facing).m_61124_(StairBlock.f_56842_, top ? Half.TOP : Half.BOTTOM);
    }

    /** Renders as a solid full cube. */
    private static boolean full(BlockState s) { return s.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_); }

    public static BlockState air() { return Blocks.f_50016_.m_49966_(); }
}
