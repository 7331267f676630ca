/*
 * Builds its terrain from pure functions of x and z: height() turns two octaves of hashed value
 * noise into ground levels in four-block steps, and onTrail() works out each lot's trail from its
 * origin and the exit that exitOf() picks. The chunk fill lays blocks up to that height and
 * changes the top block on trail columns. Decoration then scatters props, sometimes adds a capped
 * grey column, and scatters papers near the trail, the lot origin or the exit. Nothing is stored,
 * so any chunk can be built in any order, and the height queries return the same ground level the
 * fill uses.
 */
package com.taltanex.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.taltanex.core.ModBlocks;
import com.taltanex.lore.Lore;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Papers;
import com.taltanex.world.set.Props;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Chunk generator for {@code taltanex:greybox}: rolling grey ground over stone, with a
 * trail running from each lot's origin towards its exit, and scattered props, grey
 * columns and papers.
 */
public class GreyboxGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized; the terrain itself has no saved settings.
     */
    public static final Codec<GreyboxGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_))
            .apply(i, i.stable(GreyboxGenerator::new)));

    /** Base ground height. */
    private static final int BASE = 56;

    public GreyboxGenerator(BiomeSource source) {
        super(source);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /** Deterministic hash of a grid point to [0,1]. */
    private static double hash(int x, int z) {
        // Each coordinate is multiplied by a different large constant before mixing, which keeps
        // (x, z) and (z, x) apart; the shifts and multiply spread the bits so that neighbouring
        // points get unrelated values.
        long h = x * 341873128712L + z * 132897987541L;
        h = (h ^ (h >>> 13)) * 0x5bd1e995L;
        h = h ^ (h >>> 15);
        // The low 24 bits divided by their maximum give a value from 0 to 1 inclusive; for
        // example, low bits of 0x800000 give about 0.5.
        return (h & 0xffffff) / (double) 0xffffff;
    }

    /** Smooth value noise in [0,1], so the rises are hills rather than static. */
    private static double noise(double x, double z) {
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        double fx = x - x0, fz = z - z0;
        // The fractional part is eased with 3t² − 2t³, so slopes flatten at each grid point
        // instead of creasing; for example, t = 0.25 becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(x0, z0), b = hash(x0 + 1, z0);
        double c = hash(x0, z0 + 1), d = hash(x0 + 1, z0 + 1);
        // Blends the four corner hashes, first along x on both rows and then between the rows
        // along z, so the result stays within the corners' range.
        return Mth.m_14139_(fz, Mth.m_14139_(fx, a, b), Mth.m_14139_(fx, c, d));
    }

    /** The height of the ground at a column, in steps of four blocks. */
    public static int height(int x, int z) {
        // A broad octave every 52 blocks carries 70% of the weight and a finer one every 17 blocks
        // carries the rest; the offsets move the fine octave off the broad one's grid. Both
        // octaves lie in [0,1], so n does too.
        double n = noise(x / 52.0, z / 52.0) * 0.7 + noise(x / 17.0 + 91, z / 17.0 - 33) * 0.3;
        // n is cut into steps 0 to 6 of four blocks each, so the ground lies between 56 and 80,
        // and step 6 needs n to be exactly 1; for example, n = 0.5 gives floor(3) = 3 and a height
        // of 68. The value is the first empty y, since the fill places blocks only below it.
        return BASE + 4 * Mth.m_14107_(n * 6);
    }

    /** Where the trail that serves a lot ends. */
    public static BlockPos exitOf(int lot) {
        int ox = SeamParams.originXOf(lot), oz = SeamParams.originZOf(lot);
        // The angle and radius come from the lot number hashed with two fixed second coordinates;
        // the radius runs from 140 to 200 blocks, so a hash of 0.5 gives 170.
        double a = hash(lot, 7) * Math.PI * 2, r = 140 + hash(lot, 11) * 60;
        int x = ox + Mth.m_14107_(Math.cos(a) * r), z = oz + Mth.m_14107_(Math.sin(a) * r);
        return new BlockPos(x, height(x, z), z);
    }

    /**
     * Whether a column lies on the trail. Derived from the lot it serves rather than
     * stored, so it is the same every time.
     */
    static boolean onTrail(int x, int z) {
        // Each column is tested against the trail of the lot it falls in, so a lot's trail appears
        // only in that lot's columns.
        int lot = SeamParams.lotOf(x, z);
        int ox = SeamParams.originXOf(lot), oz = SeamParams.originZOf(lot);
        BlockPos e = exitOf(lot);
        double dx = e.m_123341_() - ox, dz = e.m_123343_() - oz;
        // len stays close to the radius of 140 or more, so the division below is defined.
        double len = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / len, uz = dz / len;
        double px = x - ox, pz = z - oz;
        double along = px * ux + pz * uz; // how far up the trail this is
        if (along < 4 || along > len - 2) {
            return false; // too close to either end of the trail
        }
        // A trail is not a straight line. Wind it around so it reads as walked-in.
        int step = (int) Math.floor(along / 7);
        // The trail is cut into 7-block steps, and only the stretch within one block of each
        // step's middle counts, so it is laid as a row of small patches. For example, along = 24
        // falls in step 3 with centre 24.5 and passes, while along = 27 in the same step does not.
        double centre = step * 7 + 3.5;
        // Each patch is pushed sideways by up to six blocks on a sine of its step number, offset
        // by the lot so that lots wind differently.
        double wobble = Math.sin(step * 0.9 + lot) * 6;
        // The first two terms are the column's signed distance from the straight origin-to-exit
        // line; subtracting the wobble measures it from the shifted patch centre instead, giving
        // patches three blocks wide.
        double across = -px * uz + pz * ux - wobble;
        return Math.abs(along - centre) <= 1 && Math.abs(across) <= 1;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {
        BlockState grey = ModBlocks.GREYBOX.get().m_49966_();
        BlockState stone = Blocks.f_50470_.m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        Heightmap ocean = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = x0 + x, wz = z0 + z;
                int h = height(wx, wz);
                for (int y = 0; y < h; y++) {
                    // y 0 gets its own block, the three blocks just below h get the grey block,
                    // and the rest get the other block; for example, at h = 60, y 57 to 59 are
                    // grey.
                    BlockState s = y == 0 ? Blocks.f_50752_.m_49966_()
                            : y >= h - 3 ? grey : stone;
                    if (y == h - 1 && onTrail(wx, wz)) {
                        s = Blocks.f_50440_.m_49966_(); // trail columns get their own top block
                    }
                    m.m_122178_(wx, y, wz);
                    chunk.m_6978_(m, s, false);
                    // Both generation heightmaps are updated with each placed block, so later
                    // steps see the ground just laid.
                    ocean.m_64249_(x, y, z, s);
                    surface.m_64249_(x, y, z, s);
                }
            }
        }
        // The work runs on the calling thread and the executor is not used.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        Deco deco = new Deco(level, chunk.m_7697_().m_45604_(), chunk.m_7697_().m_45605_(),
                RandomSource.m_216335_(level.m_7328_()));
        // Scatter props across the chunk.
        Props.scatter(deco, level.m_7328_() ^ 0x6b0fL, "any", 140, 0,
                GreyboxGenerator::onTrail);
        // On some chunks, a column of the grey block with a wider top.
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The hash of the chunk coordinates decides whether this chunk gets a column, which
        // happens in about 45% of chunks.
        if (hash(x0 >> 4, z0 >> 4) < 0.45) {
            // Offsets of 3 to 13 keep the column and its 3x3 cap within chunk columns 2 to 14,
            // inside this chunk.
            int x = x0 + 3 + (int) (hash(x0, 1) * 10), z = z0 + 3 + (int) (hash(z0, 2) * 10);
            if (!onTrail(x, z)) {
                int h = height(x, z);
                for (int y = 0; y < 4; y++) {
                    // The shaft starts at the first empty y, so four grey blocks stand on the
                    // ground; flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(m.m_122178_(x, h + y, z),
                            ModBlocks.GREYBOX.get().m_49966_(), 2);
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // The cap sits at h + 4 and h + 5, using the centre column's h.
                        for (int dy = 4; dy <= 5; dy++) {
                            level.m_7731_(m.m_122178_(x + dx, h + dy, z + dz),
                                    ModBlocks.GREYBOX.get().m_49966_(), 2);
                        }
                    }
                }
            }
        }
        // Scatter papers; the test covers columns near the trail, the lot origin or its exit.
        int lot = SeamParams.lotOf(x0 + 8, z0 + 8);
        // The lot comes from the chunk's middle column, so the whole chunk tests papers against
        // one lot's origin and exit.
        int ox = SeamParams.originXOf(lot), oz = SeamParams.originZOf(lot);
        BlockPos exit = exitOf(lot);
        Papers.scatter(deco, Lore.in(Lore.marginScope("greybox")), 0.75,
                Lore.seed(level.m_7328_(), lot, x0 >> 4, z0 >> 4, 27407L),
                0.08, GreyboxGenerator::height, 1,
                (x, z) -> nearTrail(x, z)
                        || Math.abs(x - ox) <= 8 && Math.abs(z - oz) <= 8
                        || Math.abs(x - exit.m_123341_()) <= 8 && Math.abs(z - exit.m_123343_()) <= 8);
    }

    /** Whether any column within two blocks lies on the trail. */
    private static boolean nearTrail(int x, int z) {
        // This makes up to 25 onTrail checks, each of which recomputes its lot's exit.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (onTrail(x + dx, z + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The empty overrides leave these stages adding nothing to the chunk.
     */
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
    public int m_6331_() {
        return 128;
    }

    @Override
    public int m_6337_() {
        return -63;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Uses the same height() the fill uses, so the answer matches the ground without
        // generating the chunk.
        return height(x, z);
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        int h = height(x, z);
        BlockState[] col = new BlockState[h];
        for (int y = 0; y < h; y++) {
            // Copies the fill's layering of three grey blocks over the other block, starting at y
            // 0; unlike the fill, it gives y 0 and trail tops no block of their own.
            col[y] = y >= h - 3 ? ModBlocks.GREYBOX.get().m_49966_() : Blocks.f_50470_.m_49966_();
        }
        return new NoiseColumn(0, col);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
    }
}
