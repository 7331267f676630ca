// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.AgeableMob): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * The game's age, baby state and breeding are absent here.
 */
public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
}
