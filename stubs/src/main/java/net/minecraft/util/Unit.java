// Stand-in for Minecraft 1.20.1 (net.minecraft.util.Unit): the game is not served here; written from the mod's calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
