// Stand-in for GeckoLib 4 (software.bernie.geckolib.renderer.GeoEntityRenderer): the library is not served here; written from the mod's calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders a GeckoLib entity: each frame it runs the model's animations (the mod's predicates and
 * custom bone code), turns the pose and lets its layers look at each bone. Nothing is drawn.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    /** getTextureLocation */
    @Override
    public ResourceLocation m_5478_(T animatable) { return model.getTextureResource(animatable); }

    /** Turns the pose to the entity's facing. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - rotationYaw));
    }

    /** render */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        double dx = entity.m_20185_() - entity.f_19854_, dz = entity.m_20189_() - entity.f_19856_;
        float speed = (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0);
        // Limb swing is fixed at 0 here, and the speed is estimated from the horizontal move since
        // the last tick, capped at 1; GeckoLib reads both from a living entity's walk animation.
        AnimationState<T> state = new AnimationState<>(entity, 0f, speed, partialTick, speed > 0.015f);
        state.setData(DataTickets.ENTITY_MODEL_DATA, modelData(entity, partialTick));
        model.handleAnimations(entity, entity.m_19879_(), state);
        getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick);
        getRenderColor(entity, partialTick, packedLight);
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        for (GeoRenderLayer<T> layer : renderLayers) {
            for (CoreGeoBone bone : model.getAnimationProcessor().getRegisteredBones()) {
                if (bone instanceof GeoBone g) layer.renderForBone(poseStack, entity, g, bufferSource, partialTick, packedLight, 0);
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static EntityModelData modelData(Entity entity, float partialTick) {
        float netHeadYaw = 0f;
        if (entity instanceof LivingEntity living) {
            float yaw = living.f_20885_ - living.f_20883_;
            netHeadYaw = yaw - 360f * (float) Math.floor((yaw + 180f) / 360f);
        }
        // isChild is always false in this stub, unlike GeckoLib, which sets it from a living
        // entity's baby state.
        return new EntityModelData(entity.m_20159_(), false, netHeadYaw, entity.m_146909_());
    }
}
