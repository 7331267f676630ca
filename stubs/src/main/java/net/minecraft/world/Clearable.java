// Stand-in for Minecraft 1.20.1 (net.minecraft.world.Clearable): the game is not served here; written from the mod's calls.
package net.minecraft.world;

public interface Clearable {
    void m_6211_();
}
