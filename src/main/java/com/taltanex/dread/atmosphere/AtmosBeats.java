package com.taltanex.dread.atmosphere;

import com.taltanex.dread.Band;
import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadScheduler;
import com.taltanex.dread.DreadState;
import com.taltanex.dread.Place;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/** The atmosphere module's beats: a distant figure, a figure that follows, eyes in the dark, and
 *  the dusk that rolls in before nightfall. */
public final class AtmosBeats {

    private AtmosBeats() { }

    static void register() {

        // ── a distant figure ──
        // Not underground, except at Collapse.
        DreadBeats.register(Beat.of("atmosphere.figure")
                .from(0.2f).act(1).weight(1.0).cooldown(6000)
                .needs("atmosphere.distantFigures").where(Place.OVERWORLD)
                .when((p, s) -> !s.pursued && (s.band == Band.COLLAPSE || !s.underground))
                .fire(AtmosBeats::figure));

        // ── one figure that follows ──
        DreadBeats.register(Beat.of("atmosphere.follow")
                .from(0.5f).act(2).weight(0.5).cooldown(20 * 1200).perDay(1)
                .needs("atmosphere.followed").exclusive(20 * 45).where(Place.OVERWORLD)
                .when((p, s) -> !s.pursued && !s.underground)
                .fire((p, s) -> DreadNet.cue(p, "atmosphere.follow",
                        new float[] { 300 + p.m_217043_().m_188503_(601), 3 })));

        // ── eyes ──
        // Dark only.
        DreadBeats.register(Beat.of("atmosphere.eyes")
                .from(0.4f).act(2).weight(0.6).cooldown(20 * 600)
                .needs("atmosphere.audienceEyes").where(Place.OVERWORLD)
                .when((p, s) -> s.dark && !s.pursued)
                .fire(AtmosBeats::eyes));

        // ── the fog rolls in ──
        // Only in the late afternoon of the real day clock, and not underground.
        DreadBeats.register(Beat.of("atmosphere.dusk")
                .from(0.55f).act(2).weight(0.3).perDay(1)
                .needs("atmosphere.fogCreep").where(Place.OVERWORLD)
                .when((p, s) -> {
                    // Day time is taken modulo 24000, so the window 7000 to 11500 repeats every
                    // day regardless of how many days have passed.
                    long t = p.m_9236_().m_46468_() % 24000L;
                    return !s.night && !s.underground && t > 7000 && t < 11500;
                })
                .fire((p, s) -> DreadNet.cue(p, "atmosphere.dusk", new float[] { 20 * 120 })));
    }

    // ════════════════════════════════════════════════════════════════════
    // Figure
    // ════════════════════════════════════════════════════════════════════

    private static void figure(ServerPlayer p, DreadState s) {
        RandomSource rng = p.m_217043_();
        float skin = switch (s.band) {
            case COLLAPSE -> 0.7f;
            case TERROR   -> 0.55f;
            case DREAD    -> 0.35f;
            default       -> 0.15f;
        };
        // Farther out earlier, closer in later.
        float near = switch (s.band) {
            case COLLAPSE -> 12;
            case TERROR   -> 30;
            case DREAD    -> 50;
            default       -> 90;
        };
        float far = switch (s.band) {
            case COLLAPSE -> 20;
            case TERROR   -> 50;
            case DREAD    -> 80;
            default       -> 120;
        };
        // Relies on the Band enum order: TERROR and every band declared after it show the figure
        // together with a twin.
        boolean twin = s.band.ordinal() >= Band.TERROR.ordinal();

        // Payload is [skin, near, far, lifetime, prop]. Skin is 0 with probability "skin", so
        // later bands more often get 0. Slot 4 is read by Figures.cue as "hold a copy of the
        // player's item": the twin bands send 1, so their figures come armed.
        DreadNet.cue(p, "atmosphere.figure", new float[] {
                rng.m_188501_() < skin ? 0 : 1,
                near, far, 600,
                twin ? 1 : 0
        });

        // A twin band has a 30% chance of scheduling a second figure 700 to 1199 ticks later (35
        // to about 60 seconds).
        if (twin && rng.m_188501_() < 0.3f) {
            // A second, closer figure some while later, if the player is still eligible.
            DreadScheduler.later(p, 20 * 35 + rng.m_188503_(20 * 25), q -> {
                // The state is read again when the callback runs, because the place, pursuit or
                // config may have changed since the first figure.
                DreadState cur = DreadCore.state(q);
                if (cur.place != Place.OVERWORLD || cur.pursued) return;
                if (!DreadConfig.allows("atmosphere") || !DreadNet.pref(q, "atmosphere.distantFigures")) return;
                // The follow-up sits 0.6 times as far out, with floors of 12 and 18. At COLLAPSE,
                // 12*0.6=7.2 is raised to 12, and 20*0.6=12 is raised to 18.
                DreadNet.cue(q, "atmosphere.figure", new float[] {
                        cur.band == Band.COLLAPSE ? 0 : 1,
                        Math.max(12f, near * 0.6f), Math.max(18f, far * 0.6f), 400, 1 });
            });
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Eyes
    // ════════════════════════════════════════════════════════════════════

    private static void eyes(ServerPlayer p, DreadState s) {
        RandomSource rng = p.m_217043_();
        // COLLAPSE always gets 4 pairs, TERROR gets 3 or 4, and earlier bands get 2 or 3.
        int pairs = switch (s.band) {
            case COLLAPSE -> 4;
            case TERROR   -> 3 + rng.m_188503_(2);
            default       -> 2 + rng.m_188503_(2);
        };
        // Payload is [pairs, duration 600 to 1200 ticks, COLLAPSE flag].
        DreadNet.cue(p, "atmosphere.eyes", new float[] {
                pairs,
                600 + rng.m_188503_(601),
                s.band == Band.COLLAPSE ? 1 : 0
        });
    }
}
