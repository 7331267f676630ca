package com.taltanex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.taltanex.core.UsConfig;
import com.taltanex.world.ModWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Renders the mod's dimensions desaturated with the {@code desaturate} post effect.
 *
 * <p>Stands down when a shaderpack is in use, when the config turns it off, or after it
 * has failed once.
 */
public final class Desaturate {

    private static PostChain chain;
    private static int w, h;
    private static boolean failed;
    private static Boolean iris;

    private Desaturate() {}

    /** Drops the post chain once it is no longer wanted. */
    static void tick() {
        // Releases the chain when leaving the mod's dimensions or when turned off, not just on
        // failure.
        if (chain != null && !wanted()) {
            chain.close();
            chain = null;
        }
    }

    private static boolean wanted() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || failed || !UsConfig.DESATURATE.get() || shaderpackInUse()) {
            return false;
        }
        ResourceKey<Level> dim = mc.f_91073_.m_46472_();
        return dim == ModWorld.FIRST_MORNING || dim == ModWorld.STILLFRAME || dim == ModWorld.GREYBOX;
    }

    /**
     * Render the world greyscale. The post chain is created lazily and resized with the
     * main target; if anything goes wrong, the effect is turned off for good.
     */
    static void render(float partialTick) {
        if (!wanted()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget target = mc.m_91385_();
        try {
            if (chain == null) {
                chain = new PostChain(mc.m_91097_(), mc.m_91098_(), target,
                        new ResourceLocation("shaders/post/desaturate.json"));
                // Forces a resize on the first frame after the chain is built.
                w = h = -1;
            }
            // The chain is resized only when the main target's size changes.
            if (w != target.f_83915_ || h != target.f_83916_) {
                chain.m_110025_(target.f_83915_, target.f_83916_);
                w = target.f_83915_;
                h = target.f_83916_;
            }
            chain.m_110023_(partialTick);
            // The post chain leaves its own target bound, so later drawing would go to the wrong
            // place without this.
            target.m_83947_(false);       // rebind the main target for the rest of the frame
        } catch (Exception e) {
            // Failure is permanent: wanted() returns false from then on, and tick() has nothing
            // left to close.
            failed = true;
            if (chain != null) chain.close();
            chain = null;
        }
    }

    /** Asks the Iris API, if present, whether a shaderpack is in use. */
    private static boolean shaderpackInUse() {
        // A cached FALSE skips reflection; TRUE still queries each time, as a pack can be switched
        // on or off.
        if (iris == Boolean.FALSE) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            iris = Boolean.TRUE;
            return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable t) {
            iris = Boolean.FALSE;
            return false;
        }
    }
}
