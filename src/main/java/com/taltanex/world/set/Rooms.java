/*
 * Places seeded rectangular rooms, at most one per square grid region, and furnishes them. Each
 * region is hashed once into a Room or nothing and cached by packed region coordinates. Both the
 * column rewrite in overlay, which works on a y-indexed block array, and the per-section pass in
 * furnish look rooms up through that cache. furnish first resets the room's part of the section
 * from the layout's columns, then builds a Kit that maps front-relative (u, v) cells to world x
 * and z and dispatches on the room's kind. Every Kit draws from a RandomSource seeded by the
 * room's own seed, so each section that re-dresses a room sees the same roll sequence.
 */
package com.taltanex.world.set;

import com.taltanex.core.UsConfig;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;

import org.jetbrains.annotations.Nullable;

/**
 * Partitioned interiors: small rectangular rooms with walls, doorways, a
 * ceiling and one of sixteen kinds of furnishing, at most one per region
 * of {@value #REGION} blocks. The column overlay shapes the shell; the
 * furnishing is written per section by {@link #furnish(Deco)}.
 */
public final class Rooms {
    /**
     * Side of the square grid cell that owns at most one room; coordinates map to a region by
     * floorDiv, so negative x or z land in region -1 and below rather than region 0.
     */
    private static final int REGION = 52;
    private static final int MARGIN = 5;
    /**
     * Floor level: columns are indexed by y, with the floor at F, the interior at F+1 to F+h and
     * the ceiling at F+h+1, so every column array must reach past F+h+1.
     */
    private static final int F = 64;

    /**
     * Indexed by Room.kind; the order must match the switch in Kit.dress and the rows of the table
     * in materials, which use the same index.
     */
    public static final String[] KINDS = {"dining", "nursery", "ward", "dressing", "chapel", "classroom", "waiting",
            "bathroom", "audience", "archive", "butcher", "corner", "television", "bedroom", "shrine", "morgue"};

    private final Layout layout;
    private final SetSpec spec;
    private final long seed;
    /**
     * Stores an Optional per region key so regions without a room are remembered too;
     * computeIfAbsent records no mapping when its function yields null, so those regions would
     * otherwise be rehashed on every lookup.
     */
    private final Map<Long, Optional<Room>> cache = new ConcurrentHashMap<>();

    /** A room: footprint, kind, height, facing, wall/floor/ceiling materials and a furnishing seed. */
    public record Room(int x0, int z0, int x1, int z1, int kind, int h, Direction front, BlockState wall, BlockState floor, BlockState ceil,
                       long seed) {
        /**
         * Both bounds are inclusive, so a room with x0 = 10 and x1 = 22 covers 13 columns.
         */
        boolean contains(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        boolean edge(int x, int z) {
            return contains(x, z) && (x == x0 || x == x1 || z == z0 || z == z1);
        }

        /**
         * Does not test containment itself; opening checks edge first.
         */
        boolean corner(int x, int z) {
            return (x == x0 || x == x1) && (z == z0 || z == z1);
        }
    }

    Rooms(Layout layout, SetSpec spec) {
        this.layout = layout;
        this.spec = spec;
        // Derives a per-set seed from the set's salt, so different sets hash the same region
        // differently; every Hash call below keys off it, the region and its own channel number.
        this.seed = spec.salt() * -7046029254386353131L + 24301L;
    }

    @Nullable
    public Room at(int x, int z) {
        // floorDiv picks the one region that could own (x, z), but that region's room may still
        // miss the point, hence the contains test.
        Room r = region(Math.floorDiv(x, REGION), Math.floorDiv(z, REGION));
        return r != null && r.contains(x, z) ? r : null;
    }

    @Nullable
    private Room region(int rx, int rz) {
        // & binds tighter than ^, so only rz is masked to its low 32 bits; without the mask a
        // negative rz would sign-extend over the bits holding rx.
        return cache.computeIfAbsent((long) rx << 32 ^ rz & 0xFFFFFFFFL,
                k -> Optional.ofNullable(make(rx, rz))).orElse(null);
    }

    @Nullable
    private Room make(int rx, int rz) {
        // A region gets a room only when its hashed unit value is below the configured SET_ROOMS
        // threshold; the null returned otherwise is cached as empty.
        if (Hash.unit(seed, rx, rz, 1) >= UsConfig.SET_ROOMS.get()) return null;
        // Width and depth are 11 plus an even number and so always odd: x1 - x0 is even, and (x0 +
        // x1) / 2 in opening is the exact middle column.
        int w = 11 + 2 * Hash.range(seed, rx, rz, 2, 0, 3);
        int dd = 11 + 2 * Hash.range(seed, rx, rz, 3, 0, 3);
        // The offset bound shrinks with room size: for w = 17 it is 52 - 17 - 10 = 25, and an
        // offset of 25 puts x0 at rx * 52 + 30 and x1 at rx * 52 + 46, five columns short of the
        // region's end.
        int x0 = rx * REGION + MARGIN + Hash.range(seed, rx, rz, 4, 0, REGION - w - 2 * MARGIN);
        int z0 = rz * REGION + MARGIN + Hash.range(seed, rx, rz, 5, 0, REGION - dd - 2 * MARGIN);
        int kind = Hash.range(seed, rx, rz, 6, 0, KINDS.length - 1);
        int h = 4 + Hash.range(seed, rx, rz, 7, 0, 2);
        Direction front = Direction.m_122407_(Hash.range(seed, rx, rz, 8, 0, 3));
        BlockState[] m = materials(kind);
        // x1 and z1 are inclusive, hence the - 1; the final Hash.mix value seeds the Kit's
        // RandomSource.
        return new Room(x0, z0, x0 + w - 1, z0 + dd - 1, kind, h, front, m[0], m[1], m[2],
                Hash.mix(seed, rx, rz, 9));
    }

    /** Wall, floor, ceiling for a kind; a null row takes the set's own materials. */
    private BlockState[] materials(int kind) {
        // Rows are indexed by kind and columns are wall, floor and ceiling; the all-null corner
        // row is served from the set spec below.
        Block[][] t = {
                {Blocks.f_50745_, Blocks.f_50741_, Blocks.f_50745_}, // dining
                {Blocks.f_50293_, Blocks.f_50742_, Blocks.f_50542_}, // nursery
                {Blocks.f_50542_, Blocks.f_50498_, Blocks.f_50542_}, // ward
                {Blocks.f_50301_, Blocks.f_50745_, Blocks.f_50505_}, // dressing
                {Blocks.f_50222_, Blocks.f_50387_, Blocks.f_50745_}, // chapel
                {Blocks.f_50295_, Blocks.f_50705_, Blocks.f_50542_}, // classroom
                {Blocks.f_50300_, Blocks.f_50497_, Blocks.f_50542_}, // waiting
                {Blocks.f_50714_, Blocks.f_50281_, Blocks.f_50542_}, // bathroom
                {Blocks.f_50108_, Blocks.f_50745_, Blocks.f_50109_}, // audience
                {Blocks.f_50741_, Blocks.f_50741_, Blocks.f_50745_}, // archive
                {Blocks.f_50287_, Blocks.f_50735_, Blocks.f_50497_}, // butcher
                {null, null, null},                                   // corner
                {Blocks.f_50299_, Blocks.f_50741_, Blocks.f_50299_}, // television
                {Blocks.f_50290_, Blocks.f_50705_, Blocks.f_50542_}, // bedroom
                {Blocks.f_50730_, Blocks.f_50734_, Blocks.f_50730_}, // shrine
                {Blocks.f_50498_, Blocks.f_50470_, Blocks.f_50498_}, // morgue
        };
        Block[] b = t[kind];
        if (b[0] == null) {
            // the corner room takes the set's own wall and floor, falling
            // back to defaults when those are not solid
            BlockState wall = spec.block("wall", Blocks.f_50542_.m_49966_());
            BlockState floor = spec.block("floor", Blocks.f_50470_.m_49966_());
            // Wall and floor fall back independently, each only when Layout.solid rejects the
            // spec's choice.
            if (!Layout.solid(wall)) wall = Blocks.f_50542_.m_49966_();
            if (!Layout.solid(floor)) floor = Blocks.f_50470_.m_49966_();
            // The corner room reuses its wall state as its ceiling.
            return new BlockState[]{wall, floor, wall};
        }
        return new BlockState[]{b[0].m_49966_(), b[1].m_49966_(), b[2].m_49966_()};
    }

    /**
     * Rewrites a column inside a room: fills the floor, clears the
     * interior, caps it with the ceiling and raises the walls on the
     * edge, leaving a three-block gap under the lintel at openings.
     */
    void overlay(int x, int z, BlockState[] col) {
        Room r = at(x, z);
        if (r == null) return;
        // fill gaps beneath the floor so the room does not float
        for (int y = F - 5; y < F; y++) if (col[y] == null || !Layout.solid(col[y])) col[y] = r.floor;
        // Order matters: the floor goes in, the interior is emptied and the ceiling capped, and
        // only then do edge columns get walls over the emptied cells.
        col[F] = r.floor;
        for (int y = F + 1; y <= F + r.h; y++) col[y] = null;
        col[F + r.h + 1] = r.ceil;
        // Interior columns end here, leaving h open cells above the floor.
        if (!r.edge(x, z)) return;
        // Openings keep F+1 to F+3 empty: with h = 5 the lintel fills F+4 and F+5, with h = 4 only
        // F+4. Other edge cells are walled from F+1 to F+h.
        if (opening(r, x, z)) {
            for (int y = F + 4; y <= F + r.h; y++) col[y] = r.wall;
        } else {
            for (int y = F + 1; y <= F + r.h; y++) col[y] = r.wall;
        }
    }

    /** An opening: the middle three blocks of each face, or any edge block with walkable ground outside. */
    boolean opening(Room r, int x, int z) {
        // Corners and points off the edge, including the outside neighbours that inWay probes, are
        // never openings.
        if (!r.edge(x, z) || r.corner(x, z)) return false;
        // With odd sizes the centre is exact: x0 = 10 and x1 = 22 give cx = 16, so x 15 to 17 open
        // on both z faces.
        int cx = (r.x0 + r.x1) / 2;
        int cz = (r.z0 + r.z1) / 2;
        // A point on an x face measures its distance to the middle along z, one on a z face along
        // x; with corners excluded, exactly one face applies.
        boolean side = x == r.x0 || x == r.x1;
        if (side ? Math.abs(z - cz) <= 1 : Math.abs(x - cx) <= 1) return true;
        // elsewhere the wall opens where the ground just outside can be walked on
        if (layout.open()) return false;
        // Steps one cell outward across the point's face; since corners were excluded, exactly one
        // of the two offsets is non-zero.
        int nx = x == r.x0 ? x - 1 : x == r.x1 ? x + 1 : x;
        int nz = z == r.z0 ? z - 1 : z == r.z1 ? z + 1 : z;
        // A fresh column is filled by layout.bare on every call with nothing cached, and inWay may
        // call this four times per furniture cell.
        BlockState[] c = new BlockState[256];
        layout.bare(nx, nz, c);
        return c[F] != null && Layout.solid(c[F]) && (c[F + 1] == null || Layout.free(c[F + 1]))
                && (c[F + 2] == null || Layout.free(c[F + 2]));
    }

    /** Carves and dresses every room overlapping the 16x16 section. */
    public void furnish(Deco d) {
        // A section can straddle a region boundary because 52 is not a multiple of 16: x0 = 48
        // covers 48 to 63, regions 0 and 1.
        for (int rx = Math.floorDiv(d.x0, REGION); rx <= Math.floorDiv(d.x0 + 15, REGION); rx++)
            for (int rz = Math.floorDiv(d.z0, REGION); rz <= Math.floorDiv(d.z0 + 15, REGION); rz++) {
                Room r = region(rx, rz);
                // Inclusive bounding-box overlap; a visited region's room may lie wholly outside
                // the section.
                if (r != null && r.x1 >= d.x0 && r.x0 <= d.x0 + 15 && r.z1 >= d.z0 && r.z0 <= d.z0 + 15) {
                    // clear must run before dress so furniture lands on the reset shell; the Kit
                    // is rebuilt per section and rolls from the room seed, so any roll made to
                    // depend on the section would shift the rest.
                    clear(d, r);
                    new Kit(d, r).dress();
                }
            }
    }

    /** Writes the layout's columns over the room's part of the section, then removes stranded bed halves. */
    private void clear(Deco d, Room r) {
        // Reused buffer, nulled before each column so nothing from the previous column survives in
        // slots layout.column does not write.
        BlockState[] col = new BlockState[256];
        for (int x = Math.max(r.x0, d.x0); x <= Math.min(r.x1, d.x0 + 15); x++)
            for (int z = Math.max(r.z0, d.z0); z <= Math.min(r.z1, d.z0 + 15); z++) {
                Arrays.fill(col, null);
                layout.column(x, z, col);
                // Only floor to ceiling, F to F+h+1, is rewritten, with null slots written as
                // f_50016_'s default state.
                for (int y = F; y <= F + r.h + 1; y++)
                    d.set(x, y, z, col[y] == null ? Blocks.f_50016_.m_49966_() : col[y]);
            }
        // a bed half whose other half is missing is removed
        for (int x = Math.max(r.x0 - 1, d.x0); x <= Math.min(r.x1 + 1, d.x0 + 15); x++)
            for (int z = Math.max(r.z0 - 1, d.z0); z <= Math.min(r.z1 + 1, d.z0 + 15); z++)
                for (int y = F + 1; y <= F + 2; y++) {
                    // Sweeps the room plus a one-cell ring at F+1 and F+2, since a reset room may
                    // have lost one half of a bed lying across its edge.
                    BlockState s = d.get(x, y, z);
                    if (!(s.m_60734_() instanceof BedBlock)) continue;
                    // The partner cell is one step along the bed's facing property, turned by
                    // m_122424_ for the HEAD part; if no bed is there, this half is replaced.
                    Direction to = s.m_61143_(BedBlock.f_54117_);
                    if (s.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) to = to.m_122424_();
                    if (!(d.get(x + to.m_122429_(), y, z + to.m_122431_()).m_60734_() instanceof BedBlock))
                        d.set(x, y, z, Blocks.f_50016_.m_49966_());
                }
    }

    /**
     * One room's furniture. Everything is laid out edge-relative (along
     * the front axis, then depth) and mapped to the room's own plan
     * afterward, so each kit reads as the room it is regardless of which
     * way "front" happens to point.
     */
    private final class Kit {
        final Deco d;
        final Room r;
        final RandomSource rng;
        /**
         * Interior cell counts, w - 2 each: w = 13 gives 11. u runs along the front axis, v across
         * it into the room.
         */
        final int uSize;
        final int vSize;
        /**
         * Base height for furniture, the first interior row above the floor.
         */
        final int y = F + 1;
        final Direction f;

        Kit(Deco d, Room r) {
            this.d = d;
            this.r = r;
            this.rng = RandomSource.m_216335_(r.seed);
            f = r.front;
            // NORTH and SOUTH fronts make u follow x; every other front makes u follow z.
            boolean alongX = f == Direction.NORTH || f == Direction.SOUTH;
            int innerWidth = r.x1 - r.x0 - 1;
            int innerDepth = r.z1 - r.z0 - 1;
            uSize = alongX ? innerWidth : innerDepth;
            vSize = alongX ? innerDepth : innerWidth;
        }

        /**
         * (0, 0) is always an interior corner and (uSize - 1, vSize - 1) the opposite one: with x0
         * = 10, x1 = 22, z0 = 30, z1 = 44 facing NORTH, (0, 0) maps to (11, 43) and (10, 12) to
         * (21, 31).
         */
        int wx(int u, int v) {
            return switch (f) {
                case NORTH -> r.x0 + 1 + u;
                case SOUTH -> r.x1 - 1 - u;
                case EAST -> r.x0 + 1 + v;
                // The default branch covers WEST and any other value of f.
                default -> r.x1 - 1 - v;
            };
        }

        int wz(int u, int v) {
            return switch (f) {
                case NORTH -> r.z1 - 1 - v;
                case SOUTH -> r.z0 + 1 + v;
                case EAST -> r.z0 + 1 + u;
                default -> r.z1 - 1 - u;
            };
        }

        Direction back() {
            return f.m_122424_();
        }

        Direction left() {
            return f.m_122428_();
        }

        /** Whether any horizontal neighbour of the cell is an opening. */
        boolean inWay(int u, int v) {
            int x = wx(u, v);
            int z = wz(u, v);
            // Neighbours of cells beside a wall include edge cells; any other neighbour is
            // rejected by opening's first test.
            for (Direction dir : Direction.Plane.HORIZONTAL)
                if (opening(r, x + dir.m_122429_(), z + dir.m_122431_())) return true;
            return false;
        }

        void put(int u, int v, int dy, BlockState s, boolean solid) {
            // Cells outside the interior are dropped silently, so kits may overrun in narrow
            // rooms.
            if (u < 0 || v < 0 || u >= uSize || v >= vSize) return;
            // Solid or raised pieces are skipped beside an opening so doorways stay passable; flat
            // ground-level pieces are still written.
            if ((solid || dy > 0) && inWay(u, v)) return;
            d.set(wx(u, v), y + dy, wz(u, v), s);
        }

        void put(int u, int v, BlockState s) {
            put(u, v, 0, s, true);
        }

        void flat(int u, int v, BlockState s) {
            put(u, v, 0, s, false);
        }

        void skull(int u, int v, int dy, Direction looking) {
            put(u, v, dy, Props.skull(looking), false);
        }

        void hang(int u, int v, BlockState light) {
            // top is F + h, the highest interior row: the chain goes there and the light one row
            // lower.
            int top = y + r.h - 1;
            if (u < 0 || v < 0 || u >= uSize || v >= vSize) return;
            int x = wx(u, v);
            int z = wz(u, v);
            d.set(x, top, z, Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.Y));
            // Sets LanternBlock's f_153459_ to true only when m_61138_ allows it, otherwise passes
            // light unchanged; unlike put, hang makes no inWay test.
            d.lamp(x, top - 1, z, light.m_61138_(LanternBlock.f_153459_)
                    ? light.m_61124_(LanternBlock.f_153459_, true) : light);
        }

        void ceilingLight(int u, int v, BlockState s) {
            if (u < 0 || v < 0 || u >= uSize || v >= vSize) return;
            // y + h is F + h + 1, the ceiling row itself, so the light replaces a ceiling block.
            d.lamp(wx(u, v), y + r.h, wz(u, v), s);
        }

        void note(int u, int v, Direction facing, String... lines) {
            // Notes sit at F + 2 and are dropped beside openings.
            if (u < 0 || v < 0 || u >= uSize || v >= vSize || inWay(u, v)) return;
            Props.note(d, wx(u, v), y + 1, wz(u, v), facing, lines);
        }

        /** A stairs block used as a chair whose sitter faces {@code looking}. */
        BlockState chair(Direction looking) {
            return Deco.stairs(Blocks.f_50373_.m_49966_(), looking.m_122424_(), false);
        }

        void dress() {
            // Cases follow KINDS order; default takes 15 and any other kind.
            switch (r.kind) {
                case 0 -> dining();
                case 1 -> nursery();
                case 2 -> ward();
                case 3 -> dressingRoom();
                case 4 -> chapel();
                case 5 -> classroom();
                case 6 -> waiting();
                case 7 -> bathroom();
                case 8 -> audience();
                case 9 -> archive();
                case 10 -> butcher();
                case 11 -> corner();
                case 12 -> television();
                case 13 -> bedroom();
                case 14 -> shrine();
                default -> morgue();
            }
        }

        void dining() {
            // The table runs down centre column c from v = 2 to vSize - 3; uSize = 11 gives c = 5,
            // with chairs in columns 4 and 6.
            int c = uSize / 2;
            for (int v = 2; v < vSize - 2; v++) {
                put(c, v, Blocks.f_50483_.m_49966_());
                put(c, v, 1, v % 2 == 0 ? Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, rng.m_188503_(3) > 0)
                        : Blocks.f_50172_.m_49966_(), false);
                // One roll outcome leaves c - 1 empty and instead places a stairs block two
                // columns out with another facing.
                if (rng.m_188503_(6) != 0) put(c - 1, v, chair(left().m_122424_()));
                else put(c - 2, v, Deco.stairs(Blocks.f_50373_.m_49966_(), left(), false));
                put(c + 1, v, chair(left()));
            }
            // The head seat faces back along the table, with a skull above it.
            put(c, vSize - 2, chair(back()));
            skull(c, vSize - 2, 1, back());
            hang(c, vSize / 2, Blocks.f_50681_.m_49966_());
        }

        void nursery() {
            for (int k = 0; k < 3; k++) {
                // Cribs start at u = 1, 5, 9 and span three columns; with uSize = 11 the third
                // fails 9 + 2 >= 11 and the loop stops after two.
                int u0 = 1 + k * 4;
                if (u0 + 2 >= uSize) break;
                for (int du = 0; du <= 2; du++)
                    for (int v = 1; v <= 3; v++) {
                        // Rims are solid and skipped beside openings; the flat centre is still
                        // placed.
                        boolean rim = du == 0 || du == 2 || v == 1 || v == 3;
                        if (rim) put(u0 + du, v, Blocks.f_50303_.m_49966_());
                        else flat(u0 + du, v, Blocks.f_50336_.m_49966_());
                    }
                if (rng.m_188503_(2) == 0) skull(u0 + 1, 2, 0, f);
            }
            put(uSize / 2, vSize - 2, chair(back()));
            put(uSize - 2, vSize - 2, Blocks.f_50065_.m_49966_());
            // Written directly at y + 1 on the block just placed, without bounds or inWay checks.
            Props.candles(d, wx(uSize - 2, vSize - 2), y + 1, wz(uSize - 2, vSize - 2), 1);
            hang(uSize / 2, 2, Blocks.f_50682_.m_49966_());
            note(0, vSize - 3, left().m_122424_(), "SHHH", "", "HE IS", "SLEEPING");
        }

        void ward() {
            // With vSize = 11, v + 1 < 10 allows beds at v = 1, 3, 5, 7, each followed by a block
            // in row v + 1.
            for (int v = 1; v < vSize - 1 && v + 1 < vSize - 1; v += 2) {
                // d.bed bypasses put's checks, so inWay is tested here on both columns next to the
                // bed's position.
                if (!inWay(0, v) && !inWay(1, v)) d.bed(wx(1, v), y, wz(1, v), left(), Blocks.f_50066_);
                if (!inWay(uSize - 1, v) && !inWay(uSize - 2, v))
                    d.bed(wx(uSize - 2, v), y, wz(uSize - 2, v), left().m_122424_(), Blocks.f_50066_);
                put(0, v + 1, Blocks.f_50303_.m_49966_());
                put(uSize - 1, v + 1, Blocks.f_50303_.m_49966_());
                put(3, v, Blocks.f_50183_.m_49966_());
                if (rng.m_188503_(3) == 0) skull(1, v, 1, f);
            }
            Props.stain(d, rng, wx(uSize / 2, vSize / 2), y, wz(uSize / 2, vSize / 2));
            ceilingLight(uSize / 2, 2, Layout.flicker());
            ceilingLight(uSize / 2, vSize - 3, Layout.flicker());
        }

        void dressingRoom() {
            for (int u = 1; u < uSize - 1; u++) {
                // Row 0 becomes a counter of top slabs with a block on each, a third layer on odd
                // u and chairs in row 1 every third column.
                put(u, 0, Deco.slab(Blocks.f_50650_, true));
                put(u, 0, 1, Blocks.f_50185_.m_49966_(), false);
                if (u % 2 == 1) put(u, 0, 2, Blocks.f_50489_.m_49966_(), false);
                if (u % 3 == 0) put(u, 1, chair(back()));
            }
            // Skulls at u = 2, 5, 8 come after the counter loop and overwrite its dy = 1 block
            // there.
            for (int u = 2; u < uSize - 2; u += 3) skull(u, 0, 1, f);
            for (int v = 3; v < vSize - 2; v++) put(uSize - 2, v, Blocks.f_50483_.m_49966_());
            put(uSize - 2, vSize - 2, 1, Blocks.f_50033_.m_49966_(), false);
        }

        void chapel() {
            int c = uSize / 2;
            // Pews fill odd rows below vSize - 3, skipping the aisle |u - c| <= 1: uSize = 11
            // gives c = 5 and leaves columns 4 to 6 clear.
            for (int v = 1; v < vSize - 3; v += 2)
                for (int u = 1; u < uSize - 1; u++)
                    if (Math.abs(u - c) > 1) put(u, v, chair(f));
            for (int v = 0; v < vSize - 3; v++) flat(c, v, Blocks.f_50350_.m_49966_());
            put(c, vSize - 2, Blocks.f_50225_.m_49966_());
            skull(c, vSize - 2, 1, back());
            // Candles only at c - 2 and c + 2, the loop stepping by four, written at y without
            // bounds or inWay checks.
            for (int u = c - 2; u <= c + 2; u += 4) Props.candles(d, wx(u, vSize - 2), y, wz(u, vSize - 2), 4);
        }

        void classroom() {
            // The back row is raised to dy = 1, so put tests inWay for each cell.
            for (int u = 1; u < uSize - 1; u++) put(u, vSize - 1, 1, Blocks.f_50505_.m_49966_(), false);
            note(uSize / 2, vSize - 2, back(), "STAY IN", "YOUR SEATS", "", "");
            // Each desk row puts a chair at v and a top-half trapdoor desk at v + 1, in odd
            // columns.
            for (int v = 1; v < vSize - 3; v += 2)
                for (int u = 1; u < uSize - 1; u += 2) {
                    put(u, v + 1, Blocks.f_50217_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP));
                    put(u, v, chair(f));
                }
            // The skull sits on a row-2 desk at an odd column 1 + 2k, k rolled with bound (uSize -
            // 2) / 2, which is 4 for uSize = 11; max keeps the bound at least one.
            skull(1 + 2 * rng.m_188503_(Math.max(1, (uSize - 2) / 2)), 2, 1, back());
            ceilingLight(uSize / 2, vSize / 2, Layout.flicker());
        }

        void waiting() {
            for (int v = 1; v < vSize - 2; v += 2)
                for (int u = 1; u < uSize - 1; u++) put(u, v, chair(f));
            put(0, vSize - 1, Blocks.f_50247_.m_49966_());
            put(uSize - 1, vSize - 1, Blocks.f_50247_.m_49966_());
            // min keeps the note off the last column: uSize = 9 gives min(7, 6) = 6.
            note(Math.min(uSize - 2, uSize / 2 + 2), vSize - 1, back(), "PLEASE WAIT", "TO BE", "CALLED", "");
            ceilingLight(uSize / 2, vSize / 2, Layout.flicker());
        }

        void bathroom() {
            for (int u = 1; u < uSize - 1; u += 2) {
                // Cauldrons with LayeredCauldronBlock.f_153514_ set to 2 line row 0 at odd u, each
                // with a block above.
                put(u, 0, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 2));
                put(u, 0, 1, Blocks.f_50185_.m_49966_(), false);
            }
            Props.stain(d, rng, wx(uSize / 2, 1), y, wz(uSize / 2, 1));
            put(uSize - 1, vSize - 2, Blocks.f_50033_.m_49966_());
            ceilingLight(uSize / 2, 1, Layout.flicker());
        }

        void audience() {
            // The outer columns of the two full-width back rows get pillars from dy = 1 to h - 1;
            // with h = 5 they reach F + 5, the top interior row.
            for (int u = 0; u < uSize; u++) {
                put(u, vSize - 1, Blocks.f_50403_.m_49966_());
                put(u, vSize - 2, Blocks.f_50403_.m_49966_());
                if (u == 0 || u == uSize - 1)
                    for (int dy = 0; dy < r.h - 1; dy++)
                        put(u, vSize - 1, dy + 1, Blocks.f_50108_.m_49966_(), false);
            }
            // Odd rows below vSize - 4 get blocks topped by front-facing skulls, with the middle
            // column left open.
            for (int v = 1; v < vSize - 4; v += 2)
                for (int u = 1; u < uSize - 1; u++) {
                    if (u == uSize / 2) continue;
                    put(u, v, Blocks.f_50483_.m_49966_());
                    skull(u, v, 1, f);
                }
            put(uSize / 2, vSize - 1, 1, Blocks.f_50682_.m_49966_(), false);
        }

        void archive() {
            // Shelves stand two high in columns 1, 4, 7 and so on, in every row but vSize / 2,
            // which stays clear as a cross aisle for the lectern.
            for (int u = 1; u < uSize - 1; u += 3)
                for (int v = 1; v < vSize - 1; v++) {
                    if (v == vSize / 2) continue;
                    put(u, v, Blocks.f_50078_.m_49966_());
                    put(u, v, 1, Blocks.f_50078_.m_49966_(), false);
                    if (rng.m_188503_(5) == 0) put(u, v, 2, Blocks.f_50033_.m_49966_(), false);
                }
            // a lectern in the aisle, holding a book when the roll allows
            int lu = uSize / 2;
            int lv = vSize / 2;
            int lx = wx(lu, lv);
            int lz = wz(lu, lv);
            // If the centre column is itself a shelf column (lu % 3 == 1) the reader faces left(),
            // otherwise back(): uSize = 9 gives lu = 4 and left(), uSize = 11 gives lu = 5 and
            // back().
            Direction reader = lu % 3 == 1 && lu < uSize - 1 ? left() : back();
            // The lectern is written through d.level rather than d.set, so d.writable guards it
            // here along with inWay.
            if (!inWay(lu, lv) && d.writable(lx, lz)) {
                // The lore seed derives from the room seed, not rng, so the book choice leaves
                // rng's sequence unchanged.
                long s = Lore.seed(r.seed, 0xA4C1L);
                ItemStack book = Lore.roll(s, 1.0)
                        ? Papers.book(Lore.setScope(spec.id()), 0.70, s)
                        : ItemStack.f_41583_;
                LoreBooks.lectern(d.level,
                        new BlockPos(lx, y, lz), reader, book);
            }
            Props.candles(d, wx(uSize / 2 + 1, vSize / 2), y, wz(uSize / 2 + 1, vSize / 2), 2);
        }

        void butcher() {
            // Hooks in columns 2, 4, ... and rows 2, 5, ...: chains from y + 2 up to y + h - 1 and
            // a block at y + 1, via d.set without inWay; with h = 4 the chains fill F + 3 and F +
            // 4.
            for (int u = 2; u < uSize - 2; u += 2)
                for (int v = 2; v < vSize - 2; v += 3) {
                    int x = wx(u, v);
                    int z = wz(u, v);
                    for (int yy = y + 2; yy < y + r.h; yy++) d.set(x, yy, z, Blocks.f_50184_.m_49966_());
                    d.set(x, y + 1, z, Blocks.f_50451_.m_49966_());
                }
            for (int u = 1; u < uSize - 1; u++) put(u, vSize - 1, u % 3 == 0 ? Blocks.f_50619_.m_49966_()
                    : Blocks.f_50734_.m_49966_());
            // Each stain spends three rng rolls, evaluated left to right, so any roll added
            // earlier shifts every stain.
            for (int i = 0; i < 3; i++)
                Props.stain(d, rng, wx(1 + rng.m_188503_(Math.max(1, uSize - 2)), 1 + rng.m_188503_(Math.max(1, vSize - 2))),
                        y, wz(1, 1 + rng.m_188503_(Math.max(1, vSize - 2))));
            ceilingLight(uSize / 2, vSize / 2, Layout.flicker());
        }

        void corner() {
            // a chair or a figure beside one of the side walls
            int u = rng.m_188499_() ? 0 : uSize - 1;
            // toCorner picks the sign of the 45-degree offset added to f's m_122435_ when a figure
            // is placed.
            Direction toCorner = u == 0 ? left() : left().m_122424_();
            if (rng.m_188499_()) put(u == 0 ? 1 : uSize - 2, vSize - 2, chair(f));
            else Props.figure(d, wx(u == 0 ? 1 : uSize - 2, vSize - 2), y, wz(u == 0 ? 1 : uSize - 2, vSize - 2),
                    f.m_122435_() + (toCorner == left() ? -45 : 45), rng);
            Props.candles(d, wx(uSize / 2, vSize / 2), y, wz(uSize / 2, vSize / 2), 1);
        }

        void television() {
            // Columns 1 to 3 of the back row get a two-high unit with a different top in the
            // middle, and chairs in row 2 face it; the raised part passes solid = true, so it is
            // dropped beside an opening.
            for (int du = 1; du <= 3; du++) {
                put(du, vSize - 1, Blocks.f_50505_.m_49966_());
                put(du, vSize - 1, 1, du == 2 ? Blocks.f_50386_.m_49966_()
                        : Blocks.f_50505_.m_49966_(), true);
                put(du, 2, chair(f));
            }
            skull(2, 2, 1, f);
            // Flat cells from u = 0 to 4 and v = 3 to vSize - 3 cover the floor between the chairs
            // and the back unit.
            for (int u = 0; u <= 4; u++)
                for (int v = 3; v < vSize - 2; v++) flat(u, v, Blocks.f_50343_.m_49966_());
        }

        void bedroom() {
            // The bed faces f and is written by d.bed with no inWay test.
            d.bed(wx(1, vSize - 3), y, wz(1, vSize - 3), f, Blocks.f_50017_);
            skull(1, vSize - 2, 1, back());
            put(uSize - 2, vSize - 2, Blocks.f_50618_.m_49966_());
            Props.candles(d, wx(uSize - 2, 1), y, wz(uSize - 2, 1), 2);
            note(0, 2, left().m_122424_(), "THE TALL MAN", "", "", "");
            note(uSize - 1, 3, left(), "HE IS", "NICE", "", "");
            note(Math.min(uSize - 2, uSize / 2 + 2), vSize - 1, back(), "MOMMY?", "", "", "");
        }

        void shrine() {
            int cu = uSize / 2;
            int cv = vSize / 2;
            put(cu, cv, Blocks.f_152593_.m_49966_());
            skull(cu, cv, 1, f);
            // Rings run from radius 2 to min(uSize, vSize) / 2 - 1 with 6 * ring points each: 11
            // by 13 gives radii 2 to 4 with 12, 18 and 24 points. Since cu <= uSize / 2, the cap
            // keeps every point inside the interior.
            for (int ring = 2; ring <= Math.min(uSize, vSize) / 2 - 1; ring++)
                for (int k = 0; k < ring * 6; k++) {
                    double a = k * 2 * Math.PI / (ring * 6);
                    int u = cu + (int) Math.round(Math.cos(a) * ring);
                    int v = cv + (int) Math.round(Math.sin(a) * ring);
                    // Candles bypass put's checks; each point spends one roll to decide and, when
                    // placed, a second for the count.
                    if (rng.m_188503_(3) > 0) Props.candles(d, wx(u, v), y, wz(u, v), 1 + rng.m_188503_(4));
                }
            put(0, 0, Blocks.f_50033_.m_49966_());
            put(uSize - 1, 0, Blocks.f_50033_.m_49966_());
        }

        void morgue() {
            // All three layers test inWay, because put checks for dy > 0 as well as for the solid
            // flag, which is true only at dy = 0.
            for (int u = 0; u < uSize; u++)
                for (int dy = 0; dy < 3; dy++)
                    put(u, vSize - 1, dy, Blocks.f_50618_.m_49966_(), dy == 0);
            for (int u = 1; u < uSize - 1; u += 3)
                for (int v = 1; v < vSize - 2; v += 3) {
                    put(u, v, Blocks.f_50470_.m_49966_());
                    put(u, v + 1, Blocks.f_50470_.m_49966_());
                    put(u, v, 1, Blocks.f_50336_.m_49966_(), false);
                    skull(u, v + 1, 1, f);
                }
            ceilingLight(uSize / 2, vSize / 2, Layout.flicker());
        }
    }
}
