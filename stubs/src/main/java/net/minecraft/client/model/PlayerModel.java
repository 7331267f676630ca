// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.PlayerModel): the game is not served here; written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

/** The player's pose numbers (no geometry is kept). */
public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    private final boolean slim;
    public float headYaw, headPitch, limbSwing;

    public PlayerModel(boolean slim) { this.slim = slim; }

    public boolean slim() { return slim; }
    /**
     * Only stores the angles; the game's model also turns its head and limb parts.
     */
    @Override public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.limbSwing = limbSwing; this.headYaw = netHeadYaw; this.headPitch = headPitch;
    }
}
