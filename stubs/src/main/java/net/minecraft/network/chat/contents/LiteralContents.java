// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.contents.LiteralContents): the game is not served here; written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override public String toString() { return "literal{" + text + "}"; }
}
