// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.AnimatableManager): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The controllers of one animatable instance, registered once, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
    /** Handed to {@link GeoAnimatable#registerControllers}; collects the controllers. */
    public static final class ControllerRegistrar {
        private final List<AnimationController<? extends GeoAnimatable>> controllers;

        public ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) { this.controllers = controllers; }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            Collections.addAll(this.controllers, controllers);
            return this;
        }

        public List<AnimationController<? extends GeoAnimatable>> controllers() { return controllers; }
    }

    private final Map<String, AnimationController<T>> animationControllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>());
        animatable.registerControllers(registrar);
        for (AnimationController<?> c : registrar.controllers()) animationControllers.put(c.getName(), (AnimationController<T>) c);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return animationControllers; }

    /** Starts a triggerable animation on the named controller (or on every controller that has it, when null). */
    public void tryTriggerAnimation(String controllerName, String animName) {
        for (AnimationController<T> c : animationControllers.values()) {
            if ((controllerName == null || c.getName().equals(controllerName)) && c.tryTriggerAnimation(animName) && controllerName == null) return;
        }
    }

    /** Stops the named controller's triggered animation when it is {@code animName} (any, when null). */
    public void stopTriggeredAnimation(String controllerName, String animName) {
        AnimationController<T> c = animationControllers.get(controllerName);
        if (c == null || c.getTriggeredAnimation() == null) return;
        if (animName == null || c.getTriggeredAnimation() == c.triggerableAnimations.get(animName)) c.stopTriggeredAnimation();
    }
}
