// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.animal.Cow): the game is not served here; a plain farm animal so the console can summon a passive mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A cow: an animal with no goals of its own here. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) { super(type, level); }
}
