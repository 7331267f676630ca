// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.pathfinder.BlockPathTypes): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.pathfinder;

/** Kinds of cells a path can cross, each with a default cost (-1 = never). */
public enum BlockPathTypes {
    BLOCKED(-1), OPEN(0), WALKABLE(0), WALKABLE_DOOR(0), TRAPDOOR(0), POWDER_SNOW(-1), DANGER_POWDER_SNOW(0),
    FENCE(-1), LAVA(-1), WATER(8), WATER_BORDER(8), RAIL(0), UNPASSABLE_RAIL(-1), DANGER_FIRE(8), DAMAGE_FIRE(16),
    DANGER_OTHER(8), DAMAGE_OTHER(-1), DOOR_OPEN(0), DOOR_WOOD_CLOSED(-1), DOOR_IRON_CLOSED(-1), BREACH(4),
    LEAVES(-1), STICKY_HONEY(8), COCOA(0);

    private final float malus;

    BlockPathTypes(float malus) { this.malus = malus; }

    public float m_77124_() { return malus; }
}
