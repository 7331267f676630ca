// Stand-in for Forge 47 (net.minecraftforge.common.Tags): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** Forge's shared tags (namespace "forge"); what they hold is filled where the game loads its tags. */
public final class Tags {
    private Tags() {}

    public static final class Blocks {
        private Blocks() {}

        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(ResourceKey.<Block>m_135788_(new ResourceLocation("block")), new ResourceLocation("forge", name));
        }
    }

    public static final class Biomes {
        private Biomes() {}

        public static final TagKey<Biome> IS_PLAINS = tag("is_plains");

        private static TagKey<Biome> tag(String name) {
            ResourceKey<Registry<Biome>> key = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));
            return TagKey.m_203882_(key, new ResourceLocation("forge", name));
        }
    }
}
