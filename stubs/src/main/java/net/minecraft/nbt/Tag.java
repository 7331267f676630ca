// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.Tag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();
    Tag m_6426_();
    String m_7916_();
}
