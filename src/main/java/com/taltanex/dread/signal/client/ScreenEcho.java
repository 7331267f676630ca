package com.taltanex.dread.signal.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Replays a recently captured frame faintly over the current one. Two capture
 * targets alternate; a start plays back the oldest capture that is old enough.
 * {@link SignalPost#grab} does the copy.
 */
final class ScreenEcho {
    /**
     * Longest replay in ticks; start clamps the requested length into 20..100.
     */
    static final int CAP = 100;
    /**
     * Peak opacity of the replayed frame; the fade level scales it down toward 0.
     */
    static final float ALPHA = 0.15f;

    /** Idle ticks outside DREAD after which the held targets are released. */
    private static final int IDLE_RELEASE = 200;

    /** The two most recent captures, null until first grabbed. */
    private static final TextureTarget[] SLOTS = new TextureTarget[2];

    /** Game clock each slot was grabbed at, or -1. */
    private static final long[] TAKEN = {-1, -1};

    /** A slot younger than this, in ticks, is refused as the source of a fresh start. */
    private static final int NEAR = 40;

    /** The slot the next capture writes into. */
    private static int next;
    /** The slot being replayed, or -1. */
    private static int playing = -1;
    /**
     * Remaining replay ticks; 0 means idle, and a start is refused while it is above 0.
     */
    private static int ticks;
    /**
     * Length the replay was opened with, so the fade-in can be measured from its start.
     */
    private static int total;
    /** Fade ramp in ticks; longer in safe mode. */
    private static int fade;
    /**
     * Ticks spent outside DREAD with nothing playing; counted up to IDLE_RELEASE.
     */
    private static int idle;
    /**
     * Set by tick, consumed by paint, since the copy has to happen while a frame is being drawn.
     */
    private static boolean want;

    private ScreenEcho() {}

    private static boolean keeping() {
        return DreadClient.allowed("signal.screenEcho") && DreadClient.band().ordinal() >= Band.DREAD.ordinal();
    }

    static void start(int length) {
        if (!DreadClient.allowed("signal.screenEcho") || ticks > 0) return;

        // Pick the oldest capture that is at least NEAR ticks old.
        long now = SignalClient.clock();
        // Only a slot whose grab is at least NEAR ticks old can be picked, so the echo shows a
        // visibly older frame; with both too young nothing starts.
        int pick = -1;
        for (int i = 0; i < SLOTS.length; i++) {
            if (SLOTS[i] == null || TAKEN[i] < 0) continue;
            if (now - TAKEN[i] < NEAR) continue;
            if (pick < 0 || TAKEN[i] < TAKEN[pick]) pick = i;
        }
        if (pick < 0) return;

        playing = pick;
        // For example, a length of 300 plays for 100 ticks and a length of 5 plays for 20.
        ticks = total = Mth.m_14045_(length, 20, CAP);
        fade = DreadClient.safe() ? 12 : 8;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                DreadSounds.get("dread.signal.echo_swell"), 1.0f, 0.55f));
    }

    static void tick() {
        // The replay stops on the tick its count reaches 0, not one tick later.
        if (ticks > 0 && --ticks == 0) playing = -1;

        if (keeping()) {
            idle = 0;
            // Request a capture every 40 ticks while nothing is playing.
            if (ticks == 0 && SignalClient.clock() % 40 == 0) want = true;
        } else if (ticks == 0 && ++idle == IDLE_RELEASE) {
            reset();
        }
    }

    /** Takes a pending capture, then draws the replay if one is playing. */
    static void paint(GuiGraphics g, float partial, int w, int h) {
        try {
            if (want && ticks == 0) {
                want = false;
                // Pending draws are flushed before the copy so the grab includes what has been
                // queued so far.
                g.m_280262_();
                SLOTS[next] = SignalPost.grab(SLOTS[next]);
                TAKEN[next] = SignalClient.clock();
                // The two slots alternate, so the older capture is always the one overwritten
                // next.
                next = 1 - next;
            }
            @Nullable TextureTarget t = playing >= 0 ? SLOTS[playing] : null;
            if (ticks <= 0 || t == null) return;

            // Elapsed and remaining time include the partial tick so the fade stays smooth between
            // ticks; the nearer end sets the level.
            float in = total - ticks + partial;
            float out = ticks - partial;
            // For example, with fade 8 and 3.2 ticks elapsed, the level is 0.4 and the alpha is
            // 0.06.
            float level = Mth.m_14036_(Math.min(in, out) / fade, 0.0f, 1.0f);

            if (level > 0) SignalPost.draw(g, t, w, h, ALPHA * level);
        } catch (RuntimeException e) {
            Taltanex.LOGGER.warn("Dread: screen echo failed", e);
            // A failed grab or draw drops every target, so a broken capture is not replayed on the
            // next frame.
            reset();
        }
    }

    static void reset() {
        ticks = 0;
        playing = -1;
        want = false;
        for (int i = 0; i < SLOTS.length; i++) {
            // Each held target is released before the slot is cleared, so no capture outlives the
            // reset.
            if (SLOTS[i] != null) SLOTS[i].m_83930_();
            SLOTS[i] = null;
            TAKEN[i] = -1;
        }
    }
}
