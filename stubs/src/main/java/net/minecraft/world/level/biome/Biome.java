// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biome): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A biome: temperature, downfall and its mob spawn settings. */
public class Biome {
    private static final Holder<Biome> PLAINS = new Keyed(Biomes.f_48202_, new Biome(0.8F, 0.4F, MobSpawnSettings.f_48326_));

    private final float temperature, downfall;
    private final MobSpawnSettings mobs;

    public Biome(float temperature, float downfall, MobSpawnSettings mobs) {
        this.temperature = temperature; this.downfall = downfall; this.mobs = mobs;
    }

    /** The biome levels report where nothing else is set. */
    public static Holder<Biome> plains() { return PLAINS; }

    public MobSpawnSettings m_47518_() { return mobs; }

    /** A biome held under its key. */
    public record Keyed(ResourceKey<Biome> key, Biome value) implements Holder<Biome> {
        @Override public Biome m_203334_() { return value; }
        @Override public Optional<ResourceKey<Biome>> m_203543_() { return Optional.of(key); }
        @Override public boolean m_203656_(TagKey<Biome> tag) { return false; }
    }
}
