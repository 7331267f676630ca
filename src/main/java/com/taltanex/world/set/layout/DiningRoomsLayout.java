package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dining rooms: a long table set for a meal in every room, two wall
 * papers alternating room to room, and a chair at the head of every
 * table. One lamp hangs over each table.
 */
public class DiningRoomsLayout extends RoomGrid {
    public static final String KIND = "dining_rooms";
    public static final boolean LEVEL = true;

    private final BlockState floor = pal("floor", Blocks.f_50745_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50301_.m_49966_());
    private final BlockState wall2 = pal("wall2", Blocks.f_50299_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());

    /**
     * Cell 9; the other two arguments go to RoomGrid unchanged.
     */
    public DiningRoomsLayout(SetSpec spec) { super(spec, 9, 4, 3); }

    /**
     * Two kinds, so wall() alternates the two papers between rooms.
     */
    @Override protected int kinds() { return 2; }
    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }
    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) {
        return kind == 0 ? wall : wall2;
    }
    @Override protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // The table runs down the room's middle column.
        int mid = x0 + c / 2;

        // A long table with candles on every other place and chairs along both sides.
        for (int z = z0 + 2; z <= z0 + c - 3; z++) {
            d.set(mid, 65, z, Bits.topSlab(Blocks.f_50403_));
            // Even offsets from the wall get a three-candle cluster, odd ones a place setting.
            if ((z - z0) % 2 == 0)
                d.set(mid, 66, z, Blocks.f_152482_.m_49966_()
                        .m_61124_(CandleBlock.f_152791_, true)
                        .m_61124_(CandleBlock.f_152790_, 3));
            else
                d.set(mid, 66, z, Blocks.f_50336_.m_49966_());
            d.set(mid - 2, 65, z, Bits.chair(Blocks.f_50373_, Direction.EAST));
            d.set(mid + 2, 65, z, Bits.chair(Blocks.f_50373_, Direction.WEST));
        }
        // The head chair sits in the row just before the table starts.
        d.set(mid, 65, z0 + 1, Bits.chair(Blocks.f_50373_, Direction.SOUTH));
        // Keyed on the room index so the same room always has or lacks a sitter.
        if (u(rx, rz, 3) < 0.35) Bits.sitter(d, mid, 65, z0 + 1, Direction.SOUTH);

        // Rarely, a figure stands at the foot of the table.
        if (u(rx, rz, 4) < 0.05)
            Bits.figure(d, mid - 3, 65, z0 + c - 2, Direction.NORTH, d.random);

        // One lamp over the table.
        Bits.hang(d, mid, 64 + height, z0 + c / 2, 1, Blocks.f_50681_.m_49966_());

        // Sometimes a note on the wall.
        if (u(rx, rz, 5) < 0.1)
            Props.note(d, x0, 66, z0 + 2, Direction.EAST, new String[]{"SIT DOWN", "", "YOUR FOOD", "IS COLD"});
    }

    /** A walled room with two posts outside and the head of a table inside. */
    @Override public boolean landmark(Stagecraft s) {
        BlockState w = Blocks.f_50301_.m_49966_();
        // The room, its roof and two posts.
        s.box(-5, 0, -6, 5, 4, 0, w);
        s.fill(-6, 5, -7, 6, 5, 2, Blocks.f_50745_.m_49966_());
        for (int x : new int[]{-5, 5}) s.fill(x, 0, 2, x, 4, 2, Blocks.f_50483_.m_49966_());
        // Head of table with its chair and lamp.
        s.fill(-4, 1, 0, -2, 2, 0, Blocks.f_50185_.m_49966_());
        s.fill(-4, 0, -3, -2, 0, -3, Bits.topSlab(Blocks.f_50403_));
        s.put(-3, 1, -3, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
        // The chair faces south toward the front wall, one block in front of the table end.
        s.put(-3, 0, -2, Stagecraft.stairs(Blocks.f_50373_.m_49966_(), Direction.SOUTH, false));
        s.put(-3, 3, -3, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        s.door(1, 0, 0);
        return true;
    }
}
