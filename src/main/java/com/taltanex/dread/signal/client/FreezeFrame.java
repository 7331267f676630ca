package com.taltanex.dread.signal.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.taltanex.Taltanex;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

import org.jetbrains.annotations.Nullable;

/**
 * One freeze in progress. The screen is grabbed on the first painted frame and drawn back over the game
 * until the freeze ends. It breaks early on danger or an open screen; a freeze that runs its course plays
 * a tick, and one that showed a threat also reports back and snaps.
 */
final class FreezeFrame {
    /** Hard ceiling, in ticks. */
    static final int CAP = 40;

    @Nullable
    private static TextureTarget copy;
    private static int ticks;
    private static boolean pending, captured, threat;

    private FreezeFrame() {}

    static boolean active() { return FreezeFrame.ticks > 0; }

    static void start(int ticks, boolean threat) {
        if (!DreadClient.allowed("signal.freezeFrame") || !DreadClient.screenFree() || danger()) return;
        // Clamped to 10..40 ticks.
        FreezeFrame.ticks = Math.max(10, Math.min(CAP, ticks));
        FreezeFrame.threat = threat;
        pending = true;
        captured = false;
        // Two ticks of slack so the claim outlasts the freeze's last frame.
        DreadClient.claim("signal.freeze", FreezeFrame.ticks + 2);
    }

    static void tick() {
        if (ticks <= 0) return;
        // An open screen or danger ends the freeze without the tick, report or snap.
        if (danger() || Minecraft.m_91087_().f_91080_ != null) {
            end(false);
            return;
        }
        if (--ticks == 0) end(true);
    }

    private static void end(boolean hold) {
        ticks = 0;
        pending = false;
        // Read before clearing so end can tell whether a frame was ever grabbed.
        var grabbed = captured;
        captured = false;
        DreadClient.release("signal.freeze");
        // only a freeze that was actually shown and ran its full length plays the release tick.
        if (!hold || !grabbed) return;
        var mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                DreadSounds.get("dread.signal.freeze_tick"), 1f, 0.8f));
        if (threat) {
            DreadClient.report("signal.freeze", 1f);
            SignalClient.snap(2);
        }
    }

    /** True when holding a frame would leave the player in danger. */
    static boolean danger() {
        var p = Minecraft.m_91087_().f_91074_;
        if (p == null) return true;
        // airborne and falling far or fast.
        var falling = !p.m_20096_() && (p.f_19789_ > 2 || p.m_20184_().f_82480_ < -0.5);
        return p.m_21223_() < 6f || p.m_20077_() || p.m_6060_() || falling || p.m_5833_()
                || p.f_20916_ > 0 || DreadClient.flag(8);
    }

    static void paint(GuiGraphics g, float partial, int w, int h) {
        if (ticks <= 0) return;
        try {
            // The grab happens on the first painted frame after start, not in start itself.
            if (pending) {
                // flush pending GUI draws before grabbing the screen.
                g.m_280262_();
                copy = SignalPost.grab(copy);
                pending = false;
                captured = true;
            }
            // drawn fully opaque.
            if (captured && copy != null) SignalPost.draw(g, copy, w, h, 1f);
        } catch (RuntimeException e) {
            Taltanex.LOGGER.warn("Dread: freeze frame failed", e);
            // A failed grab or draw ends the freeze quietly instead of holding a broken frame.
            end(false);
        }
    }

    /**
     * Unlike end, this also frees the grabbed texture.
     */
    static void reset() {
        ticks = 0;
        captured = false;
        pending = false;
        DreadClient.release("signal.freeze");
        if (copy != null) {
            copy.m_83930_();
            copy = null;
        }
    }
}
