// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.MobSpawnSettings): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns, per category. */
public class MobSpawnSettings {
    public static final MobSpawnSettings f_48326_ = new MobSpawnSettings(new EnumMap<>(MobCategory.class));

    private final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) { this.spawners = spawners; }

    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.m_146332_());
    }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        public final EntityType<?> f_48404_;
        public final int f_48405_, f_48406_;

        public SpawnerData(EntityType<?> type, int weight, int min, int max) {
            super(Weight.m_146282_(weight));
            // A MISC-category type is kept as given here; the game swaps it for the pig.
            f_48404_ = type; f_48405_ = min; f_48406_ = max;
        }
    }
}
