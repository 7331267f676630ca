/*
 * Tiles the world with 26 by 40 theatre cells. shape() builds the floor, walls, ceiling and
 * curtain for one column from its cell-local position. decorate() adds seats, lights, doors and an
 * optional balcony, block by block, then places one stage set per cell. floorTop() is the shared
 * height profile: a raised stage at the low z end, a low level strip, rows rising one block every
 * six, and a high back strip. The spec turns on balconies (tiers) and a mannequin row on every
 * stage (stages = many), and sets the chance that each ceiling lamp spot gets a lamp.
 */
package com.taltanex.world.set.layout;

import com.taltanex.core.ModBlocks;
import com.taltanex.world.StageTarget;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

/** An auditorium: raked rows of seats rising away from a raised stage. */
public class TheaterLayout extends Layout {

    private static final int TX = 26, TZ = 40;       // theatre cell size
    private static final int H = 13;                 // open interior height
    /**
     * Seat rows span lz 10..33, placed every second row and grouped six to a height step. CROSS +
     * 1 is the back strip that anchor() uses.
     */
    private static final int STAGE = 7, ROW0 = 10, ROW1 = 33;
    private static final int CROSS = 34, CURTAIN = 38;

    private final boolean tiers, many;
    private final double lit;
    /** Palette-overridable surfaces, with defaults carrying the vanilla look. */
    private final BlockState floor, wall, ceiling, seat, curtain, stage, light;

    public TheaterLayout(SetSpec spec) {
        super(spec);
        this.tiers = spec.b("tiers");
        this.many = "many".equals(spec.s("stages", ""));
        // This is the chance that each ceiling lamp spot gets a lamp; it is 0.25 when the spec
        // gives no value.
        this.lit = spec.d("lit", 0.25);
        this.floor = pal("floor", Blocks.f_50108_.m_49966_());
        this.wall = pal("wall", Blocks.f_50745_.m_49966_());
        this.ceiling = pal("ceiling", Blocks.f_50505_.m_49966_());
        this.seat = pal("seat", Blocks.f_50667_.m_49966_());
        this.curtain = pal("curtain", Blocks.f_50108_.m_49966_());
        this.stage = pal("stage", Blocks.f_50745_.m_49966_());
        this.light = pal("light", Blocks.f_50261_.m_49966_());
    }

    @Override public boolean ownDoors() { return true; }

    /**
     * Two-wide aisles run down each side and through the middle of the 26-wide cell; column 0 is
     * the wall.
     */
    private static boolean aisle(int lx) { return lx == 1 || lx == 2 || lx == 12 || lx == 13 || lx == 24 || lx == 25; }

    /** Where the floor sits: rising rows, a level platform, the stage. */
    private static int floorTop(int lz) {
        // The stage deck at 66 sits two blocks above the level strip at lz 8..9.
        if (lz <= STAGE) return 66;
        if (lz < ROW0) return 64;
        // Integer division raises the floor one block for every six rows: lz 10..15 gives 64,
        // 16..21 gives 65, 22..27 gives 66, and 28..33 gives 67.
        if (lz <= ROW1) return 64 + (lz - ROW0) / 6;
        return 67;
    }

    // Door openings in the west wall.
    private static boolean sideDoor(int lz) { return lz == 14 || lz == 15 || lz == 30 || lz == 31; }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        int lx = mod(x, TX), lz = mod(z, TZ);
        int top = floorTop(lz);
        ground(col, wall, floor);
        fill(col, 64, top, wall);
        col[top] = lz <= STAGE ? stage : floor;
        col[78] = ceiling;
        if (lx == 0) {                               // west wall, with side door openings
            // When top is above 64, this wall fill also overwrites the floor block. Door gaps are
            // cleared three high above the floor: 65..67 for lz 14..15 and 68..70 for lz 30..31.
            fill(col, 65, 77, wall);
            if (sideDoor(lz)) fill(col, top + 1, top + 3, null);
            return;
        }
        if (aisle(lx)) {                              // a walkway stair onto each row riser
            // Stairs sit on the first row of each raised step (lz 16, 22, 28), so the aisle climbs
            // each one-block rise.
            if (lz >= ROW0 && lz <= ROW1 && (lz - ROW0) % 6 == 0 && lz > ROW0)
                col[top] = Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.SOUTH, false);
            // The stair on the stage edge at lz 7 and the stair at 65 on lz 8 form two steps from
            // the level strip at 64 up to the deck at 66.
            if (lz == STAGE) col[top] = Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.NORTH, false);
            if (lz == STAGE + 1) col[65] = Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.NORTH, false);
        }
        // A wall band from 74 to 77 across the whole cell width forms the header over the stage
        // opening.
        if (lz == STAGE + 1) fill(col, 74, 77, wall);
        // The back curtain at lz 38..39 leaves a three-high gap above the floor in the aisle
        // columns.
        if (lz >= CURTAIN) fill(col, aisle(lx) ? top + 4 : top + 1, 77, curtain);
        // With tiers, lz 27..37 gets a balcony floor at 72, and 73 above it is cleared.
        if (tiers && lz >= 27 && lz < CURTAIN) { col[72] = wall; col[73] = null; }  // balcony floor
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            int lx = mod(x, TX), lz = mod(z, TZ), cx = floorDiv(x, TX), cz = floorDiv(z, TZ);
            int top = floorTop(lz);
            // Skipping column 0 also keeps balcony() off the wall.
            if (lx == 0) continue;                    // wall column
            // Seats go on every second row (10, 12 .. 32), outside the aisles.
            if (!aisle(lx) && lz >= ROW0 && lz <= ROW1 && (lz - ROW0) % 2 == 0)
                d.set(x, top + 1, z, Deco.stairs(seat, Direction.SOUTH, false));
            // Aisle lights.
            if (aisle(lx) && (lx == 1 || lx == 12 || lx == 25) && lz >= ROW0 && (lz - ROW0) % 4 == 2) d.glow(x, top + 1, z, 5);
            // Stage footlights: candles along the front edge.
            if (lz == STAGE && !aisle(lx) && lx % 3 == 0)
                d.set(x, top + 1, z, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152790_, 3).m_61124_(CandleBlock.f_152791_, true));
            // Curtain strips either side of the proscenium.
            if (lz == STAGE + 1 && (lx >= 3 && lx <= 5 || lx >= 20 && lx <= 22))
                for (int y = 68; y < 74; y++) d.set(x, y, z, curtain);
            // Ceiling lamps, a share of them lit.
            if ((lx == 7 || lx == 19) && lz % 8 == 4 && unit(x, z, 5L) < lit) ceilingLamp(d, x, 78, z, light);
            // The lamps go in the wall column beside the door: lx 1 uses this cell's west wall and
            // lx 25 the next cell's. They sit at top + 4, just over the three-high gap, on both
            // door rows.
            if ((lx == 1 || lx == 25) && (lz == 14 || lz == 30)) {    // door lamps for the side doors
                int wx = lx == 1 ? x - 1 : x + 1;
                d.set(wx, top + 4, z, Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true));
                d.set(wx, top + 4, z + 1, Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true));
            }
            // Each stage door is chosen once per cell, with chance 0.6, keyed on the cell indices.
            if (lx == 1 && lz == 25 && unit(cx, cz, 21L) < 0.6)     // west stage door
                d.stageDoor(x, top + 1, z, Direction.EAST, StageTarget.BACK);
            // With tiers, the balcony stair fills lx 24..25 at lz 20..26, which covers lz 25, so
            // the east door moves to lz 11.
            if (lx == 25 && lz == (tiers ? 11 : 25) && unit(cx, cz, 22L) < 0.6)   // east stage door
                d.stageDoor(x, top + 1, z, Direction.WEST, StageTarget.BACK);
            if (tiers) balcony(d, x, z, lx, lz);
        }
        // One stage per cell.
        for (int cx = floorDiv(d.x0, TX); cx <= floorDiv(d.x0 + 15, TX); cx++)
            for (int cz = floorDiv(d.z0, TZ); cz <= floorDiv(d.z0 + 15, TZ); cz++)
                stage(d, cx * TX + 8, cz * TZ + 3, cx, cz);
    }

    private void stage(Deco d, int x, int z, int cx, int cz) {
        // floorTop(3) is 66, so props stand at 67. The set origin is lot-local x 8, z 3, so the
        // house lamp sits over lx 12 at height 72.
        int y = floorTop(3) + 1;                     // the raised deck
        d.glow(x + 4, y + 5, z, many ? 15 : 12);     // the house lamp over the stage
        // Nine mannequins span lx 5..13 on lz 4, one row behind the set origin.
        if (many) {                                   // a row of mannequins
            for (int i = 0; i < 9; i++) d.set(x - 3 + i, y, z + 1,
                    ModBlocks.MANNEQUIN.get().m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH));
            return;
        }
        // One roll per cell picks the prop: 35% a single stair, 20% a mannequin, 15% a table for
        // two, otherwise nothing.
        double u = unit(cx, cz, 3L);
        if (u < 0.35) d.set(x + 4, y, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.NORTH, false));
        else if (u < 0.55) d.set(x + 4, y, z, ModBlocks.MANNEQUIN.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH));
        else if (u < 0.7) {                          // a table for two
            // The table is two slabs at lx 11 and 12 with a candle on the first, flanked by stairs
            // at lx 10 and 13 as seats.
            d.set(x + 3, y, z, Deco.slab(Blocks.f_50399_, true));
            d.set(x + 4, y, z, Deco.slab(Blocks.f_50399_, true));
            d.set(x + 3, y + 1, z, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
            d.set(x + 2, y, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.WEST, false));
            d.set(x + 5, y, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.EAST, false));
        }
    }

    private void balcony(Deco d, int x, int z, int lx, int lz) {
        if ((lx == 25 || lx == 24) && lz >= 20 && lz <= 26) {     // stair up the side aisle
            // The stair climbs one block per row, from 66 at lz 20 to 72 at lz 26, level with the
            // balcony floor. The space below each step is filled with wall down to the floor, and
            // three blocks above it are cleared for headroom.
            int y = 66 + (lz - 20);
            for (int k = floorTop(lz) + 1; k < y; k++) d.set(x, k, z, wall);
            d.set(x, y, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.SOUTH, false));
            for (int k = y + 1; k <= y + 3; k++) d.set(x, k, z, AIR);
        }
        // This clears headroom where the stair meets the balcony edge at lz 27.
        if ((lx == 25 || lx == 24) && lz == 27) { for (int k = 73; k <= 75; k++) d.set(x, k, z, AIR); }
        // The rail runs along the balcony front and stops before the stair columns at lx 24..25.
        if (lz == 27 && lx < 24) d.set(x, 73, z, Blocks.f_50483_.m_49966_()
                .m_61124_(FenceBlock.f_52310_, true).m_61124_(FenceBlock.f_52312_, true));   // balcony rail
        // Balcony seats sit at 73 on rows 30, 33 and 36.
        if (!aisle(lx) && (lz == 30 || lz == 33 || lz == 36))     // balcony seats
            d.set(x, 73, z, Deco.stairs(seat, Direction.SOUTH, false));
    }

    @Override
    public Spot exitSpot(int x, int z) {
        int cx = floorDiv(x, TX), cz = floorDiv(z, TZ);
        // The exit spot is on the west aisle (lx 1) at lz 18. floorTop(18) is 65, so the spot is
        // at y 66, facing east.
        return new Spot(new BlockPos(cx * TX + 1, floorTop(ROW0 + 8) + 1, cz * TZ + 18), Direction.EAST);
    }

    @Override public BlockPos anchor(int x, int z) {
        int cx = floorDiv(x, TX), cz = floorDiv(z, TZ);
        // The anchor is the middle column lx 12 on the back strip at lz 35, at floorTop 67 + 1 =
        // 68.
        return new BlockPos(cx * TX + 12, floorTop(CROSS + 1) + 1, cz * TZ + CROSS + 1);
    }
}
