// Stand-in for Minecraft 1.20.1 (net.minecraft.client.GuiMessageTag): the game is not served here; written from the mod's calls.
package net.minecraft.client;

public record GuiMessageTag(int indicatorColor, String logTag) {
    public static GuiMessageTag m_240701_() { return new GuiMessageTag(0x909090, "System"); }
}
