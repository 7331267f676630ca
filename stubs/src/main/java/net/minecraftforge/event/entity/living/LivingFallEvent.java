// Stand-in for Forge 47 (net.minecraftforge.event.entity.living.LivingFallEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired on the game bus when an entity lands after a fall; canceling skips fall damage. */
@Cancelable
public class LivingFallEvent extends LivingEvent {
    private float distance;
    /**
     * Forge lets listeners set this; here it is fixed.
     */
    private final float damageMultiplier;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public float getDamageMultiplier() { return damageMultiplier; }
}
