// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.AnimationController): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.keyframe.event.SoundKeyframeEvent;
import software.bernie.geckolib.core.object.PlayState;

/**
 * One animation channel of an animatable. Each frame {@link #process} asks the mod's predicate (or plays
 * the triggered animation) and keeps which animation runs, its clock and its state. No keyframes are
 * loaded here, so the sound handler is kept but no keyframe reaches it and animations never end on their own.
 */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }

    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected int transitionLength;
    protected double animationSpeed = 1.0;
    protected State animationState = State.STOPPED;
    protected boolean shouldResetTick;
    protected double tickOffset;
    protected double animationTime;
    protected SoundKeyframeHandler<T> soundKeyframeHandler;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() { return name; }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundKeyframeHandler = handler;
        return this;
    }

    /** Registers an animation that {@link #tryTriggerAnimation} can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        if (animationState == State.STOPPED) {
            animationState = State.TRANSITIONING;
            shouldResetTick = true;
        }
        return true;
    }

    public void stopTriggeredAnimation() { triggeredAnimation = null; }

    public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }

    public AnimationController<T> setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public void setTransitionLength(int ticks) { this.transitionLength = ticks; }

    public State getAnimationState() { return animationState; }
    public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    /** Starts {@code animation} unless it already runs; null or empty stops the controller. */
    public void setAnimation(RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (animationState == State.STOPPED || !animation.equals(currentRawAnimation)) {
            currentRawAnimation = animation;
            animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
            shouldResetTick = true;
        }
    }

    public void stop() { animationState = State.STOPPED; }

    /** The clock of the current animation from the animatable's clock: ticks since it (re)started, times the speed. */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
            return 0;
        }
        return Math.max(tick - tickOffset, 0) * animationSpeed;
    }

    /** One frame: asks the predicate (or plays the triggered animation) and advances the clock. */
    public void process(AnimationState<T> state, double tick) {
        state.withController(this);
        PlayState play;
        // Stays until stopTriggeredAnimation; GeckoLib clears a triggered animation once it has
        // finished.
        if (triggeredAnimation != null) {
            setAnimation(triggeredAnimation);
            play = PlayState.CONTINUE;
        } else {
            play = stateHandler.handle(state);
        }
        if (play == PlayState.STOP || currentRawAnimation == null) {
            if (animationState != State.STOPPED) shouldResetTick = true;
            stop();
            return;
        }
        animationTime = adjustTick(tick);
        if (animationState == State.TRANSITIONING && animationTime >= transitionLength) {
            animationState = State.RUNNING;
            shouldResetTick = true;
        }
    }
}
