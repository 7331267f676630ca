package com.taltanex.world.set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.UsConfig;
import com.taltanex.lore.Lore;
import com.taltanex.world.SeamParams;
import com.taltanex.world.StageTarget;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.jetbrains.annotations.Nullable;

/**
 * Chunk generator for stage sets. Terrain comes column by column from the
 * spec's layout; decoration places the start mark, the exit door, the trail
 * between them, the painted BACK doors and the papers.
 */
public class SetGenerator extends ChunkGenerator {
    public static final Codec<SetGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
        BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_),
        SetSpec.CODEC.fieldOf("spec").forGetter(g -> g.spec))
        .apply(i, i.stable(SetGenerator::new)));

    public final SetSpec spec;
    public final Layout layout;

    /** Exit spot per lot, computed once. */
    private final Map<Integer, Layout.Spot> exits = new ConcurrentHashMap<>();
    private static final int REGION = 480;

    public SetGenerator(BiomeSource biomes, SetSpec spec) {
        super(biomes);
        this.spec = spec;
        this.layout = Layout.of(spec);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }

    public BlockPos start(int lot) {
        return layout.anchor(SeamParams.originXOf(lot), SeamParams.originZOf(lot));
    }

    /** Where this lot's forward door stands. */
    public BlockPos exit(int lot) {
        return exitSpot(lot).pos();
    }

    /** The exit spot of a lot, at a salted distance and angle from the lot's origin. */
    public Layout.Spot exitSpot(int lot) {
        // Cached per lot so every chunk of the lot agrees on one exit; the result depends only on
        // the salt and the lot, so a racing duplicate computation yields the same spot.
        return exits.computeIfAbsent(lot, l -> {
            int ox = SeamParams.originXOf(l), oz = SeamParams.originZOf(l);
            long s = spec.salt();
            int lo = spec.i("exit_min", 150), hi = spec.i("exit_max", 260);
            // Radius runs from exit_min to exit_max, scaled by the config factor; with the
            // defaults 150 and 260 and a unit of 0.5 the exit lies 205 blocks out at factor 1.
            double r = (lo + Hash.unit(s, l, 1, 2) * (hi - lo)) * UsConfig.SET_EXIT_DISTANCE.get();
            double a;
            if ("long_hall".equals(spec.archetype())) {
                // a long hall's exit lies down its length
                a = Hash.unit(s, l, 3, 4) < 0.5 ? 0.0 : Math.PI;
            } else {
                a = Hash.unit(s, l, 3, 4) * Math.PI * 2;
            }
            // Floors, not truncation, so negative offsets round the same way as positive ones; the
            // layout then snaps the raw point to a usable spot.
            return layout.exitSpot(ox + Mth.m_14107_(Math.cos(a) * r), oz + Mth.m_14107_(Math.sin(a) * r));
        });
    }

    /** The lot a given column belongs to. */
    public static int lotAt(int x, int z) { return SeamParams.lotOf(x, z); }

    // ---------------- terrain ----------------

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                    StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        Heightmap ocean = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        // One cell per y from 0 to 255; the layout leaves null where the column has nothing, and
        // those cells are skipped rather than written as air.
        BlockState[] col = new BlockState[256];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The array is reused across columns, so it must be emptied first or the previous
                // column's blocks would leak into this one.
                Arrays.fill(col, null);
                layout.column(x0 + x, z0 + z, col);
                for (int y = 0; y < 256; y++) {
                    BlockState s = col[y];
                    if (s == null) continue;
                    chunk.m_6978_(m.m_122178_(x0 + x, y, z0 + z), s, false);
                    // Both worldgen heightmaps are updated by hand, since placing states directly
                    // does not maintain them.
                    ocean.m_64249_(x, y, z, s);
                    surface.m_64249_(x, y, z, s);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    // ---------------- decoration ----------------

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        // Seeded from salt and chunk origin, so decoration is repeatable per chunk whatever the
        // generation order.
        Deco d = new Deco(level, x0, z0, new LegacyRandomSource(Hash.mix(spec.salt(), x0, z0, 5)));
        d.sill = spec.block("floor", Blocks.f_50470_.m_49966_());
        // The sill must be solid to bear a door; a non-solid palette floor falls back to the
        // default.
        if (!Layout.solid(d.sill)) d.sill = Blocks.f_50470_.m_49966_();

        // The BACK doors a layout places are painted doors too, so the flag is up while it
        // decorates; the backlot's vignettes leave it down.
        d.painting = true;
        layout.decorate(d);
        d.painting = false;
        // rooms are furnished after the layout has decorated
        int lot = lotAt(x0 + 8, z0 + 8);
        BlockPos start = start(lot);
        Layout.Spot exit = exitSpot(lot);
        Layout.Cols cols = layout.cols();
        if (layout.rooms() != null) layout.rooms().furnish(d);
        // props keep clear of both spots so nothing lands in the frames
        BiPredicate<Integer, Integer> clear = (x, z) -> {
            double ds = (x - start.m_123341_()) * (double) (x - start.m_123341_())
                + (z - start.m_123343_()) * (double) (z - start.m_123343_());
            double de = (x - exit.pos().m_123341_()) * (double) (x - exit.pos().m_123341_())
                + (z - exit.pos().m_123343_()) * (double) (z - exit.pos().m_123343_());
            // Keep-out radii: within 12 blocks of the start or 10 of the exit, measured
            // horizontally.
            return ds < 12 * 12 || de < 10 * 10;
        };
        Props.scatter(d, spec.salt(), Lore.setScope(spec.id()), 80, 56, clear);
        // clear BACK doors around both spots, then place them
        quiet(d, cols, start, 10);
        quiet(d, cols, exit.pos(), 8);
        if (d.in(start.m_123341_(), start.m_123343_())) markStart(d, cols, start);
        if (d.in(exit.pos().m_123341_(), exit.pos().m_123343_())) placeExit(d, cols, exit, start);
        trail(d, cols, start, exit.pos());
        // Painted doors come after quieting, so they are not undone; hangPainted keeps them 40
        // from the start and 12 from the exit itself.
        painted(d, cols, lot, start, exit);
        papers(d, level.m_7328_(), clear);
    }

    /** Papers from the set's lore: level archetypes lay them at y 65, others at
     *  the layout's anchor height. */
    private void papers(Deco d, long worldSeed, BiPredicate<Integer, Integer> clear) {
        // 4270L separates this seed from other lore streams that share the same inputs.
        long s = Lore.seed(worldSeed, spec.salt(), d.x0 >> 4, d.z0 >> 4, 4270L);
        Papers.Floor floor = Layouts.level(spec.archetype())
            ? (x, z) -> 65 : (x, z) -> layout.anchor(x, z).m_123342_();
        Papers.scatter(d, Lore.in(Lore.setScope(spec.id())), 0.7, s, 0.25, floor, 1, clear);
    }

    /** The start spot: cleared around, marked underfoot and lit above. */
    private void markStart(Deco d, Layout.Cols cols, BlockPos s) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    restore(d, cols, s.m_123341_() + dx, s.m_123342_() + dy, s.m_123343_() + dz);
                }
            }
        // Start and the cell above are emptied even if the bare layout is solid there, so the
        // player always has a two-high space.
        d.set(s.m_123341_(), s.m_123342_(), s.m_123343_(), Blocks.f_50016_.m_49966_());
        d.set(s.m_123341_(), s.m_123342_() + 1, s.m_123343_(), Blocks.f_50016_.m_49966_());
        d.set(s.m_123341_(), s.m_123342_() - 1, s.m_123343_(), ModBlocks.SPIKE_MARK.get().m_49966_());
        d.glow(s.m_123341_(), s.m_123342_() + 2, s.m_123343_(), 9);
    }

    /** The forward door, leading to the NEXT lot. */
    private void placeExit(Deco d, Layout.Cols cols, Layout.Spot e, BlockPos start) {
        placeDoor(d, cols, e, start, StageTarget.NEXT);
    }

    // ---------------- painted passages ----------------

    private final Map<Long, Layout.Spot> sites = new ConcurrentHashMap<>();

    /** A cached exit spot for a painted door site; the cache is dropped when it grows large. */
    private Layout.Spot site(long key, int x, int z) {
        // The size is checked before insertion, so the map stays bounded near 4096 entries;
        // lost entries are recomputed identically, since exitSpot is deterministic.
        if (sites.size() > 4096) {
            sites.clear();
        }
        return sites.computeIfAbsent(key, k -> layout.exitSpot(x, z));
    }

    /** BACK doors at deterministic sites: one or two per world region, plus,
     *  for some lots, one near the lot's exit. */
    private void painted(Deco d, Layout.Cols cols, int lot, BlockPos start, Layout.Spot exit) {
        long salt = spec.salt();
        final int MARGIN = 24;
        // Regions are 480 wide; the 24-block margin also visits neighbouring regions whose sites
        // lie just past this chunk. For x0 = 464 regions 0 and 1 are scanned.
        for (int rx = Math.floorDiv(d.x0 - MARGIN, REGION); rx <= Math.floorDiv(d.x0 + 15 + MARGIN, REGION); rx++) {
            for (int rz = Math.floorDiv(d.z0 - MARGIN, REGION); rz <= Math.floorDiv(d.z0 + 15 + MARGIN, REGION); rz++) {
                int count = Hash.unit(salt, rx, rz, 91) < 0.5 ? 1 : 2;
                for (int k = 0; k < count; k++) {
                    // Sites stay 32 blocks inside their region, at offsets from 32 to 448 when the
                    // range bound is exclusive.
                    int sx = rx * REGION + 32 + Hash.range(salt, rx, rz, 93 + k * 2, 0, REGION - 64);
                    int sz = rz * REGION + 32 + Hash.range(salt, rx, rz, 94 + k * 2, 0, REGION - 64);
                    // Sites far from this chunk are skipped before the costly exit-spot lookup.
                    if (Math.abs(sx - d.x0 - 8) > 8 + MARGIN || Math.abs(sz - d.z0 - 8) > 8 + MARGIN) continue;
                    Layout.Spot s = site(Hash.mix(salt, rx, rz, k), sx, sz);
                    hangPainted(d, cols, s, start, exit.pos());
                }
            }
        }
        // at most one more door per lot, 24 to 48 blocks from the exit
        if (Hash.unit(salt, lot, 95, 0) < 0.6) {
            double a = Hash.unit(salt, lot, 96, 0) * Math.PI * 2;
            double r = 24 + Hash.unit(salt, lot, 97, 0) * 24;
            if ("long_hall".equals(spec.archetype())) {
                // long halls keep it along their length
                a = Hash.unit(salt, lot, 96, 0) < 0.5 ? 0.0 : Math.PI;
            }
            int sx = exit.pos().m_123341_() + Mth.m_14107_(Math.cos(a) * r);
            int sz = exit.pos().m_123343_() + Mth.m_14107_(Math.sin(a) * r);
            if (Math.abs(sx - d.x0 - 8) > 8 + MARGIN || Math.abs(sz - d.z0 - 8) > 8 + MARGIN) return;
            // The xor keeps this key apart from the region-site keys in the shared cache.
            hangPainted(d, cols, site(Hash.mix(salt, lot, 98, 0) ^ 0x5eed, sx, sz), start, exit.pos());
        }
    }

    /** Places a BACK door at a site unless it lies outside this chunk or too
     *  close to the start or the exit. */
    private void hangPainted(Deco d, Layout.Cols cols, Layout.Spot s, BlockPos start, BlockPos exit) {
        BlockPos p = s.pos();
        if (!d.in(p.m_123341_(), p.m_123343_())) return;
        // Squared distances: 40 blocks from the start, 12 from the exit.
        if (p.m_123331_(start) < 40 * 40 || p.m_123331_(exit) < 12 * 12) return;
        // The flag is raised only around this call so placeDoor's writes are marked as painted; it
        // must be reset even though only one door is placed.
        d.painting = true;
        placeDoor(d, cols, s, start, StageTarget.BACK);
        d.painting = false;
    }

    /** Opens a doorway at a spot and places a stage door there. A spot without
     *  a facing turns toward the start. */
    private void placeDoor(Deco d, Layout.Cols cols, Layout.Spot e, BlockPos start, StageTarget target) {
        BlockPos p = e.pos();
        Direction facing = e.facing();
        if (facing == null) {
            int dx = start.m_123341_() - p.m_123341_(), dz = start.m_123343_() - p.m_123343_();
            // Picks the dominant axis; a tie goes to north or south.
            facing = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        }
        Direction side = facing.m_122427_();

        // restore the two rows in front of the door, three wide and two high
        for (int k = -1; k <= 1; k++) {
            for (int dy = 0; dy <= 1; dy++) {
                restore(d, cols, p.m_123341_() + facing.m_122429_() + side.m_122429_() * k, p.m_123342_() + dy, p.m_123343_() + facing.m_122431_() + side.m_122431_() * k);
                restore(d, cols, p.m_123341_() + facing.m_122429_() * 2 + side.m_122429_() * k, p.m_123342_() + dy, p.m_123343_() + facing.m_122431_() * 2 + side.m_122431_() * k);
            }
        }
        // clear the doorway and lay a sill where it would stand over nothing
        d.set(p.m_123341_(), p.m_123342_(), p.m_123343_(), Blocks.f_50016_.m_49966_());
        d.set(p.m_123341_(), p.m_123342_() + 1, p.m_123343_(), Blocks.f_50016_.m_49966_());
        if (Layout.free(d.get(p.m_123341_(), p.m_123342_() - 1, p.m_123343_())))
            d.set(p.m_123341_(), p.m_123342_() - 1, p.m_123343_(), d.sill);
        d.stageDoor(p.m_123341_(), p.m_123342_(), p.m_123343_(), facing, target);
    }

    /** Resets one cell to the bare layout where the layout leaves it free. A bed
     *  is reset with both halves, or left alone if its other half is outside
     *  this chunk. */
    private void restore(Deco d, Layout.Cols cols, int x, int y, int z) {
        if (!d.in(x, z)) return;
        BlockState bare = cols.at(x, y, z);
        BlockState now = d.get(x, y, z);
        // Cells the layout fills are kept, and any block of the f_152480_ kind is left in place.
        if (!Layout.free(bare) || now.equals(bare) || now.m_60713_(Blocks.f_152480_)) return;
        if (now.m_60734_() instanceof BedBlock) {
            Direction f = BedBlock.m_49557_(now);
            int ox = x + f.m_122429_(), oz = z + f.m_122431_();
            // A bed whose other half lies past the chunk edge is left whole rather than split.
            if (!d.in(ox, oz)) return; // resting alone at the edge beats half a bed
            d.set(ox, y, oz, cols.at(ox, y, oz));
        }
        d.set(x, y, z, bare);
    }

    private void quiet(Deco d, Layout.Cols cols, BlockPos p, int r) {
        // Only the part of the square inside this chunk is scanned, four blocks above and below
        // the spot.
        for (int x = Math.max(d.x0, p.m_123341_() - r); x <= Math.min(d.x0 + 15, p.m_123341_() + r); x++)
            for (int z = Math.max(d.z0, p.m_123343_() - r); z <= Math.min(d.z0 + 15, p.m_123343_() + r); z++)
                for (int y = p.m_123342_() - 4; y <= p.m_123342_() + 4; y++) {
                    BlockState s = d.get(x, y, z);
                    if (s.m_60713_(ModBlocks.STAGE_DOOR.get()) && s.m_61143_(StageDoorBlock.TARGET) == StageTarget.BACK) {
                        d.set(x, y, z, cols.at(x, y, z));
                    }
                }
    }

    /**
     * The trail: marks about every nine blocks on the straight line from the
     * start to the exit, each moved to the nearest standable cell, with some
     * left out.
     */
    private void trail(Deco d, Layout.Cols cols, BlockPos s, BlockPos e) {
        BlockState mark = spec.block("trail", Blocks.f_50081_.m_49966_());
        double dx = e.m_123341_() - s.m_123341_();
        double dz = e.m_123343_() - s.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1) return;
        // About one mark per nine blocks; the loop skips both ends, so a line shorter than 18
        // blocks gets no marks.
        int n = (int) (len / 9);
        for (int i = 1; i < n; i++) {
            int px = s.m_123341_() + (int) Math.round(dx * i / n);
            int pz = s.m_123343_() + (int) Math.round(dz * i / n);
            if (!d.in(px, pz)) continue;
            // about one mark in five is left out
            if (Hash.unit(spec.salt(), px, pz, 71) < 0.2) continue;
            // Height is interpolated linearly between the two spots, then corrected by the nearby
            // search.
            int y = s.m_123342_() + (int) Math.round((e.m_123342_() - s.m_123342_()) * i / (double) n);
            BlockPos at = near(d, cols, px, y, pz, 3);
            // widen the search when nothing close by is free
            if (at == null) at = near(d, cols, px, y, pz, 6);
            if (at == null) continue;
            // no marks beside doors
            if (byDoor(d, at)) continue;
            BlockState here = d.get(at.m_123341_(), at.m_123342_(), at.m_123343_());
            boolean wet = here.m_60819_().m_76170_();
            if (Layout.solid(mark)) {
                // solid marks go into the floor below the spot
                d.set(at.m_123341_(), at.m_123342_() - 1, at.m_123343_(), mark);
            } else if (mark.m_61138_(BlockStateProperties.f_61362_)) {
                // waterloggable marks take on the water they sit in
                d.set(at.m_123341_(), at.m_123342_(), at.m_123343_(), mark.m_61124_(BlockStateProperties.f_61362_, wet));
            } else if (!wet) {
                // other marks only on dry spots
                d.set(at.m_123341_(), at.m_123342_(), at.m_123343_(), mark);
            }
        }
    }

    /**
     * The direction a spot faces away from a neighbouring wall, or null when no
     * wall has the cell in front of it and the cells on both sides of that
     * standable.
     */
    @Nullable
    public static Direction againstWall(Deco d, BlockPos p, long h) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        // The hash varies which wall is tried first, so spots with several walls do not all face
        // the same way.
        int turn = Math.floorMod(h, 4); // which wall we look at first
        for (int i = 0; i < 4; i++) {
            // The & 3 keeps the index in the horizontal range 0 to 3.
            Direction back = Direction.m_122407_((i + turn) & 3);
            if (!d.wall(x + back.m_122429_(), y, z + back.m_122431_())) continue;
            Direction f = back.m_122424_();
            Direction side = f.m_122427_();
            int fx = x + f.m_122429_(), fz = z + f.m_122431_();
            if (d.standable(fx, y, fz)
                && d.standable(fx + side.m_122429_(), y, fz + side.m_122431_())
                && d.standable(fx - side.m_122429_(), y, fz - side.m_122431_())) {
                return f;
            }
        }
        return null;
    }

    private static boolean byDoor(Deco d, BlockPos p) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState s = d.get(p.m_123341_() + dir.m_122429_(), p.m_123342_(), p.m_123343_() + dir.m_122431_());
            if (s.m_60713_(ModBlocks.STAGE_DOOR.get()) || s.m_60734_() instanceof DoorBlock) return true;
        }
        return false;
    }

    /** The nearest standable cell within {@code r} whose bare layout is free,
     *  tried at a few heights. Centre first, then rings. */
    private static BlockPos near(Deco d, Layout.Cols cols, int x, int y, int z, int r) {
        // Heights are tried nearest first, alternating up and down, and then jumping to plus or
        // minus four.
        for (int dy : new int[]{0, 1, -1, 2, -2, 4, -4}) {
            for (int k = 0; k <= r; k++) {
                for (int dx = -k; dx <= k; dx++) {
                    for (int dz = -k; dz <= k; dz++) {
                        // Only cells on the ring of Chebyshev radius k are tested, so each cell is
                        // visited once per height.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != k) continue;
                        if (d.standable(x + dx, y + dy, z + dz)
                            && Layout.free(cols.at(x + dx, y + dy, z + dz))) {
                            return new BlockPos(x + dx, y + dy, z + dz);
                        }
                    }
                }
            }
        }
        return null;
    }

    // ---------------- unused vanilla stages ----------------

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    @Override
    public int m_6331_() { return 256; }

    @Override
    public int m_6337_() { return -63; }

    @Override
    public int m_142062_() { return 0; }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // A fixed answer: every column reports height 65 whatever the layout holds.
        return 65;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] col = new BlockState[256];
        layout.column(x, z, col);
        // empty cells read as air
        BlockState[] out = new BlockState[256];
        // The noise column needs no nulls, so gaps become air here, unlike in the terrain pass.
        for (int y = 0; y < 256; y++) out[y] = col[y] == null ? Blocks.f_50016_.m_49966_() : col[y];
        // Index 0 of the array is y 0, so the column starts at y 0.
        return new NoiseColumn(0, out);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
    }
}
