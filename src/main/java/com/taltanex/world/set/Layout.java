package com.taltanex.world.set;

import com.taltanex.core.ModBlocks;
import com.taltanex.world.hub.Stagecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Generates a set level column by column from its {@link SetSpec}.
 *
 * <p> Terrain is produced per column ({@link #column}) and never reads
 * neighbouring chunks. {@link #anchor} must agree with that terrain.
 *
 * <p> Decoration ({@link #decorate}) may read the blocks already written
 * into the chunk and writes through a {@link Deco}, which keeps every
 * write on that chunk.
 */
public abstract class Layout {
    /** Floor height of the set. */
    public static final int F = 64;
    /** Height of the cap written over every column. */
    public static final int CEILING = 96;

    protected static final BlockState AIR = Blocks.f_50016_.m_49966_();
    protected static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    protected static final BlockState WATER = Blocks.f_49990_.m_49966_();

    protected final SetSpec spec;
    protected final long seed;
    @Nullable
    private Rooms rooms;

    protected Layout(SetSpec spec) {
        this.spec = spec;
        // The salt is scrambled once here so that every hash drawn by a layout depends on the
        // spec.
        this.seed = spec.salt() * 0x5DEECE66DL + 11;
    }

    /** Builds the layout for the spec's archetype, with any named districts. */
    public static Layout of(SetSpec spec) {
        Layout l = Layouts.bare(spec.archetype(), spec);
        // extra parts named in "districts" must be level layouts; a
        // non-level archetype only takes the warren
        String named = spec.s("districts", "");
        List<Layout> parts = new ArrayList<>(List.of(l));
        boolean level = Layouts.level(spec.archetype());
        if (!named.isEmpty()) {
            for (String k : named.split(",")) {
                String kind = k.trim();
                // A district is added only when it is a known level layout and not the main
                // archetype; non-level archetypes take only the warren.
                if (Layouts.exists(kind) && Layouts.level(kind) && !kind.equals(spec.archetype())
                        && (level || kind.equals("warren"))) {
                    parts.add(Layouts.bare(kind, Layouts.forDistrict(spec, kind)));
                }
            }
        }
        if (parts.size() > 1) l = new DistrictLayout(spec, parts.toArray(new Layout[0]));
        // Rooms are attached to the outermost layout, so with districts they overlay the combined
        // terrain once, not once per part.
        if (Layouts.level(spec.archetype())) l.rooms = new Rooms(l, spec);
        return l;
    }

    public boolean landmark(Stagecraft s) {
        return false;
    }

    /** Writes the column's terrain into {@code col}, indexed by y. */
    protected abstract void shape(int x, int z, BlockState[] col);

    /**
     * Writes the column's terrain, lays the rooms over it and caps it at
     * {@link #CEILING}.
     */
    public final void column(int x, int z, BlockState[] col) {
        shape(x, z, col);
        // Rooms are laid after the terrain and before the cap, so the cap always wins at CEILING.
        if (rooms != null) rooms.overlay(x, z, col);
        // the cap takes the palette when that gives a plain solid block
        if (col.length > CEILING) {
            BlockState cap = spec.block("ceiling",
                    spec.block("wall", spec.block("floor", Blocks.f_152559_.m_49966_())));
            // A cap that is not solid or that carries a block entity falls back to the default
            // block.
            if (!solid(cap) || cap.m_155947_()) cap = Blocks.f_152559_.m_49966_();
            col[CEILING] = cap;
        }
    }

    /**
     * The column without rooms or ceiling cap.
     */
    public final void bare(int x, int z, BlockState[] col) {
        shape(x, z, col);
    }

    @Nullable
    public Rooms rooms() {
        return rooms;
    }

    /** Places structures, doors and features into the chunk. */
    public void decorate(Deco d) {
    }

    /**
     * The position a place at {@code (x, z)} is anchored to.
     */
    public abstract BlockPos anchor(int x, int z);

    /**
     * A position with an optional facing.
     */
    public record Spot(BlockPos pos, @Nullable Direction facing) {
        @Nullable
        public Direction facing() {
            return facing;
        }
    }

    /** The nearest spot against a wall within ten blocks of the anchor, else the anchor. */
    public Spot exitSpot(int x, int z) {
        BlockPos a = anchor(x, z);
        Spot s = wallSpot(a, 10);
        return s != null ? s : new Spot(a, null);
    }

    public int fallLimit() {
        return 52;
    }

    public boolean open() {
        return false;
    }

    public boolean ownDoors() {
        return false;
    }

    /**
     * Cached columns of this layout, for reading its blocks before they
     * are placed.
     */
    protected final class Cols {
        private final Map<Long, BlockState[]> cache = new HashMap<>();

        public BlockState at(int x, int y, int z) {
            // The key packs x into the high 32 bits and z into the low 32; masking z stops a
            // negative z from overwriting x.
            BlockState[] c = cache.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> {
                BlockState[] col = new BlockState[256];
                column(x, z, col);
                return col;
            });
            // Heights outside 0..255, or left unset in a column, read as air.
            BlockState s = y >= 0 && y <= 255 ? c[y] : null;
            return s == null ? AIR : s;
        }

        /** Ground below, free feet and head, and no liquid at the head. */
        public boolean standable(int x, int y, int z) {
            return !free(at(x, y - 1, z)) && free(at(x, y, z)) && free(at(x, y + 1, z))
                    && !at(x, y + 1, z).m_278721_();
        }

        /** Solid at this height and the one above. */
        public boolean wall(int x, int y, int z) {
            return solid(at(x, y, z)) && solid(at(x, y + 1, z));
        }
    }

    public Cols cols() {
        return new Cols();
    }

    /** Whether the state has no collision shape. */
    public static boolean free(BlockState s) {
        // Measured against an empty world at the origin, so only the state decides the result, not
        // its neighbours.
        return s.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
    }

    public static boolean solid(BlockState s) {
        return s.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /** Searches square rings of radius up to {@code r} around {@code a}, nearest first, at about its height. */
    @Nullable
    protected Spot wallSpot(BlockPos a, int r) {
        Cols c = cols();
        int y = a.m_123342_();
        for (int k = 0; k <= r; k++) {
            for (int dx = -k; dx <= k; dx++) {
                for (int dz = -k; dz <= k; dz++) {
                    // Only the ring's border is visited, so a cell at distance k is never tried
                    // before one at distance k-1.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != k) continue;
                    int px = a.m_123341_() + dx, pz = a.m_123343_() + dz;
                    // Each cell is tried at the anchor's height, then one above, then one below.
                    for (int dy : new int[]{0, 1, -1}) {
                        Spot s = againstWall(c, px, y + dy, pz, Hash.mix(seed, px, pz, 404));
                        if (s != null) return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot at (px, y, pz) with a wall behind it and three standable cells
     * in front, facing away from the wall; {@code h} picks which side is
     * tried first.
     */
    @Nullable
    public Spot againstWall(Cols c, int px, int y, int pz, long h) {
        if (!c.standable(px, y, pz)) return null;
        // The hash rotates which side is tried first, so spots differ between places while staying
        // fixed for one place.
        int turn = (int) Math.floorMod(h, 4);
        for (int i = 0; i < 4; i++) {
            Direction back = Direction.m_122407_((i + turn) & 3);
            if (!c.wall(px + back.m_122429_(), y, pz + back.m_122431_())) continue;
            Direction f = back.m_122424_();
            // The three cells in front make a three-wide landing square to the facing, so a player
            // leaving the spot has room.
            Direction side = f.m_122427_();
            int fx = px + f.m_122429_(), fz = pz + f.m_122431_();
            if (c.standable(fx, y, fz)
                    && c.standable(fx + side.m_122429_(), y, fz + side.m_122431_())
                    && c.standable(fx - side.m_122429_(), y, fz - side.m_122431_())
                    // the cells beside the front stay on the spot's chunk
                    && sameChunk(px, pz, fx + side.m_122429_(), fz + side.m_122431_())
                    && sameChunk(px, pz, fx - side.m_122429_(), fz - side.m_122431_())) {
                return new Spot(new BlockPos(px, y, pz), f);
            }
        }
        return null;
    }

    protected static boolean sameChunk(int ax, int az, int bx, int bz) {
        // Arithmetic shift gives the chunk index, also for negative coordinates: x = -1 is chunk
        // -1, x = 0 is chunk 0.
        return (ax >> 4) == (bx >> 4) && (az >> 4) == (bz >> 4);
    }

    /** The palette block for {@code role}, or {@code def}. */
    protected BlockState pal(String role, BlockState def) {
        return spec.block(role, def);
    }

    /** y0..y1 inclusive, clamped to the volume. */
    protected static void fill(BlockState[] col, int y0, int y1, BlockState s) {
        // Ranges running past either end of the array are cut to fit; an empty range writes
        // nothing.
        for (int y = Math.max(0, y0); y <= Math.min(col.length - 1, y1); y++) col[y] = s;
    }

    protected static void ground(BlockState[] col, BlockState fill, BlockState top) {
        // The floor column is bedrock at F-6, fill from F-5 to F-1, and the top block at F.
        col[F - 6] = BEDROCK;
        fill(col, F - 5, F - 1, fill);
        col[F] = top;
    }

    protected double unit(long a, long b, long c) {
        return Hash.unit(seed, a, b, c);
    }

    protected int range(long a, long b, long c, int lo, int hi) {
        return Hash.range(seed, a, b, c, lo, hi);
    }

    protected double noise(double x, double z) {
        return Hash.noise(seed, x, z);
    }

    /** The flicker lamp's default state. */
    protected static BlockState flicker() {
        return ModBlocks.FLICKER_LAMP.get().m_49966_();
    }

    protected static Direction horizontal(long h) {
        // floorMod keeps negative hashes in 0..3, so every hash maps to a horizontal direction.
        return Direction.m_122407_((int) Math.floorMod(h, 4));
    }

    protected static int floorDiv(int a, int b) {
        return Math.floorDiv(a, b);
    }

    protected static int mod(int a, int b) {
        return Math.floorMod(a, b);
    }

    /**
     * A solid lamp goes into the ceiling itself; any other hangs one block
     * below it.
     */
    protected static void ceilingLamp(Deco d, int x, int ceilingY, int z, BlockState light) {
        if (solid(light)) {
            d.lamp(x, ceilingY, z, light);
        } else {
            // Lanterns placed below a ceiling are set hanging so they attach to the block above.
            d.lamp(x, ceilingY - 1,
                    z, light.m_61138_(LanternBlock.f_153459_)
                            ? light.m_61124_(LanternBlock.f_153459_, true) : light);
        }
    }

    /**
     * A pane or bar connected along X, or along Z.
     */
    protected static BlockState pane(BlockState s, boolean alongX) {
        if (!(s.m_60734_() instanceof CrossCollisionBlock)) return s;
        // Both sides along one axis are joined and the other axis's sides are unjoined, giving a
        // straight run.
        return s.m_61124_(CrossCollisionBlock.f_52310_, alongX)
                .m_61124_(CrossCollisionBlock.f_52312_, alongX)
                .m_61124_(CrossCollisionBlock.f_52309_, !alongX)
                .m_61124_(CrossCollisionBlock.f_52311_, !alongX);
    }

    protected static int clamp(int v, int lo, int hi) {
        return Mth.m_14045_(v, lo, hi);
    }
}
