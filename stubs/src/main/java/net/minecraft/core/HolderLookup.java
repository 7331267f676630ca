// Stand-in for Minecraft 1.20.1 (net.minecraft.core.HolderLookup): the game is not served here; written from the mod's calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
}
