/*
 * Builds the cast renderer used by several cast entities. It adds an optional glow layer to the
 * base renderer and can draw the model with the translucent render type instead of the parent's.
 * Both choices are fixed in the constructor.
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
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Shared cast renderer: {@link UsRenderer} with an optional glow layer and optional
 * translucent rendering.
 */
public class CastRenderer<T extends Entity & GeoAnimatable> extends UsRenderer<T> {

    /**
     * Fixed per renderer instance and read on every render-type lookup.
     */
    private final boolean translucent;

    public CastRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model, float shadowRadius,
                        boolean glowing, boolean translucent) {
        super(ctx, model, shadowRadius);
        this.translucent = translucent;
        // The glow layer is added once here, so a renderer built without it can't gain it later.
        if (glowing) addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(T animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // When translucent, the parent's choice is bypassed for RenderType.m_110473_ on the same
        // texture.
        return translucent ? RenderType.m_110473_(texture)
                           : super.getRenderType(animatable, texture, bufferSource, partialTick);
    }
}
