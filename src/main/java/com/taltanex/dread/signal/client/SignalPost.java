package com.taltanex.dread.signal.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.taltanex.Taltanex;
import com.taltanex.dread.client.DrawBuffer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Post-shader chains for the signal effect, plus helpers to copy the main target and
 * draw a copy back over the screen.
 *
 * <p>A chain that fails once is closed and never tried again; while an Iris shader pack
 * is in use the chains are skipped, and callers use the overlay instead.
 */
final class SignalPost {

    static final Chain CHROMA = new Chain(Taltanex.id("shaders/post/dread_signal_chroma.json"));
    static final Chain TAPE = new Chain(Taltanex.id("shaders/post/dread_signal_tape.json"));

    /** Whether the post chains can't be used: a shader pack is active or a chain has failed. */
    static boolean unavailable() {
        // Checked on every call, so a shader pack switched on or off mid-game takes effect on the
        // next frame; a failed chain stays unavailable until restart, since nothing clears failed.
        return shaderpackInUse() || CHROMA.failed || TAPE.failed;
    }

    /** Called every tick: clears the {@code used} flags after a draw, and frees both
     *  chains once 200 ticks have passed without either being drawn. */
    static void tick() {
        // A draw in any tick resets the idle count for both chains, so neither is freed while the
        // other is still in use.
        if (CHROMA.used || TAPE.used) {
            idle = 0;
            CHROMA.used = TAPE.used = false;
        } else if (++idle == 200) {
            CHROMA.close();
            TAPE.close();
        }
    }

    /** Ticks since either chain was last drawn. */
    private static int idle;

    /** Frees both chains now, as on a reset; the next run rebuilds them. */
    static void close() {
        CHROMA.close();
        TAPE.close();
    }

    static final class Chain {
        final ResourceLocation id;
        final List<PostPass> passes = new ArrayList<>();
        final List<RenderTarget> own = new ArrayList<>();
        /**
         * -1 never matches a real target size, so the first run and any run after close() rebuilds
         * the chain.
         */
        int w = -1;
        int h = -1;
        boolean failed;
        boolean used;

        Chain(ResourceLocation id) {
            this.id = id;
        }

        /** @return whether the chain ran; false if it failed, now or earlier, or a shader pack is in use */
        boolean run(float time, Consumer<EffectInstance> uniforms) {
            if (failed || shaderpackInUse()) return false;
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget main = mc.m_91385_();
            try {
                // A resize of the main target makes every owned target and pass the wrong size, so
                // the whole chain is rebuilt.
                if (w != main.f_83915_ || h != main.f_83916_) {
                    close();
                    build(mc, main);
                }
                for (PostPass p : passes) {
                    // Uniforms are set per pass just before it runs, so each pass's effect sees
                    // the caller's values.
                    uniforms.accept(p.m_110074_());
                    p.m_110065_(time);
                }
                // Rebind the main target for whatever draws next.
                main.m_83947_(true);
                used = true;
                return true;
            } catch (Exception e) {
                // Set before close() so a second failure inside cleanup still leaves the chain
                // marked failed and never retried.
                failed = true;
                close();
                // Leave the main target bound even though the chain failed.
                main.m_83947_(true);
                Taltanex.LOGGER.warn("Dread: signal post chain {} failed, using the overlay instead", id, e);
                return false;
            }
        }

        private void build(Minecraft mc, RenderTarget main) throws IOException {
            JsonObject root;
            try (Reader r = mc.m_91098_().m_215593_(id).m_215508_()) {
                root = GsonHelper.m_13859_(r);
            }
            // Targets named in the json, plus the main target.
            Map<String, RenderTarget> targets = new HashMap<>();
            // Named so json passes can read from and write to the main target; a json target with
            // the same name replaces it.
            targets.put("minecraft:main", main);
            try {
                for (JsonElement e : GsonHelper.m_13832_(root, "targets", new JsonArray())) {
                    TextureTarget t = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                    // Cleared to fully transparent black so the first pass reading it sees no
                    // stale memory.
                    t.m_83931_(0, 0, 0, 0);
                    // Added to own before the map, so close() frees it even if reading its name
                    // throws.
                    own.add(t);
                    targets.put(GsonHelper.m_13805_(e, "target"), t);
                }
                // Origin at the bottom-left, one unit per pixel, matching the size of the main
                // target.
                Matrix4f ortho = new Matrix4f().setOrtho(0, main.f_83915_, 0, main.f_83916_, 0.1F, 1000.0F);
                for (JsonElement e : GsonHelper.m_13933_(root, "passes")) {
                    JsonObject pass = GsonHelper.m_13918_(e, "pass");
                    RenderTarget in = targets.get(GsonHelper.m_13906_(pass, "intarget"));
                    RenderTarget out = targets.get(GsonHelper.m_13906_(pass, "outtarget"));
                    // A pass naming a target that is neither declared nor the main target aborts
                    // the whole build.
                    if (in == null || out == null) throw new IOException("unknown target in " + id);
                    PostPass p = new PostPass(mc.m_91098_(),
                            GsonHelper.m_13906_(pass, "name"), in, out);
                    p.m_253214_(ortho);
                    passes.add(p);
                }
            } catch (IOException | RuntimeException e) {
                // Free whatever was built before the failure.
                close();
                throw e;
            }
            // Size is recorded only after every pass is built; a failed build leaves -1 so run()
            // would rebuild.
            w = main.f_83915_;
            h = main.f_83916_;
        }

        void close() {
            for (PostPass p : passes) p.close();
            passes.clear();
            // Only targets this chain created are destroyed; the main target is shared and never
            // freed here.
            for (RenderTarget t : own) t.m_83930_();
            own.clear();
            w = h = -1;
        }
    }

    /** Copies the main target's colour into {@code into}, recreating it when it is
     *  missing or no longer matches the main target's size. */
    static TextureTarget grab(@Nullable TextureTarget into) {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Reuses the caller's target while sizes match, so a per-frame grab allocates nothing.
        if (into == null || into.f_83915_ != main.f_83915_ || into.f_83916_ != main.f_83916_) {
            if (into != null) into.m_83930_();
            into = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
        }
        // GL_READ_FRAMEBUFFER, GL_DRAW_FRAMEBUFFER
        GlStateManager._glBindFramebuffer(36008, main.f_83920_);
        // 36008 and 36009 bind read and draw separately so the blit copies from main into the copy
        // target.
        GlStateManager._glBindFramebuffer(36009, into.f_83920_);
        // GL_COLOR_BUFFER_BIT, GL_NEAREST
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, into.f_83915_, into.f_83916_, 16384, 9728);
        // The blit leaves the copy bound for drawing; this puts the main target back for later
        // draws.
        main.m_83947_(true);
        return into;
    }

    /** Draws {@code t} as a {@code w} x {@code h} quad with the given alpha. */
    static void draw(GuiGraphics g, RenderTarget t, int w, int h, float alpha) {
        // Flushes anything already batched by the GUI so it draws beneath this quad.
        g.m_280262_();
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, t.m_83975_());
        RenderSystem.setShaderColor(1, 1, 1, alpha);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // V is flipped, 1 at the top, because render target textures are stored bottom-up.
        b.m_252986_(m, 0, 0, 0).m_7421_(0, 1).m_5752_();
        b.m_252986_(m, 0, h, 0).m_7421_(0, 0).m_5752_();
        b.m_252986_(m, w, h, 0).m_7421_(1, 0).m_5752_();
        b.m_252986_(m, w, 0, 0).m_7421_(1, 1).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Shader colour is global state; resetting it keeps the alpha from tinting later draws.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
    }

    private static Boolean iris;

    /** Asks Iris through reflection whether a shader pack is active; false when Iris
     *  is missing or the call fails. */
    static boolean shaderpackInUse() {
        // Iris is looked up only until one lookup fails; a success is still asked every call
        // because the pack can change.
        if (iris == Boolean.FALSE) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            iris = true;
            return (boolean) api.getMethod("isShaderPackInUse").invoke(inst);
        } catch (Throwable t) {
            // Any throw, including a missing class, switches the check off for good.
            iris = false;      // next frames won't check
            return false;
        }
    }

    private SignalPost() {}
}
