// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.player.PlayerRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(slim), 0.5F);
    }

    @Override public ResourceLocation m_5478_(AbstractClientPlayer player) { return player.m_108560_(); }

    @Override public void m_7392_(AbstractClientPlayer p, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // Poses the model with no limb swing and without the game's interpolated body and head
        // rotation.
        f_115290_.m_6973_(p, 0, 0, p.f_19797_ + partialTick, p.m_6080_() - yaw, p.m_146909_());
        super.m_7392_(p, yaw, partialTick, pose, buffers, light);
    }
}
