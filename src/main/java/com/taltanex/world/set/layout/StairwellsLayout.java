/*
 * Builds a grid of rooms on RoomGrid, each using one palette floor, wall and ceiling. furnish
 * gives each room a six-step stair run along z, a rail beside it and a light set by Bits.hang at
 * the room centre. A per-room pick decides whether the stairs hug the low-x side or the high-x
 * side, and a few rooms also get a figure. The landmark is a four-step flight climbing toward -z
 * to a platform with a framed door.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class StairwellsLayout extends RoomGrid {

    public static final String KIND = "stairwells";
    public static final boolean LEVEL = true;

    private final BlockState floor = pal("floor", Blocks.f_50745_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50049_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());
    private final BlockState stair = Blocks.f_50373_.m_49966_();
    private final BlockState rail = Blocks.f_50483_.m_49966_();
    private final BlockState light = pal("light", Blocks.f_50681_.m_49966_());

    public StairwellsLayout(SetSpec spec) {
        super(spec, 9, 6, 3);
    }

    @Override
    protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }

    @Override
    protected BlockState wall(int rx, int rz, int kind, int x, int z) { return wall; }

    @Override
    protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        boolean flip = u(rx, rz, 2) < 0.5;
        // The stair column is one block in from x0 or two in from the cell's far edge. The rail
        // sits on its inner side, so with x0 10 and cell 9 an unflipped room gives sx 17 and rail
        // 16.
        int sx = flip ? x0 + 1 : x0 + cell - 2;
        int rail = flip ? sx + 1 : sx - 1;
        for (int i = 0; i < 6; i++) {
            // Step i moves one block toward -z from z0 + cell - 2. Its column is filled with floor
            // up to 64 + i and topped by a north-facing stair at 65 + i.
            int z = z0 + cell - 2 - i;
            for (int y = 0; y <= i; y++) {
                d.set(sx, 65 + y, z, y == i ? Deco.stairs(stair, Direction.NORTH, false) : floor);
            }
            // Rails climb with the steps at 66 + i for the first five. Step 0 also gets one at 65,
            // so the foot has rail at both 65 and 66.
            if (i < 5) d.set(rail, 66 + i, z, this.rail);
            if (i == 0) d.set(rail, 65, z, this.rail);
        }
        // The light goes at 64 + height, at the cell centre in x and one block past the centre in
        // z.
        Bits.hang(d, x0 + cell / 2, 64 + height, z0 + cell / 2 + 1, 1, light);
        // Only rooms with u below 0.04 get a figure, which faces south at the room's first row in
        // z.
        if (u(rx, rz, 3) < 0.04) {
            Bits.figure(d, x0 + cell / 2, 65, z0 + 1, Direction.SOUTH, d.random);
        }
    }

    /** A short flight of stairs up to a framed door. */
    @Override
    public boolean landmark(Stagecraft s) {
        BlockState st = Blocks.f_50373_.m_49966_();
        BlockState pl = Blocks.f_50745_.m_49966_();
        for (int i = 0; i < 4; i++) {
            // For step i at z = i - 1 the riser is filled up to 2 - i and topped by a stair at 3 -
            // i. Stair heights therefore drop 3, 2, 1, 0 from z -1 to z 2.
            s.fill(-1, 0, i - 1, 1, 3 - i - 1, i - 1, pl);
            s.fill(-1, 3 - i, i - 1, 1, 3 - i, i - 1, Stagecraft.stairs(st, Direction.NORTH, false));
        }
        // This platform fills z -3 and -2 up to y 3 behind the top step, so the door at y 4 stands
        // on it. It is framed by posts at x -2 and 2 and a lintel at y 7.
        s.fill(-1, 0, -3, 1, 3, -2, pl);
        s.fill(-2, 4, -3, -2, 7, -3, Blocks.f_50049_.m_49966_());
        s.fill(2, 4, -3, 2, 7, -3, Blocks.f_50049_.m_49966_());
        s.fill(-2, 7, -3, 2, 7, -3, Blocks.f_50049_.m_49966_());
        s.door(0, 4, -3);
        return true;
    }
}
