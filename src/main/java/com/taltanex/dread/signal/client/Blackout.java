package com.taltanex.dread.signal.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;

/**
 * One blackout in progress: the screen painted black, fading in and out in safe mode. A voiced blackout
 * plays the standby sound partway through, and from TERROR the end of the blackout triggers a snap.
 */
final class Blackout {
    /** Hard ceiling on a blackout, in ticks. */
    static final int CAP = 60;
    /** In safe mode the panel fades over this many ticks on each side instead of snapping. */
    static final int SAFE_FADE = 10;

    private static int ticks, total;
    private static int voiceAt = -1;
    private static boolean lightsUp;
    private static boolean safe;

    private Blackout() {}

    static boolean active() { return Blackout.ticks > 0; }

    static void start(int ticks, boolean voice) {
        var mc = Minecraft.m_91087_();
        // No blackout starts while a screen is open.
        if (!DreadClient.allowed("signal.blackouts") || mc.f_91080_ != null) return;
        // Never overlaps a running blackout or freeze, or starts when the player is hurt or in
        // danger.
        if (Blackout.ticks > 0 || FreezeFrame.active() || unsafe()) return;
        safe = DreadClient.safe();
        // Clamped to 10..60 ticks whatever the server sent.
        Blackout.total = Mth.m_14045_(ticks, SAFE_FADE, CAP);
        // a safe run fades both edges, which eats half the blackout in ramp alone; keep the floor high
        // enough that the panel reaches full dark before it lifts.
        if (safe) Blackout.total = Math.max(Blackout.total, 24);
        Blackout.ticks = Blackout.total;
        // The standby sound plays when the countdown reaches 32, or at once if the blackout is
        // shorter.
        voiceAt = voice && DreadClient.act() >= 2 ? Math.min(Blackout.total, 32) : -1;
        lightsUp = DreadClient.band().ordinal() >= Band.TERROR.ordinal();
        // Claimed two ticks longer than the blackout so the claim outlasts the last painted frame.
        DreadClient.claim("signal.blackout", Blackout.total + 2);
    }

    private static boolean unsafe() {
        var p = Minecraft.m_91087_().f_91074_;
        return FreezeFrame.danger() || p == null || p.f_20916_ > 0 || DreadClient.flag(8);
    }

    static void tick() {
        if (ticks <= 0) return;
        // Danger mid-blackout lifts it immediately rather than finishing the run.
        if (unsafe()) {
            reset();
            return;
        }
        if (Blackout.ticks == voiceAt) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    DreadSounds.get("dread.signal.standby"), 1f, DreadClient.loud(0.85f)));
            voiceAt = -1;
        }
        if (--Blackout.ticks == 0) {
            DreadClient.release("signal.blackout");
            if (lightsUp) SignalClient.snap(1);
        }
    }

    /** Opacity of the panel: always full unless safe, where it ramps up and down at the ends. */
    private static float alpha(float partial) {
        if (ticks <= 0) return 0f;
        if (!safe) return 1f;
        // Worked number: with total 24 the panel reaches full dark at 10 elapsed and starts
        // lifting with 10 left.
        var elapsed = total - ticks + partial;
        var left = ticks - partial;
        return Mth.m_14036_(Math.min(elapsed, left) / SAFE_FADE, 0f, 1f);
    }

    static void paint(GuiGraphics g, float partial, int w, int h) {
        var a = alpha(partial);
        if (a <= 0f) return;
        // Alpha goes into the top byte over black.
        g.m_280509_(0, 0, w, h, (int) (a * 255) << 24);
    }

    static void reset() {
        ticks = 0;
        voiceAt = -1;
        DreadClient.release("signal.blackout");
    }
}
