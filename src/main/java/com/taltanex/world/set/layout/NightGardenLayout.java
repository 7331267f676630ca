/*
 * Builds open ground on OpenGround. surface sets each column's top block, with seeded chances of a
 * variant block and of a block above it. feature turns each spot into either a lamppost or a
 * straight hedge with a short return. The hedge block is always a persistent leaves state, so
 * placed hedges do not decay.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The night garden: open lawn with hedge walls and the occasional lamppost.
 */
public class NightGardenLayout extends OpenGround {

    public static final String KIND = "night_garden";
    public static final boolean LEVEL = true;

    private final BlockState hedge;
    private final BlockState lawn;
    private final BlockState light;

    public NightGardenLayout(SetSpec spec) {
        super(spec, 10, 0.9);
        // The palette wall is used only if it is a leaves block.
        BlockState wall = pal("wall", Blocks.f_50055_.m_49966_());
        // Hedges must be persistent leaves so they never decay; fall back if the palette gave something else.
        this.hedge = wall.m_60734_() instanceof LeavesBlock
                ? wall.m_61124_(LeavesBlock.f_54419_, true)
                : Blocks.f_50051_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        // The lawn is fixed and does not come from the palette.
        this.lawn = Blocks.f_50440_.m_49966_();
        this.light = pal("light", Blocks.f_50682_.m_49966_());
    }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        // About 10% of columns (salt 2) get the variant top block.
        col[64] = unit(x, z, 2) < 0.10 ? Blocks.f_152544_.m_49966_() : lawn;
        // An independent 8% draw (salt 3) puts a block on top of the ground.
        if (unit(x, z, 3) < 0.08) col[65] = Blocks.f_50034_.m_49966_();
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        // turn gives each spot its own hedge direction.
        Direction facing = turn(sx, sz);
        // About 12% of spots get a lamppost; the early return means they get no hedge.
        if (unit(sx, sz, 4) < 0.12) {
            // Sometimes a lamppost instead of a hedge
            Bits.lampPost(d, x, 65, z, 3, Bits.b(Blocks.f_244641_),
                    light);
            return;
        }
        // A straight hedge through the spot
        int len = 3 + range(sx, sz, 5, 0, 2);
        // side is derived from facing and is used only for the return at one end.
        Direction side = facing.m_122427_();
        // The hedge is centred on (x, z) with 2 * len + 1 three-high columns; if the range draw
        // gives 2, len = 5 and 11 columns are placed.
        for (int i = -len; i <= len; i++) {
            Bits.column(d, x + facing.m_122429_() * i,
                    65, z + facing.m_122431_() * i, 3, hedge);
        }
        // A short return at one end
        for (int i = 1; i <= 2; i++) {
            // The return starts from the i = len end and goes one and two blocks along side.
            Bits.column(d, x + facing.m_122429_() * len + side.m_122429_() * i,
                    65, z + facing.m_122431_() * len + side.m_122431_() * i, 3, hedge);
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        BlockState h = Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        // Two hedge walls, x -5..-1 and 1..5, overlap at x = ±1 with the lintel above. The door
        // column at x = 0 stays open from y = 0 to 2.
        s.fill(-5, 0, 0, -1, 3, 1, h);
        s.fill(1, 0, 0, 5, 3, 1, h);
        s.fill(-1, 3, 0, 1, 4, 1, h);
        s.fill(-1, 0, -1, 1, 3, -1, h);
        // A post three blocks high and a lamp on top, at x = -3 and at x = 3, two blocks in front
        // at z = 3.
        for (int a : new int[]{-3, 3}) {
            s.fill(a, 0, 3, a, 2, 3, Blocks.f_244641_.m_49966_());
            s.put(a, 3, 3, Blocks.f_50682_.m_49966_());
        }
        s.door(0, 0, 0);
        return true;
    }
}
