// Stand-in for Minecraft 1.20.1 (net.minecraft.stats.ServerStatsCounter): the game is not served here; written from the mod's calls.
package net.minecraft.stats;

/** A player's statistics on the server (kept in memory here). */
public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter() {}
}
