/*
 * Drives the owner entity's model bones each frame, on top of the animations the parent class
 * applies: it measures the real time since the last frame, eases the iris offsets toward the head
 * look, and eases a hand-driven arm rig toward the entity's aim values. The smoothed values
 * (cNanos, cArm, cYaw, cPitch, cReach, cRoll, cEyeX, cEyeY) are stored on the entity, so each
 * entity keeps its own easing between frames. The parent call runs first, so the iris and head
 * offsets are added to whatever pose the animations set that frame.
 */
package com.taltanex.entity.owner;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

public class OwnerModel extends UsModel<OwnerEntity> {

    public OwnerModel() {
        super("owner");
        sway(3.0f, 0.45f);
    }

    @Override
    public void setCustomAnimations(OwnerEntity entity, long instanceId, AnimationState<OwnerEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        long now = System.nanoTime();
        // dt is wall-clock seconds since this entity's previous frame. The first frame (cNanos
        // still 0) uses 1 s, and longer gaps are capped at 0.25 s, so a stall cannot drag the
        // easing across a huge step.
        float dt = entity.cNanos == 0L ? 1f : Math.min(0.25f, (now - entity.cNanos) / 1e9f);
        entity.cNanos = now;
        eyes(entity, state, dt);
        arm(entity, dt);
    }

    // Offset of the arm slide at full reach.
    private static final float ROLL = 16.4f;

    // Drive the arm rig by hand: arm_aim is the rotation centre and the
    // reach is applied through arm_slide's posZ.
    private void arm(OwnerEntity entity, float dt) {
        CoreGeoBone aim = getAnimationProcessor().getBone("arm_aim");
        CoreGeoBone slide = getAnimationProcessor().getBone("arm_slide");
        CoreGeoBone level = getAnimationProcessor().getBone("hand_level");
        // If any of the three bones is missing, the arm is left untouched, including its
        // visibility.
        if (aim == null || slide == null || level == null) return;
        boolean out = entity.armOut();
        aim.setHidden(!out);
        aim.setChildrenHidden(!out);
        // Clearing cArm here makes the next time the arm is out snap straight to the target
        // instead of sweeping from the old pose.
        if (!out) { entity.cArm = false; return; }
        if (!entity.cArm) {                 // appear at the target, no sweep
            entity.cArm = true;
            entity.cYaw = entity.aimYaw(); entity.cPitch = entity.aimPitch();
            entity.cReach = entity.reach(); entity.cRoll = entity.roll();
        }
        // This easing does not depend on frame rate: k = 1 - e^(-10·dt). At 60 fps (dt ≈ 0.0167),
        // k ≈ 0.154, so each frame covers about 15% of the remaining gap, and the share covered
        // per second is the same at any rate.
        float k = 1f - (float) Math.exp(-dt * 10.0f);
        // Only the yaw difference passes through Mth.m_14177_; pitch, reach and roll ease on the
        // raw difference.
        entity.cYaw += Mth.m_14177_(entity.aimYaw() - entity.cYaw) * k;
        entity.cPitch += (entity.aimPitch() - entity.cPitch) * k;
        entity.cReach += (entity.reach() - entity.cReach) * k;
        entity.cRoll += (entity.roll() - entity.cRoll) * k;
        // Degrees to radians (0.017453292 ≈ π/180).
        float p = entity.cPitch * 0.017453292f;
        aim.setRotX(p);                     // shoulder: elevation
        aim.setRotY(entity.cYaw * 0.017453292f);
        aim.setRotZ(0f);
        aim.setScaleX(1f); aim.setScaleY(1f); aim.setScaleZ(1f);
        slide.setPosX(0f); slide.setPosY(0f);
        // cReach is multiplied by 16 to get model units, and ROLL shifts the zero point: cReach 1
        // gives posZ 0.4, and cReach 2 gives -15.6.
        slide.setPosZ(-(entity.cReach * 16f - ROLL));
        level.setRotX(-p);                  // counter: palm stays flat down
        level.setRotY(0f);
        level.setRotZ(entity.cRoll * 0.017453292f);
    }

    // Iris bones slide so the pupils follow the look; the head only glances.
    private void eyes(OwnerEntity entity, AnimationState<OwnerEntity> state, float dt) {
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        float yaw = 0f, pitch = 0f;
        if (data != null) {
            // Yaw is divided by 35 degrees, held to ±1 and scaled by 3, so a 17.5-degree head yaw
            // gives a 1.5 target, and anything past 35 degrees stays at 3. Pitch does the same
            // with 30 degrees and 1.6.
            yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()) / 35f, -1f, 1f) * 3.0f;
            pitch = Mth.m_14036_(data.headPitch() / 30f, -1f, 1f) * 1.6f;
        }
        // The eyes ease more slowly than the arm: their rate is 3.5 per second, against 10.
        float k = 1f - (float) Math.exp(-dt * 3.5f);
        entity.cEyeX += (yaw - entity.cEyeX) * k;
        entity.cEyeY += (pitch - entity.cEyeY) * k;
        for (String side : new String[]{"l", "r"}) {
            CoreGeoBone iris = getAnimationProcessor().getBone("iris_" + side);
            if (iris != null) {
                // The smoothed offset is added to the pose the animation left, then kept within
                // ±3.4 across and ±2 up and down.
                iris.setPosX(Mth.m_14036_(iris.getPosX() + entity.cEyeX, -3.4f, 3.4f));
                iris.setPosY(Mth.m_14036_(iris.getPosY() + entity.cEyeY, -2.0f, 2.0f));
            }
        }
        // cEyeX reaches at most 3, so cEyeX / 3 * 6 turns the head by up to 6 degrees.
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        if (head != null && !entity.armOut()) {
            // The head joins the look only while the arm is down.
            head.setRotY(head.getRotY() + entity.cEyeX / 3f * 6f * 0.017453292f);
        }
    }
}
