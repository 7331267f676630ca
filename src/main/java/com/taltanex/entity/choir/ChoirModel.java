/*
 * Geckolib model for the choir entity, built with sway(3F, .5F) in the base class. After the base
 * class applies its animations, it adds the entity's look direction to the "head" bone. Yaw is
 * limited to ±80 degrees and pitch to −35..30 degrees, then converted to radians.
 */
package com.taltanex.entity.choir;

import com.taltanex.client.render.UsModel;

import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.data.EntityModelData;

public class ChoirModel extends UsModel<ChoirEntity> {

    public ChoirModel() {
        super("choir");
        sway(3F, .5F);
    }

    @Override
    public void setCustomAnimations(ChoirEntity entity, long instanceId,
                                    AnimationState<ChoirEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        // Skips the look offset when no entity model data is attached or the model has no bone
        // named head.
        if (data == null || head == null) return;

        //  Add the clamped look direction on top of the animated head pose.
        float yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()), -80, 80);
        float pitch = Mth.m_14036_(data.headPitch(), -35, 30);
        head.setRotY(head.getRotY() + yaw * ((float) Math.PI / 180));
        head.setRotX(head.getRotX() + pitch * ((float) Math.PI / 180));
    }
}
