package com.taltanex.dread.atmosphere.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The thing that follows you. Each time the player turns around, a figure stands behind them,
 * closer than the time before. Once the steps run out, the next turn makes it vanish with a
 * sound right at their back.
 *
 * <p>{@link Figures#groundNear} looks for ground where the figure is to stand; if no spot is
 * found the step is skipped until the next turn (or the cue times out).
 */
final class Follower {
    /** How far the facing must change to count as turning around. */
    private static final float TURN = 120f;

    /** Distance of each step, farthest first; fewer steps start further down the list. */
    private static final float[] DISTS = { 40f, 28f, 16f };

    private static boolean active;
    private static int left, steps, turns, settle;
    /** Yaw history: the oldest entry is compared against the current one. Sized to ~half a second. */
    private static final int WINDOW = 10;
    private static final float[] YAWS = new float[WINDOW + 1];
    private static int head;

    private Follower() {
    }

    /** arg0 duration in ticks, arg1 number of steps. */
    static void cue(float[] args, String payload) {
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.followed") || active) {
            return;
        }
        var mc = Minecraft.m_91087_();
        // Clamped to 100..2400 ticks; 600 when the argument is absent.
        left = Mth.m_14045_((int) AtmosClient.arg(args, 0, 600f), 100, 2400);
        // Clamped to 1..DISTS.length, so with 3 steps the first index is 0 and with 1 step it is
        // 2.
        steps = Mth.m_14045_((int) AtmosClient.arg(args, 1, 3f), 1, DISTS.length);
        turns = 0;
        // The first 20 ticks never count as a turn, whatever the yaw does.
        settle = 20;
        // Seeding every slot with the current yaw keeps the first comparisons from reading stale
        // facings as a turn.
        Arrays.fill(YAWS, mc.f_91074_.m_146908_());
        head = 0;
        Figures.clear();
        active = true;
    }

    static boolean active() {
        return active;
    }

    /** Hard cancel, without making a shown figure vanish. */
    static void stop() {
        active = false;
        left = 0;
    }

    static void tick() {
        if (!active) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            end(false);
            return;
        }
        // The witness test: a turn of more than TURN° between now and ~half a second ago.
        float now = mc.f_91074_.m_146908_();
        // The slot after head holds the oldest entry, WINDOW ticks back, before head overwrites
        // it.
        float then = YAWS[(head + 1) % YAWS.length];
        YAWS[head] = now;
        head = (head + 1) % YAWS.length;
        if (settle > 0) {
            settle--;
        } else if (Math.abs(now - then) > TURN) {
            turned(then);
            // Re-baseline: the glance back around after a turn must not also score.
            Arrays.fill(YAWS, now);
            // Longer than the opening settle, so the turn back to face forward is not read as a
            // second turn.
            settle = 30;
        }
        if (!active) { // the turn itself ended it
            return;
        }
        // The countdown runs only while no figure is showing; a shown figure keeps the cue alive
        // past zero.
        if (--left <= 0 && !Figures.showing()) {
            end(false);
        }
    }

    private static void turned(float oldYaw) {
        var mc = Minecraft.m_91087_();
        turns++;
        // With 3 steps, turns 1 to 3 place figures and the fourth turn ends the cue.
        if (turns > steps) {
            // Out of steps: right behind you, and then gone.
            var back = mc.f_91074_.m_20252_(1.0F);
            var spot = mc.f_91074_.m_20182_().m_82520_(-back.f_82479_ * 2.5, 0.2, -back.f_82481_ * 2.5);
            Figures.vanish(false);
            AtmosClient.play("dread.atmosphere.follow_stop", spot,
                    DreadClient.loud(0.9f), 0.95f + mc.f_91074_.m_217043_().m_188501_() * 0.1f);
            end(true);
            return;
        }
        // The step: nearer than the last.
        float dist = DISTS[DISTS.length - steps + turns - 1];
        // Behind the facing from before the turn, jittered by up to ±8°.
        float back = oldYaw + 180f
                + (mc.f_91074_.m_217043_().m_188501_() - 0.5f) * 16f;
        Vec3 spot = null;
        float reach = dist;
        // Probe nearer in 2-block steps until ground is found.
        while (reach >= dist - 6f && spot == null) {
            double bx = mc.f_91074_.m_20185_() - Mth.m_14031_(back * 0.017453292F) * reach;
            double bz = mc.f_91074_.m_20189_() + Mth.m_14089_(back * 0.017453292F) * reach;
            spot = Figures.groundNear(bx, bz, mc.f_91074_.m_146904_());
            reach -= 2f;
        }
        // No ground found: this turn is still counted, so a later turn places the next nearer
        // step.
        if (spot == null) {
            return;
        }
        float dread = DreadClient.dread();
        boolean silhouette = dread < 0.8f;
        // The prop slot of Figures.show: from TERROR the follower holds a copy of your item, as
        // the twin-band figures do.
        boolean prop = DreadClient.band().ordinal() >= Band.TERROR.ordinal();
        Figures.show(silhouette, spot, 200, prop, true);
        // Keep the cue alive while the figure is showing.
        left = Math.max(left, 220);
    }

    private static void end(boolean witnessed) {
        active = false;
        left = 0;
        // A witnessed end has already made the figure vanish with its sound, so it is not made to
        // vanish again here.
        if (!witnessed && Figures.showing()) {
            Figures.vanish(false);
        }
    }
}
