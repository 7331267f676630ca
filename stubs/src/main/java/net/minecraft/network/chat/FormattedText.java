// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.FormattedText): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

public interface FormattedText {

    String getString();

}
