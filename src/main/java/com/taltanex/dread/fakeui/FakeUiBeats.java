package com.taltanex.dread.fakeui;

import com.taltanex.dread.Band;
import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadScheduler;
import com.taltanex.dread.DreadState;
import com.taltanex.dread.Place;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side beats for the fake system UI: toast, error box, saving, loading,
 * disconnect and crash. Each beat sends a cue to the client overlay and records
 * its timing in the player's "fakeui" memory.
 *
 * The overlay reports back when a screen closes ("fakeui.closed") and when the
 * player answers the fake crash ("fakeui.recast").
 */
@Mod.EventBusSubscriber(modid = "taltanex")
public final class FakeUiBeats {
    private FakeUiBeats() {}

    // overlay kinds, as reported in fakeui.closed
    public static final int K_DISCONNECT = 0;
    public static final int K_SAVING = 1;
    public static final int K_LOADING = 2;
    public static final int K_CRASH = 3;

    public static final int B_WASH = 0;
    public static final int B_DIALOG = 1;
    public static final int B_PANELS = 2;

    private static final long MIN = 1200L;
    private static final Set<UUID> CRASHED = ConcurrentHashMap.newKeySet();
    /** Players shown the fake crash, mapped to the game time until which a recast report counts. */
    private static final Map<UUID, Long> RECAST_OPEN = new ConcurrentHashMap<>();

    static void register() {
        DreadBeats.register(Beat.of("fakeui.toast").from(0.25f).act(1).weight(0.6).exclusive(100)
                .needs("fakeui.fakeToasts")
                .when((p, s) -> fair(p, s) && rested(p, "toast", 24000L))
                .fire(FakeUiBeats::toast));

        DreadBeats.register(Beat.of("fakeui.errorbox").from(0.55f).act(2).weight(0.7).meta().exclusive(90)
                .needs("fakeui.errorBoxes")
                .when((p, s) -> fair(p, s) && rested(p, "errorbox", 12000L))
                .fire(FakeUiBeats::errorbox));

        DreadBeats.register(Beat.of("fakeui.saving").from(0.4f).act(2).weight(0.8).perDay(1).meta().exclusive(120)
                .needs("fakeui.fakeSaving")
                .when((p, s) -> fair(p, s) && rested(p, "saving", 36000L) && stageGap(p, s))
                .fire(FakeUiBeats::saving));

        DreadBeats.register(Beat.of("fakeui.loading").from(0.6f).act(2).weight(0.5).meta().exclusive(100)
                .needs("fakeui.fakeLoading")
                .when((p, s) -> fair(p, s) && rested(p, "loading", 48000L) && stageGap(p, s))
                .fire(FakeUiBeats::loading));

        DreadBeats.register(Beat.of("fakeui.disconnect").from(0.45f).act(2).weight(0.7).perDay(1).loud().meta().exclusive(160)
                .needs("fakeui.fakeDisconnect").where(Place.OVERWORLD, Place.MARGIN)
                .when((p, s) -> fair(p, s) && rested(p, "disconnect", 48000L) && stageGap(p, s))
                .fire(FakeUiBeats::disconnect));

        DreadBeats.register(Beat.of("fakeui.crash").from(0.75f).act(3).weight(0.4).perDay(1).loud().meta().exclusive(320)
                .needs("fakeui.fakeCrash")
                .when((p, s) -> fair(p, s) && crashAllowed(p) && stageGap(p, s))
                .fire(FakeUiBeats::crash));

        DreadNet.onReport("fakeui.closed", FakeUiBeats::closed);
        DreadNet.onReport("fakeui.recast", (p, args, text) -> {
            // only counts while the window opened by the fake crash is still open
            Long until = RECAST_OPEN.remove(p.m_20148_());
            // A report after the 400-tick window has passed is dropped.
            if (until == null || now(p) > until) return;
            CompoundTag m = mem(p);
            m.m_128405_("recast", m.m_128451_("recast") + 1);
            DreadMemory.dirty(p);
            DreadCore.spike(p, 0.1f);
        });
    }

    /** Common precondition: not pursued, meta enabled, alive and awake, on the ground,
     *  not in water or lava and not burning, not recently hurt, above half health,
     *  and no living monster within 16 blocks. */
    private static boolean fair(ServerPlayer p, DreadState s) {
        return !s.pursued
                && DreadNet.metaIntensity(p) >= 1
                && p.m_6084_() && !p.m_5803_()
                && p.m_20096_() && !p.m_20069_() && !p.m_20077_() && !p.m_6060_()
                && p.f_20916_ == 0
                && p.m_21223_() > p.m_21233_() * 0.5f
                && p.m_9236_().m_6443_(Monster.class, p.m_20191_().m_82400_(16.0), LivingEntity::m_6084_).isEmpty();
    }

    private static long scaled(ServerPlayer p, long ticks) {
        // At meta intensity 2 or more every cooldown shrinks to 60%, e.g. 48000 ticks become
        // 28800.
        return DreadNet.metaIntensity(p) >= 2 ? (long) (ticks * 0.6) : ticks;
    }

    private static boolean rested(ServerPlayer p, String name, long ticks) {
        CompoundTag last = mem(p).m_128469_("last");
        // A beat that has never fired counts as rested.
        return !last.m_128441_(name) || now(p) - last.m_128454_(name) >= scaled(p, ticks);
    }

    /** Minimum gap since the last full-screen fake, shorter at higher bands. */
    private static boolean stageGap(ServerPlayer p, DreadState s) {
        CompoundTag last = mem(p).m_128469_("last");
        if (!last.m_128441_("screen")) return true;
        // The gap is 18000 ticks at COLLAPSE, 30000 at TERROR and 48000 otherwise, before scaling.
        long gap = s.band == Band.COLLAPSE ? 18000L : s.band == Band.TERROR ? 30000L : 48000L;
        return now(p) - last.m_128454_("screen") >= scaled(p, gap);
    }

    /** The fake crash: at most once per login, and at least three days between crashes. */
    private static boolean crashAllowed(ServerPlayer p) {
        // CRASHED is cleared at login, so a relog lifts the per-login limit but not the three-day
        // rule.
        if (CRASHED.contains(p.m_20148_())) return false;
        CompoundTag m = mem(p);
        return !m.m_128441_("lastCrashDay") || day(p) - m.m_128454_("lastCrashDay") >= 3L;
    }

    private static void stamp(ServerPlayer p, String name, boolean screen) {
        CompoundTag m = mem(p);
        // The "last" tag is created on first use so the timestamps below are stored in it.
        if (!m.m_128441_("last")) m.m_128365_("last", new CompoundTag());
        CompoundTag last = m.m_128469_("last");
        long t = now(p);
        last.m_128356_(name, t);
        // Only full-screen fakes set "screen", which stageGap reads.
        if (screen) last.m_128356_("screen", t);
        DreadMemory.dirty(p);
    }

    // ── beat bodies ───────────────────────────────────────────────────────────

    private static void toast(ServerPlayer p, DreadState s) {
        int kind = fresh(p, "lastToast", new int[]{0, 1, 2});
        stamp(p, "toast", false);                              // no screen stamp
        DreadNet.cue(p, "fakeui.toast", name(p), kind);
    }

    private static void errorbox(ServerPlayer p, DreadState s) {
        RandomSource r = p.m_217043_();
        // The duplicated 2 makes the short box twice as likely at COLLAPSE.
        int[] kinds = s.band == Band.COLLAPSE ? new int[]{0, 1, 2, 2}
                : s.band == Band.TERROR ? new int[]{0, 1, 2}
                : new int[]{0, 1};
        int kind = fresh(p, "lastBox", kinds);
        int frozen, lag;
        switch (kind) {
            case B_DIALOG -> { frozen = 60; lag = s.band == Band.COLLAPSE ? 2 + r.m_188503_(2) : 1; }
            case B_PANELS -> {
                frozen = 4 + r.m_188503_(7);                  // 0.2-0.5s
                // The lag is capped at 3; below COLLAPSE it is 1 or 2.
                lag = Math.min(3, 1 + (s.band == Band.COLLAPSE ? 1 + r.m_188503_(2) : r.m_188503_(2)));
            }
            default -> { frozen = 30 + r.m_188503_(21); lag = 1; }
        }
        stamp(p, "errorbox", false);
        DreadNet.cue(p, "fakeui.errorbox", kind, frozen, lag);
        if (kind == B_PANELS && s.band == Band.COLLAPSE) {
            // at COLLAPSE the short box repeats 1-2 more times, 30-70 ticks apart
            int again = 1 + r.m_188503_(2);
            int at = 0;
            for (int i = 0; i < again; i++) {
                at += 30 + r.m_188503_(41);
                int t = 4 + r.m_188503_(7), c = 1 + r.m_188503_(3);
                // Each repeat checks pursuit again when it fires, so a chase cancels the remaining
                // ones.
                DreadScheduler.later(p, at, sp -> {
                    if (!DreadCore.state(sp).pursued) DreadNet.cue(sp, "fakeui.errorbox", B_PANELS, t, c);
                });
            }
            // The claim covers the offset of the last repeat plus 20 ticks.
            DreadScheduler.claim(p, at + 20);   // claim until shortly after the last repeat
        }
    }

    private static void saving(ServerPlayer p, DreadState s) {
        int ticks = 40 + p.m_217043_().m_188503_(61);          // 2-5s
        stamp(p, "saving", true);
        // variant 1 from TERROR on
        DreadNet.cue(p, "fakeui.saving", name(p), ticks, s.band.ordinal() >= Band.TERROR.ordinal() ? 1 : 0);
    }

    private static void loading(ServerPlayer p, DreadState s) {
        int ticks = 30 + p.m_217043_().m_188503_(51);          // 1.5-4s
        stamp(p, "loading", true);
        DreadNet.cue(p, "fakeui.loading", name(p), ticks, s.band == Band.COLLAPSE ? 1 : 0);
    }

    private static void disconnect(ServerPlayer p, DreadState s) {
        int ticks = 60 + p.m_217043_().m_188503_(61);          // 3-6s
        int variant = s.band == Band.COLLAPSE ? 2 : s.band == Band.TERROR ? 1 : 0;
        stamp(p, "disconnect", true);
        DreadNet.cue(p, "fakeui.disconnect", name(p), ticks, variant);
    }

    private static void crash(ServerPlayer p, DreadState s) {
        // Marked before the cue so the per-login limit holds even if sending fails.
        CRASHED.add(p.m_20148_());
        CompoundTag m = mem(p);
        m.m_128356_("lastCrashDay", day(p));
        stamp(p, "crash", true);
        RECAST_OPEN.put(p.m_20148_(), now(p) + 400L);   // 20s window for a recast report
        DreadNet.cue(p, "fakeui.crash", name(p));
    }

    /**
     * A fake screen closed on the client. {@code args[0]} is the kind,
     * {@code args[2]} whether the player clicked through it.
     */
    private static void closed(ServerPlayer p, float[] args, String text) {
        // Reports with fewer than three values are ignored.
        if (args.length < 3) return;
        int kind = (int) args[0];   // 0 disconnect, 1 saving, 2 loading, 3 crash
        boolean clicked = args[2] > 0.5f;
        if (kind == K_DISCONNECT && clicked) {
            // clicked through the fake disconnect: counted and spiked
            CompoundTag m = mem(p);
            m.m_128405_("leaves", m.m_128451_("leaves") + 1);
            DreadMemory.dirty(p);
            DreadCore.spike(p, 0.03f);
        }
        // a closed crash screen ends the recast window one second later
        if (kind == K_CRASH) DreadScheduler.later(p, 20, sp -> RECAST_OPEN.remove(sp.m_20148_()));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        CRASHED.remove(e.getEntity().m_20148_());
        RECAST_OPEN.remove(e.getEntity().m_20148_());
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Pick a variant from the options, avoiding the one stored under {@code key} last time. */
    private static int fresh(ServerPlayer p, String key, int[] options) {
        CompoundTag m = mem(p);
        int last = m.m_128441_(key) ? m.m_128451_(key) : -1;
        int pick = options[p.m_217043_().m_188503_(options.length)];
        int i = 0;
        // At most five draws are made before falling back to a fixed choice.
        while (pick == last && options.length > 1 && i++ < 4)
            pick = options[p.m_217043_().m_188503_(options.length)];
        if (pick == last && options.length > 1)
            for (int o : options) if (o != last) { pick = o; break; }   // fall back to the first option that differs
        // The pick is stored so the next call avoids it.
        m.m_128405_(key, pick);
        DreadMemory.dirty(p);
        return pick;
    }

    private static CompoundTag mem(ServerPlayer p) { return DreadMemory.of(p, "fakeui"); }
    private static String name(ServerPlayer p) { return p.m_36316_().getName(); }
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * The day comes from total day time divided by 24000 ticks per day.
     */
    private static long day(ServerPlayer p) { return p.f_8924_.m_129783_().m_46468_() / 24000L; }
}
