// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.LivingEntityRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M f_115290_;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }


    /**
     * Unlike the game, no model or layers are drawn between the Pre and Post events; only the
     * name-tag logic runs there.
     */
    @Override public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float head = entity.f_20885_;
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity, this, partialTick, pose, buffers, packedLight))) return;
        // Drawing shows nothing here, so a head a listener turned for this frame is printed.
        if (entity.f_20885_ != head) System.out.println(String.format(java.util.Locale.ROOT, "[render] %s head turned %.0f -> %.0f",
                net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()), head, entity.f_20885_));
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<T, M>(entity, this, partialTick, pose, buffers, packedLight));
    }
}
