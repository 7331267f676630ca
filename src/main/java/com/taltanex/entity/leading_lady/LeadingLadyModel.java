package com.taltanex.entity.leading_lady;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

public class LeadingLadyModel extends UsModel<LeadingLadyEntity> {

    public LeadingLadyModel() {
        super("leading_lady");
        sway(3.0f, 0.5f);
    }

    // Head/body tracking, only in actor states where the head is allowed to follow.
    @Override
    public void setCustomAnimations(LeadingLadyEntity entity, long instanceId, AnimationState<LeadingLadyEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        if (!LeadingLadyEntity.tracksHead(entity.actorState())) return;

        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;

        // clamp in degrees, then convert to radians
        float yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()), -120f, 120f) * 0.017453292f;
        float pitch = Mth.m_14036_(data.headPitch(), -35f, 35f) * 0.017453292f;

        // distribute the turn across the spine: chest, then neck, then head take growing shares
        turn("chest", yaw * 0.15f, 0f);
        turn("neck", yaw * 0.30f, pitch * 0.3f);
        turn("head", yaw * 0.55f, pitch * 0.70f);
    }

    private void turn(String name, float yaw, float pitch) {
        CoreGeoBone bone = getAnimationProcessor().getBone(name);
        // A model without this bone just skips its share of the turn.
        if (bone == null) return;
        // Rotations are added to the animation's current pose, not set, so tracking layers on top
        // of playing clips.
        bone.setRotY(bone.getRotY() + yaw);
        bone.setRotX(bone.getRotX() + pitch);
    }
}
