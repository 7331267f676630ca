// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biome): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraftforge.common.Tags;

/** A biome: temperature, downfall and its mob spawn settings. */
public class Biome {
    private static final Holder<Biome> PLAINS = keyed(Biomes.f_48202_);

    private final float temperature, downfall;
    private final MobSpawnSettings mobs;

    public Biome(float temperature, float downfall, MobSpawnSettings mobs) {
        this.temperature = temperature; this.downfall = downfall; this.mobs = mobs;
    }

    /** The biome levels report where nothing else is set. */
    public static Holder<Biome> plains() { return PLAINS; }

    /** A plain biome under a key, with the tags the game's data gives that key (plains and forest kinds). */
    public static Holder<Biome> keyed(ResourceKey<Biome> key) {
        String path = key.m_135782_().m_135815_();
        Set<TagKey<Biome>> tags = path.equals("plains") || path.equals("sunflower_plains") ? Set.of(Tags.Biomes.IS_PLAINS)
                : path.endsWith("forest") ? Set.of(BiomeTags.f_207611_) : Set.of();
        // Every key gets the same climate and no mob spawns here, whatever the game's data gives
        // that biome.
        return new Keyed(key, new Biome(0.8F, 0.4F, MobSpawnSettings.f_48326_), tags);
    }

    public MobSpawnSettings m_47518_() { return mobs; }

    /** A biome held under its key, with its tags. */
    public record Keyed(ResourceKey<Biome> key, Biome value, Set<TagKey<Biome>> tags) implements Holder<Biome> {
        @Override public Biome m_203334_() { return value; }
        @Override public Optional<ResourceKey<Biome>> m_203543_() { return Optional.of(key); }
        @Override public boolean m_203656_(TagKey<Biome> tag) { return tags.contains(tag); }
    }
}
