// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/** Base of entity renderers: draws nothing; decides the name tag through Forge's RenderNameTagEvent. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent ev = new RenderNameTagEvent(entity, entity.m_5446_(), this, pose, buffers, packedLight, partialTick);
        MinecraftForge.EVENT_BUS.post(ev);
        if (ev.getResult() != Event.Result.DENY && (ev.getResult() == Event.Result.ALLOW || m_6512_(entity)))
            m_7649_(entity, ev.getContent(), pose, buffers, packedLight);
    }

    protected boolean m_6512_(T entity) { return entity.m_8077_() && entity == net.minecraft.client.Minecraft.m_91087_().f_91076_; }
    /**
     * Draws nothing in this stub, unlike the game, which draws the name text above the entity.
     */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int packedLight) {}
}
