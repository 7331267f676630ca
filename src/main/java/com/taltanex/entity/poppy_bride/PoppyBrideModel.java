/*
 * Adds keyframed rotations to the veil, head, neck and left-arm bones on top of whatever the base
 * model has already set. Each frame, the entity's veil progress is clamped to 0..1 and mapped onto
 * a pair of neighbouring rows of TABLE. Those two rows are blended linearly, and the resulting
 * degrees are added to each bone's current rotation. Nothing is added in actor state 3 or while
 * progress is near zero, and in state 4 the arm bones are left untouched.
 */
package com.taltanex.entity.poppy_bride;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

public class PoppyBrideModel extends UsModel<PoppyBrideEntity> {

    public PoppyBrideModel() {
        super("poppy_bride");
        sway(3F, 0.45F);
    }

    /**
     * Veil bone names, in the same order as table columns 0 to 3.
     */
    private static final String[] VEIL = {"veil_0", "veil_1", "veil_2", "veil_3"};

    /**
     * Each arm bone reads three columns starting at 6: left_arm uses 6-8, left_forearm 9-11 and
     * left_hand 12-14, as x, y, z.
     */
    private static final String[] ARM = {"left_arm", "left_forearm", "left_hand"};

    // [veil 0-3 x; head x; neck x; x/y/z for each arm bone] = 15 floats per row, in degrees
    private static final float[][] TABLE = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {-1.3F, 1.8F, -2.2F, -7.2F, -0.1F, -0.1F, 23.6F, 5.3F, -26.0F, -22.7F, 13.8F, 19.9F, -9.1F, 26.3F, 12.0F},
        {-2.0F, 16.1F, -14.9F, -45.1F, -0.2F, -0.2F, 14.0F, -1.2F, -21.3F, -22.9F, 12.7F, 20.6F, -8.0F, 22.6F, 12.3F},
        {-3.6F, 23.0F, -16.8F, -64.5F, -0.4F, -0.4F, 5.0F, -3.0F, -20.7F, -23.3F, 12.6F, 20.9F, -8.3F, 23.0F, 14.2F},
        {-4.2F, 25.3F, -21.7F, -90.8F, -0.7F, -0.5F, -8.9F, -7.2F, -15.7F, -22.7F, 11.9F, 21.5F, -6.5F, 16.1F, 13.0F},
        {-3.7F, 22.4F, -36.4F, -108.3F, -1.1F, -0.6F, -21.6F, -6.6F, -8.7F, -21.3F, 9.7F, 22.3F, -3.0F, 3.1F, 9.8F},
        {-4.6F, 18.9F, -44.5F, -114.0F, -1.5F, -0.8F, -28.1F, -6.8F, -5.7F, -19.5F, 9.6F, 21.9F, -1.0F, -6.3F, 7.6F},
        {-6.0F, 15.1F, -53.5F, -119.5F, -2.0F, -0.9F, -35.6F, -7.7F, -4.8F, -17.8F, 9.6F, 21.1F, 0.7F, -13.7F, 5.8F},
        {-11.3F, 2.0F, -74.5F, -120.4F, -2.5F, -1.0F, -51.0F, -6.8F, 1.4F, -13.1F, 8.3F, 14.0F, 4.2F, -27.2F, 2.0F},
        {-20.4F, -12.9F, -88.9F, -111.0F, -3.0F, -1.1F, -69.8F, -6.2F, 3.6F, 3.8F, 8.1F, 18.2F, 5.5F, -35.4F, 1.9F},
        {-24.3F, -19.2F, -93.4F, -105.0F, -3.5F, -1.2F, -73.4F, 1.2F, 6.4F, 4.0F, 4.8F, 11.5F, 7.1F, -39.2F, 0.5F},
        {-37.8F, -37.0F, -98.0F, -88.3F, -4.0F, -1.4F, -93.3F, 1.8F, 7.1F, 21.2F, 4.2F, 15.2F, 7.6F, -45.8F, 0.4F},
        {-54.4F, -50.0F, -92.3F, -71.6F, -4.5F, -1.5F, -116.0F, 2.2F, 7.2F, 40.1F, 4.2F, 12.6F, 8.6F, -48.0F, -0.1F},
        {-60.4F, -54.6F, -90.2F, -65.5F, -5.0F, -1.6F, -118.8F, 9.0F, 4.3F, 42.1F, -3.3F, 10.0F, 9.0F, -48.8F, -0.5F},
        {-75.7F, -64.0F, -82.6F, -53.7F, -5.5F, -1.8F, -132.8F, 12.4F, 4.3F, 50.4F, 1.8F, 4.2F, 11.1F, -51.1F, -2.3F},
        {-90.7F, -70.8F, -71.3F, -41.7F, -5.9F, -1.9F, -147.1F, 14.1F, 0.2F, 61.1F, -2.7F, 2.7F, 16.7F, -54.6F, -8.5F},
        {-96.9F, -73.8F, -66.8F, -37.7F, -6.3F, -2.0F, -143.7F, 13.8F, 0.2F, 59.7F, -2.6F, 2.6F, 16.3F, -53.3F, -8.3F},
        {-118.1F, -80.8F, -58.2F, -28.9F, -6.6F, -2.1F, -111.9F, 10.7F, 0.2F, 46.5F, -2.1F, 2.1F, 12.7F, -41.5F, -6.5F},
        {-136.5F, -81.7F, -49.2F, -21.4F, -6.8F, -2.2F, -63.5F, 6.1F, 0.1F, 26.4F, -1.2F, 1.2F, 7.2F, -23.6F, -3.7F},
        {-174.8F, -78.0F, -38.6F, -27.0F, -6.9F, -2.4F, -19.3F, 1.9F, 0.0F, 8.0F, -0.4F, 0.4F, 2.2F, -7.2F, -1.1F},
        {-188.8F, -74.7F, -30.5F, -40.2F, -7.0F, -2.5F, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    @Override
    public void setCustomAnimations(PoppyBrideEntity entity, long instanceId, AnimationState<PoppyBrideEntity> state) {
        // The base animations run first, so everything below stacks onto the rotations they leave.
        super.setCustomAnimations(entity, instanceId, state);
        int s = entity.actorState();
        if (s == 3) return;
        float v = Mth.m_14036_(entity.veil(state.getPartialTick()), 0F, 1F);
        // Near-zero progress is skipped entirely, so the bones keep exactly the base rotations
        // instead of tiny offsets from the first rows.
        if (v <= 0.0005F) return;

        // With 21 rows there are 20 segments. For example, v = 0.5 gives scaled 10, index 10 and u
        // 0, which is exactly row 10. At v = 1, scaled is 20; the min caps index at 19 with u = 1,
        // yielding the last row without reading past the table's end.
        float scaled = v * (TABLE.length - 1);
        int index = Math.min(TABLE.length - 2, (int) scaled);
        float u = scaled - index;
        float[] a = TABLE[index];
        float[] b = TABLE[index + 1];

        for (int j = 0; j < VEIL.length; j++) {
            add(VEIL[j], lerp(a, b, j, u), 0, 0);
        }
        add("head", lerp(a, b, 4, u), 0, 0);
        add("neck", lerp(a, b, 5, u), 0, 0);
        // State 4 stops after the veil, head and neck, so the arm keeps only its base pose.
        if (s == 4) return;
        for (int j = 0; j < ARM.length; j++) {
            add(ARM[j], lerp(a, b, 6 + j * 3, u), lerp(a, b, 7 + j * 3, u), lerp(a, b, 8 + j * 3, u));
        }
    }

    /**
     * Linear blend of column j. For example, column 3 between rows 1 (-7.2) and 2 (-45.1) at u =
     * 0.5 gives -26.15.
     */
    private static float lerp(float[] a, float[] b, int j, float u) {
        return a[j] + (b[j] - a[j]) * u;
    }

    /**
     * Degrees are converted to radians and added to the bone's current rotation rather than
     * replacing it. X and Y are subtracted and Z is added, so table signs follow that convention.
     * A bone name the model lacks is skipped silently.
     */
    private void add(String part, float x, float y, float z) {
        CoreGeoBone bone = getAnimationProcessor().getBone(part);
        if (bone == null) return;
        bone.setRotX(bone.getRotX() - x * ((float) Math.PI / 180F));
        bone.setRotY(bone.getRotY() - y * ((float) Math.PI / 180F));
        bone.setRotZ(bone.getRotZ() + z * ((float) Math.PI / 180F));
    }
}
