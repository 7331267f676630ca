// Stand-in for GeckoLib 4 (software.bernie.geckolib.animatable.GeoEntity): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An entity with GeckoLib animations; its clock is its age in ticks. */
public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) { return ((Entity) entity).f_19797_; }

    /** Starts a triggerable animation of this entity's controller (or of any controller having it, when null). */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        // Runs locally on any side; GeckoLib sends server calls to clients.
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).tryTriggerAnimation(controllerName, animName);
    }

    /** Stops the controller's triggered animation if it is {@code animName} (any, when null). */
    default void stopTriggeredAnimation(String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_()).stopTriggeredAnimation(controllerName, animName);
    }
}
