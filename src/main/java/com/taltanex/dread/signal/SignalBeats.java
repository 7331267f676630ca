package com.taltanex.dread.signal;

import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadState;
import com.taltanex.dread.Place;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * The signal beats, and the reports the client sends back about them. Beats that need to check a report
 * later keep their timestamps in the player's "signal" memory.
 */
public final class SignalBeats {
    private SignalBeats() {}

    static void register() {
        // chromatic split, stronger with dread and longer the further dread is past the beat's floor.
        DreadBeats.register(Beat.of("signal.chroma")
                .from(0.50f).act(2).weight(1).cooldown(2400)
                .needs("signal.chromatic")
                .fire(SignalBeats::chroma));

        // torn strips across the frame; more bands and longer with dread.
        DreadBeats.register(Beat.of("signal.tear")
                .from(0.60f).weight(0.7).cooldown(3600)
                .needs("signal.tearing")
                .fire(SignalBeats::tear));

        // a blackout, silent before act 2; from act 2 the voiced variant plays the standby sound.
        DreadBeats.register(Beat.of("signal.blackout")
                .from(0.25f).act(1).weight(0.7).cooldown(12000).exclusive(60)
                .needs("signal.blackouts")
                .when((p, s) -> s.act < 2 && SignalBeats.blackoutSafe(p, s))
                .fire((p, s) -> DreadNet.cue(p, "signal.blackout",
                        SignalBeats.blackoutTicks(p, s), 0)));
        DreadBeats.register(Beat.of("signal.blackout_voiced")
                .from(0.25f).act(2).weight(0.7).cooldown(12000).exclusive(60).loud()
                .needs("signal.blackouts")
                .when(SignalBeats::blackoutSafe)
                .fire((p, s) -> DreadNet.cue(p, "signal.blackout",
                        SignalBeats.blackoutTicks(p, s), 1)));

        // a freeze frame while watched or with a threat nearby; the time is kept so the client's report
        // can be matched to it.
        DreadBeats.register(Beat.of("signal.freeze")
                .from(0.50f).act(2).weight(0.6).cooldown(18000).exclusive(40)
                .needs("signal.freezeFrame")
                .when((p, s) -> s.watched || s.threatDist < 40)
                .fire((p, s) -> {
                    // Worked number: at dread 0.75, k is 0.5, so the roll spans 0 to 15 extra
                    // ticks and the freeze lasts 20 to 35; it never exceeds 40.
                    var k = SignalBeats.k(s, 0.50f);
                    var ticks = Math.min(40, 20 + (int) (p.m_217043_().m_188501_() * 20 * (0.5f + 0.5f * k)));
                    var threat = s.threat != null && s.threatDist < 40;
                    // The freeze time is stored so a later client report can be accepted only
                    // within 120 ticks of it.
                    var mem = DreadMemory.of(p, "signal");
                    mem.m_128356_("freezeAt", SignalBeats.now(p));
                    DreadMemory.dirty(p);
                    DreadNet.cue(p, "signal.freeze", ticks, threat ? 1 : 0);
                }));

        // a tape playback in the Overworld, at most once a day, that may show a figure; the chance of the
        // figure rises with dread.
        DreadBeats.register(Beat.of("signal.tape")
                .from(0.45f).act(2).weight(0.4).cooldown(36000).perDay(1).meta().exclusive(700)
                .where(Place.OVERWORLD)
                .needs("signal.tapeMode")
                .fire((p, s) -> {
                    var k = SignalBeats.k(s, 0.45f);
                    var r = p.m_217043_();
                    // 400 to 700 ticks; the figure report window of 760 covers the longest tape
                    // plus some slack.
                    var ticks = 400 + r.m_188503_(301);
                    // At k 0 the figure shows 40% of the time, at full dread always.
                    var figure = r.m_188501_() < 0.4f + 0.6f * k;
                    var mem = DreadMemory.of(p, "signal");
                    mem.m_128356_("tapeAt", SignalBeats.now(p));
                    // Cleared on each new tape so the figure report can spike dread once for this
                    // tape.
                    mem.m_128379_("figureSeen", false);
                    DreadMemory.dirty(p);
                    DreadNet.cue(p, "signal.tape", ticks, figure ? 1 : 0, s.act);
                }));

        // the HUD shakes by a few pixels.
        DreadBeats.register(Beat.of("signal.jitter")
                .from(0.65f).weight(0.6).cooldown(3000)
                .needs("signal.hudJitter")
                .fire(SignalBeats::jitter));

        // the screen echoes for a few seconds.
        DreadBeats.register(Beat.of("signal.echo")
                .from(0.55f).weight(0.5).cooldown(9000)
                .needs("signal.screenEcho")
                .fire((p, s) -> DreadNet.cue(p, "signal.echo", 60)));

        // a freeze the client reports soon after it was sent; one that showed a threat spikes dread.
        DreadNet.onReport("signal.freeze", (p, args, s) -> {
            var mem = DreadMemory.of(p, "signal");
            var at = mem.m_128454_("freezeAt");
            // A zero time means no freeze is pending; a report more than 120 ticks late is ignored
            // and leaves the stored time in place.
            if (at == 0L || SignalBeats.now(p) - at > 120L) return;
            // Removed so the same freeze cannot be reported twice.
            mem.m_128473_("freezeAt");
            DreadMemory.dirty(p);
            // Only a report whose first argument is at least 0.5 counts as having shown a threat.
            if (args.length > 0 && args[0] >= 0.5f) DreadCore.spike(p, 0.03f);
        });

        // a figure spotted during a recent tape spikes dread, once per tape.
        DreadNet.onReport("signal.figure", (p, args, s) -> {
            var mem = DreadMemory.of(p, "signal");
            var at = mem.m_128454_("tapeAt");
            // Rejected when no tape was recorded, the tape is over 760 ticks old, or the figure
            // was already counted.
            if (at == 0L || SignalBeats.now(p) - at > 760L || mem.m_128471_("figureSeen")) return;
            mem.m_128379_("figureSeen", true);
            DreadMemory.dirty(p);
            DreadCore.spike(p, 0.02f);
        });
    }

    /** Not pursued, above 6 health, not in lava or on fire, on the ground and not just hurt. */
    private static boolean blackoutSafe(ServerPlayer p, DreadState s) {
        // Negating pursuit, low health, lava, fire, being airborne and a nonzero hurt timer keeps
        // the blackout from blinding the player in danger.
        return !s.pursued && p.m_21223_() > 6f && !p.m_20077_() && !p.m_6060_() && p.m_20096_()
                && p.f_20916_ == 0;
    }

    private static float blackoutTicks(ServerPlayer p, DreadState s) {
        var k = SignalBeats.k(s, 0.25f);
        // Worked number: at k 0 the range is 10 to 24 ticks, at k 1 it is 10 to 59; the result is
        // capped at 60, matching the client's ceiling.
        return Math.min(60, 10 + (int) (p.m_217043_().m_188501_() * (15 + 35 * k)));
    }

    /** How far dread stands past {@code from}, 0 at {@code from} and 1 at full dread. */
    static float k(DreadState s, float from) {
        // Worked number: from 0.50 at dread 0.75 gives (0.25 / 0.5) = 0.5; below from it clamps to
        // 0.
        return Mth.m_14036_((s.dread - from) / (1f - from), 0f, 1f);
    }

    private static void chroma(ServerPlayer p, DreadState s) {
        var k = SignalBeats.k(s, 0.50f);
        // Strength grows with raw dread, not k, and stays within 0.002 to 0.012.
        var amount = Mth.m_14036_(0.004f + 0.01f * s.dread, 0.002f, 0.012f);
        var ticks = 10 + (int) (p.m_217043_().m_188501_() * 30 * (0.4f + 0.6f * k));
        DreadNet.cue(p, "signal.chroma", amount, Math.min(40, ticks));
    }

    private static void tear(ServerPlayer p, DreadState s) {
        var k = SignalBeats.k(s, 0.60f);
        var r = p.m_217043_();
        // The 0.99 factor keeps the random part below 1, so at k 0 bands stays 1 and only higher k
        // adds bands, up to 4.
        var bands = Mth.m_14045_(1 + (int) (k * 3f + r.m_188501_() * 0.99f), 1, 4);
        var ticks = 10 + (int) (r.m_188501_() * (10 + 20 * k));
        DreadNet.cue(p, "signal.tear", Math.min(40, ticks), bands);
    }

    private static void jitter(ServerPlayer p, DreadState s) {
        var k = SignalBeats.k(s, 0.65f);
        var ticks = 40 + (int) (p.m_217043_().m_188501_() * 80 * (0.3f + 0.7f * k));
        // Pixels are 1 at k 0, 2 at k 0.5 and 3 at k 1.
        var px = Mth.m_14045_(1 + Math.round(2f * k), 1, 3);
        DreadNet.cue(p, "signal.jitter", ticks, px);
    }

    private static long now(ServerPlayer p) {
        // Time is read from the server's first level so stored stamps and report checks share one
        // clock.
        return p.f_8924_.m_129783_().m_46467_();
    }
}
