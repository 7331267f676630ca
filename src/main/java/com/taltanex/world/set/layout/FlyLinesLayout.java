package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pillared hall under a fly grid. Each bay holds a painted flat on lines, hung pieces
 * or a figure, with a hook on its edge; the floor has trapdoors in rows. The landmark is a stage.
 */
public class FlyLinesLayout extends PillarHall {
    public static final String KIND = "fly_lines";
    public static final boolean LEVEL = true;

    private static final BlockState[] PAINT = {
            Blocks.f_50105_.m_49966_(), Blocks.f_50107_.m_49966_(),
            Blocks.f_50106_.m_49966_(), Blocks.f_50102_.m_49966_(),
            Blocks.f_50103_.m_49966_()};

    private final BlockState floor = pal("floor", Blocks.f_50741_.m_49966_());
    private final BlockState pillar = Blocks.f_50004_.m_49966_();
    private final BlockState grid = Blocks.f_50403_.m_49966_();

    public FlyLinesLayout(SetSpec spec) {
        // Bay size 10 and height 14 go to PillarHall; height becomes the inherited field used for
        // the grid top.
        super(spec, 10, 14, 1);
    }


    @Override protected BlockState floor(int x, int z) {
        // Trapdoors run down the middle line of each 10-wide bay at every fourth z.
        return mod(x, 10) == 5 && mod(z, 4) == 0 ? Blocks.f_50742_.m_49966_() : floor;
    }

    @Override protected BlockState pillar(int x, int y, int z) { return pillar; }

    @Override protected BlockState ceiling(int x, int z) { return grid; }   // the fly grid

    /** Dresses one bay: a painted flat, a hung piece or a figure, plus a hook on the edge. */
    @Override protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // The grid is at 64 + height, so lines stop one below it.
        int top = 64 + height;
        double r = unit(bx, bz, 2);
        if (r < 0.55) {                                                 // a painted flat across the bay
            boolean alongX = unit(bx, bz, 3) < 0.5;
            // range is inclusive here, so PAINT.length - 1 keeps the index inside the array.
            BlockState paint = PAINT[range(bx, bz, 4, 0, PAINT.length - 1)];
            // The flat's five-block face starts at 67, 68 or 69, leaving the floor at 65..66
            // clear.
            int bottom = 67 + range(bx, bz, 5, 0, 2);
            for (int i = 1; i < size - 1; i++) {
                // The flat runs along x or z through the bay's middle, skipping the first and last
                // block of the bay.
                int x = alongX ? x0 + i : x0 + size / 2, z = alongX ? z0 + size / 2 : z0 + i;
                for (int y = bottom; y <= bottom + 4; y++) d.set(x, y, z, paint);
                // Only the two end columns of the flat get lines, from just above the paint up to
                // the grid.
                if (i == 1 || i == size - 2)                            // lines up to the grid
                    for (int y = bottom + 5; y < top; y++) d.set(x, y, z, Blocks.f_50184_.m_49966_());
            }
        } else if (r < 0.75) {                                          // a hung piece
            // The length passed is height - 5, so the piece hangs from the grid down to about five
            // above the floor.
            Bits.hang(d, x0 + size / 2, top, z0 + size / 2, top - 64 - 5, Blocks.f_50106_.m_49966_());
        } else if (r < 0.85) {
            Bits.hang(d, x0 + size / 2, top, z0 + size / 2, top - 64 - 4, Blocks.f_50141_.m_49966_());
            d.set(x0 + size / 2 + 1, 67, z0 + size / 2, Blocks.f_152482_.m_49966_()
                    .m_61124_(CandleBlock.f_152791_, true));
        } else if (r < 0.9) {                                           // a figure
            Bits.figure(d, x0 + size / 2, 65, z0 + size / 2, Bits.dir(bx * 5L + bz), d.random);
        }
        // a hook just west of the bay's corner
        d.set(x0 - 1, 66, z0, Blocks.f_50266_.m_49966_().m_61124_(
                TripWireHookBlock.f_57667_, Direction.SOUTH));
    }

    /** The stage landmark. */
    @Override public boolean landmark(Stagecraft s) {
        // the proscenium column and its lines
        s.fill(-1, 0, -1, 1, 9, -1, Blocks.f_50004_.m_49966_());
        for (int y = 10; y <= 14; y++) s.put(0, y, -1, Blocks.f_50184_.m_49966_());
        // backdrop at the rear
        s.fill(-4, 0, -3, 4, 5, -3, Blocks.f_50105_.m_49966_());
        s.fill(-4, 0, -2, -4, 3, -2, Blocks.f_50106_.m_49966_());
        // the stage floor
        s.fill(-2, -1, -1, 2, -1, 3, Blocks.f_50741_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
