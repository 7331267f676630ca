// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Terrain from noise settings: gentle hills of the default block around sea level (smooth value noise from
 * the world seed), the default fluid filling up to sea level. Not the game's noise router.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings) {
        super(source);
        this.settings = settings;
    }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() {
        // The game's class returns its codec here rather than throwing.
        throw new UnsupportedOperationException("only subclasses with their own codec are decoded here");
    }

    public Holder<NoiseGeneratorSettings> m_224341_() { return settings; }

    private int surface(int x, int z, RandomState random) {
        long seed = random == null ? 0 : random.seed();
        double n = noise(seed, x / 48.0, z / 48.0) * 0.7 + noise(seed ^ 0x5DEECE66DL, x / 16.0, z / 16.0) * 0.3;
        return m_6337_() - 6 + (int) Math.floor(n * 20);
    }
    private static double hash(long seed, int x, int z) {
        long h = seed + x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h & 0xFFFFFF) / (double) 0xFFFFFF;
    }
    private static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        double a = hash(seed, x0, z0), b = hash(seed, x0 + 1, z0), c = hash(seed, x0, z0 + 1), d = hash(seed, x0 + 1, z0 + 1);
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {
        BlockState block = settings.m_203334_().defaultBlock(), fluid = settings.m_203334_().defaultFluid();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_(), bottom = Math.max(m_142062_(), chunk.m_141937_());
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                int h = surface(x0 + x, z0 + z, random);
                for (int y = bottom; y <= Math.max(h, m_6337_()) && y < chunk.m_151558_(); y++)
                    chunk.m_6978_(m.m_122178_(x0 + x, y, z0 + z), y <= h ? block : fluid, false);
            }
        // Fills the chunk on the calling thread and ignores the executor; the game's generator
        // runs this work on it.
        return CompletableFuture.completedFuture(chunk);
    }
    /**
     * Surface rules are not applied here, unlike the game's generator.
     */
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    /**
     * Carves nothing, where the game's generator cuts caves and canyons.
     */
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    /**
     * Spawns no first mobs, unlike the game's generator.
     */
    @Override public void m_6929_(WorldGenRegion region) {}
    @Override public int m_6331_() { return settings.m_203334_().height(); }
    @Override public int m_6337_() { return settings.m_203334_().seaLevel(); }
    @Override public int m_142062_() { return settings.m_203334_().minY(); }
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int h = surface(x, z, random);
        boolean fluidCounts = type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                || type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        return (fluidCounts ? Math.max(h, m_6337_()) : h) + 1;
    }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        int h = surface(x, z, random), bottom = m_142062_();
        BlockState[] col = new BlockState[Math.max(h, m_6337_()) - bottom + 1];
        for (int i = 0; i < col.length; i++) col[i] = bottom + i <= h ? settings.m_203334_().defaultBlock() : settings.m_203334_().defaultFluid();
        return new NoiseColumn(bottom, col);
    }
    @Override public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        info.add("Noise surface: " + surface(pos.m_123341_(), pos.m_123343_(), random));
    }
}
