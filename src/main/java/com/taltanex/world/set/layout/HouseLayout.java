package com.taltanex.world.set.layout;

import com.taltanex.world.StageTarget;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.MazeGraph;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

public class HouseLayout extends Layout {

    private static final Block[] BEDS = {
            Blocks.f_50066_, Blocks.f_50028_, Blocks.f_50022_, Blocks.f_50026_
    };

    /**
     * Side length in blocks of one room cell, wall included; every cell coordinate below is
     * floorDiv of a world coordinate by this, so a room holds size-1 free blocks per side.
     */
    private final int size;
    /**
     * Scales how often rooms go dark, turn upside down or get odd details; at 0 none of these
     * happen, and at 1 or more a first odd detail is certain.
     */
    private final double wrong;
    private final boolean low;
    private final boolean stairs;
    private final boolean dining;

    private final MazeGraph graph;

    private final BlockState floor;
    private final BlockState rug;
    private final BlockState wall;
    private final BlockState wall2;
    private final BlockState ceiling;
    private final BlockState trim;
    private final BlockState light;
    private final BlockState chair;
    private final BlockState table;
    private final BlockState shelf;
    private final Block door;

    public HouseLayout(SetSpec spec) {
        super(spec);
        this.size = spec.i("room", 9);
        this.wrong = spec.d("wrong", 0.7);
        this.low = spec.b("low");
        this.stairs = spec.b("stairs");
        this.dining = spec.b("dining");

        // Built from the same seed as the rest of the layout, so every chunk sees the same
        // openings between rooms.
        this.graph = new MazeGraph(seed, 0.22);

        this.floor = pal("floor", Blocks.f_50745_.m_49966_());
        this.rug = pal("floor2", AIR);
        this.wall = pal("wall", Blocks.f_50287_.m_49966_());
        this.wall2 = pal("wall2", wall);
        this.ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());
        this.trim = pal("trim", Blocks.f_50009_.m_49966_());
        this.light = pal("light", Blocks.f_50681_.m_49966_()
                .m_61124_(LanternBlock.f_153459_, true));
        this.chair = Blocks.f_50373_.m_49966_();
        this.table = Blocks.f_50399_.m_49966_();
        this.shelf = Blocks.f_50078_.m_49966_();
        // Only the block is kept, since d.door sets facing and hinge itself at each placement.
        this.door = pal("door", Blocks.f_50488_.m_49966_()).m_60734_();
    }

    @Override
    public boolean ownDoors() {
        return true;
    }

    // The room grid and the walls are lined up by construction: cell (cx,cz)
    // spans local x in [1, size-1], and the walls are the single blocks at
    // idx 0. Both cells on a dividing line use the same doorAt, so they agree
    // where the opening is, and the wall skips it.
    private int height(int cx, int cz) {
        // Seeded by cell alone, so a room's height is the same whichever chunk asks; low rooms are
        // always 3 tall, others 3 to 6.
        return low ? range(cx, cz, 3, 2, 3) : range(cx, cz, 3, 3, 6);
    }

    private int doorAt(int cx, int cz, int side) {
        // Opening offset along the dividing wall, kept at 2 or more and at most size-3, so a wide
        // opening at d+1 still ends before the next corner post.
        return range(cx, cz, 50 + side, 2, size - 3);
    }

    private boolean doorWide(int cx, int cz, int side) {
        // Rooms of 6 or less never get wide openings, leaving room for the two-cell gap plus
        // corners.
        return size > 6 && unit(cx, cz, 60 + side) < 0.30;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        int lx = mod(x, size);
        int lz = mod(z, size);
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);

        // Every column gets the floor first; interior columns then add only the ceiling, at 64 + h
        // + 1.
        ground(col, floor, floor);

        int h = height(cx, cz);
        if (lx != 0 && lz != 0) {
            col[64 + h + 1] = ceiling;
            return;
        }

        // a wall is shared by neighbouring cells; raise it to fit all of them, never lower
        int hw = h;
        if (lx == 0) hw = Math.max(hw, height(cx - 1, cz));
        if (lz == 0) hw = Math.max(hw, height(cx, cz - 1));
        if (lx == 0 && lz == 0) hw = Math.max(hw, height(cx - 1, cz - 1));

        // each room picks one of two wallpapers
        BlockState paper = unit(cx, cz, 7) < 0.5 ? wall : wall2;
        fill(col, 65, 64 + hw + 1, paper);
        // The bottom block of every wall is trim, laid after the paper so it overwrites it.
        col[65] = trim;

        // An opening clears the two blocks a player walks through and puts trim above them as a
        // lintel.
        if (doorway(x, z)) {
            col[65] = null;
            col[66] = null;
            col[67] = trim;
        }
    }

    private boolean doorway(int x, int z) {
        int lx = mod(x, size);
        int lz = mod(z, size);
        int cx = Math.floorDiv(x, size);
        int cz = Math.floorDiv(z, size);
        // A west wall belongs to this cell, yet the opening is decided by the graph edge of the
        // cell to its west, so both sides read the same edge.
        if (lx == 0 && lz != 0 && graph.east(cx - 1, cz)) {
            int d = doorAt(cx, cz, 0);
            return lz == d || (doorWide(cx, cz, 0) && lz == d + 1);
        }
        if (lz == 0 && lx != 0 && graph.south(cx, cz - 1)) {
            int d = doorAt(cx, cz, 1);
            return lx == d || (doorWide(cx, cz, 1) && lx == d + 1);
        }
        return false;
    }

    @Override
    public void decorate(Deco d) {
        // Covers every cell that touches the 16-block chunk at d.x0, d.z0, including cells that
        // only partly overlap it.
        for (int cx = Math.floorDiv(d.x0, size); cx <= Math.floorDiv(d.x0 + 15, size); cx++) {
            for (int cz = Math.floorDiv(d.z0, size); cz <= Math.floorDiv(d.z0 + 15, size); cz++) {
                room(d, cx, cz);
            }
        }
    }

    /** Furniture plan for one room: tracks which interior cells are taken so
     *  pieces do not overlap each other or block the doorways. */
    private final class Plan {
        final Deco d;
        final int x, z, n, h;
        final boolean[] taken;

        Plan(Deco d, int cx, int cz) {
            this.d = d;
            // Plan coordinates are interior only: (0,0) is the first block inside the west and
            // north walls, n = size-1 blocks per side.
            x = cx * size + 1;
            z = cz * size + 1;
            n = size - 1;
            h = height(cx, cz);
            taken = new boolean[n * n];
            // keep the approach to each of this room's openings free of furniture
            if (graph.east(cx - 1, cz))
                approach(Direction.WEST, doorAt(cx, cz, 0) - 1, doorWide(cx, cz, 0));
            if (graph.east(cx, cz))
                approach(Direction.EAST, doorAt(cx + 1, cz, 0) - 1, doorWide(cx + 1, cz, 0));
            if (graph.south(cx, cz - 1))
                approach(Direction.NORTH, doorAt(cx, cz, 1) - 1, doorWide(cx, cz, 1));
            if (graph.south(cx, cz))
                approach(Direction.SOUTH, doorAt(cx, cz + 1, 1) - 1, doorWide(cx, cz + 1, 1));
        }

        private void approach(Direction side, int at, boolean wide) {
            // Reserves one cell either side of the opening plus one more for a wide one, two cells
            // deep, e.g. at=3 narrow reserves k=2..4 at inset 0 and 1.
            for (int k = at - 1; k <= at + (wide ? 2 : 1); k++)
                for (int inset = 0; inset <= 1; inset++) {
                    int[] p = cell(side, k, inset);
                    take(p[0], p[1]);
                }
        }

        /** k cells along the wall and inset cells in; inset 0 lines the wall. */
        int[] cell(Direction side, int k, int inset) {
            return switch (side) {
                case NORTH -> new int[]{k, inset};
                case SOUTH -> new int[]{k, n - 1 - inset};
                case WEST -> new int[]{inset, k};
                default -> new int[]{n - 1 - inset, k};
            };
        }

        /**
         * Out-of-room cells count as taken, so any piece that would overhang the room is refused.
         */
        boolean free(int i, int j) {
            return i >= 0 && j >= 0 && i < n && j < n && !taken[j * n + i];
        }

        void take(int i, int j) {
            // Out-of-room cells are ignored rather than failing, which lets approach reserve past
            // a corner.
            if (i >= 0 && j >= 0 && i < n && j < n) taken[j * n + i] = true;
        }

        boolean allFree(int[]... cells) {
            for (int[] c : cells) if (!free(c[0], c[1])) return false;
            return true;
        }

        void put(int i, int j, int y, BlockState s) {
            d.set(x + i, y, z + j, s);
        }
    }

    /** Furnishes one room, seeded by its cell, including the odd details. */
    private void room(Deco d, int cx, int cz) {
        // Seeded per cell, so the same room comes out identical in every chunk that draws part of
        // it.
        RandomSource r = new LegacyRandomSource(Hash.mix(seed, cx, cz, 99));
        Plan p = new Plan(d, cx, cz);
        int n = p.n, h = p.h;
        int top = 64 + h;
        // Draw order on r is fixed; adding or moving a draw changes every room's furnishing for
        // existing seeds.
        boolean dark = r.m_188501_() < 0.15 * wrong;

        // the occasional door in an opening
        if (graph.east(cx - 1, cz) && r.m_188501_() < 0.35)
            d.door(p.x - 1, 65, cz * size + doorAt(cx, cz, 0), Direction.EAST, door, r.m_188499_());
        if (graph.south(cx, cz - 1) && r.m_188501_() < 0.35)
            d.door(cx * size + doorAt(cx, cz, 1), 65, p.z - 1, Direction.SOUTH, door, r.m_188499_());

        if (!dark) {
            // A solid light block sits above the ceiling line, any other one hangs at the ceiling
            // level.
            d.lamp(p.x + n / 2, solid(light) ? top + 1 : top, p.z + n / 2, light);
        } else if (p.free(n / 2, n / 2)) {
            // a lit candle where the light should be, and nowhere else
            p.put(n / 2, n / 2, 65, Blocks.f_152482_.m_49966_()
                    .m_61124_(CandleBlock.f_152791_, true));
        }

        if (!rug.m_60795_() && r.m_188501_() < 0.6) {
            for (int i = 2; i < n - 2; i++)
                for (int j = 2; j < n - 2; j++)
                    p.put(i, j, solid(rug) ? 64 : 65, rug);
        }

        // sometimes the furniture hangs upside down from the ceiling
        boolean inverted = r.m_188501_() < 0.12 * wrong;

        if (dining || r.m_188501_() < 0.45) {
            dining(p, r, inverted ? top : 65, inverted);
        } else if (r.m_188501_() < 0.5) {
            sofa(p, r, inverted ? top : 65, inverted);
        }

        if (r.m_188501_() < 0.35) shelves(p, r);

        if (stairs && r.m_188501_() < 0.7) stairsIntoCeiling(p, r);

        // up to two odd details per room, more likely the higher "wrong" is
        int wrongs = (r.m_188501_() < wrong ? 1 : 0) + (r.m_188501_() < wrong * 0.4 ? 1 : 0);
        for (int k = 0; k < wrongs; k++) {
            switch (r.m_188503_(8)) {
                case 0 -> chairsFacingCorner(p, r);
                case 1 -> stairsIntoCeiling(p, r);
                case 2 -> paintedDoors(p, r, 2);
                case 3 -> beds(p, r);
                case 4 -> closet(p, r);
                case 5 -> glassFloor(p, r);
                case 6 -> stairsDown(p, r);
                default -> window(p, r);
            }
        }
        if (r.m_188501_() < 0.22) paintedDoors(p, r, 1);
    }

    /** A centred 2x2 slab table with stair-chairs at both ends, sometimes one
     *  more at the north side, and a candle on the table. */
    private void dining(Plan p, RandomSource r, int y, boolean inverted) {
        int n = p.n;
        // Rooms under 6 inner cells skip the table, since table plus chairs span four cells in x.
        if (n < 6) return;
        int tx = n / 2 - 1, tz = n / 2 - 1;
        int[][] cells = {
                {tx, tz}, {tx + 1, tz}, {tx, tz + 1}, {tx + 1, tz + 1},
                {tx - 1, tz}, {tx - 1, tz + 1}, {tx + 2, tz}, {tx + 2, tz + 1}};
        if (!p.allFree(cells)) return;

        BlockState t = Deco.slab(table.m_60734_(), !inverted);
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) p.put(tx + i, tz + j, y, t);

        p.put(tx - 1, tz, y, Deco.stairs(chair, Direction.WEST, inverted));
        p.put(tx - 1, tz + 1, y, Deco.stairs(chair, Direction.WEST, inverted));
        p.put(tx + 2, tz, y, Deco.stairs(chair, Direction.EAST, inverted));
        p.put(tx + 2, tz + 1, y, Deco.stairs(chair, Direction.EAST, inverted));
        // The extra chair is checked separately because it is not in cells, and taken at once.
        if (r.m_188499_() && p.free(tx, tz - 1)) {
            p.put(tx, tz - 1, y, Deco.stairs(chair, Direction.NORTH, inverted));
            p.take(tx, tz - 1);
        }
        // When inverted the candle hangs below the upside-down table and is unlit.
        p.put(tx + r.m_188503_(2), tz + r.m_188503_(2), inverted ? y - 1 : y + 1,
                Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, !inverted));
        for (int[] c : cells) p.take(c[0], c[1]);
    }

    /** A stair-sofa along one wall. */
    private void sofa(Plan p, RandomSource r, int y, boolean inverted) {
        Direction side = horizontal(r.m_188505_());
        for (int k = 2; k < p.n - 2; k++) {
            int[] c = p.cell(side, k, 0);
            if (p.free(c[0], c[1])) {
                p.put(c[0], c[1], y, Deco.stairs(chair, side, inverted));
                p.take(c[0], c[1]);
            }
        }
    }

    private void shelves(Plan p, RandomSource r) {
        Direction side = horizontal(r.m_188505_());
        // len is at most n-4, and the loop also stops before the far corner at n-1.
        int from = 1 + r.m_188503_(2), len = Math.min(p.n - 4, 2 + r.m_188503_(3));
        for (int k = from; k < Math.min(p.n - 1, from + len); k++) {
            int[] c = p.cell(side, k, 0);
            if (!p.free(c[0], c[1])) continue;
            for (int y = 65; y <= 64 + Math.min(p.h, 3); y++)
                p.put(c[0], c[1], y, r.m_188501_() < 0.8 ? shelf : Blocks.f_50618_.m_49966_());
            p.take(c[0], c[1]);
        }
    }

    /** Chairs turned toward one corner instead of the room, with a candle in
     *  that corner. */
    private void chairsFacingCorner(Plan p, RandomSource r) {
        int n = p.n;
        int ci = r.m_188499_() ? 0 : n - 1, cj = r.m_188499_() ? 0 : n - 1;
        for (int k = 0; k < 4 + r.m_188503_(4); k++) {
            int i = 1 + r.m_188503_(n - 2), j = 1 + r.m_188503_(n - 2);
            if (!p.free(i, j)) continue;
            int dx = ci - i, dz = cj - j;
            Direction f = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            p.put(i, j, 65, Deco.stairs(chair, f.m_122424_(), false));
            p.take(i, j);
        }
        if (p.free(ci, cj))
            p.put(ci, cj, 65, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
    }

    /** A staircase climbing along one wall into the ceiling, each tread filled
     *  underneath with trim. Placed only if the whole run is free. */
    private void stairsIntoCeiling(Plan p, RandomSource r) {
        Direction side = horizontal(r.m_188505_());
        // One step per block of room height, so the top tread ends at the ceiling line; capped so
        // it fits the wall.
        int len = Math.min(p.h, p.n - 2);
        for (int k = 0; k < len; k++) {
            int[] c = p.cell(side, 1 + k, 0);
            if (!p.free(c[0], c[1])) return;
        }
        for (int k = 0; k < len; k++) {
            int[] c = p.cell(side, 1 + k, 0);
            int floorTop = 65 + k;
            for (int y = 65; y < floorTop; y++) p.put(c[0], c[1], y, trim);
            p.put(c[0], c[1], floorTop, Deco.stairs(Blocks.f_50269_.m_49966_(), wallRun(side), false));
            p.take(c[0], c[1]);
        }
    }

    /** {@link #stairsIntoCeiling} turned over: a staircase one cell in from a
     *  wall, descending into an open stairwell with floor under each tread.
     *  Placed only if the whole run is free. */
    private void stairsDown(Plan p, RandomSource r) {
        Direction side = horizontal(r.m_188505_());
        int len = Math.min(5, p.n - 3);
        for (int k = 0; k < len; k++) {
            int[] c = p.cell(side, 1 + k, 1);
            if (!p.free(c[0], c[1])) return;
        }
        for (int k = 0; k < len; k++) {
            int[] c = p.cell(side, 1 + k, 1);
            // Clears the shaft from the tread up to the floor surface, then puts floor one block
            // beneath each tread, each step one lower.
            for (int y = 64 - k; y <= 65; y++) p.put(c[0], c[1], y, AIR);
            p.put(c[0], c[1], 64 - k, Deco.stairs(Blocks.f_50269_.m_49966_(),
                    wallRun(side).m_122424_(), false));
            p.put(c[0], c[1], 64 - k - 1, floor);
            p.take(c[0], c[1]);
        }
    }

    private static Direction wallRun(Direction side) {
        return side.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
    }

    /** Stage doors along one wall. Each needs its own cell and the one in front
     *  of it free, plus a free cell beside the front one. */
    private void paintedDoors(Plan p, RandomSource r, int most) {
        Direction side = horizontal(r.m_188505_());
        int placed = 0;
        // Doors are spaced 2 or 3 cells apart; most bounds how many succeed, not how many are
        // tried.
        for (int k = 1 + r.m_188503_(2); k < p.n - 1 && placed < most; k += 2 + r.m_188503_(2)) {
            int[] c = p.cell(side, k, 0), f = p.cell(side, k, 1);
            int[] fl = p.cell(side, k - 1, 1), fr = p.cell(side, k + 1, 1);
            // Needs a free side cell beside the front cell so the door can be walked up to.
            if (!p.allFree(c, f) || !(p.free(fl[0], fl[1]) || p.free(fr[0], fr[1]))) continue;
            p.d.stageDoor(p.x + c[0], 65, p.z + c[1], side.m_122424_(), StageTarget.BACK);
            p.take(c[0], c[1]);
            p.take(f[0], f[1]);
            placed++;
        }
    }

    /** Beds along one wall, head against it, placed only where both halves are
     *  free, in the same chunk and writable. */
    private void beds(Plan p, RandomSource r) {
        Block bed = BEDS[r.m_188503_(BEDS.length)];
        Direction head = horizontal(r.m_188505_());
        for (int k = 1; k < p.n - 1; k += 2) {
            int[] foot = p.cell(head, k, 1), headCell = p.cell(head, k, 0);
            // Both halves must land in one chunk and be writable, so a bed is never drawn half
            // here and half elsewhere.
            if (!p.allFree(foot, headCell) || !sameChunk(p.x + foot[0], p.z + foot[1],
                    p.x + headCell[0], p.z + headCell[1])
                    || !p.d.writable(p.x + foot[0], p.z + foot[1])
                    || !p.d.writable(p.x + headCell[0], p.z + headCell[1])) continue;
            BlockState s = bed.m_49966_().m_61124_(BedBlock.f_54117_, head);
            p.put(foot[0], foot[1], 65, s.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            p.put(headCell[0], headCell[1], 65, s.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
            p.take(foot[0], foot[1]);
            p.take(headCell[0], headCell[1]);
        }
    }

    /** A walled three-by-three closet with a candle inside and a door in its
     *  north wall. */
    private void closet(Plan p, RandomSource r) {
        if (p.n < 7) return;
        int bi = 2, bj = 2;
        // Checks a 5x5 ring around the 3x3 closet so nothing stands against its walls.
        for (int i = -1; i <= 3; i++)
            for (int j = -1; j <= 3; j++)
                if (!p.free(bi + i, bj + j)) return;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                for (int y = 65; y <= 64 + Math.min(p.h, 3); y++) {
                    boolean edge = i == 0 || j == 0 || i == 2 || j == 2;
                    p.put(bi + i, bj + j, y, edge ? wall2 : AIR);
                }
                p.take(bi + i, bj + j);
            }
        p.put(bi + 1, bj + 1, 65, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
        p.put(bi + 1, bj, 65, AIR);
        p.put(bi + 1, bj, 66, AIR);
        p.d.door(p.x + bi + 1, 65, p.z + bj, Direction.NORTH, door, false);
        // Reserves the cell in front of the closet door so later pieces leave it clear.
        p.take(bi + 1, bj - 1);
    }

    /** A 2x2 patch of glass floor over an open pit. */
    private void glassFloor(Plan p, RandomSource r) {
        int gi = p.n / 2 - 1;
        int gj = 1 + r.m_188503_(p.n - 3);
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++) {
                for (int y = 59; y < 64; y++) p.put(gi + i, gj + j, y, AIR);
                p.put(gi + i, gj + j, 64, Blocks.f_50058_.m_49966_());
            }
        // a lantern down under the glass, so what the walk crosses is not quite nothing
        p.put(gi, gj, 59, Blocks.f_50681_.m_49966_());
    }

    /** A pane in the room's west or north wall, skipped where it would meet or
     *  sit beside a doorway. */
    private void window(Plan p, RandomSource r) {
        int k = 2 + r.m_188503_(p.n - 4);
        boolean west = r.m_188499_();
        int wx = west ? p.x - 1 : p.x + k, wz = west ? p.z + k : p.z - 1;
        // The neighbours along the wall are checked too, so a pane never sits next to an opening.
        if (doorway(wx, wz) || doorway(wx + (west ? 0 : 1), wz + (west ? 1 : 0))
                || doorway(wx - (west ? 0 : 1), wz - (west ? 1 : 0))) return;
        for (int y = 66; y <= 64 + Math.min(3, p.h); y++)
            p.d.set(wx, y, wz, pane(Blocks.f_50185_.m_49966_(), !west));
    }

    @Override
    public BlockPos anchor(int x, int z) {
        int cx = Math.floorDiv(x, size), cz = Math.floorDiv(z, size);
        // Two blocks in from the cell's corner, one above the floor: inside the room and clear of
        // its walls.
        return new BlockPos(cx * size + 2, 65, cz * size + 2);
    }
}
