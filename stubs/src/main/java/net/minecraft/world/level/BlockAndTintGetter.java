// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.BlockAndTintGetter): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

/** A block getter that also knows light and tints (used by block colour handlers). */
public interface BlockAndTintGetter extends BlockGetter {
}
