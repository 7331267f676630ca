package com.taltanex.dread;

import com.taltanex.Taltanex;
import com.taltanex.director.Director;
import com.taltanex.director.Progress;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Margin;
import com.taltanex.world.set.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The Dread heart: tracks per-player dread state, recomputes it once a second from the loop signals,
 * eases it toward its target, and takes spikes, relief and overrides from other code.
 *
 * <p><b>Sync model:</b> {@link DreadNet.State} is re-sent when the dread {@linkplain DreadState#flags() flags},
 * act or place change, when dread moves by {@code 0.01} or more, or once {@code 100} ticks have passed;
 * spikes and overrides send at once.
 *
 * <p>Public API kept flat on purpose. Other code and the workstreams call:
 * <pre>{@code
 * DreadState s = DreadCore.state(player);     // read any time
 * DreadCore.spike(player, 0.5f);              // a direct beat
 * DreadCore.relief(player, 0.3f, 400);        // a quiet beat, lasts ticks
 * DreadCore.override(player, -1f);            // clear a pinned dread
 * }</pre>
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DreadCore {

    /**
     * Grace granted at the start of every live session, in ticks.
     * Applied to {@link Live#nextBeatAt}; the live record itself is dropped at each login.
     */
    static final int GRACE = 900;

    // Act base curve and cap, indexed by act 0..4.
    private static final float[] ACT_BASE = {0.05f, 0.22f, 0.45f, 0.68f, 0.85f};
    /**
     * Each cap bounds that act's target before rest, relief and intensity; hunting may lift it by
     * a further 0.20, so act 1 tops out at 0.65 while hunted.
     */
    private static final float[] ACT_CAP = {0.18f, 0.45f, 0.75f, 1.00f, 1.00f};

    /**
     * Keyed by player UUID and touched only from server-thread events, so a plain HashMap is used;
     * entries are dropped at login and logout.
     */
    private static final Map<UUID, Live> LIVE = new HashMap<>();

    /** A scripted beat for {@link DreadScheduler#runLater}: {@code run.accept(player)} once {@code due} is reached. */
    record Later(long due, Consumer<ServerPlayer> run) {}

    /** Everything the core recomputes per player. Mutable. Server thread only. */
    static final class Live {
        // curve.
        float dread;           // eased current dread, 0..1.
        float target;          // clamped target, for debug / inspection.
        float heat;            // gradual heat, fed off the ledger sightings.
        int lastSightings = -1;
        long loginAt;
        /**
         * Starts far in the past so the recent-sleep test is false until a real wake, while half
         * of MIN_VALUE keeps now minus it from overflowing.
         */
        long wokeAt = Long.MIN_VALUE / 2;
        // overrides.
        float override = -1f;  // >= 0 pins dread; -1 clears.
        float reliefAmount;    // currently active relief and when it expires.
        long reliefUntil;
        // state and peak relief.
        DreadState state = DreadState.NONE;
        @Nullable DreadState sent;
        long sentAt;
        boolean peaked;        // dread held the ceiling long enough; awaiting the breath.
        long peakSince = -1;
        /**
         * Same half-MIN_VALUE start as wokeAt, so the first peak breath is never blocked by the
         * once-per-day rule.
         */
        long lastBreathAt = Long.MIN_VALUE / 2;
        // scheduler state.
        long nextBeatAt;                 // quiet gate: no scripted beat before this world tick.
        long stageUntil;
        long lastDawnDay = -1;           // last banked day id, used by {@link DreadScheduler#second}.
        final Map<String, Integer> fired = new HashMap<>(); // once-only and cooldown memory
        // world ticks of recent loud events.
        final ArrayDeque<Long> loud = new ArrayDeque<>();
        // pending scripted beats.
        final List<Later> later = new ArrayList<>();
    }

    private DreadCore() {}

    /** Mod bus wiring: configs, packet channel, each optional module, the feel layer's sounds. */
    public static void init(final IEventBus modBus) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, DreadConfig.COMMON_SPEC, "taltanex-dread-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, DreadConfig.CLIENT_SPEC, "taltanex-dread-client.toml");
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(DreadNet::register));
        // when the common config reloads, push each online player the effective workstream gates ({@code core.allows}).
        modBus.addListener((final ModConfigEvent e) -> {
            if (e.getConfig().getSpec() != DreadConfig.COMMON_SPEC) return;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            server.execute(() -> {
                for (ServerPlayer p : server.m_6846_().m_11314_()) sendAllows(p);
            });
        });
        // each workstream module, in WORKSTREAMS order.
        for (final String ws : DreadConfig.WORKSTREAMS) {
            final String cls = "com.taltanex.dread." + ws + ".Module";
            try {
                Class.forName(cls).getMethod("init", IEventBus.class).invoke(null, modBus);
                Taltanex.LOGGER.info("Dread: {} loaded", ws);
            } catch (ClassNotFoundException missing) {
                Taltanex.LOGGER.info("Dread: no {} module", ws);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // a broken workstream must NOT cost the WHOLE dread layer: isolate, log, move on.
                Taltanex.LOGGER.error("Dread: {} module failed to start", ws, e);
            }
        }
        DreadSounds.SOUNDS.register(modBus);
    }

    /** The current dread state, or {@link DreadState#NONE} if this player is not tracked. */
    public static DreadState state(final ServerPlayer player) {
        Live live = LIVE.get(player.m_20148_());
        return live == null ? DreadState.NONE : live.state;
    }

    /** Direct dread spike. Always lands, immediately, in the curve. */
    public static void spike(final ServerPlayer player, final float amount) {
        Live live = live(player);
        live.dread = clamp01(live.dread + amount);
        live.state = live.state.withDread(live.dread);
        send(player, live, now(player), true);
    }

    /** Quiet relief, lowering the target by {@code amount} for {@code ticks}. One at a time:
     *  each call replaces the previous relief. */
    public static void relief(final ServerPlayer player, final float amount, final int ticks) {
        Live live = live(player);
        live.reliefAmount = Math.max(0f, amount);
        live.reliefUntil = now(player) + Math.max(0, ticks);
    }

    /** Pin the curve exactly to {@code dread} (>= 0), e.g. for directed scenes.
     *  Pass a negative value to clear and ease back. */
    public static void override(final ServerPlayer player, final float dreadOrNegToClear) {
        Live live = live(player);
        live.override = dreadOrNegToClear < 0 ? -1f : clamp01(dreadOrNegToClear);
        if (live.override >= 0) {
            live.dread = live.override;
            live.state = live.state.withDread(live.dread);
            send(player, live, now(player), true);
        }
    }

    /**
     * The live record for {@code player}, created on first touch with its login time and the
     * {@link #GRACE} quiet gate armed.
     */
    static Live live(final ServerPlayer player) {
        // Only the creating call sets loginAt and arms GRACE; later calls return the existing
        // record unchanged.
        return LIVE.computeIfAbsent(player.m_20148_(), id -> {
            Live live = new Live();
            live.loginAt = now(player);
            live.nextBeatAt = live.loginAt + GRACE; // blank stage: a quiet grace before anything lands
            return live;
        });
    }

    /** The live record if {@code player} is tracked, WITHOUT the create-on-touch of {@link #live}. */
    @Nullable
    static Live liveOrNull(final ServerPlayer player) {
        return LIVE.get(player.m_20148_());
    }

    static long now(final ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    static float clamp01(final float f) {
        return Math.max(0f, Math.min(1f, f));
    }

    // ---- lifecycle -------------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Removing first makes the live call below create a new record, which is what resets the
        // grace gate and login time.
        LIVE.remove(p.m_20148_()); // fresh live state each session; the GRACE gate protects the start.
        // dawns passed while offline are never banked: pin the day anchor to "today" at login
        // (via the creating touch below, which also arms the GRACE gate).
        Live live = live(p);
        // Day id is total day time divided by 24000, so a world at tick 50000 pins day 2 and dawns
        // passed offline are not banked.
        live.lastDawnDay = p.f_8924_.m_129783_().m_46468_() / 24_000L;
        sendAllows(p); // tell the client which workstreams the server actually runs
    }

    /** Ships the effective per workstream gates ({@code core.allows}) to the client. */
    static void sendAllows(final ServerPlayer player) {
        boolean on = DreadConfig.enabled();
        float[] allow = new float[DreadConfig.WORKSTREAMS.length];
        for (int i = 0; i < allow.length; i++) allow[i] = (on && DreadConfig.allows(DreadConfig.WORKSTREAMS[i])) ? 1f : 0f;
        DreadNet.cue(player, "core.allows", allow);
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        LIVE.remove(event.getEntity().m_20148_());
        DreadNet.forget(event.getEntity().m_20148_());
    }

    /** Sleep ended by the night passing (not an interruption): mark the wake for the respite rule. */
    @SubscribeEvent
    public static void woke(final PlayerWakeUpEvent event) {
        // Only a wake after a full night counts: an immediate wake or one without the level update
        // is ignored.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.wakeImmediately() || event.updateLevel()) return;
        live(p).wokeAt = now(p);
    }

    /**
     * Once-a-second heartbeat, but pending Later beats run every tick so they fire on their exact due tick.
     */
    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        Live live = live(p);
        long now = now(p);
        // Runs before the once-a-second gate so a beat due on a tick that is not a multiple of 20
        // still fires on that tick.
        DreadScheduler.runLater(p, live, now); // every tick: due beats fire ON time
        // Uses the player's own tick count, so each player's second falls on a different world
        // tick.
        if (p.f_19797_ % 20 != 0) return;
        update(p, live, now);
        DreadScheduler.second(p, live, now);
    }

    // ---- the curve -------------------------------------------------------------------------------------------------------

    private static void update(final ServerPlayer player, final Live live, final long now) {
        ServerLevel level = player.m_284548_();
        PlayerLedger ledger = LedgerData.of(player);

        // Clamped to 0..4 because it indexes ACT_BASE and ACT_CAP directly.
        int act = Math.max(0, Math.min(4, Progress.act(player, ledger)));
        // The day count is capped at Integer.MAX_VALUE before the narrowing cast, so a huge value
        // cannot wrap negative.
        int day = (int) Math.min(Integer.MAX_VALUE, Progress.days(level, ledger));
        // classify the place: a set first, then a margin, then the overworld, else other.
        String placeId = Margin.placeOf(level);
        Place place;
        String pk;
        // Order matters: a set may also report a place id, so the set test must come before the
        // margin test.
        if (Sets.isSet(level)) {
            place = Place.SET;
            pk = placeId != null ? placeId : "set:unknown";
        } else if (placeId != null) {
            place = Place.MARGIN;
            pk = "margin:" + placeId;
        } else if (level.m_46472_() == Level.f_46428_) {
            place = Place.OVERWORLD;
            pk = "overworld";
        } else {
            place = Place.OTHER;
            pk = "other";
        }

        BlockPos pos = player.m_20183_();
        // night runs dusk to dawn; the anchor prefers the bed and falls back to the refuge.
        long tod = level.m_46468_() % 24_000L;
        // Night is 13000 up to but not including 23000 of each 24000-tick day.
        boolean night = tod >= 13_000 && tod < 23_000;
        // light here: block light plus sky light after the sky's darkening.
        int light = level.m_45517_(LightLayer.BLOCK, pos)
                + Math.max(0, level.m_45517_(LightLayer.SKY, pos) - level.m_7445_());
        boolean dark = light <= 3;
        boolean underground = player.m_20186_() < 40 && !level.m_45527_(pos);
        BlockPos anchor = ledger.bed != null ? ledger.bed : ledger.refuge;
        // spectators, a disabled layer or zero intensity stand dread down.
        boolean off = player.m_5833_() || !DreadConfig.enabled() || DreadConfig.intensity() <= 0f;

        boolean watching = false;
        boolean hunting = false;
        @Nullable LivingEntity nearest = null;
        double nearestSq = Double.MAX_VALUE;
        if (!off) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(64), DreadCore::ours)) {
                double sq = e.m_20280_(player);
                // The query box is a cube around the player, so its corners reach past 64 blocks;
                // this drops them to keep a 64-block sphere.
                if (sq > 64 * 64) continue;
                // Hunting counts only within 48 blocks, by an actor's own hunting test or a mob
                // whose target is this player.
                boolean hot = sq < 48 * 48 && ((e instanceof UsActor actor && actor.hunting(player))
                        || (e instanceof Mob m && m.m_5448_() == player));
                // the sight check only runs for entities not already hunting.
                boolean looked = !hot && eyesOn(e, player);
                if (!hot && !looked) continue; // neither hunting nor watching: not in play
                hunting |= hot;
                // A hunter also counts as watching, though its sight check is skipped.
                watching |= looked || hot;
                if (sq < nearestSq) {
                    nearestSq = sq;
                    nearest = e;
                }
            }
        }
        @Nullable Vec3 threat = nearest == null ? null : nearest.m_20182_();

        // Heat from the ledger's sightings: a tiny cool off (-0.0005/s) and +0.03 per new sighting, capped at 0.10.
        int sightings = 0;
        for (int s : ledger.sightings.values()) sightings += s;
        live.heat = Math.max(0f, live.heat - 0.0005f);
        // The first pass only records the total (lastSightings starts at -1), so sightings already
        // in the ledger at login add no heat.
        if (live.lastSightings >= 0 && sightings > live.lastSightings) {
            // Each new sighting adds 0.03, so two new ones from 0.01 heat give 0.07; the sum is
            // capped at 0.10.
            live.heat = Math.min(0.10f, live.heat + 0.03f * (sightings - live.lastSightings));
        }
        live.lastSightings = sightings;

        float tension = Director.state(player).tension;
        boolean recentSleep = (now - live.wokeAt) < 1200;                  // woke within ~1 min
        // at home by day: overworld, bright enough, near the bed or the refuge.
        boolean atHome = !night && level.m_46472_() == Level.f_46428_
                && level.m_46803_(pos) >= 10
                && (near(pos, ledger.bed) || near(pos, ledger.refuge));
        boolean refuge = recentSleep || atHome;
        boolean relieved = now < live.reliefUntil;

        // off: the environment and threat inputs go neutral.
        if (off) {
            dark = false;
            underground = false;
            threat = null;
        }

        // progress + readiness + days, then the situation on top.
        float target = ACT_BASE[act] + 0.15f * ledger.readiness / 100f + Math.min(0.08f, day * 0.005f);
        if (place == Place.MARGIN) target += 0.15f;
        else if (place == Place.SET) target += 0.10f;
        if (night) target += 0.05f;
        if (dark) target += 0.05f;
        if (underground) target += 0.04f;
        target += 0.15f * tension;
        if (watching) target += 0.10f;
        if (hunting) target += 0.20f;
        target += live.heat; // sighting heat, capped 0.10.

        target = Math.min(target, ACT_CAP[act] + (hunting ? 0.20f : 0f));
        // Rest is applied after the cap, so it also cuts the hunting allowance; late acts keep 80%
        // of the target, early ones 50%.
        if (refuge) target *= act >= 3 ? 0.80f : 0.50f; // rest softens the target.
        if (relieved) target -= live.reliefAmount;
        // Relief can push the target below zero, so clamping happens here after intensity scaling.
        target = off ? 0f : clamp01(target * DreadConfig.intensity()); // layer-wide kill switch + intensity slider
        live.target = target;

        // When off, an active override is ignored and dread is held at zero.
        if (off) live.dread = 0f; // off: snap to zero
        else if (live.override >= 0) live.dread = live.override;
        else {
            // climbs capped at 0.01/s (a CURVE, not a cliff); falls 0.02/s, or 0.05/s while resting or relieved.
            if (target > live.dread) live.dread = Math.min(target, live.dread + 0.01f);
            else live.dread = Math.max(target, live.dread - ((refuge || relieved) ? 0.05f : 0.02f));
        }

        // peak relief: a HELD ceiling (>= 0.85, 30s dwell) then an ease below 0.65 grants a
        // 3-8 min quiet, at most once per in-game day.
        if (live.dread >= 0.85f) { if (live.peakSince < 0) live.peakSince = now; if (now - live.peakSince >= 600) live.peaked = true; }
        else live.peakSince = -1;
        if (live.peaked && live.dread < 0.65f) {
            live.peaked = false;
            if (now - live.lastBreathAt >= 24_000) {
                live.lastBreathAt = now;
                // 3600 plus a random 0..6000 ticks gives a quiet of 3600..9600 ticks, 3 to 8
                // minutes.
                DreadScheduler.quiet(player, 3_600 + player.m_217043_().m_188503_(6_001));
            }
        }

        // The nearest distance is the square root of the squared distance kept above; with no
        // threat it is MAX_VALUE.
        live.state = new DreadState(live.dread, ledger.readiness, tension, act, day, place, pk,
                night, dark, underground, hunting, watching, refuge, threat,
                nearest == null ? Double.MAX_VALUE : Math.sqrt(nearestSq), anchor, now);
        send(player, live, now, false);
    }

    private static boolean near(final BlockPos pos, @Nullable final BlockPos anchor) {
        // Squared distance compared to 256, so within 16 blocks.
        return anchor != null && anchor.m_123331_(pos) <= 16 * 16;
    }

    /** Roughly "the entity is looking at the player": a forgiving view cone plus line of sight. */
    private static boolean eyesOn(final LivingEntity entity, final ServerPlayer player) {
        if (entity.m_20145_()) return false;
        // actors that do not count as watching are skipped.
        if (entity instanceof UsActor actor && !actor.countsAsWatching()) return false;
        Vec3 to = player.m_146892_().m_82546_(entity.m_146892_());
        // Eyes nearly on top of each other count as looking, avoiding a normalised zero vector.
        if (to.m_82556_() < 1.0e-4) return true;
        Vec3 look = entity.m_20252_(1.0F);
        // A dot product above 0.7 is a cone of about 45 degrees either side of the look direction,
        // and line of sight is still required.
        return look.m_82526_(to.m_82541_()) > 0.7 && entity.m_142582_(player);
    }

    static boolean ours(final LivingEntity e) {
        // Only living, non-player entities whose type id is in the taltanex namespace count.
        return e.m_6084_() && !(e instanceof Player)
                && "taltanex".equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135827_());
    }

    // ---- the net ---------------------------------------------------------------------------------------------------------

    private static void send(final ServerPlayer player, final Live live, final long now, final boolean force) {
        DreadState s = live.state;
        DreadState p = live.sent;
        // Skipped only if every change test fails and less than 100 ticks have passed since the
        // last send; force always sends.
        if (!force && p != null && Math.abs(s.dread - p.dread) < 0.01f
                && s.flags() == p.flags() && s.act == p.act && s.placeKey.equals(p.placeKey)
                && now - live.sentAt < 100L) return;
        live.sent = s;
        live.sentAt = now;
        DreadNet.state(player, s);
    }
}
