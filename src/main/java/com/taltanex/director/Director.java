package com.taltanex.director;

import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.entity.bellman.BellmanEntity;
import com.taltanex.entity.choir.ChoirEntity;
import com.taltanex.entity.critic.CriticEntity;
import com.taltanex.entity.digger.DiggerEntity;
import com.taltanex.entity.listener.ListenerEntity;
import com.taltanex.entity.moth.MothEntity;
import com.taltanex.entity.mourner.MournerEntity;
import com.taltanex.entity.pram.PramEntity;
import com.taltanex.entity.recorder.RecorderEntity;
import com.taltanex.entity.silhouette.SilhouetteEntity;
import com.taltanex.entity.stand_in.StandInEntity;
import com.taltanex.entity.surveyor.SurveyorEntity;
import com.taltanex.entity.tenant.TenantEntity;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.entity.visitor.VisitorKnocks;
import com.taltanex.entity.wick.WickEntity;
import com.taltanex.entity.yesterday.YesterdayEntity;
import com.taltanex.item.LedgerPageItem;
import com.taltanex.item.SealData;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;
import com.taltanex.world.Margin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Paces the per-player events.
 * · tension rises with each sting and slowly decays
 * · habituation: categories that fire often lose weight and recover over time
 * · a budget of stings per hour (6)
 * · a short grace period after login
 * · a lull of 4-8 minutes after each sting
 * <p>
 * Noticed changes are counted per window; too few of them makes a beat more likely.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Director {
    private Director() {
    }

    public static final class State {
        public float tension;       // 0..1
        public long lullUntil;    // gametime
        public final ArrayDeque<Long> stings = new ArrayDeque<>(); // gametimes of recent stings
        public final Map<String, Float> habituation = new HashMap<>(); // weight multiplier 1.0 → 0.2
        public long windowStart;
        public int noticedInWindow;
        public long loginAt;
        public long lastDay = -1;
        public long lastBeat;
        public long lastPage = -1;
    }

    /**
     * Keyed by player UUID and cleared on logout, so pacing restarts from a fresh State on every
     * login.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), k -> new State());
    }

    /**
     * One window is 36,000 ticks, half an hour of game time; the budget, beat and noticed counters
     * all measure against it.
     */
    private static final long WINDOW = 36_000L;
    private static final int STINGS_PER_HOUR = 6;

    // lifecycle
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State s = state(player);
        s.loginAt = player.m_284548_().m_46467_();
        s.windowStart = s.loginAt;
        // resend the client's meta state so it survives relogging
        Net.metaState(player, false, LedgerData.of(player).observations);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the state means the next login starts with zero tension, empty habituation and
        // no sting history.
        STATES.remove(event.getEntity().m_20148_());
    }

    // ---- the heartbeat ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Work runs once a second (every 20 player ticks), so per-tick rates below are per second:
        // tension falls 0.002 and habituation recovers 0.0004.
        if (!(event.player instanceof ServerPlayer player) || player.m_5833_() || player.f_19797_ % 20 != 0)
            return;
        ServerLevel level = player.m_284548_();
        PlayerLedger l = LedgerData.of(player);
        State s = state(player);
        long now = level.m_46467_();
        // margin — no scripts, no rising tension
        if (Margin.isMargin(level)) {
            Margin.tickPlayer(player, l);
            return;
        }
        // Everything past this point runs only in the overworld; other dimensions get neither
        // scripts nor timers.
        if (level.m_46472_() != Level.f_46428_) return;
        l.act = Progress.act(player, l);
        if (player.f_19797_ % 100 == 0) SealData.sync(player); // resync seals every 100 ticks
        // once per day, early in the morning
        long day = level.m_46468_() / 24000L;
        // Fires once per day number, and only if the player is online during the first 3000 ticks
        // of the day; a day spent entirely past that hour is skipped.
        if (day != s.lastDay && level.m_46468_() % 24000L < 3000L) {
            s.lastDay = day;
            Progress.dawn(player, l);
            Drift.housekeeping(level);
        }
        // 900 ticks is 45 seconds of grace; the daily dawn step above still runs during it.
        if (now - s.loginAt < 900L) return; // grace period after login
        // windowing for the budget
        if (now - s.windowStart > WINDOW) {
            s.windowStart = now;
            s.noticedInWindow = 0;
        }
        s.noticedInWindow += Drift.tickGaze(player);
        s.tension = Math.max(0f, s.tension - 0.002f);
        // Habituation climbs back toward 1 by 0.0004 a second, so recovering from the 0.2 floor
        // takes about 2000 seconds.
        s.habituation.replaceAll((k, v) -> Math.min(1f, v + 0.0004f));
        int act = l.act;

        Eviction.tick(player, l);

        if (act >= 1 && UsConfig.RECORDERS.get()) RecorderEntity.schedule(player, l, act);
        if (act >= 1 && UsConfig.WICK.get()) WickEntity.schedule(player, l, act);
        if (act >= 2) {
            if (UsConfig.SURVEYOR.get()) SurveyorEntity.schedule(player, l, act);
            if (UsConfig.STAND_IN.get()) StandInEntity.schedule(player, l, act);
            if (UsConfig.VISITOR.get()) VisitorKnocks.schedule(player, l, act);
            if (UsConfig.YESTERDAY.get()) YesterdayEntity.schedule(player, l, act);
            if (UsConfig.TALTANEX.get()) TaltanexEntity.schedule(player, l, act);
        }
        if (act >= 3) Margin.schedule(player, l, act);
        if (act >= 2) SetDressing.schedule(player, l, act);
        if (act >= 1 && UsConfig.CRITIC.get()) CriticEntity.schedule(player, l, act);
        if (act >= 1 && UsConfig.MOURNER.get()) MournerEntity.schedule(player, l, act);
        // Tenant, Bellman and Silhouette have no act gate and are scheduled even at act 0, each
        // only behind its config flag.
        if (UsConfig.TENANT.get()) TenantEntity.schedule(player, l, act); // scheduled from act 0
        if (act >= 1 && UsConfig.CHOIR.get()) ChoirEntity.schedule(player, l, act);
        if (act >= 1 && UsConfig.MOTH.get()) MothEntity.schedule(player, l, act);
        if (act >= 2 && UsConfig.DIGGER.get()) DiggerEntity.schedule(player, l, act);
        if (UsConfig.BELLMAN.get()) BellmanEntity.schedule(player, l, act);
        if (act >= 1 && UsConfig.PRAM.get()) PramEntity.schedule(player, l, act);
        if (UsConfig.SILHOUETTE.get()) SilhouetteEntity.schedule(player, l, act);
        if (act >= 1 && UsConfig.LISTENER.get()) ListenerEntity.schedule(player, l, act);
        // occasional unprompted event
        if (act >= 1) beat(player, l, s, now);
    }

    /**
     * Occasionally triggers one of drift, replay or a page in a chest, picked
     * by weight and habituation. If fewer than two things were noticed and the
     * window is more than 15 minutes old, a beat is forced.
     */
    private static void beat(ServerPlayer player, PlayerLedger l, State s, long now) {
        if (now - s.lastBeat < 400L) return; // ~20s between beats
        // 18,000 ticks is 15 minutes into the window; being behind skips the random roll but not
        // the 400-tick spacing above.
        boolean behind = s.noticedInWindow < 2 && now - s.windowStart > 18_000L;
        // The base chance is 8% per second, rising to 16% at full tension.
        float chance = 0.08f * (1f + s.tension);
        // The 400-tick spacing starts from the attempt, not from a successful event.
        if (!behind && player.m_217043_().m_188501_() > chance) return;
        // Spacing is recorded even if the chosen event then fails to happen.
        s.lastBeat = now;
        String[] cats = {"drift", "replay", "page"};
        float[] base = {1f, 0.8f, 0.35f};
        float total = 0, w[] = new float[3];
        for (int i = 0; i < 3; i++) {
            w[i] = base[i] * s.habituation.getOrDefault(cats[i], 1f);
            total += w[i];
        }
        // Weighted pick: with no habituation the weights are 1, 0.8 and 0.35 out of 2.15, so drift
        // is about 47%, replay 37% and page 16%.
        float r = player.m_217043_().m_188501_() * total;
        int pick = 0;
        for (int i = 0; i < 3; i++) {
            r -= w[i];
            if (r <= 0) {
                pick = i;
                break;
            }
        }
        boolean done = switch (pick) {
            case 0 -> Drift.drift(player, l);
            case 1 -> RecorderEntity.replayNear(player, l);
            default -> pageInChest(player, l, s);
        };
        if (done) {
            // Each success costs its category 0.15 weight, floored at 0.2, so one category can't
            // fire repeatedly on its own.
            s.habituation.put(cats[pick], Math.max(0.2f, s.habituation.getOrDefault(cats[pick], 1f) - 0.15f));
            // A drift only counts as noticed later, when tickGaze sees the edited spot; replays
            // and pages count right away.
            if (pick != 0) s.noticedInWindow++;
        }
    }

    /**
     * At most once a day, puts a lore book or a ledger page into the first
     * empty slot of the player's most opened container.
     */
    private static boolean pageInChest(ServerPlayer p, PlayerLedger l, State s) {
        long day = p.m_284548_().m_46468_() / 24000L;
        // lastPage is the in-game day number, so at most one page a day per session of State.
        if (s.lastPage == day) return false;
        BlockPos c = l.mostOpenedContainer();
        // Unloaded chunks and non-container block entities are skipped so no chunk is loaded just
        // to place a page.
        if (c == null || !p.m_284548_().m_46749_(c)
                || !(p.m_284548_().m_7702_(c) instanceof Container box))
            return false;
        for (int i = 0; i < box.m_6643_(); i++) {
            if (box.m_8020_(i).m_41619_()) {
                Lore.Doc d = paperFor(p, l, day);
                ItemStack page = d != null ? LoreBooks.book(d)
                        : LedgerPageItem.create(LedgerPageItem.observation(p, l));
                box.m_6836_(i, page);
                // Marks the container changed so the new stack is saved.
                box.m_6596_();
                s.lastPage = day;
                Notes.writeQuietly(p, l, d != null ? "Left something to read where subject keeps its things."
                        : "Left a page where subject keeps its things.");
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an unread lore document for the day, or null. Rolls a 35% chance,
     * then draws mostly from the overworld pool of the current act and
     * sometimes from the general pool.
     */
    @Nullable
    private static Lore.Doc paperFor(ServerPlayer p, PlayerLedger l, long day) {
        // Seeded by day and player, so the same player gets the same roll and pick on a given day.
        long seed = Lore.seed(day, p.m_20148_().getLeastSignificantBits(), 39534L);
        if (!Lore.roll(seed, 0.35)) return null;
        // Act 0 uses the act 1 pool.
        List<Lore.Doc> actPool = Lore.overworld(Math.max(1, l.act));
        List<Lore.Doc> generalPool = Lore.in("any");
        // The general pool is used when the act pool is empty or, with roughly a 25% seeded roll,
        // when it has entries.
        List<Lore.Doc> pool = actPool.isEmpty()
                || (!generalPool.isEmpty() && Lore.unit(seed ^ 0x51EDL) >= 0.75)
                ? generalPool : actPool;
        return Lore.pickUnread(pool, l.loreRead, seed);
    }

    // ---- stings -------------------------------------------------------------

    /**
     * Claims a sting if the hourly budget and the lull allow it; returns
     * whether it was granted.
     */
    public static boolean sting(ServerPlayer player) {
        State s = state(player);
        long now = player.m_284548_().m_46467_();
        while (!s.stings.isEmpty() && now - s.stings.peekFirst() > WINDOW * 2) s.stings.pollFirst();
        // A refused sting changes nothing, so callers can retry on later ticks without side
        // effects.
        if (s.stings.size() >= STINGS_PER_HOUR || now < s.lullUntil) return false;
        s.stings.addLast(now);
        // Each sting adds 0.35 tension, capped at 1; at the 0.002 decay per second in tick, a full
        // rise of 0.35 fades in about 175 seconds.
        s.tension = Math.min(1f, s.tension + 0.35f);
        // 4800 ticks plus 0..4799 more gives a lull from 4 to just under 8 minutes.
        s.lullUntil = now + 4800L + player.m_217043_().m_188503_(4800); // 4-8 min
        s.noticedInWindow++;
        return true;
    }

    public static boolean stingFree(ServerPlayer player) {
        State s = state(player);
        long now = player.m_284548_().m_46467_();
        while (!s.stings.isEmpty() && now - s.stings.peekFirst() > WINDOW * 2) s.stings.pollFirst();
        return s.stings.size() < STINGS_PER_HOUR && now >= s.lullUntil;
    }

    /**
     * Counts something the player noticed toward the current window.
     */
    public static void noticed(ServerPlayer player) {
        state(player).noticedInWindow++;
    }
}
