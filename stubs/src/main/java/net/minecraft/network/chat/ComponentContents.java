// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.ComponentContents): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /**
     * The game's empty contents is not a literal.
     */
    ComponentContents f_237124_ = new net.minecraft.network.chat.contents.LiteralContents("");

    /** The text these contents read as (translations resolved). */
    String text();
}
