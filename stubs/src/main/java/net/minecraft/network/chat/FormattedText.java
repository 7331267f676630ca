// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.FormattedText): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText f_130760_ = () -> "";

    String getString();

    static FormattedText m_130775_(String s) { return () -> s; }
}
