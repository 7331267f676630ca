package com.taltanex.compat.voice;

import com.taltanex.core.UsConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Records what players say over voice chat so it can be played back to them later.
 *
 * The replay and stop methods check {@link #available()} first, so Simple Voice Chat is only
 * touched when it is installed and running.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoiceEcho {

    /** One encoded voice packet, and the server tick-clock it arrived on. */
    public record Frame(long ms, byte[] opus) {}

    /** Frames older than 23 minutes are pruned. */
    private static final long KEEP_MS = 23 * 60_000;
    /** Cap on stored frames per player. */
    private static final int MAX_FRAMES = 90_000;

    /**
     * Each deque is guarded by synchronizing on itself. The map is concurrent because heard can
     * run off the server thread.
     */
    private static final Map<UUID, ArrayDeque<Frame>> HEARD = new ConcurrentHashMap<>();

    private static volatile long tickMs;
    private static volatile long tickNanos;
    /**
     * Cached after the first check. Concurrent first calls only repeat the same lookup.
     */
    @Nullable private static Boolean loaded;

    private VoiceEcho() {}

    /** True only when the mod is installed, configured on, and its server has started. */
    public static boolean available() {
        if (loaded == null) loaded = ModList.get().isLoaded("voicechat");
        return loaded && UsConfig.VOICE_ECHO.get() && VoiceBridge.ready();
    }

    /**
     * Game time in ms, advanced by the wall time since the last tick start and clamped to 0..49 so
     * it never reaches the next tick's value. Example: 30 ms after the tick at 5000 gives 5030.
     */
    public static long nowMs() {
        long since = (System.nanoTime() - tickNanos) / 1_000_000L;
        return tickMs + Math.max(0, Math.min(49, since));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // 50 ms per tick, so frames share a clock with game times multiplied by 50 in
        // replayDayAgo.
        tickMs = event.getServer().m_129783_().m_46467_() * 50L;
        tickNanos = System.nanoTime();
        // Prunes every 200 ticks.
        if ((event.getServer().m_129921_() % 200) == 0) {
            long old = tickMs - KEEP_MS;
            HEARD.values().forEach(q -> {
                synchronized (q) {
                    while (!q.isEmpty() && q.peekFirst().ms() < old) q.pollFirst();
                }
            });
        }
    }

    static void heard(UUID who, byte[] opus) {
        if (opus == null || opus.length == 0 || !UsConfig.VOICE_ECHO.get()) return;
        ArrayDeque<Frame> q = HEARD.computeIfAbsent(who, k -> new ArrayDeque<>());
        synchronized (q) {
            // 90,000 frames of 20 ms is 30 minutes. The oldest frames are dropped first.
            q.addLast(new Frame(nowMs(), opus));
            while (q.size() > MAX_FRAMES) q.pollFirst();
        }
    }

    public static void forget(UUID who) {
        HEARD.remove(who);
    }

    /**
     * Both bounds are inclusive. The result is a new list, empty when the player has no history.
     */
    public static List<Frame> between(UUID who, long fromMs, long toMs) {
        ArrayDeque<Frame> q = HEARD.get(who);
        List<Frame> out = new ArrayList<>();
        if (q == null) return out;
        synchronized (q) {
            for (Frame f : q) if (f.ms() >= fromMs && f.ms() <= toMs) out.add(f);
        }
        return out;
    }

    /** One recent utterance, picked at random; utterances are split at pauses over 450 ms. */
    public static List<Frame> recentUtterance(UUID who, long withinMs, Random r) {
        List<Frame> all = between(who, nowMs() - withinMs, Long.MAX_VALUE);
        List<List<Frame>> said = new ArrayList<>();
        List<Frame> cur = new ArrayList<>();
        for (Frame f : all) {
            // A silence longer than 450 ms starts a new utterance.
            if (!cur.isEmpty() && f.ms() - cur.get(cur.size() - 1).ms() > 450) {
                said.add(cur);
                cur = new ArrayList<>();
            }
            cur.add(f);
        }
        if (!cur.isEmpty()) said.add(cur);
        // Long enough to recognise, short enough not to go on.
        said.removeIf(u -> u.size() < 40 || u.size() > 300);
        return said.isEmpty() ? List.of() : said.get(r.nextInt(said.size()));
    }

    /** Replays what the player said between two game times, slightly slowed. */
    @Nullable
    public static Object replayDayAgo(Entity from, ServerPlayer to,
                                      long fromGameTime, long toGameTime) {
        if (!available()) return null;
        List<Frame> f = between(to.m_20148_(), fromGameTime * 50L, toGameTime * 50L);
        if (f.isEmpty()) return null;
        // Starting at the range start keeps any silence before the first frame in the line.
        return VoiceBridge.play(from, to.m_20148_(), f, fromGameTime * 50L, 0.94, 0.25);
    }

    /** Replays one recent utterance of the player. True if playback started. */
    public static boolean replayUtterance(Entity from, ServerPlayer to) {
        if (!available()) return false;
        List<Frame> u = recentUtterance(to.m_20148_(), 10 * 60_000,
                new Random(from.m_19879_() * 31L + to.f_19797_));
        if (u.isEmpty()) return false;
        // Starting at the first frame drops the lead silence. This replay is slower and grittier
        // than replayDayAgo.
        return VoiceBridge.play(from, to.m_20148_(), u, u.get(0).ms(), 0.86, 0.45) != null;
    }

    public static void stop(@Nullable Object playing) {
        if (playing != null && available()) VoiceBridge.stop(playing);
    }
}
