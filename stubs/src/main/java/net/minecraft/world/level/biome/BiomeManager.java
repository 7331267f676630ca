// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeManager): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Looks biomes up from a biome source. */
public class BiomeManager {
    private final BiomeSource source;

    public BiomeManager(BiomeSource source) { this.source = source; }

    /**
     * Block coordinates go straight to the source here; the game first blends neighbouring 4-block
     * cells using the seed.
     */
    public Holder<Biome> m_204214_(BlockPos pos) { return source.biomeAt(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
}
