package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Small rooms with low doors, walls in one of four papers, and a few
 * pieces of furniture in the corners.
 */
public class DollhouseRoomsLayout extends RoomGrid {
    public static final String KIND = "dollhouse_rooms";
    public static final boolean LEVEL = true;

    private static final BlockState[] PAPER = {
            Blocks.f_50100_.m_49966_(),
            Blocks.f_50097_.m_49966_(),
            Blocks.f_50098_.m_49966_(),
            Blocks.f_50099_.m_49966_(),
    };
    private final BlockState floor = pal("floor", Blocks.f_50705_.m_49966_());

    /**
     * Cells of six; doorHeight below lowers doors to two.
     */
    public DollhouseRoomsLayout(SetSpec spec) { super(spec, 6, 2, 1); }

    @Override protected int kinds() { return 4; }
    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }
    /**
     * kinds() returns 4, matching the four entries of PAPER; a larger count would index past it.
     */
    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) { return PAPER[kind]; }
    @Override protected BlockState ceiling(int rx, int rz, int kind) {
        return Blocks.f_50041_.m_49966_();
    }
    @Override protected int doorHeight() { return 2; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // Furniture in three of the corners.
        d.set(x0, 65, z0, Blocks.f_50256_.m_49966_());
        d.set(x0 + c - 1, 65, z0, Blocks.f_50681_.m_49966_());
        d.set(x0 + c - 1, 65, z0 + c - 1, Blocks.f_50618_.m_49966_());
        // The fourth corner is left empty unless this roll places the skull and its stand.
        if (u(rx, rz, 3) < 0.2) { // sometimes a skull on a block in the fourth
            d.set(x0, 65, z0 + c - 1, Blocks.f_50041_.m_49966_());
            d.set(x0, 66, z0 + c - 1, Props.skull(Direction.EAST));
        }
        if (u(rx, rz, 4) < 0.25) Props.candles(d, x0 + c / 2 + 1, 65, z0 + 1, 1);
        if (u(rx, rz, 5) < 0.1)
            Props.note(d, x0 + c - 1, 66, z0 + 1, Direction.WEST, new String[]{"PLAY", "WITH ME", "", ""});
    }

    /** A tall papered room with a shelf inside and a skull on it. */
    @Override public boolean landmark(Stagecraft s) {
        BlockState w = Blocks.f_50100_.m_49966_();
        s.box(-4, 0, -6, 4, 7, 0, w);
        s.fill(-3, 3, -5, 3, 3, -1, Blocks.f_50705_.m_49966_()); // the shelf
        s.fill(-5, 8, -7, 5, 8, 1, Blocks.f_50301_.m_49966_());
        // Opens the whole front face of the box.
        s.fill(-4, 0, 0, 4, 7, 0, Stagecraft.air());
        s.fill(5, 0, 1, 5, 7, 7, w);
        // The skull sits on the shelf, within reach.
        s.put(-2, 4, -4, Props.skull(Direction.SOUTH));
        s.put(2, 0, -4, Blocks.f_50256_.m_49966_());
        // A wall panel behind the shelf.
        s.fill(-1, 1, -5, 1, 3, -5, w);
        // The door stands on the shelf level, one above the floor.
        s.door(0, 1, -4);
        return true;
    }
}
