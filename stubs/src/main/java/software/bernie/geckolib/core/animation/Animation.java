// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.animation.Animation): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.animation;

/** Only the loop types of a baked animation are kept here (no keyframes are loaded). */
public final class Animation {
    private Animation() {}

    /**
     * An enum here; GeckoLib's LoopType is an interface holding these constants.
     */
    public enum LoopType { DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }
}
