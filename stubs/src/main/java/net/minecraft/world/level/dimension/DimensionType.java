// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.dimension.DimensionType): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/** What a dimension is like: fixed time, sky light, build range (minY, height) and ambient light. */
public record DimensionType(OptionalLong f_63854_, boolean f_223549_, int f_156647_, int f_156648_, float f_63838_) {
    public static DimensionType overworldLike() { return new DimensionType(OptionalLong.empty(), true, -64, 384, 0.0F); }
}
