/*
 * Holds the renderer shared by the resident entities, which is the base renderer with a glow layer
 * added.
 */
package com.taltanex.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderers for the resident entities. */
public final class ResidentRenderers {

    private ResidentRenderers() {}

    /** The base renderer plus an {@link AutoGlowingGeoLayer}. */
    public static class Glowing<T extends Entity & GeoAnimatable> extends UsRenderer<T> {
        public Glowing(EntityRendererProvider.Context ctx, GeoModel<T> model, float shadowRadius) {
            // Model and shadow radius are given by the caller; the glow layer is always added.
            super(ctx, model, shadowRadius);
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
    }
}
