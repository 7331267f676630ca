// Stand-in for Minecraft 1.20.1 (net.minecraft.util.StringRepresentable): the game is not served here; written from the mod's calls.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
