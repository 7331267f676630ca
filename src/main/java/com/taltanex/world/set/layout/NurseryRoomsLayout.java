package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A nursery: a grid of small rooms, each with a crib, a few toys, a chair and
 * sometimes a candle or a skull - and, rarely, a figure.
 */
public class NurseryRoomsLayout extends RoomGrid {

    public static final String KIND = "nursery_rooms";
    public static final boolean LEVEL = true;

    private static final BlockState[] WALLS = {Blocks.f_50293_.m_49966_(),
            Blocks.f_50290_.m_49966_(), Blocks.f_50291_.m_49966_(),
            Blocks.f_50287_.m_49966_()};
    /** Toys stacked in a corner of each room. */
    private static final BlockState[] TOYS = {Blocks.f_50504_.m_49966_(),
            Blocks.f_50501_.m_49966_(), Blocks.f_50494_.m_49966_(),
            Blocks.f_50495_.m_49966_()};

    private final BlockState floor;

    public NurseryRoomsLayout(SetSpec spec) {
        super(spec, 7, 3, 1);
        // Only the floor comes from the palette; walls, ceiling and furniture are fixed regardless
        // of the spec.
        this.floor = pal("floor", Blocks.f_50742_.m_49966_());
    }

    @Override
    protected int kinds() { return 4; }

    @Override
    protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }

    @Override
    protected BlockState wall(int rx, int rz, int kind, int x, int z) {
        // Indexed by room kind, so WALLS needs one entry per kind: kinds() returning more than
        // four would overrun it.
        return WALLS[kind];
    }

    @Override
    protected BlockState ceiling(int rx, int rz, int kind) {
        return Blocks.f_50542_.m_49966_();
    }

    @Override
    protected int doorHeight() { return 2; }

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        // All furniture stands on y 65, the first block above a floor at 64.
        int c = cell, y = 65;
        // A crib against one wall: the middle framed by its rails
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                // Of the three crib columns the first and last are rails and only the middle one
                // is the bed.
                boolean rail = (i == 0 || i == 2);
                d.set(x0 + 1 + i, y, z0 + 1 + j, rail ? Blocks.f_50303_.m_49966_()
                        : Blocks.f_50336_.m_49966_());
            }
        }
        // Sometimes a skull in the crib
        if (u(rx, rz, 3) < 0.25) d.set(x0 + 2, y, z0 + 1, Props.skull(Direction.SOUTH));
        // Toys stacked two by two in the far corner
        for (int k = 0; k < 4; k++) {
            if (u(rx, rz, 10 + k) < 0.5) {
                // Toy k sits at column c-2-(k%2) and layer k/2, so k 0..3 fill a two-by-two stack;
                // adding rx rotates which toy lands where from room to room.
                d.set(x0 + c - 2 - (k % 2), y + (k / 2), z0 + c - 2, TOYS[(k + rx) & 3]);
            }
        }
        // A chair and, sometimes, a candle
        d.set(x0 + 1, y, z0 + c - 2, Bits.chair(Blocks.f_50270_, Direction.EAST));
        // u channels 3, 4, 5 and 10..13 are kept apart so each choice in a room rolls
        // independently.
        if (u(rx, rz, 4) < 0.5) Props.candles(d, x0 + c - 2, y, z0 + 1, 1);
        // Rarely, a figure in the middle of the room
        if (u(rx, rz, 5) < 0.06) {
            // With cell 7 the figure stands at offset (3, 4); its facing is derived from the room
            // coordinates, so a room always faces the same way.
            Bits.figure(d, x0 + c / 2, y, z0 + c / 2 + 1,
                    Bits.dir(rx * 3L + rz), d.random);
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // The porch is a hollow box six blocks deep in front of the door at the origin; the slabs
        // above overhang it by one block on every side.
        s.box(-3, 0, -5, 3, 3, 0, Blocks.f_50293_.m_49966_());
        s.fill(-4, 3, -6, 4, 3, 1, Blocks.f_50290_.m_49966_());
        s.fill(-3, 4, -5, 3, 4, 0, Blocks.f_50291_.m_49966_());
        s.put(-2, 1, 0, Blocks.f_50303_.m_49966_());
        s.put(2, 1, 0, Blocks.f_50303_.m_49966_());
        s.put(-3, 0, 2, Blocks.f_50504_.m_49966_());
        s.put(-3, 1, 2, Blocks.f_50501_.m_49966_());
        s.put(-2, 0, 2, Blocks.f_50494_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
