// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animatable.GeoAnimatable): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something with animation controllers: it registers them once and keeps their state in its instance cache. */
public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock, in ticks, for the given object (the entity for entities). */
    double getTick(Object object);
}
