// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Creeper): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Only a monster type here, with no fuse or explosion, unlike Minecraft.
 */
public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
}
