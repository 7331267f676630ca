/*
 * Renders any entity that is also a GeckoLib animatable with the model passed in, taking the
 * shadow size from the caller and picking the render type from the texture alone.
 */
package com.taltanex.client.render;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Shared renderer for the mod's GeckoLib mobs: one fixed render type and a given shadow radius. */
public class UsRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    public UsRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model, float shadow) {
        super(ctx, model);
        // Overwrites the inherited field with the caller's shadow value once super has run.
        this.f_114477_ = shadow;
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource buffer,
                                    float partialTick) {
        // Ignores the buffer and partial tick, so only the texture decides the result.
        return RenderType.m_110458_(texture);
    }
}
