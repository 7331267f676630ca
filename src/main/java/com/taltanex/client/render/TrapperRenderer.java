package com.taltanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taltanex.entity.trapper.TrapperEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Direction;

import software.bernie.geckolib.model.GeoModel;

/**
 * Trapper renderer with a glow layer. While crawling it is offset from the surface it clings
 * to and turned to the entity's own orientation instead of the usual body rotation.
 */
public class TrapperRenderer extends CastRenderer<TrapperEntity> {

    public TrapperRenderer(EntityRendererProvider.Context ctx, GeoModel<TrapperEntity> model) {
        // A zero shadow radius, because the trapper may be stuck to walls or the ceiling.
        super(ctx, model, 0F, true, false); // glowing, opaque
    }

    @Override
    protected void applyRotations(TrapperEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        if (!entity.crawling()) {
            super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);
            return;
        }
        // The surface value is used as the up direction: the model is pushed away from it and then
        // lifted.
        Direction up = entity.surface();
        float EP = 0.45F; // offset against the surface normal, lifted by the same amount
        // On the floor (up is UP) this works out to no offset at all; on a ceiling it gives a lift
        // of 0.9.
        poseStack.m_252880_(-up.m_122429_() * EP, EP - up.m_122430_() * EP, -up.m_122431_() * EP);
        // The entity's own orientation takes the place of the usual yaw rotation while crawling.
        poseStack.m_252781_(entity.orientation(partialTick));
    }
}
