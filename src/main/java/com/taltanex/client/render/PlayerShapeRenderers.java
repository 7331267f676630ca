/*
 * Renders the player-shaped cast: taltanex, traveler and yesterday. The skin helpers look up the
 * owner's tab-list entry through the client connection and fall back to default skins. SkinModel
 * uses them to pick both the texture and a slim or classic geometry for each entity on every
 * lookup. Taltanex carries its main-hand item on a bone, and Yesterday draws the owner's skin as a
 * tinted, translucent, shadowless figure.
 */
package com.taltanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.traveler.TravelerEntity;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.entity.yesterday.YesterdayEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/** Renderers for {@code taltanex}, {@code traveler} and {@code yesterday}. */
public final class PlayerShapeRenderers {

    private PlayerShapeRenderers() {}

    // --- skin ------------------------------------------------------------------------------

    /** The owner's tab-list entry, or null when there is no owner, connection or entry. */
    @Nullable
    static PlayerInfo info(@Nullable UUID owner) {
        // No owner, or no client connection (as on the title screen), means no entry.
        if (owner == null || Minecraft.m_91087_().m_91403_() == null) return null;
        return Minecraft.m_91087_().m_91403_().m_104949_(owner);
    }

    /** The owner's skin while they are listed, else their default skin, or Steve without an owner. */
    static ResourceLocation skin(@Nullable UUID owner) {
        PlayerInfo info = info(owner);
        // An owner who is listed returns the skin from their entry; an unlisted owner gets the
        // default skin derived from their UUID.
        if (info != null) return info.m_105337_();
        return owner == null ? DefaultPlayerSkin.m_118626_()
                             : DefaultPlayerSkin.m_118627_(owner);
    }

    /**
     * Picks the arm style: the entry's model name if listed, else the UUID's default model, else
     * "default". Only the exact string "slim" gives true, so an ownerless entity always uses
     * classic geometry.
     */
    static boolean slim(@Nullable UUID owner) {
        PlayerInfo info = info(owner);
        String model = info != null ? info.m_105336_()
                : (owner == null ? "default" : DefaultPlayerSkin.m_118629_(owner));
        return "slim".equals(model);
    }

    /**
     * Wears the owner's skin and switches between a slim and a classic variant of the geometry,
     * so that an alex player isn't stuffed into a steve's arms.
     */
    public static class SkinModel<T extends UsActor> extends UsModel<T> {
        /**
         * For id "yesterday" this resolves to geo/entity/yesterday_slim.geo.json, next to the
         * classic geo/entity/yesterday.geo.json, so both files must exist.
         */
        private final ResourceLocation slimGeo;

        public SkinModel(String id) {
            super(id);
            slimGeo = com.taltanex.Taltanex.id("geo/entity/" + id + "_slim.geo.json");
        }

        @Override
        public ResourceLocation getModelResource(T entity) {
            // Decided per entity on each call, so a change in the owner's listing or model
            // switches geometry without rebuilding the model.
            return slim(entity.ownerId()) ? slimGeo : geo;
        }

        @Override
        public ResourceLocation getTextureResource(T entity) {
            return skin(entity.ownerId());
        }
    }

    // --- cast ------------------------------------------------------------------------------

    /** Taltanex renderer with a glow layer and the main-hand item on the held_item bone. */
    public static class Taltanex extends UsRenderer<TaltanexEntity> {
        public Taltanex(EntityRendererProvider.Context ctx) {
            // sway sets a 5° tendril amplitude at 0.55 speed and returns the model typed for
            // TaltanexEntity; the shadow radius is 1.4.
            super(ctx, new UsModel<TaltanexEntity>("taltanex").sway(5F, 0.55F), 1.4F);
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
            addRenderLayer(new BlockAndItemGeoLayer<TaltanexEntity>(this) {
                @Nullable @Override
                protected ItemStack getStackForBone(GeoBone bone, TaltanexEntity animatable) {
                    // Only the held_item bone gets a stack, taken from m_21205_; returning null
                    // for every other bone leaves them without an item.
                    return "held_item".equals(bone.getName()) ? animatable.m_21205_() : null;
                }

                @Override
                protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, TaltanexEntity animatable) {
                    return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
                }

                @Override
                protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                                  TaltanexEntity animatable, MultiBufferSource bufferSource,
                                                  float partialTick, int packedLight, int packedOverlay) {
                    // The rotation and then the 3.6× scale are pushed onto the pose stack before
                    // the base layer draws, so they apply in the bone's space to this item only.
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(-90F));
                    poseStack.m_85841_(3.6F, 3.6F, 3.6F);
                    super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource,
                            partialTick, packedLight, packedOverlay);
                }
            });
        }
    }

    /** Traveler renderer with a glow layer. */
    public static class Traveler extends UsRenderer<TravelerEntity> {
        public Traveler(EntityRendererProvider.Context ctx) {
            super(ctx, new UsModel<>("traveler"), 0.7F);
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
    }

    /** The owner's skin, drawn translucent and tinted, without a shadow. */
    public static class Yesterday extends UsRenderer<YesterdayEntity> {
        public Yesterday(EntityRendererProvider.Context ctx) {
            // A shadow radius of 0 means no shadow.
            super(ctx, new SkinModel<>("yesterday"), 0F);
        }

        @Override
        public RenderType getRenderType(YesterdayEntity animatable, ResourceLocation texture,
                                        @Nullable MultiBufferSource bufferSource, float partialTick) {
            return RenderType.m_110473_(texture);
        }

        @Override
        public Color getRenderColor(YesterdayEntity animatable, float partialTick, int packedLight) {
            // A warm tint at 0.48 alpha, which only shows through because the render type above is
            // translucent.
            return Color.ofRGBA(0.86F, 0.7F, 0.5F, 0.48F);
        }
    }
}
