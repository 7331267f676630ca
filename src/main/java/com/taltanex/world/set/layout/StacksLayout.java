/*
 * Fills a level with rows of shelving. Every period = aisle + 1 blocks in z there is one shelf row
 * and aisle blocks of walkway, and shelf() decides for each column whether that row is solid
 * there. shape() pours the ground, a ceiling at 64 + h + 1, and shelf columns with wall partitions
 * every 5 in x. decorate() then adds lamps along the aisle centre, optional props and crates, and
 * random gaps, and it places the shelf blocks itself when the shelf state has a block entity.
 * anchor() returns an aisle spot inside a cross aisle.
 */
package com.taltanex.world.set.layout;

import com.taltanex.core.ModBlocks;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class StacksLayout extends Layout {

    private final int h;
    private final int aisle;
    private final int period;
    private final boolean crates;
    private final BlockState floor, shelf, wall, ceiling, light, accent;

    public StacksLayout(SetSpec spec) {
        super(spec);
        h = spec.i("height", 7);
        aisle = spec.i("aisle", 2);
        // With the default aisle of 2, the period is 3, so rows with z mod 3 == 2 are shelves and
        // rows at 0 and 1 are walkway.
        period = aisle + 1;
        crates = spec.b("crates");
        floor = pal("floor", Blocks.f_50741_.m_49966_());
        shelf = pal("shelf", Blocks.f_50078_.m_49966_());
        wall = pal("wall", Blocks.f_50741_.m_49966_());
        ceiling = pal("ceiling", Blocks.f_50745_.m_49966_());
        light = pal("light", Blocks.f_50681_.m_49966_());
        accent = pal("accent", Blocks.f_50087_.m_49966_());
    }

    /** Shelf rows every period, broken by a cross aisle every 50 blocks and a two-block gap per 14-block segment. */
    private boolean shelf(int x, int z) {
        // A shelf row is only the last position in each period.
        if (mod(z, period) != aisle) return false;
        // The first three blocks of every 50 in x form a cross aisle with no shelf.
        if (mod(x, 50) < 3) return false;
        int row = floorDiv(z, period);
        int seg = floorDiv(x, 14);
        // The gap position is picked per row and per 14-block segment, and blocks gap and gap + 1
        // stay open; a gap of 5 leaves x mod 14 values 5 and 6 clear.
        int gap = range(row, seg, 1, 0, 12);
        return mod(x, 14) != gap && mod(x, 14) != gap + 1;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        ground(col, floor, floor);
        col[64 + h + 1] = ceiling;
        if (shelf(x, z)) {
            // When the shelf state has a block entity, this pass fills with wall instead, and
            // decorate() later overwrites it with the real shelf.
            fill(col, 65, 64 + h, shelf.m_155947_() ? wall : shelf);
            // decorate() skips these columns through its mod(x, 5) != 0 test, so partitions keep
            // wall all the way up.
            if (mod(x, 5) == 0) fill(col, 65, 64 + h, wall); // upright partitions
        }
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // aisle / 2 is the aisle centre; with aisle 2 that is z mod 3 == 1.
                boolean inAisle = !shelf(x, z) && mod(z, period) == aisle / 2;
                if (inAisle && mod(x, 7) == 3 && unit(x, z, 2) > 0.15) {
                    // The lantern property is set to true only when the palette light has it, so
                    // any other light state is placed unchanged.
                    d.lamp(x, 64 + h, z, light.m_61138_(LanternBlock.f_153459_)
                            ? light.m_61124_(LanternBlock.f_153459_, true) : light);
                }
                // Props go in the aisle row just before a shelf row (aisle - 1, with a shelf at z
                // + 1), and only where unit is below 0.025.
                if (crates && !shelf(x, z) && mod(z, period) == aisle - 1 && shelf(x, z + 1)
                        && unit(x, z, 8) < 0.025) {
                    prop(d, x, z);
                }
                if (shelf(x, z) && mod(x, 5) != 0) {
                    // A crate can only top the last shelf block before a break, meaning there is
                    // no shelf at x + 1.
                    boolean crate = crates && !shelf(x + 1, z) && unit(x, z, 4) < 0.5;
                    // A gap clears y 66 and 67 and leaves the bottom block at 65 in place.
                    boolean gap = unit(x, z, 6) < 0.05;
                    // Block-entity shelves can't be placed in the column pass, so they are set here.
                    boolean poured = !shelf.m_155947_();
                    // Checks run in order, so gap air wins over a crate. Columns already poured in
                    // shape() are only touched for gaps and crates.
                    for (int y = 65; y <= 64 + h; y++) {
                        if (gap && (y == 66 || y == 67)) d.set(x, y, z, AIR);
                        else if (crate && y == 64 + h) d.set(x, y, z, accent);
                        else if (!poured) d.set(x, y, z, shelf);
                    }
                }
            }
        }
    }

    /** Places one of a few props in the aisle beside a shelf row. */
    private void prop(Deco d, int x, int z) {
        // Results 0 to 3 pick a single prop; any other result falls to default, which stacks two
        // blocks at y 65 and 66.
        switch (range(x, z, 9, 0, 4)) {
            case 0 -> d.set(x, 65, z, ModBlocks.MANNEQUIN.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_,
                            unit(x, z, 10) < 0.5 ? Direction.EAST : Direction.WEST));
            case 1 -> d.set(x, 65, z, Blocks.f_50087_.m_49966_()
                    .m_61124_(ChestBlock.f_51478_, Direction.NORTH));
            case 2 -> d.set(x, 65, z, Blocks.f_50247_.m_49966_());
            case 3 -> d.set(x, 65, z, Deco.stairs(Blocks.f_50269_.m_49966_(),
                    unit(x, z, 11) < 0.5 ? Direction.EAST : Direction.WEST, false));
            default -> {
                d.set(x, 65, z, Blocks.f_50618_.m_49966_());
                d.set(x, 66, z, Blocks.f_50681_.m_49966_());
            }
        }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        // x snaps to one past the start of its 50-block strip, inside the open cross aisle, and z
        // snaps to the aisle centre of its period. With aisle 2, x 123 and z 10 give (101, 65,
        // 10).
        return new BlockPos(floorDiv(x, 50) * 50 + 1, 65, floorDiv(z, period) * period + aisle / 2);
    }
}
