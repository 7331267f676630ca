/*
 * Generates a flat world in which every chunk gets the same five-block ground band from y 60 to
 * 64, and the decoration pass then adds props, trees, landmarks and lecterns, placed from the
 * world seed and grid indices through Backlot, Landmarks and Lore. Terrain fill writes into the
 * chunk directly and keeps two heightmaps in step with it. Decoration writes through Out, which
 * clips each block to the chunk being decorated, so a tree or landmark spanning several chunks is
 * drawn piece by piece by each of them. Carving, surface building, spawning and debug info do
 * nothing, and height queries answer from the constants.
 */
package com.taltanex.world.hub;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.taltanex.core.ModBlocks;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The hub, generated from the world seed: a flat band of ground with grass on top, rows of trees,
 * landmarks from {@link Landmarks} and now and then a lectern. Every block is decided by the seed
 * and the chunk position, so each world rolls its own backlot.
 */
public class BacklotGenerator extends ChunkGenerator {

    /**
     * Only the biome source is serialized; on load the generator is rebuilt from it through the
     * constructor, since everything else comes from constants and the seed.
     */
    public static final Codec<BacklotGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_)).apply(i, i.stable(BacklotGenerator::new)));

    /**
     * With HEIGHT 384, the world spans y -64 up to 319.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /**
     * Ground tops out at TOP_Y - 4 = 64, and trees, stumps and lecterns stand at TOP_Y - 3 = 65.
     */
    private static final int TOP_Y = 68;

    public BacklotGenerator(BiomeSource source) {
        super(source);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Callers pass only y 60 to 64: y 60 and y 64 each get their own block, and 61 to 63 take the
     * default, as does any other y.
     */
    private static BlockState layer(int y) {
        if (y == TOP_Y - 8) return Blocks.f_50752_.m_49966_();
        if (y == TOP_Y - 4) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50493_.m_49966_();
    }

    /**
     * Fills every one of the 256 columns before returning, so the future is already complete.
     */
    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_();
        int z0 = chunk.m_7697_().m_45605_();
        Heightmap ocean = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            for (int y = TOP_Y - 8; y <= TOP_Y - 4; y++) {
                BlockState s = layer(y);
                chunk.m_6978_(m.m_122178_(x0 + x, y, z0 + z), s, false);
                // Both heightmaps are fed each placed block, so they see the ground band without
                // being recomputed.
                ocean.m_64249_(x, y, z, s);
                surface.m_64249_(x, y, z, s);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Order matters: props first, then trees, then landmark blocks that overwrite any tree in
     * their way, then lecterns, whose air and grass checks read the finished blocks.
     */
    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        Props.scatter(new Deco(level, chunk.m_7697_().m_45604_(), chunk.m_7697_().m_45605_(), RandomSource.m_216335_(level.m_7328_())),
                level.m_7328_() ^ 0xBAC4L, "any", TOP_Y + 3, TOP_Y - 4,
                // Props stay off landmarks and a four-block margin around them.
                (x, z) -> {
                    // Only the nearest landmark is tested; a position with no site has nothing to
                    // avoid.
                    Backlot.Site s = Backlot.nearest(level.m_7328_(), x, z);
                    Plan.Built b = s == null ? null : Landmarks.get(level.m_7328_(), s);
                    return b != null && x >= b.minX() - 4 && x <= b.maxX() + 4
                            && z >= b.minZ() - 4 && z <= b.maxZ() + 4;
                });
        // Seeding everything from the world seed and grid indices lets each neighbouring chunk
        // recompute the same trees and landmarks and draw just its own part.
        long seed = level.m_7328_();
        int x0 = chunk.m_7697_().m_45604_();
        int z0 = chunk.m_7697_().m_45605_();
        Out o = new Out(level, x0, z0);
        // Every tree whose trunk or leaves can reach this chunk, not only those standing in it.
        for (int ti = Backlot.treeIndex(x0 - 4); ti <= Backlot.treeIndex(x0 + 19); ti++) {
            for (int tj = Backlot.treeIndex(z0 - 4); tj <= Backlot.treeIndex(z0 + 19); tj++) {
                tree(o, seed, ti, tj);
            }
        }
        // Landmarks of this cell and its neighbours, drawn only by the chunks they touch.
        for (int ci = Backlot.cellOf(Backlot.treeIndex(x0)) - 1; ci <= Backlot.cellOf(Backlot.treeIndex(x0)) + 1; ci++) {
            for (int cj = Backlot.cellOf(Backlot.treeIndex(z0)) - 1; cj <= Backlot.cellOf(Backlot.treeIndex(z0)) + 1; cj++) {
                Backlot.Site s = Backlot.site(seed, ci, cj);
                Plan.Built b = Landmarks.get(seed, s);
                // The touches test only skips work; Out.set clips any block outside the chunk
                // anyway.
                if (b == null || !b.touches(x0, z0)) continue;
                BlockPos.MutableBlockPos lm = new BlockPos.MutableBlockPos();
                for (var e : b.blocks().entrySet()) {
                    lm.m_122188_(e.getKey());
                    o.set(lm.m_123341_(), lm.m_123342_(), lm.m_123343_(), e.getValue());
                }
                // Books go on the lecterns that fall inside this chunk.
                for (Plan.Lectern l : b.lecterns()) {
                    // Placing a book only from the chunk that holds the lectern keeps it from
                    // being placed once per touched chunk.
                    if (o.in(l.pos().m_123341_(), l.pos().m_123343_())) {
                        LoreBooks.putOnLectern(level, l.pos(), LoreBooks.book(l.id()));
                    }
                }
            }
        }
        // Lecterns run after trees and landmarks so their air checks see the finished blocks.
        for (int ti = Backlot.treeIndex(x0 - 4); ti <= Backlot.treeIndex(x0 + 19); ti++) {
            for (int tj = Backlot.treeIndex(z0 - 4); tj <= Backlot.treeIndex(z0 + 19); tj++) {
                paper(o, seed, ti, tj);
            }
        }
    }

    /**
     * Writes blocks into one chunk only, and only inside the world's height range.
     */
    private static final class Out {
        final WorldGenLevel level;
        /**
         * The chunk's minimum block x and z; the chunk covers x0 to x0 + 15.
         */
        final int x0, z0;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Out(WorldGenLevel level, int x0, int z0) { this.level = level; this.x0 = x0; this.z0 = z0; }
        boolean in(int x, int z) { return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16; }
        void set(int x, int y, int z, BlockState state) {
            // Drops writes outside this chunk's columns, and any y not strictly between MIN_Y and
            // MIN_Y + HEIGHT (320).
            if (!in(x, z) || y <= MIN_Y || y >= MIN_Y + HEIGHT) return;
            level.m_7731_(cursor.m_122178_(x, y, z), state, 2);
        }
    }

    /**
     * Trunk column is trunkX(kind, ti) by tj * PITCH, starting at y 65 just above the ground.
     */
    private static void tree(Out target, long seed, int ti, int tj) {
        Backlot.Tree kind = Backlot.tree(seed, ti, tj);
        if (kind == Backlot.Tree.NONE) return;
        int x = Backlot.trunkX(kind, ti);
        int z = tj * Backlot.PITCH;
        int y = TOP_Y - 3;
        BlockState log = Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        switch (kind) {
            // An empty plot keeps only a mark in the ground.
            case EMPTY -> { target.set(x, TOP_Y - 4, z, ModBlocks.SPIKE_MARK.get().m_49966_()); return; }
            case STUMP -> { target.set(x, y, z, log); return; }
            // Pale trees only swap the log and leaf blocks, then grow like normal ones.
            case PALE -> {
                log = Blocks.f_50001_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
                leaves = Blocks.f_50052_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            }
            default -> { }
        }
        int trunk = kind == Backlot.Tree.TALL ? 8 : 5;
        // The crown: two wide layers without corners, a narrow one, then a cross on top.
        // Flat trees stop after the two wide layers.
        int base = y + trunk - 3;
        for (int k = 0; k < trunk; k++) target.set(x, y + k, z, log);
        for (int dy = 0; dy <= 3; dy++) {
            if (kind == Backlot.Tree.FLAT && dy >= 2) break;
            // Each wide layer is a 5 by 5 square less its four corners and the trunk, 20 leaves;
            // the narrow layer is 3 by 3 less the trunk, 8 leaves.
            int r = dy <= 1 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (r == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                if (dy == 3 && Math.abs(dx) + Math.abs(dz) > 1) continue;
                // The top layer keeps its centre, since the trunk ends below it.
                if (dx == 0 && dz == 0 && dy < 3) continue; // the trunk is in it
                target.set(x + dx, base + dy, z + dz, leaves);
            }
        }
    }

    /**
     * Now and then puts a lectern with a first-morning note beside a standing tree.
     */
    private static void paper(Out target, long seed, int ti, int tj) {
        Backlot.Tree kind = Backlot.tree(seed, ti, tj);
        if (kind == Backlot.Tree.NONE || kind == Backlot.Tree.EMPTY) return;
        // Reuses the same tree indices, so the roll and direction are fixed per tree and agree
        // across chunks.
        long rollSeed = Lore.seed(seed, ti, tj, 0xBAC4L);
        if (!Lore.roll(rollSeed, 0.03)) return;
        // floorMod keeps the index in 0 to 3 even when the mixed value is negative.
        Direction out = Direction.m_122407_((int) Math.floorMod(Lore.mix(rollSeed), 4));
        int x = Backlot.trunkX(kind, ti) + out.m_122429_() * 2;
        int z = tj * Backlot.PITCH + out.m_122431_() * 2;
        int y = TOP_Y - 3;
        // The lectern must lie in this chunk, since the checks below read blocks from the level.
        if (!target.in(x, z)) return;
        // Never on or beside a landmark.
        Backlot.Site s = Backlot.nearest(seed, x, z);
        Plan.Built b = s == null ? null : Landmarks.get(seed, s);
        // A margin of five keeps lecterns one block further from landmarks than props, whose
        // margin is four.
        if (b != null && x >= b.minX() - 5 && x <= b.maxX() + 5
                && z >= b.minZ() - 5 && z <= b.maxZ() + 5) return;
        BlockPos at = new BlockPos(x, y, z);
        BlockPos front = at.m_121945_(out);
        // Standing on grass, with two blocks of air for it.
        if (target.level.m_8055_(at).m_60795_()
                && target.level.m_8055_(at.m_7494_()).m_60795_()
                && target.level.m_8055_(at.m_7495_()).m_60713_(net.minecraft.world.level.block.Blocks.f_50440_)) {
            // And with free room in front of it to stand and read.
            if (!target.in(front.m_123341_(), front.m_123343_())) return;
            if (!target.level.m_8055_(front).m_60795_() || !target.level.m_8055_(front.m_7494_()).m_60795_()) return;
            // pickFrom can return null, in which case no lectern is placed.
            Lore.Doc doc = Lore.pickFrom(Lore.pool("hub", "margin:first_morning"), rollSeed, 0.75);
            if (doc != null) LoreBooks.lectern(target.level, at, out, LoreBooks.book(doc));
        }
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) { }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) { }

    @Override
    public void m_6929_(WorldGenRegion region) { }

    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) {
        // No mobs of any category spawn from this generator.
        return WeightedRandomList.m_146332_();
    }

    @Override
    public int m_6331_() { return HEIGHT; }

    @Override
    public int m_142062_() { return MIN_Y; }

    @Override
    public int m_6337_() { return MIN_Y; }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Every column and heightmap type answers y 65, the first block above the ground, ignoring
        // trees and landmarks.
        return TOP_Y - 3;
    }

    /**
     * Air from the bottom of the world up to the ground, with the five ground layers in place.
     */
    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Length is 64 - (-64) + 1 = 129, one entry per y from -64 to 64; index y - MIN_Y maps y
        // 60 to 64 onto 124 to 128.
        BlockState[] c = new BlockState[TOP_Y - 4 - MIN_Y + 1];
        Arrays.fill(c, Blocks.f_50016_.m_49966_());
        for (int y = TOP_Y - 8; y <= TOP_Y - 4; y++) c[y - MIN_Y] = layer(y);
        return new NoiseColumn(MIN_Y, c);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) { }
}
