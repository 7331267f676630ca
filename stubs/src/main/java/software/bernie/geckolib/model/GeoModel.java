// Stand-in for GeckoLib 4 (software.bernie.geckolib.model.GeoModel): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Names the geometry, texture and animation resources of an animatable and runs its controllers each
 * frame. No geometry is baked here: bones exist only when registered with the animation processor.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    /** Called after the controllers ran, to adjust bones by hand. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}

    /** One frame: sets the state's clock, runs the animatable's controllers, then {@link #setCustomAnimations}. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + animationState.getPartialTick();
        animationState.setAnimationTick(tick);
        processor.tickAnimation(animatable, manager, tick, animationState);
        setCustomAnimations(animatable, instanceId, animationState);
    }
}
