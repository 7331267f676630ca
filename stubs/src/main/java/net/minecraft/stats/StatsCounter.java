// Stand-in for Minecraft 1.20.1 (net.minecraft.stats.StatsCounter): the game is not served here; written from the mod's calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void m_13023_(Player player, Stat<?> stat, int by) { m_6085_(player, stat, (int) Math.min((long) m_13015_(stat) + by, Integer.MAX_VALUE)); }
    public void m_6085_(Player player, Stat<?> stat, int value) { stats.put(stat, value); }
    public int m_13015_(Stat<?> stat) { return stats.getOrDefault(stat, 0); }
    public <T> int m_13017_(StatType<T> type, T value) { return m_13015_(type.m_12902_(value)); }
}
