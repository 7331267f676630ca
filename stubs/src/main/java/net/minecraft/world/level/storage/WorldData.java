// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.WorldData): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.storage;

/** The saved world's overall data; here its name. */
public interface WorldData {
    String m_5462_();
}
