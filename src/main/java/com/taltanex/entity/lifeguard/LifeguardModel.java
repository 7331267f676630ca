/*
 * Drives the lifeguard's GeckoLib model each frame. The entity's actorState picks which bones are
 * visible and whether the model follows the look direction. When it does, the head yaw and pitch
 * are spread over several bones.
 */
package com.taltanex.entity.lifeguard;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

public class LifeguardModel extends UsModel<LifeguardEntity> {

    public LifeguardModel() {
        super("lifeguard");
        sway(3f, 0.5f);
    }

    @Override
    public void setCustomAnimations(LifeguardEntity animatable, long instanceId, AnimationState<LifeguardEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);

        // One actorState value controls chair and body visibility and head tracking, so all three
        // stay in step.
        int actor = animatable.actorState();

        show("chair", LifeguardEntity.showsChair(actor));
        show("body", LifeguardEntity.showsBody(actor));

        // Without tracking, bones keep the pose the animation gave them.
        if (!LifeguardEntity.tracksHead(actor)) return;
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;

        // Yaw is limited to -100..100 and pitch to -40..40 degrees, then converted to radians; for
        // example 90 degrees gives 1.5708, and the head's 0.4 share is 0.628.
        float yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()), -100f, 100f) * 0.017453292f;
        float pitch = Mth.m_14036_(data.headPitch(), -40f, 40f) * 0.017453292f;

        // states 2 and 7 turn from the spine and chest instead of the head
        if (actor == 2 || actor == 7) {
            turn("spine", yaw * 0.5f, 0f);
            turn("chest", yaw * 0.5f, pitch * 0.2f);
        } else {
            // The shares add up to the full angle: yaw 0.35+0.25+0.4 and pitch 0.3+0.7. States 2
            // and 7 apply only 0.2 of the pitch.
            turn("chest", yaw * 0.35f, 0f);
            turn("neck_2", yaw * 0.25f, pitch * 0.3f);
            turn("head", yaw * 0.4f, pitch * 0.7f);
        }
    }

    private void show(String name, boolean visible) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            bone.setHidden(!visible);
            // Hiding the children too keeps attached parts from showing without their parent.
            bone.setChildrenHidden(!visible);
        }
    }

    private void turn(String name, float yaw, float pitch) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        if (bone != null) {
            // The turn is added to the animated rotation instead of replacing it, so it has to run
            // after the super call.
            bone.setRotY(bone.getRotY() + yaw);
            bone.setRotX(bone.getRotX() + pitch);
        }
    }
}
