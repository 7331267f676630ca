package com.taltanex.dread.worldglitch.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Time slips: the client's displayed day time is shifted by a delta for a few seconds while
 * the real day time is followed underneath, then the real time is written back. At collapse
 * outside safe mode the slip comes in two steps; in safe mode it ramps in and out.
 */
public final class TimeSlip {

    private TimeSlip() {}

    @Nullable private static ClientLevel level;
    private static boolean active;
    private static boolean twice;
    private static long delta;
    private static long truth;   // the real day time, followed under the offset
    private static long lastSet; // what we last wrote to the displayed clock
    private static int ticks;
    private static int total;

    static void cue(float[] args, String text) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (!DreadClient.allowed("worldglitch.timeSlips") || active
            || mc.f_91073_ == null || p == null) return;
        long d = (long) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 4000F), -12_000F, 12_000F);
        // Shifts under 1000 ticks in either direction are dropped.
        if (Math.abs(d) < 1000L) return; // too small a shift to notice
        level = mc.f_91073_;
        delta = d;
        total = ticks = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 1, 80F), 40F, 120F);
        // Both start at the current time, so the first tick's step is measured from it.
        truth = lastSet = level.m_6106_().m_6792_();
        twice = DreadClient.band() == Band.COLLAPSE && !DreadClient.safe();
        active = true;
        WorldGlitchClient.play(p.m_20185_(), p.m_20188_(), p.m_20189_(), "time_skip",
            DreadClient.loud(0.8F), 1F);
    }

    /** The displayed-time offset this tick: ramps in safe mode, half then full for the
     *  double slip, otherwise the full delta. */
    private static long offset(int elapsed) {
        if (DreadClient.safe()) {
            float k = Math.min(1F, Math.min(elapsed / 30F, (total - elapsed) / 30F));
            return (long) (delta * Math.max(0F, k));
        }
        if (twice) return elapsed < total / 2 ? delta / 2 : delta;
        return delta;
    }

    static void tick(Minecraft mc) {
        if (!active) return;
        if (mc.f_91073_ != level || level == null) {
            // The level must never be written after a world change, so the slip just ends.
            active = false; // world changed under us — drop without touching anything
            level = null;
            return;
        }
        ClientLevel.ClientLevelData data = level.m_6106_();
        long cur = data.m_6792_();
        // A step of 0 or 1 from our last write is ordinary progress; anything else means the
        // time was set from outside, and that becomes the new truth.
        long step = cur - lastSet;
        // Progress is measured from our last write, not from truth, so the offset we added is
        // never read back as elapsed time.
        if (step == 0L || step == 1L) truth += step;
        else truth = cur;
        int elapsed = total - ticks;
        if (--ticks <= 0) {
            // On the last tick the real time is written with no offset, ending the slip exactly.
            data.m_104863_(truth);
            active = false;
            level = null;
            return;
        }
        // The second step of the double slip gets its own sound.
        if (twice && elapsed == total / 2 && mc.f_91074_ != null) {
            WorldGlitchClient.play(mc.f_91074_.m_20185_(), mc.f_91074_.m_20188_(), mc.f_91074_.m_20189_(),
                "time_skip", DreadClient.loud(0.8F), 0.8F);
        }
        long want = truth + offset(elapsed);
        // For example a truth of 1000 with a delta of -4000 gives -3000, shown as 21000.
        if (want < 0L) want = Math.floorMod(want, 24_000L); // keep the displayed time non-negative
        data.m_104863_(want);
        lastSet = want;
    }

    /** Writes the real time back if the slip's level is still the current one. */
    static void reset() {
        // The real time is only written back into the same level the slip began on.
        if (active && level != null && level == Minecraft.m_91087_().f_91073_) {
            level.m_6106_().m_104863_(truth);
        }
        active = false;
        level = null;
    }
}
