/*
 * Lays flat open ground whose surface block sits at y 64 and may carry a noise-driven drift layer
 * at y 65. Drift is left off along wavy lines of footprints. Each scattered feature becomes either
 * a stacked figure with an optional face block and a side block, or a two-high column. The
 * landmark is a pad with a few small pieces and a door at its origin.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class SnowFieldLayout extends OpenGround {

    public static final String KIND = "snow_field";
    public static final boolean LEVEL = true;

    public SnowFieldLayout(SetSpec spec) {
        super(spec, 18, 0.5);
    }

    @Override
    protected BlockState fill() { return Blocks.f_50127_.m_49966_(); }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        col[64] = Blocks.f_50127_.m_49966_();
        // Noise is sampled on an 11-block scale and multiplied by 5. The int cast truncates toward
        // zero, so any value below 1, including all negative noise, gives no layer.
        int drift = (int) (noise(x / 11.0, z / 11.0) * 5.0);
        // Footprint lines recur every 60 blocks in z, and the +30 centres each band on a multiple
        // of 60: z from -30 to 29 is band 0, and z from 30 to 89 is band 1.
        int band = floorDiv(z + 30, 60);
        // The line's centre c swings up to 12 blocks either side of band * 60 along a sine with a
        // period of about 119 blocks in x. The band * 2.1 phase keeps neighbouring bands from
        // lining up.
        int c = band * 60 + (int) Math.round(12 * Math.sin(x / 19.0 + band * 2.1));
        // A print falls on every third x and alternates one block either side of c: x 0 is at c -
        // 1, x 3 at c + 1, and x 6 at c - 1.
        boolean print = mod(x, 3) == 0 && z == c + (mod(floorDiv(x, 3), 2) == 0 ? -1 : 1);
        if (drift > 0 && !print) {
            // Math.min caps the layer property at 4, so a drift of 5 still places 4.
            col[65] = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, Math.min(4, drift));
        }
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        Direction f = turn(sx, sz);
        if (unit(sx, sz, 3) < 0.65) {
            // Snow person.
            d.set(x, 65, z, Blocks.f_50127_.m_49966_());
            d.set(x, 66, z, Blocks.f_50127_.m_49966_());
            // Only when a second unit pick is below 0.2 does the top become a directional block
            // facing f; otherwise it matches the two blocks under it.
            d.set(x, 67, z, unit(sx, sz, 4) < 0.2
                    ? Blocks.f_50143_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_, f)
                    : Blocks.f_50127_.m_49966_());
            // The side block sits at y 66, one step from the figure in a direction derived from f.
            d.set(x + f.m_122427_().m_122429_(), 66, z + f.m_122427_().m_122431_(), Blocks.f_50479_.m_49966_());
        } else {
            // Features that fail the 0.65 test get a two-high column at y 65 and 66 instead.
            Bits.column(d, x, 65, z, 2, Bits.b(Blocks.f_50479_));
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // Stagecraft coordinates are relative to the landmark origin. This lays a 13 by 13 base at
        // y -1, then a 3 wide, 4 high slab at z -1 behind the door at 0, 0, 0, a row of layers at
        // x -2, and a three-high pillar at x 4 with a block beside it at x 3, y 1.
        s.fill(-6, -1, -6, 6, -1, 6, Blocks.f_50127_.m_49966_());
        s.fill(-1, 0, -1, 1, 3, -1, Blocks.f_50741_.m_49966_());
        s.fill(-2, 0, 1, -2, 0, 3, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 3));
        s.fill(4, 0, 3, 4, 2, 3, Blocks.f_50127_.m_49966_());
        s.put(3, 1, 3, Blocks.f_50479_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
