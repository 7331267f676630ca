package com.taltanex.world.set.layout.kit;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Small shared pieces drawn into a {@link Deco}: block states, posts, lamps,
 * hangings, seats and figures.
 * <p>
 * The block theme enters only through the blocks and states the caller hands in.
 */
public final class Bits {

    private Bits() { }

    public static BlockState b(final Block block) {
        return block.m_49966_();
    }

    /** A bare chair: the stair, facing {@code looking} (the seat faces back). */
    public static BlockState chair(final Block stairs, final Direction looking) {
        // A stair's facing points at its back, so the opposite of looking makes the seat face the
        // given way.
        return Deco.stairs(stairs.m_49966_(), looking.m_122424_(), false);
    }

    public static BlockState topSlab(final Block slab) {
        final BlockState s = slab.m_49966_();
        // Blocks without a slab type property are returned unchanged.
        return s.m_61138_(SlabBlock.f_56353_)
                ? s.m_61124_(SlabBlock.f_56353_, SlabType.TOP) : s;
    }

    /** A trapdoor set in the top half of its block. */
    public static BlockState lidOpen(final Block trapdoor) {
        return trapdoor.m_49966_()
                .m_61124_(TrapDoorBlock.f_57515_, Half.TOP);
    }

    /** A bare table: only the top slab is placed. */
    public static void table(final Deco d, final int x, final int y, final int z,
                              final Block post,
                              final Block slab) {
        d.set(x, y, z, topSlab(slab));
    }

    /** A vertical run of {@code h} blocks starting at {@code y0}. */
    public static void column(final Deco d, final int x, final int y0, final int z,
                              final int h, final BlockState state) {
        // Writes nothing when h is zero or less.
        for (int y = y0; y < y0 + h; y++) d.set(x, y, z, state);
    }

    /** A light on top of a post; lanterns are set standing rather than hanging. */
    public static void lampPost(final Deco d, final int x, final int y, final int z,
                                 final int h, final BlockState post, final BlockState light) {
        column(d, x, y, z, h, post);
        // Only lanterns have the hanging property switched off; any other light keeps its own
        // state.
        d.set(x, y + h, z, light.m_61138_(LanternBlock.f_153459_)
                ? light.m_61124_(LanternBlock.f_153459_, false) : light);
    }

    /** A hanging lantern on a short chain from {@code top}. */
    public static void hang(final Deco d, final int x, final int top, final int z,
                            final int len, final BlockState thing) {
        // The chain runs down from top for len blocks, and the hung thing goes just below the last
        // link.
        for (int i = 0; i < len; i++) {
            d.set(x, top - i, z, Blocks.f_50184_.m_49966_()
                    .m_61124_(ChainBlock.f_55923_, Direction.Axis.Y));
        }
        d.set(x, top - len, z, thing.m_61138_(LanternBlock.f_153459_)
                ? thing.m_61124_(LanternBlock.f_153459_, true) : thing);
    }

    /** A skull one block above {@code y}, facing {@code looking}. */
    public static void sitter(final Deco d, final int x, final int y, final int z, final Direction looking) {
        d.set(x, y + 1, z, Props.skull(looking));
    }

    /** A figure at the given spot, turned toward {@code looking}. */
    public static void figure(final Deco d, final int x, final int y, final int z,
                              final Direction looking, final RandomSource r) {
        // The direction passes on as a yaw angle.
        Props.figure(d, x, y, z, looking.m_122435_(), r);
    }

    /** A cardinal direction chosen by hash, fixed by position. */
    public static Direction dir(final long h) {
        // floorMod keeps negative hashes in 0..3, so every hash value maps to a direction.
        return Direction.m_122407_(Math.floorMod(h, 4));
    }
}
