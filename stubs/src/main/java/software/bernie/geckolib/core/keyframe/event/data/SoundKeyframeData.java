// Stand-in for GeckoLib 4 (software.bernie.geckolib.core.keyframe.event.data.SoundKeyframeData): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.core.keyframe.event.data;

/** A sound keyframe: the sound id to play. */
public class SoundKeyframeData extends KeyFrameData {
    private final String sound;

    public SoundKeyframeData(double startTick, String sound) {
        super(startTick);
        this.sound = sound;
    }

    public String getSound() { return sound; }
}
