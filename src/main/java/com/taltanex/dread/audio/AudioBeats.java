package com.taltanex.dread.audio;

import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadState;
import com.taltanex.dread.Place;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

/**
 * The discrete audio beats of the {@code audio} module and the cues they send.
 */
public final class AudioBeats {
    private AudioBeats() {
    }

    // ---------------------------------------------------------------- silenceCue

    /**
     * The shared setup of the silence beats.
     */
    static Beat silence(Beat b) {
        return b.from(0.20f).act(1).weight(1).cooldown(12000).perDay(3).exclusive(500)
                .needs("audio.silenceCue")
                .fire(AudioBeats::silence);
    }

    /** Not chased, not hurt, not in water, and no monster within 16 blocks. */
    static boolean canSilence(ServerPlayer p, DreadState s) {
        // Not during a pursuit — a long silence while being chased stops being an ending and
        // starts being an ambush.
        return !s.pursued && !p.m_5842_() && s.place != Place.OTHER
                && p.f_20916_ == 0
                && p.m_9236_().m_6443_(Monster.class,
                        p.m_20191_().m_82400_(16.0), LivingEntity::m_6084_).isEmpty();
    }

    static void silence(ServerPlayer p, DreadState s) {
        var rand = p.m_217043_();
        // From 160 ticks at zero dread up to 500 at full dread with the top roll; the cue is
        // capped at 500.
        int dur = 160 + (int) (340 * Mth.m_14036_(s.dread, 0.0F, 1.0F) * (0.4f + rand.m_188501_() * 0.6f));
        var mem = DreadMemory.of(p, "audio");
        // -1 when no earlier ending is stored, which never equals a roll of 0 to 2.
        int last = mem.m_128441_("lastEnd") ? mem.m_128451_("lastEnd") : -1;
        // Never the same ending twice in a row.
        int resume = rand.m_188503_(3);
        if (resume == last) {
            // Shifts by 1 or 2 modulo 3, so the result always differs from last.
            resume = (resume + 1 + rand.m_188503_(2)) % 3;
        }
        mem.m_128405_("lastEnd", resume);
        DreadMemory.dirty(p);
        DreadNet.cue(p, "audio.silence", new float[] { Math.min(500, dur), resume,
                s.act >= 2 ? 1 : 0 });
    }

    // ---------------------------------------------------------------- echoSteps

    /** Echo cue: a delay in ticks and a mode that rises with dread. */
    static void echo(ServerPlayer p, DreadState s) {
        // Mode 0 below 0.40 dread, 1 from 0.40, 2 from 0.65.
        int mode = s.dread >= 0.65f ? 2 : (s.dread >= 0.40f ? 1 : 0);
        // Delay is 100 to 300 ticks inclusive.
        DreadNet.cue(p, "audio.echo", new float[] { 100 + p.m_217043_().m_188503_(201), mode });
    }

    // ---------------------------------------------------------------- dropouts

    /** A short dropout of 6 to 14 ticks, longer at higher dread. */
    static void dropout(ServerPlayer p, DreadState s) {
        // The range opens from 0.45 dread and is full at 0.90; below 0.45 every dropout is 6
        // ticks.
        int dur = 6 + (int) (8 * Mth.m_14036_((s.dread - 0.45f) / 0.45f, 0.0F, 1.0F)
                * p.m_217043_().m_188501_());
        DreadNet.cue(p, "audio.dropout", new float[] { Math.min(14, dur) });
    }

    // ---------------------------------------------------------------- reversedAmbience

    /** A reversed sound aimed at the darkest direction around the player; the second kind
     *  only at higher dread. */
    static void reverse(ServerPlayer p, DreadState s) {
        var rand = p.m_217043_();
        int which = s.dread >= 0.50f && rand.m_188501_() < 0.4f ? 1 : 0;
        // The last value is a length of 12 to 24 inclusive.
        DreadNet.cue(p, "audio.reverse", new float[] { which, darkest(p), 12 + rand.m_188503_(13) });
    }

    // ---------------------------------------------------------------- closeSounds

    /** The tap is never played twice in a row. */
    static void close(ServerPlayer p, DreadState s) {
        var mem = DreadMemory.of(p, "audio");
        // A missing lastClose reads as 0, so the first close sound may be a tap.
        boolean tap = s.act >= 2 && DreadNet.metaIntensity(p) >= 1 && mem.m_128451_("lastClose") == 0
                && p.m_217043_().m_188501_() < 0.6f;
        mem.m_128405_("lastClose", tap ? 1 : 0);
        DreadMemory.dirty(p);
        DreadNet.cue(p, "audio.close", new float[] { tap ? 1 : 0 });
    }

    // ---------------------------------------------------------------- home (fringe)

    static boolean farFromHome(ServerPlayer p, DreadState s) {
        return s.home != null && s.place == Place.OVERWORLD && !s.pursued
                && s.home.m_123331_(p.m_20183_()) >= 10000.0;
    }

    static void home(ServerPlayer p, DreadState s) {
        if (s.home == null) {
            return;
        }
        DreadNet.cue(p, "audio.home", new float[] { yawTo(p.m_20185_(), p.m_20189_(),
                s.home.m_123341_() + 0.5, s.home.m_123343_() + 0.5) });
    }

    /** Yaw from one point toward another, in the convention where the forward vector is
     *  {@code (-sin, 0, cos)}. */
    static float yawTo(double fromX, double fromZ, double toX, double toZ) {
        return (float) Math.toDegrees(Math.atan2(-(toX - fromX), toZ - fromZ));
    }

    /** The facing, out of eight, with the least light 8 to 20 blocks out at eye height;
     *  unloaded spots are skipped, and a facing with none loaded counts as full light. */
    static float darkest(ServerPlayer p) {
        ServerLevel lvl = p.m_284548_();
        var rand = p.m_217043_();
        // A random offset of 0 to 45 degrees keeps the eight probed facings from being fixed to
        // the axes.
        float start = rand.m_188501_() * 45f;
        float best = start;
        double bestScore = Double.MAX_VALUE;
        var eye = BlockPos.m_274446_(p.m_146892_());
        for (int i = 0; i < 8; i++) {
            float yaw = start + i * 45f;
            double rad = Math.toRadians(yaw);
            double fx = -Math.sin(rad);
            double fz = Math.cos(rad);
            double score = 0;
            int seen = 0;
            // Samples at 8, 12, 16 and 20 blocks.
            for (int d = 8; d <= 20; d += 4) {
                BlockPos bp = eye.m_7918_((int) Math.round(fx * d), 0, (int) Math.round(fz * d));
                if (lvl.m_46749_(bp)) {
                    score += lvl.m_46803_(bp);
                    seen++;
                }
            }
            // An all-unloaded facing scores 15 and so is rarely picked over any loaded one.
            score = seen == 0 ? 15 : score / seen;
            score += rand.m_188500_() * 0.5; // small jitter to break ties
            if (score < bestScore) {
                bestScore = score;
                best = yaw;
            }
        }
        // Wrapped to the -180..180 range, since start plus 315 can reach 360.
        return Mth.m_14177_(best);
    }
}
