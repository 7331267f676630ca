// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.BiomeColors): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.GrassColor;

public class BiomeColors {
    /** The grass colour at a position: the colour map read at plains climate (no per-biome climate is kept client-side here). */
    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) { return GrassColor.m_46415_(0.8D, 0.4D); }
}
