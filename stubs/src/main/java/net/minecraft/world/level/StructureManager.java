// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.StructureManager): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

/** Structure starts of a level; this stand-in places no structures, so it only knows its level. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }
}
