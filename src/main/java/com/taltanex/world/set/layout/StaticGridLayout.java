/*
 * Covers open ground with a surface block drawn from a six-entry array. Each feature becomes a
 * post with a side block, a top block and a cap, facing a chair or a rare figure three blocks out.
 * The landmark is a solid wall with a randomly patched front face, two caps and a cleared doorway.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class StaticGridLayout extends OpenGround {

    public static final String KIND = "static_grid";
    public static final boolean LEVEL = true;

    private static final BlockState[] SNOW = {
            Blocks.f_50542_.m_49966_(),
            Blocks.f_50498_.m_49966_(),
            Blocks.f_50497_.m_49966_(),
            Blocks.f_50505_.m_49966_(),
            Blocks.f_50506_.m_49966_(),
            Blocks.f_50513_.m_49966_()
    };

    public StaticGridLayout(SetSpec spec) {
        super(spec, 11, 0.4);
    }

    @Override
    protected BlockState fill() { return Blocks.f_50497_.m_49966_(); }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        // The index is unit * 6 truncated to 0 to 5, which relies on unit staying below 1.
        col[64] = SNOW[(int) (unit(x, z, 2) * SNOW.length)];
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        Direction f = turn(sx, sz);
        // Post with a block on one side and a cap on top.
        int h = 2 + range(sx, sz, 3, 0, 2);
        Bits.column(d, x, 65, z, h, Blocks.f_50505_.m_49966_());
        // The side block goes at the post's top level, one step along f.
        d.set(x + f.m_122429_(), 64 + h, z + f.m_122431_(),
                Blocks.f_152498_.m_49966_());
        // Where unit is below 0.6, the top of the post is swapped for a different block.
        d.set(x, 64 + h, z, unit(sx, sz, 4) < 0.6
                ? Blocks.f_50386_.m_49966_() : Blocks.f_50505_.m_49966_());
        d.set(x, 64 + h + 1, z, Blocks.f_152587_.m_49966_());

        // A chair or, rarely, a figure facing the post.
        if (unit(sx, sz, 5) < 0.3) {
            // The chair and the figure share the spot three blocks along f and use the same turned
            // facing. The figure only gets a chance when no chair is placed, at unit below 0.05.
            d.set(x + f.m_122429_() * 3, 65, z + f.m_122431_() * 3,
                    Bits.chair(Blocks.f_50269_, f.m_122424_()));
        } else if (unit(sx, sz, 6) < 0.05) {
            Bits.figure(d, x + f.m_122429_() * 3, 65, z + f.m_122431_() * 3, f.m_122424_(), d.random);
        }
    }

    /** A wall with a patchy front face, two caps on top and a doorway. */
    @Override
    public boolean landmark(Stagecraft s) {
        // This builds a solid block 11 wide, 9 high and 5 deep from z -4 to 0. The front face at z
        // 0 is then redone over x -4 to 4 and y 1 to 7, leaving a one-block border.
        s.fill(-5, 0, -4, 5, 8, 0, Blocks.f_50505_.m_49966_());
        s.fill(-4, 1, 0, 4, 7, 0, Blocks.f_50506_.m_49966_());
        for (int a = -4; a <= 4; a++) {
            for (int y = 1; y <= 7; y++) {
                // The keys a * 11 + y and a * 13 + y are distinct for each face cell because y
                // stays below 11. The skip test and the choice of block are therefore independent
                // picks.
                if (s.unit(a * 11 + y) >= 0.5) continue;
                s.put(a, y, 0, s.unit(a * 13 + y) < 0.5
                        ? Blocks.f_50497_.m_49966_() : Blocks.f_50498_.m_49966_());
            }
        }
        // Caps sit on the wall top at y 9, two blocks either side of centre, midway through the
        // depth at z -2.
        s.put(-2, 9, -2, Blocks.f_152587_.m_49966_());
        s.put(2, 9, -2, Blocks.f_152587_.m_49966_());
        // Clearing comes after the fills so the 3 wide, 3 high opening through z -1 and 0 is not
        // refilled before the door goes in.
        s.clear(-1, 0, -1, 1, 2, 0);
        s.door(0, 0, 0);
        return true;
    }
}
