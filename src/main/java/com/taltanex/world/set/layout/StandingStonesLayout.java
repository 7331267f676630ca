/*
 * Lays open ground with a mixed surface and sparse single blocks on top of it. Each feature
 * becomes a ring of stone pillars, sometimes with a centre block and candles. Ring size, radius,
 * and each pillar's height and block mix come from unit and range keyed on the feature point sx,
 * sz.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class StandingStonesLayout extends OpenGround {

    public static final String KIND = "standing_stones";
    public static final boolean LEVEL = true;

    private final BlockState stone = Blocks.f_50069_.m_49966_();
    private final BlockState moss = Blocks.f_50079_.m_49966_();

    public StandingStonesLayout(SetSpec spec) {
        super(spec, 24, 0.5);
    }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        // The alternate surface block is used only where unit falls below 0.1.
        col[64] = unit(x, z, 2) < 0.1 ? Blocks.f_50546_.m_49966_() : Blocks.f_50440_.m_49966_();
        if (unit(x, z, 3) < 0.05) col[65] = Blocks.f_50035_.m_49966_();
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        // The pillar count is 7 plus a pick from range(sx, sz, 4, 0, 4).
        int n = 7 + range(sx, sz, 4, 0, 4);
        // The radius is 5 plus up to 2 scaled from unit.
        double rad = 5 + unit(sx, sz, 5) * 2;
        for (int k = 0; k < n; k++) {
            // Pillars sit at even angles. With n 8 and rad 6, pillar k 1 is at π/4, offset
            // round(4.24) = 4 in both x and z.
            double a = 2 * Math.PI * k / n;
            int px = x + (int) Math.round(Math.cos(a) * rad);
            int pz = z + (int) Math.round(Math.sin(a) * rad);
            // Mixing sx * 13 + k into the key gives each pillar its own height pick, starting from
            // 2.
            int h = 2 + range(sx * 13 + k, sz, 6, 0, 2);
            for (int y = 1; y <= h; y++) {
                // Moss or stone is picked per block from px and y alone, so two pillars at the
                // same x share a pattern.
                d.set(px, 64 + y, pz, unit(px, y, 7) < 0.4 ? moss : stone);
            }
        }
        if (unit(sx, sz, 8) < 0.5) {
            d.set(x, 65, z, Blocks.f_50405_.m_49966_());
            // Candles are considered only when the centre block was placed, and go one block east
            // of it.
            if (unit(sx, sz, 9) < 0.4) Props.candles(d, x + 1, 65, z, 2);
        }
    }
}
