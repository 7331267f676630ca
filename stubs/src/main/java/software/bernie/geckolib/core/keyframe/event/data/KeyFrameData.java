// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.keyframe.event.data.KeyFrameData): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.keyframe.event.data;

/** An instruction baked into an animation at a point in time. */
public abstract class KeyFrameData {
    private final double startTick;

    protected KeyFrameData(double startTick) { this.startTick = startTick; }

    public double getStartTick() { return startTick; }
}
