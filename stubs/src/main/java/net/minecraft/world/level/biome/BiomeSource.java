// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSource): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Which biome is where. Only the fixed kind (one biome everywhere) is decoded here. */
public abstract class BiomeSource {
    /** Reads {"type": "minecraft:fixed", "biome": "&lt;id&gt;"}; a missing biome means plains. */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            // The "type" field is never read, so any map decodes as a fixed source, unlike the
            // game's dispatch on type.
            return ops.getMap(input).flatMap(map -> {
                T b = map.get("biome");
                if (b == null) return DataResult.success(new Fixed(Biome.plains()));
                return ops.getStringValue(b).map(id -> new Fixed(biome(new ResourceLocation(id))));
            });
        }
        @Override public String toString() { return "BiomeSource"; }
    };

    private static Holder<Biome> biome(ResourceLocation id) {
        ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, id);
        return key == Biomes.f_48202_ ? Biome.plains() : Biome.keyed(key);
    }

    /** The biome at block coordinates. */
    public abstract Holder<Biome> biomeAt(int x, int y, int z);

    /** One biome everywhere. */
    public static class Fixed extends BiomeSource {
        private final Holder<Biome> biome;

        public Fixed(Holder<Biome> biome) { this.biome = biome; }

        @Override public Holder<Biome> biomeAt(int x, int y, int z) { return biome; }
    }
}
