package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;
import com.taltanex.world.set.layout.kit.Bits;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Rows of waiting-room chairs under ceiling lamps, with the odd "now serving" sign. */
public class WaitingRowsLayout extends Aisles {
    public static final String KIND = "waiting_rows";
    public static final boolean LEVEL = true;
    private final BlockState floor, ceiling;

    public WaitingRowsLayout(SetSpec spec) {
        super(spec, 1, 3, 15, 4);
        floor = pal("floor", Blocks.f_50498_.m_49966_());
        ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
    }

    /**
     * Chairs face across the rows, so they turn with the orientation of the aisles.
     */
    private Direction faces() { return alongX ? Direction.NORTH : Direction.WEST; }

    @Override protected BlockState floor(int x, int z) { return floor; }
    @Override protected BlockState ceiling(int x, int z) { return ceiling; }

    /** A chair on the floor of each row, nothing stacked above it. */
    @Override protected BlockState stack(int x, int y, int z, int row) {
        return y == 0 ? Bits.chair(Blocks.f_50668_, faces()) : null;
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // About 8% of run cells get a seated figure, at the same height as the chairs.
                if (inRun(x, z) && unit(x, z, 3L) < 0.08) Bits.sitter(d, x, 65, z, faces());
                // ceiling lamps over the aisles, some of them flickering
                if (mod(along(x, z), 10) == 5 && mod(across(x, z), pitch()) == 2)
                    d.lamp(x, 64 + height + 1, z, unit(x, z, 4L) < 0.3 ? flicker()
                        : Blocks.f_50386_.m_49966_());
                // a numbered sign at the end of some rows
                if (serving(x, z))
                    Props.note(d, x, 67, z, faces().m_122424_(),
                        new String[]{"NOW SERVING", "", String.valueOf(range(x, z, 6L, 1, 99)), ""});
                // the sign hangs on a board 3 wide, floor to ceiling, in the row's line: the wall
                // Next's hatch is in
                for (int k = -1; k <= 1; k++)
                    if (alongX ? serving(x + k, z + 1) : serving(x + 1, z + k))
                        for (int y = 65; y <= 64 + height; y++) d.set(x, y, z, ceiling);
            }
    }

    /** Whether a "now serving" sign hangs at this column, just past the end of its row. */
    private boolean serving(int x, int z) {
        return mod(along(x, z), 30) == 15 && mod(across(x, z), pitch()) == run && unit(x, z, 5L) < 0.4;
    }
}
