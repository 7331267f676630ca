/*
 * Turns an audience entity's neck and head toward its look direction, on top of the shared model's
 * animation. Each frame the target yaw and pitch from the entity model data are eased into fields
 * kept on the entity, so every instance keeps its own state even though the model is shared. The
 * result is then split between the neck and head bones.
 */
package com.taltanex.client.render;

import com.taltanex.entity.audience.AudienceEntity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

/** Audience model that turns the neck and head smoothly toward the look direction. */
public class AudienceModel extends UsModel<AudienceEntity> {

    public AudienceModel() { super("audience"); }

    @Override
    public void setCustomAnimations(AudienceEntity animal, long instanceId,
                                    AnimationState<AudienceEntity> state) {
        super.setCustomAnimations(animal, instanceId, state);
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;

        // Smooth toward the target over time instead of snapping.
        long now = System.nanoTime();
        // The first frame uses 1 s, and any longer gap is capped at 0.25 s, so a stall can't
        // overshoot.
        float dt = animal.clientNanos == 0 ? 1F : Math.min(0.25F, (now - animal.clientNanos) / 1e9F);
        animal.clientNanos = now;
        // Time-based easing: a 0.05 s frame gives k = 1 - e^-0.225 ≈ 0.20, while the first frame's
        // 1 s gives k ≈ 0.99.
        float k = 1F - (float) Math.exp(-dt * 4.5F);
        animal.clientYaw += (Mth.m_14177_(data.netHeadYaw()) - animal.clientYaw) * k;
        animal.clientPitch += (data.headPitch() - animal.clientPitch) * k;

        CoreGeoBone neck = getAnimationProcessor().getBone("neck");
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        float DEG = 0.017453292F;
        if (neck != null) {
            // Yaw is split 0.3 neck + 0.7 head and pitch 0.35 + 0.65, so each adds up to the full
            // angle; degrees become radians through DEG.
            neck.setRotY(neck.getRotY() + animal.clientYaw * 0.3F * DEG);
            neck.setRotX(neck.getRotX() + animal.clientPitch * 0.35F * DEG);
        }
        if (head != null) {
            head.setRotY(head.getRotY() + animal.clientYaw * 0.7F * DEG);
            head.setRotX(head.getRotX() + animal.clientPitch * 0.65F * DEG);
        }
    }
}
