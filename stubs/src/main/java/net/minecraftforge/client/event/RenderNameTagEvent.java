// Stand-in for Forge 47 (net.minecraftforge.client.event.RenderNameTagEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

/** Result DENY hides the name tag, ALLOW forces it, DEFAULT leaves the vanilla decision. */
public class RenderNameTagEvent extends EntityEvent {
    /**
     * Handlers can read the content but not replace it, since there is no setContent,
     * getOriginalContent or getEntityRenderer, which Forge's event has.
     */
    private Component nameplateContent;
    private final Component originalContent;
    private final EntityRenderer<?> entityRenderer;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;
    private final float partialTick;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> renderer, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float partialTick) {
        super(entity);
        this.nameplateContent = this.originalContent = content;
        this.entityRenderer = renderer; this.poseStack = poseStack; this.multiBufferSource = buffers; this.packedLight = packedLight; this.partialTick = partialTick;
    }

    public Component getContent() { return nameplateContent; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }
    public float getPartialTick() { return partialTick; }
}
