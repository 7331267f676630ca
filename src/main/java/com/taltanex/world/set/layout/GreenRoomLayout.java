package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The green room: a dressing room with costumes hanging on the wall, a worn couch,
 * and now and then a note with one of the backstage calls.
 */
public class GreenRoomLayout extends RoomGrid {

    /**
     * KIND is the key for this layout; LEVEL true goes with a flat room grid.
     */
    public static final String KIND = "green_room";
    public static final boolean LEVEL = true;

    private static final String[][] CALLS = {
        {"BEGINNERS", "PLEASE", "", ""},
        {"FIVE", "MINUTES", "", ""},
        {"YOU ARE", "ON NEXT", "", ""},
        {"QUIET", "BACKSTAGE", "", ""},
        {"YOUR", "TALTANEX", "IS READY", ""},
    };

    private final BlockState floor = pal("floor", Blocks.f_50300_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50292_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());

    public GreenRoomLayout(SetSpec spec) { super(spec, 8, 4, 1); }

    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }
    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) { return wall; }
    @Override protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // The vanity mirror along the back wall: tinted glass over black concrete with two bulbs
        // on it, the mirror the Makeup Artist sits beside and whose bulbs he flickers.
        for (int i = 5; i <= 7; i++) {
            d.set(x0 + i, 65, z0, Blocks.f_50505_.m_49966_());
            d.set(x0 + i, 66, z0, Blocks.f_152498_.m_49966_());
        }
        d.set(x0 + 5, 67, z0, Blocks.f_50141_.m_49966_());
        d.set(x0 + 7, 67, z0, Blocks.f_50141_.m_49966_());
        // Vanity seat, sometimes with a skull on it.
        d.set(x0 + 6, 65, z0 + 1, Bits.chair(Blocks.f_50373_, Direction.NORTH));
        // The seed index 3 used here must not be reused for another roll in this room, or the two
        // would always agree.
        if (u(rx, rz, 3) < 0.4) d.set(x0 + 6, 66, z0 + 1, Props.skull(Direction.NORTH));
        // Costumes hung on the right wall, leaving a gap around the middle.
        for (int j = 2; j < c - 1; j++) {
            // Hangers go only at rows more than one away from (c + 1) / 2, leaving a three-row
            // gap; with c = 8 that is rows 3 to 5, so only rows 2 and 6 get a block.
            boolean cover = Math.abs(j - (c + 1) / 2) > 1;
            if (cover) d.set(x0 + c - 1, 66, z0 + j, j % 2 == 0 ? Blocks.f_50108_.m_49966_() : Blocks.f_50104_.m_49966_());
        }
        // A row of seats along the front wall.
        for (int i = 1; i <= 3; i++) d.set(x0 + i, 65, z0 + c - 1, Bits.chair(Blocks.f_50269_, Direction.NORTH));
        if (u(rx, rz, 4) < 0.15) {
            // The note's call comes from a seeded pick over every index of CALLS, so a new row
            // needs no other change; each row keeps four lines, with empty strings for unused
            // ones.
            Props.note(d, x0, 66, z0 + 6, Direction.EAST, CALLS[range(rx, rz, 5L, 0, CALLS.length - 1)]);
        }
        // The figure is the one step drawn from d.random rather than from the room's seeded rolls,
        // so only it may differ when a room is built again.
        if (u(rx, rz, 6) < 0.04) Bits.figure(d, x0 + 2, 65, z0 + 3, Direction.NORTH, d.random);
    }

    @Override public boolean landmark(Stagecraft s) {
        s.box(-4, 0, -6, 4, 4, 0, Blocks.f_50076_.m_49966_());
        s.put(0, 4, 1, Blocks.f_50745_.m_49966_());
        s.put(0, 3, 1, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        s.fill(-3, 1, 0, -2, 2, 0, Blocks.f_50741_.m_49966_());
        s.put(-3, 1, 1, Blocks.f_50159_.m_49966_().m_61124_(WallSignBlock.f_58064_, Direction.SOUTH));
        // This roof layer runs one block past the box on every side and over z = 1, so the lantern
        // and sign out front sit under cover.
        s.fill(-5, 5, -7, 5, 5, 1, Blocks.f_50403_.m_49966_());
        // The door stays last so its opening is carved after the box and the shelf have been
        // placed.
        s.door(0, 0, 0);
        return true;
    }
}
