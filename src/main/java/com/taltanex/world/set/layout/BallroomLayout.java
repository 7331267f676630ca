package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A high hall of gold-banded pillars and chandeliers over a chequered floor. */
public class BallroomLayout extends PillarHall {

    public static final String KIND = "ballroom";
    public static final boolean LEVEL = true;

    private final BlockState a = Blocks.f_50742_.m_49966_(), b = Blocks.f_50745_.m_49966_();
    private final BlockState gold = Blocks.f_50074_.m_49966_();
    private final BlockState ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());

    /**
     * Height 8 leaves a 4-block drop for the chandelier chain, since it hangs height minus 4.
     */
    public BallroomLayout(SetSpec spec) {
        // lofty, with room for the chandeliers to hang
        super(spec, 12, 8, 1);
    }

    @Override
    protected BlockState floor(int x, int z) {
        // a chequerboard of 2x2 squares
        return mod(floorDiv(x, 2) + floorDiv(z, 2), 2) == 0 ? a : b;
    }

    @Override
    protected BlockState pillar(int x, int y, int z) {
        // gold bands at the foot and the top
        return y == 65 || y == 64 + height ? gold : Blocks.f_50283_.m_49966_();
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        return ceiling;
    }

    @Override
    protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // a chandelier hung from the ceiling at the bay centre, with a lit candle beside it
        int cx = x0 + size / 2, cz = z0 + size / 2;
        Bits.hang(d, cx, 64 + height, cz, height - 4, Blocks.f_50141_.m_49966_());
        // y 68 is the fourth block above the floor at 64.
        d.set(cx + 1, 68, cz, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));

        // a pair of guests facing each other
        if (unit(bx, bz, 2) < 0.35) {
            // Facing is fixed per bay, and the second guest stands one step ahead looking back.
            Direction f = Bits.dir(bx * 7L + bz);
            Bits.figure(d, cx - 2, 65, cz + 2, f, d.random);
            Bits.figure(d, cx - 2 + f.m_122429_(), 65, cz + 2 + f.m_122431_(), f.m_122424_(), d.random);
        }
        // a chair set back by the wall
        if (unit(bx, bz, 3) < 0.4) d.set(x0 + 1, 65, z0 + size - 2, Bits.chair(Blocks.f_50270_, Direction.EAST));
    }
}
