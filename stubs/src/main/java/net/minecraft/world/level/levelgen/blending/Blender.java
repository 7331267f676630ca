// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.blending.Blender): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.levelgen.blending;

/** Blending with old-format chunks; there are none here, so only the empty blender exists. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {}

    public static Blender m_190153_() { return EMPTY; }
}
