/*
 * Renders the drench and the survey stake. The drench is drawn translucent and pale blue, with its
 * alpha rising with the level's sky flash value. The stake shows its tag text in place of a name
 * tag, but only when the player is close, the stake is the one held in mc.f_91076_, and the text
 * is not empty.
 */
package com.taltanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taltanex.entity.drench.DrenchEntity;
import com.taltanex.entity.misc.SurveyStakeEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.object.Color;

/** Renderers for the drench and the survey stake. */
public final class SpecialRenderers {

    private SpecialRenderers() {}

    /** Translucent and pale blue, turning more opaque with the sky flash. */
    public static class Drench extends UsRenderer<DrenchEntity> {
        public Drench(EntityRendererProvider.Context ctx) {
            // A light 1.5° tendril sway at 0.3 speed; a shadow radius of 0 means no shadow.
            super(ctx, new UsModel<DrenchEntity>("drench").sway(1.5F, 0.3F), 0F);
        }

        @Override
        public RenderType getRenderType(DrenchEntity animatable, ResourceLocation texture,
                                        @Nullable MultiBufferSource bufferSource,
                                        float partialTick) {
            return RenderType.m_110473_(texture);
        }

        @Override
        public Color getRenderColor(DrenchEntity animatable, float partialTick, int packedLight) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no level the flash is 0. Otherwise the value is halved and capped at 1: a value
            // of 1 gives 0.5, and 2 or more gives 1.
            float flash = level == null ? 0F
                    : Math.min(1F, level.m_104819_() / 2.0F);
            // Alpha runs from 0.16 up to 0.96 at full flash; a flash of 0.5 gives 0.56.
            return Color.ofRGBA(0.85F, 0.92F, 1F, 0.16F + flash * 0.8F);
        }
    }

    /** The survey stake, showing its tag text as a name tag. */
    public static class Stake extends UsRenderer<SurveyStakeEntity> {
        public Stake(EntityRendererProvider.Context ctx) {
            super(ctx, new UsModel<>("survey_stake"), 0.15F);
        }

        @Override
        public boolean m_6512_(SurveyStakeEntity entity) {
            // Only while looked at up close, and only when there is text.
            Minecraft mc = Minecraft.m_91087_();
            // The distance must be under 6 blocks, and every condition must hold.
            return mc.f_91076_ == entity && mc.f_91074_ != null && mc.f_91074_.m_20270_(entity) < 6F
                    && !entity.tagText().isEmpty();
        }

        @Override // The tag text replaces the entity's name.
        protected void m_7649_(SurveyStakeEntity entity, Component name,
                               PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
            // The incoming name is dropped and the tag text is drawn through the parent's name-tag
            // rendering.
            super.m_7649_(entity, Component.m_237113_(entity.tagText()), poseStack, bufferSource, packedLight);
        }
    }
}
