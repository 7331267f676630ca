/*
 * Lays out hotel rooms on RoomGrid's cells. The three surface overrides return fixed palette
 * blocks, except for a diagonal carpet stripe. furnish places the same furniture set in every
 * cell, and its optional touches come from per-room rolls with separate salts, so a room's sitter,
 * desk top and note are decided independently. landmark builds an elevator-bank facade around a
 * door.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grid of hotel rooms with patterned carpet: each with a bed, a lamp, a desk
 * and a wardrobe, and sometimes someone sitting on the bed.
 */
public class HotelFloorsLayout extends RoomGrid {

    public static final String KIND = "hotel_floors";
    public static final boolean LEVEL = true;

    private final BlockState carpet = pal("floor", Blocks.f_50108_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50291_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());

    public HotelFloorsLayout(SetSpec spec) { super(spec, 9, 4, 1); }

    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) {
        // Diagonal pattern stripes through the carpet.
        return mod(x + z, 4) == 0 ? Blocks.f_50042_.m_49966_() : carpet;
    }

    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) { return wall; }
    @Override protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // Bed against the far wall.
        d.bed(x0 + 2, 65, z0 + 2, Direction.NORTH, Blocks.f_50066_);
        // Two bed calls on adjacent columns make a double-width bed facing north.
        d.bed(x0 + 3, 65, z0 + 2, Direction.NORTH, Blocks.f_50066_);
        // Nightstand + lamp beside it.
        d.set(x0 + 1, 65, z0 + 1, Blocks.f_50741_.m_49966_());
        d.set(x0 + 1, 66, z0 + 1, Blocks.f_50681_.m_49966_());
        if (u(rx, rz, 3) < 0.3) Bits.sitter(d, x0 + 2, 65, z0 + 1, Direction.SOUTH);  // on the bed's edge
        // A writing desk.
        d.set(x0 + c - 2, 65, z0 + 2, Blocks.f_50741_.m_49966_());
        // Salt 4 picks one of two blocks for the desk top, the first with a 40% chance.
        d.set(x0 + c - 2, 66, z0 + 2, u(rx, rz, 4) < 0.4 ? Blocks.f_50386_.m_49966_() : Blocks.f_50505_.m_49966_());
        // Wardrobe.
        d.set(x0 + c - 2, 65, z0 + c - 2, Blocks.f_50106_.m_49966_());
        // A small stacked table.
        d.set(x0 + 1, 65, z0 + c - 2, Blocks.f_50741_.m_49966_());
        d.set(x0 + 1, 66, z0 + c - 2, Blocks.f_50741_.m_49966_());
        // The note sits on the west wall at z0 + c/2 + 2. A cell of 9, for example, would put it
        // at z0+6.
        if (u(rx, rz, 5) < 0.08) Props.note(d, x0, 67, z0 + c / 2 + 2, Direction.EAST,
                new String[] {"DO NOT", "DISTURB", "", ""});
    }

    @Override public boolean landmark(Stagecraft s) {
        BlockState wall = Blocks.f_50291_.m_49966_();
        // Elevator bank.
        s.fill(-6, 0, -4, 6, 7, -1, wall);
        s.clear(-1, 0, -3, 1, 2, -1);
        s.fill(-2, 3, -1, 2, 3, 3, Blocks.f_50108_.m_49966_());
        s.fill(-2, 0, 3, -2, 2, 3, Blocks.f_50483_.m_49966_());
        s.fill(2, 0, 3, 2, 2, 3, Blocks.f_50483_.m_49966_());
        s.fill(-1, 5, 0, 1, 5, 0, Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true));
        // Panels along the bank.
        for (int a = -5; a <= 5; a += 2) {
            for (int y = 2; y <= 6; y += 2) {
                // Outer columns (|a| > 2) get panels at y 2, 4 and 6, while the inner columns at a
                // = ±1 get one only at y 6, so the opening and the lintel stay clear.
                if (Math.abs(a) > 2 || y > 4) s.put(a, y, -1, Blocks.f_50204_.m_49966_());
            }
        }
        // A carpet strip at y -1 runs from the bank out to z 6 and forms the approach floor.
        s.fill(-1, -1, -1, 1, -1, 6, Blocks.f_50108_.m_49966_());
        s.door(0, 0, -3);
        return true;
    }
}
