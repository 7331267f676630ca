/*
 * Generates terrain through the inherited noise-based fill but overrides the structure,
 * chunk-spawn and spawn-list steps so that none of them add anything. The codec carries the same
 * biome source and noise settings the parent takes, so a dimension configures its terrain as it
 * would for the parent generator.
 */
package com.taltanex.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A noise-based generator with terrain only: no structures, no mobs at generation and no
 * natural spawns.
 */
public class MarginNoiseGenerator extends NoiseBasedChunkGenerator {
    /**
     * Both fields are read back through the parent's accessors, so the settings written out are
     * the ones the parent generates with.
     */
    public static final Codec<MarginNoiseGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_),
            NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(g -> g.m_224341_()))
            .apply(i, i.stable(MarginNoiseGenerator::new)));

    public MarginNoiseGenerator(BiomeSource source, Holder<NoiseGeneratorSettings> settings) {
        super(source, settings);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    @Override
    public void m_255037_(RegistryAccess access, ChunkGeneratorStructureState state,
                          StructureManager structures, ChunkAccess chunk,
                          StructureTemplateManager templates) {
        // No structures.
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
        // No mobs are spawned with the chunk.
    }

    /**
     * Returns an empty weighted list for every biome, category and position, so no spawn
     * candidates are ever offered.
     */
    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) {
        return WeightedRandomList.m_146332_();
    }
}
