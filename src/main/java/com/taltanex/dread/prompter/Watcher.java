package com.taltanex.dread.prompter;

import com.taltanex.Taltanex;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.ledger.LedgerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The prompter's senses: per-player state for the current session, fed by game events and a
 * once-a-second check. Chat is handed over to the server thread before it touches any state.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Watcher {

    /** Ticks a prediction is watched before it counts as missed. */
    private static final int PREDICT_WINDOW = 100;

    /** Ticks after login before the arrival line is tried. */
    static final int PREVIOUSLY_AT = 1100;

    /**
     * Keyed by player UUID; an entry exists only between login and logout, so every reader must
     * handle a missing watch.
     */
    private static final Map<UUID, Watch> WATCH = new HashMap<>();

    /** The latest worldly event, when it happened and how loud it is. */
    record Context(String kind, String arg, long at, int prio) {}

    /** Per-player state for the current session. */
    static final class Watch {
        long loginAt;
        @Nullable Vec3 lastPos;
        float lastYaw, lastPitch;
        int idleTicks;
        @Nullable Context context;
        @Nullable String biome;
        boolean pursued;
        int mined;                  // blocks broken this session
        @Nullable String minedBlock;  // the ore mined most, or the first block broken if no ore
        final Map<String, Integer> minedKinds = new HashMap<>();  // ore counts by block id
        int chests;
        int placedAtLogin, sightingsAtLogin;  // ledger values at login, for the session's differences
        boolean previouslyDone;     // the arrival line has been handled
        long lastDawnDay = -1;      // last day whose dawn was handled

        // The running prediction: start time, yaw at start, largest turn seen.
        long predictAt = -1;
        float predictYaw, predictMax;

        @Nullable String lastChat;  // the last chat message, when echo is on
    }

    private Watcher() {}

    // Reads -------------------------------------------------------------------

    @Nullable static Watch of(ServerPlayer p) { return WATCH.get(p.m_20148_()); }

    static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }

    static int idleTicks(ServerPlayer p) {
        var w = of(p);
        return w == null ? 0 : w.idleTicks;
    }

    /** The latest context if it is at most maxAge ticks old, else null. */
    @Nullable static Context fresh(ServerPlayer p, int maxAge) {
        var w = of(p);
        // A missing watch or context gives null, as does one older than maxAge.
        return w == null || w.context == null ? null : now(p) - w.context.at <= maxAge ? w.context : null;
    }

    static boolean predicting(ServerPlayer p) {
        var w = of(p);
        return w != null && w.predictAt >= 0;
    }

    static void startPrediction(ServerPlayer p) {
        var w = of(p);
        if (w == null) return;
        w.predictAt = now(p);
        w.predictYaw = p.m_146908_();
        w.predictMax = 0f;
    }

    /** The last chat message: from the watch first, then from memory (which survives a rejoin). */
    @Nullable static String lastChat(ServerPlayer p) {
        var w = of(p);
        if (w != null && w.lastChat != null) return w.lastChat;
        String s = Session.mem(p).m_128461_("lastChat");
        return s.isEmpty() ? null : s;
    }

    // Writes ---------------------------------------------------------------

    /** Records a context unless a louder one was recorded within the last 60 ticks. */
    private static void context(ServerPlayer p, String kind, String arg, int prio) {
        var w = of(p); if (w == null) return;
        long now = now(p);
        // Equal or louder priorities replace the old context; a quieter one waits until the louder
        // one is 60 ticks old.
        if (w.context != null && now - w.context.at < 60 && w.context.prio > prio) return;
        w.context = new Context(kind, arg, now, prio);
    }

    // Senses ---------------------------------------------------------------

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        var w = new Watch();
        var l = LedgerData.of(p);
        w.loginAt = now(p);
        w.placedAtLogin = l.placed;
        w.sightingsAtLogin = Session.sightings(l);
        // Setting this to today stops a dawn line firing on the first second after a login in the
        // morning.
        w.lastDawnDay = p.f_8924_.m_129783_().m_46468_() / 24000L;  // the current day counts as handled
        WATCH.put(p.m_20148_(), w);
        Session.begin(p);
    }

    /** Leaving: drops the watch and closes the session with it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Removed before closing so a failure in end() still leaves no stale watch behind.
        var w = WATCH.remove(p.m_20148_());
        if (w == null) return;
        try {
            w.pursued |= DreadCore.state(p).pursued;  // a chase at the moment of leaving counts too
            Session.end(p, w);
        } catch (RuntimeException x) {
            Taltanex.LOGGER.warn("Prompter: could not close the session", x);
        }
    }

    /** Counts broken blocks and tracks which ore was mined most. */
    @SubscribeEvent
    public static void broke(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        var w = of(p);
        if (w == null) return;
        var st = e.getState();
        w.mined++;
        if (st.m_204336_(Tags.Blocks.ORES)) {
            String id = st.m_60734_().m_7705_();
            int n = w.minedKinds.merge(id, 1, Integer::sum);
            // Using >= lets the latest ore to reach a tied count take the lead.
            if (w.minedBlock == null || n >= w.minedKinds.getOrDefault(w.minedBlock, 0))
                w.minedBlock = id;
        } else if (w.minedBlock == null) w.minedBlock = st.m_60734_().m_7705_();
        context(p, "mine", "", 2);
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only chests and shulker boxes count.
        if (!(e.getContainer() instanceof ChestMenu) && !(e.getContainer() instanceof ShulkerBoxMenu)) return;
        var w = of(p);
        // The context is still recorded without a watch, but context() returns early in that case
        // anyway.
        if (w != null) w.chests++;
        context(p, "chest", "", 3);
    }

    @SubscribeEvent
    public static void chat(ServerChatEvent e) {
        var p = e.getPlayer(); if (p == null) return;
        String msg = e.getRawText();
        if (msg == null || msg.isBlank()) return;
        msg = msg.strip();
        // Capped at 200 characters before leaving the chat thread; memory keeps at most 40.
        if (msg.length() > 200) msg = msg.substring(0, 200);
        String said = msg;
        // Remembered and echoed on the server thread.
        p.f_8924_.execute(() -> {
            var w2 = of(p);
            if (!Script.on() || !DreadNet.pref(p, "prompter.chatEcho")) {
                // Echo is off: forget any remembered message.
                if (w2 != null) w2.lastChat = null;
                if (Session.mem(p).m_128441_("lastChat")) {
                    Session.mem(p).m_128473_("lastChat");
                    DreadMemory.dirty(p);
                }
                return;
            }
            if (w2 != null) w2.lastChat = said;
            Session.mem(p).m_128359_("lastChat", said.length() > 40 ? said.substring(0, 40) : said);
            DreadMemory.dirty(p);
            Script.maybeEcho(p, said);
        });
    }

    @SubscribeEvent
    public static void sleep(PlayerSleepInBedEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || e.getResultStatus() != null) return;  // a result status means sleeping was refused
        context(p, "sleep", "", 4);
        Session.log(p, "sleep", "", 0);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getAmount() <= 0) return;
        // Tested against health after the hit: 10 health taking 4 damage leaves 6, which counts as
        // low.
        boolean low = p.m_21223_() - e.getAmount() <= 6f;
        context(p, low ? "lowhp" : "hurt", "", low ? 5 : 3);
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Session.log(p, "death", e.getSource().m_19385_(), 0);
        var w = of(p);
        // Clearing the context keeps an older event from being referred to after death.
        if (w != null) w.context = null;  // earlier context no longer matters
    }

    /** Watches a running prediction every tick; checks idleness and surroundings once a second. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        var w = of(p); if (w == null) return;
        long now = now(p);

        // Runs every tick, unlike the once-a-second check below, so a quick turn is caught.
        if (w.predictAt >= 0) watchPrediction(p, w, now);

        // Player tick count mod 20 spaces the check to once a second per player.
        if (p.f_19797_ % 20 != 0) return;

        try { second(p, w, now); } catch (RuntimeException x) { Taltanex.LOGGER.warn("Prompter: the watcher stumbled", x); }
    }

    /** A turn of more than 120 degrees from the starting yaw meets the prediction; otherwise it
     *  is missed once PREDICT_WINDOW ticks have passed. */
    private static void watchPrediction(ServerPlayer p, Watch w, long now) {
        // Wrapped to -180..180 so turning across the 0/360 seam is not counted as a large turn.
        float d = Math.abs(Mth.m_14177_(p.m_146908_() - w.predictYaw));
        w.predictMax = Math.max(w.predictMax, d);
        if (w.predictMax > 120f) {
            w.predictAt = -1;
            Script.predictionMet(p, true);
        } else if (now - w.predictAt >= PREDICT_WINDOW) {
            w.predictAt = -1;
            Script.predictionMet(p, false);
        }
    }

    private static void second(ServerPlayer p, Watch w, long now) {
        var s = DreadCore.state(p);
        w.pursued = s.pursued;

        var pos = p.m_20182_();
        float yaw = p.m_146908_(), pitch = p.m_146909_();
        // Still: not moved or turned since the last check, no menu open and not sleeping.
        boolean still = w.lastPos != null && pos.m_82554_(w.lastPos) < 0.1
                && Math.abs(Mth.m_14177_(yaw - w.lastYaw)) < 0.5f
                && Math.abs(pitch - w.lastPitch) < 0.5f
                && p.f_36096_ == p.f_36095_ && !p.m_5803_();
        // Grows 20 per still second; 400 ticks (the idle beat's bar) means 20 still seconds in a
        // row.
        w.idleTicks = still ? w.idleTicks + 20 : 0;
        w.lastPos = pos; w.lastYaw = yaw; w.lastPitch = pitch;

        // Situational context and biome tracking are skipped while m_5833_ is true.
        if (!p.m_5833_()) {
            // At most one situational context per second, the most pressing first.
            if (!p.m_7500_() && p.m_21223_() <= 6f) context(p, "lowhp", "", 5);
            else if (pitch < -50 && p.m_9236_().m_45527_(p.m_20183_().m_7494_()))
                context(p, "sky", "", 2);
            else if (s.dark)           context(p, "dark", "", 1);
            else if (holdsTorch(p))    context(p, "torch", "", 1);

            BlockPos bp = p.m_20183_();
            String biome = p.m_9236_().m_204166_(bp).m_203543_()
                    .map(k -> k.m_135782_()).map(Watcher::biomeKey).orElse(null);
            if (biome != null && !biome.equals(w.biome)) {
                // The first biome seen after login only sets the baseline and records no context.
                boolean first = w.biome == null;
                w.biome = biome;
                if (!first) context(p, "biome", "#" + biome, 1);
            }
        }

        // The arrival line: tried from PREVIOUSLY_AT ticks after login until it is spoken or
        // 3500 ticks have passed.
        if (!w.previouslyDone && now - w.loginAt >= PREVIOUSLY_AT)
            w.previouslyDone = Script.previously(p, s) || now - w.loginAt > 3500;

        // Dawn: once per new day, in the first 3000 ticks of the day.
        long day = p.f_8924_.m_129783_().m_46468_() / 24000L;
        long tod = Math.floorMod(p.f_8924_.m_129783_().m_46468_(), 24000L);
        // The 200-tick wait after login keeps dawn from firing at the moment of joining.
        if (day != w.lastDawnDay && tod < 3000 && now - w.loginAt > 200) {
            w.lastDawnDay = day;
            Script.dawn(p, s, day);
        }

        if (s.act >= 2 && now - w.loginAt > 1500) Script.programmeOnce(p, s);
    }

    /** "minecraft:plains" → "biome.minecraft.plains". */
    private static String biomeKey(ResourceLocation id) {
        return "biome." + id.m_135827_() + "." + id.m_135815_();
    }

    private static boolean holdsTorch(ServerPlayer p) {
        return isTorch(p.m_21205_()) || isTorch(p.m_21206_());
    }

    private static boolean isTorch(ItemStack s) {
        return s.m_150930_(Items.f_42000_) || s.m_150930_(Items.f_42053_);
    }
}
