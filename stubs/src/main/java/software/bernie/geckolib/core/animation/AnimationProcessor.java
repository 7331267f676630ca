// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.AnimationProcessor): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** A model's bones by name, and the per-frame run of an animatable's controllers. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public Collection<CoreGeoBone> getRegisteredBones() { return bones.values(); }

    @Nullable public CoreGeoBone getBone(String boneName) { return bones.get(boneName); }

    public void registerGeoBone(CoreGeoBone bone) { bones.put(bone.getName(), bone); }

    /** Takes the bones of the model now drawn in place of the last model's. */
    public void setActiveModel(Collection<? extends CoreGeoBone> model) {
        bones.clear();
        for (CoreGeoBone bone : model) registerGeoBone(bone);
    }

    /** Resets every bone to its loaded pose and runs each controller of {@code manager} for this frame. */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, double animTime, AnimationState<T> state) {
        // Bones snap back each frame; GeckoLib eases unanimated ones back over time.
        for (CoreGeoBone bone : bones.values()) bone.resetToInitialPose();
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) controller.process(state, animTime);
    }
}
