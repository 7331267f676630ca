package com.taltanex.dread;

import com.taltanex.Taltanex;
import com.taltanex.director.Director;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Picks beats. Inputs: state, intensity, the player's memory, consent.
 * Output: one beat or none.
 *
 * <p>Spacing shrinks as the dread index rises. Variance matters more than
 * mean: {@code spacing × U(0.6, 1.4)} — the player never learns the rhythm.
 *
 * <p>Loud beats also share a hard hourly noise budget.
 */
public final class DreadScheduler {
    /** One hour in ticks, the window of the noise budget. */
    private static final long HOUR = 72000L;

    private DreadScheduler() {}

    // ============================================================== //
    //  external entry points
    // ============================================================== //

    /** Fire a specific beat now, no conditions. */
    public static boolean force(ServerPlayer p, String beatId) {
        Beat b = DreadBeats.get(beatId);
        if (b == null) return false;
        DreadCore.Live v = DreadCore.live(p);
        return fire(p, v, b, DreadCore.now(p));
    }

    /** Schedule a detached continuation a number of ticks out. */
    public static void later(ServerPlayer p, int ticks, Consumer<ServerPlayer> run) {
        DreadCore.Live v = DreadCore.liveOrNull(p);
        // Not live means the continuation is silently dropped; a negative delay runs on the next
        // sweep.
        if (v != null) v.later.add(new DreadCore.Later(DreadCore.now(p) + Math.max(0, ticks), run));
    }

    /** Hold the scheduler: no beat for at least this many ticks. */
    public static void quiet(ServerPlayer p, int ticks) {
        DreadCore.Live v = DreadCore.live(p);
        v.nextBeatAt = Math.max(v.nextBeatAt, DreadCore.now(p) + Math.max(0, ticks));
    }

    /** Another system is mid-staging (tripwire, ghost, meta…): hands off. */
    public static boolean claimed(ServerPlayer p) {
        DreadCore.Live v = DreadCore.liveOrNull(p);
        return v != null && DreadCore.now(p) < v.stageUntil;
    }

    public static void claim(ServerPlayer p, int ticks) {
        DreadCore.Live v = DreadCore.live(p);
        v.stageUntil = Math.max(v.stageUntil, DreadCore.now(p) + ticks);
    }

    /** May something loud happen right now — the hourly noise budget for
     *  the audio layer's stings. Subtle things don't spend it. */
    public static boolean loudFree(ServerPlayer p) {
        DreadCore.Live v = DreadCore.liveOrNull(p);
        return v != null && loudFree(p, v, DreadCore.now(p));
    }

    static boolean loudFree(ServerPlayer p, DreadCore.Live v, long now) {
        while (!v.loud.isEmpty() && now - v.loud.peekFirst() > HOUR) v.loud.pollFirst();
        return v.loud.size() < DreadConfig.getInt(DreadConfig.MAX_LOUD_PER_HOUR, 4)
                && Director.stingFree(p);
    }

    public static void spentLoud(ServerPlayer p) {
        DreadCore.Live v = DreadCore.liveOrNull(p);
        if (v != null) v.loud.addLast(DreadCore.now(p));
    }

    /** Ticks until the next scheduled beat (-1 = not live). */
    public static long nextBeatIn(ServerPlayer p) {
        DreadCore.Live v = DreadCore.liveOrNull(p);
        return v == null ? -1L : Math.max(0L, v.nextBeatAt - DreadCore.now(p));
    }

    // ============================================================== //
    //  internals
    // ============================================================== //

    /** Fire whatever detached continuations have come due. */
    static void runLater(ServerPlayer p, DreadCore.Live v, long now) {
        if (v.later.isEmpty()) return;
        List<DreadCore.Later> due = new ArrayList<>();
        // Due tasks are collected first and run after removal, so a task may queue new ones
        // safely.
        v.later.removeIf(l -> {
            if (l.due() <= now) { due.add(l); return true; }
            return false;
        });
        for (DreadCore.Later l : due) {
            try { l.run().accept(p); }
            catch (RuntimeException e) { Taltanex.LOGGER.warn("Dread: a later task failed", e); }
        }
    }

    static long calendarDay(ServerPlayer p) {
        return p.f_8924_.m_129783_().m_46468_() / 24_000L;
    }

    static void second(ServerPlayer p, DreadCore.Live v, long now) {
        if (!DreadConfig.enabled() || p.m_5833_()) return;
        // 900 ticks is 45 seconds after login; nothing fires in that span, including dawn
        // bookkeeping.
        if (now - v.loginAt < 900L) return;             // first 45s: nothing
        DreadState s = v.state;
        CompoundTag core = DreadMemory.of(p, "core");
        // The QUIET DAY: from act 3, a dawn may declare the whole day free
        // of beats. Decided once per dawn.
        long day = calendarDay(p);
        // Only checked in the first 3000 ticks of a day, and only once per day, so a login mid-day
        // never rolls.
        if (day != v.lastDawnDay
                && p.f_8924_.m_129783_().m_46468_() % 24_000L < 3_000L) {
            v.lastDawnDay = day;
            if (s.act >= 3
                    && DreadConfig.getBool(DreadConfig.QUIET_DAYS, true)
                    && p.m_217043_().m_188501_() < 0.15f) {
                core.m_128356_("quietDay", day);
                DreadMemory.dirty(p);
            }
        }
        // The quiet day is persisted in memory, so it holds across relogs for the rest of that
        // calendar day.
        if (core.m_128441_("quietDay") && core.m_128454_("quietDay") == day) return;
        if (now < v.nextBeatAt || now < v.stageUntil) return;
        float intensity = DreadConfig.intensity();
        // Zero intensity parks the scheduler for 1200 ticks (a minute) instead of dividing by it
        // in spacing.
        if (intensity <= 0f) { v.nextBeatAt = now + 1200; return; }

        // The director conducts: never stack on a moment that just
        // happened, and nothing loud while it holds a lull.
        Director.State ds = Director.state(p);
        long dirNow = p.m_284548_().m_46467_();
        // The director clock is game time, separate from now; 200 ticks is ten seconds after its
        // last beat.
        if (dirNow - ds.lastBeat < 200) return;
        boolean lull = dirNow < ds.lullUntil;
        Long lastSting = ds.stings.peekLast();
        if (lastSting != null && dirNow - lastSting < 400) {
            // Pushes the next beat to 400 ticks after the sting, e.g. a sting 150 ticks ago waits
            // 250 more.
            v.nextBeatAt = Math.max(v.nextBeatAt, now + 400 - (dirNow - lastSting));
            return;
        }

        // Candidates this second. Loud beats only enter the draw while the
        // noise budget is open, and then must win it by weight like the rest.
        boolean loudOk = !lull && loudFree(p, v, now);
        List<Beat> pool = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        double total = 0;
        for (Beat b : DreadBeats.all()) {
            if (b.loud && !loudOk) continue;
            if (!eligible(p, v, b, s, now, day)) continue;
            // Just into a band? The early beats of a stage make it read.
            double fit = (s.dread - b.minDread) <= 0.35f ? 1.5 : 0.5;
            // Each prior firing this session damps weight: fired twice gives weight / 2.
            double w = b.weight * fit / (1.0 + 0.5 * v.fired.getOrDefault(b.id, 0));
            if (b.meta && DreadNet.metaIntensity(p) >= 2) w *= 1.5;   // the few who asked
            if (w <= 0) continue;
            pool.add(b); weights.add(w); total += w;
        }
        // Nothing eligible retries in 100 ticks rather than a full spacing.
        if (pool.isEmpty()) { v.nextBeatAt = now + 100; return; }     // retry soon

        double r = p.m_217043_().m_188500_() * total;
        // Defaults to the last entry so rounding leaving r just above zero still picks something.
        Beat pick = pool.get(pool.size() - 1);
        for (int i = 0; i < pool.size(); i++) {
            r -= weights.get(i);
            if (r <= 0) { pick = pool.get(i); break; }
        }
        // Let the director know a beat is being played.
        Director.noticed(p);
        fire(p, v, pick, now);
        v.nextBeatAt = now + spacing(p.m_217043_(), s.dread, intensity);
        // A loud beat earns its own quiet.
        if (pick.loud) quiet(p, 3600 + p.m_217043_().m_188503_(6001));
    }

    /** The spacing curve: from MAX_SPACING seconds at dread 0 down to
     *  MIN_SPACING seconds at dread 1 along dread^1.5, divided by the
     *  intensity and jittered by U(0.6, 1.4). Returns ticks. */
    static long spacing(RandomSource r, float dread, float intensity) {
        int min = DreadConfig.getInt(DreadConfig.MIN_SPACING, 45);
        int max = Math.max(min, DreadConfig.getInt(DreadConfig.MAX_SPACING, 420));
        // Dread is clamped to 0..1; with defaults, dread 0.5 gives k≈0.354, about 164 s before
        // jitter.
        double k = Math.pow(Math.max(0f, Math.min(1f, dread)), 1.5);
        double secs = max + (min - max) * k;
        // Intensity is floored at 0.05 so spacing stays finite; at intensity 1 and 45 s, the range
        // is 540 to 1260 ticks.
        return (long) (secs * 20.0 / Math.max(0.05f, intensity)
                * (0.6 + r.m_188500_() * 0.8));
    }

    static boolean eligible(ServerPlayer p, DreadCore.Live v, Beat b, DreadState s,
                            long now, long day) {
        // The dread band is half-open: minDread included, maxDread excluded.
        if (s.dread < b.minDread || s.dread >= b.maxDread) return false;
        if (s.act < b.minAct) return false;
        if (!b.places.isEmpty() && !b.places.contains(s.place)) return false;
        if (!DreadConfig.allows(b.workstream)) return false;
        if (b.needs != null && !DreadNet.pref(p, b.needs)) return false;
        if (!DreadNet.pref(p, b.workstream + ".enabled")) return false;
        if (b.meta && DreadNet.metaIntensity(p) < 1) return false;
        // Persisted cooldowns and per-day caps.
        CompoundTag core = DreadMemory.of(p, "core");
        if (core.m_128469_("cd").m_128454_(b.id) > now) return false;
        if (b.perDay > 0) {
            CompoundTag pd = core.m_128469_("pd");
            // Counts from a stored earlier day are ignored, so per-day caps reset at the calendar
            // day change.
            if (pd.m_128454_("day") == day && pd.m_128451_(b.id) >= b.perDay) return false;
        }
        if (b.loud) {   // noise budget applies to the dice roll, too
            while (!v.loud.isEmpty() && now - v.loud.peekFirst() > HOUR) v.loud.pollFirst();
            if (v.loud.size() >= DreadConfig.getInt(DreadConfig.MAX_LOUD_PER_HOUR, 4)) return false;
        }
        if (b.when != null) {
            // A throwing condition makes the beat ineligible instead of aborting the whole draw.
            try { return b.when.test(p, s); }
            catch (RuntimeException e) {
                Taltanex.LOGGER.warn("Dread: beat {} condition failed", b.id, e);
                return false;
            }
        }
        return true;
    }

    private static boolean fire(ServerPlayer p, DreadCore.Live v, Beat b, long now) {
        try {
            // A failed beat records nothing: no cooldown, count, loud stamp or exclusivity.
            b.fire.accept(p, v.state);
        } catch (RuntimeException e) {
            Taltanex.LOGGER.warn("Dread: beat {} failed", b.id, e);
            return false;
        }
        if (b.exclusive > 0) v.stageUntil = Math.max(v.stageUntil, now + b.exclusive);
        v.fired.merge(b.id, 1, Integer::sum);
        if (b.loud) v.loud.addLast(now);
        CompoundTag core = DreadMemory.of(p, "core");
        if (b.cooldown > 0) {
            if (!core.m_128441_("cd")) core.m_128365_("cd", new CompoundTag());
            core.m_128469_("cd").m_128356_(b.id, now + b.cooldown);
        }
        if (b.perDay > 0) {
            long day = calendarDay(p);
            // Replaces the per-day tag on a new day, wiping all beats' counts together.
            if (!core.m_128441_("pd") || core.m_128469_("pd").m_128454_("day") != day) {
                CompoundTag pd = new CompoundTag();
                pd.m_128356_("day", day);
                core.m_128365_("pd", pd);
            }
            CompoundTag pd = core.m_128469_("pd");
            pd.m_128405_(b.id, pd.m_128451_(b.id) + 1);
        }
        DreadMemory.dirty(p);
        return true;
    }
}
