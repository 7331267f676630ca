package com.taltanex.dread.audio.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side dread audio.
 *
 * <p>Registers the {@code audio.*} cues, drives the audio effects each tick, keeps a
 * small queue of delayed runs, and offers helpers for playing sounds. Every new
 * sound passes a filter that may cut it; sounds played through {@link #play} are
 * remembered by identity and left alone.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AudioClient {

    /** Client-only randomness for audio jitter. */
    static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Identity of every sound we play, so the cutting filter leaves them alone. */
    private static final Set<SoundInstance> OURS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Runs waiting to fire, each with its own countdown; capped at 64 entries by later().
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * The count sits in a one-element array so tick() can decrement it in place, since a record's
     * fields are final.
     */
    private record Pending(int[] left, Runnable run) {}

    private AudioClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Arguments are silence length (default 200 ticks), a mode (default 0), and a flag that
        // counts as set at 0.5 or more.
        DreadCues.on("audio.silence", (a, c) -> Silence.start(
                (int) AudioClient.arg(a, 0, 200), (int) AudioClient.arg(a, 1, 0), AudioClient.arg(a, 2, 0) >= 0.5f));
        DreadCues.on("audio.echo", (a, c) -> EchoSteps.start((int) AudioClient.arg(a, 0, 200), (int) AudioClient.arg(a, 1, 0)));
        DreadCues.on("audio.dropout", (a, c) -> Dropout.start((int) AudioClient.arg(a, 0, 8)));
        // Arguments are the sound kind, a yaw in degrees, and a distance that reverse() clamps to
        // 12..24.
        DreadCues.on("audio.reverse", (a, c) -> CloseSounds.reverse(
                (int) AudioClient.arg(a, 0, 0), AudioClient.arg(a, 1, 0), AudioClient.arg(a, 2, 16)));
        DreadCues.on("audio.close", (a, c) -> CloseSounds.close((int) AudioClient.arg(a, 0, 0)));
        DreadCues.on("audio.home", (a, c) -> CloseSounds.home(AudioClient.arg(a, 0, 0)));

        DreadClient.onTick(AudioClient::tick);
        DreadClient.onReset(AudioClient::reset);
    }

    /** One argument out of a possibly short or non-finite float list. */
    static float arg(float[] a, int i, float dflt) {
        // A null or short list and NaN or infinite entries all fall back to the default, so a cue
        // may send fewer arguments than it reads.
        return a != null && i < a.length && Float.isFinite(a[i]) ? a[i] : dflt;
    }

    private static void tick() {
        if (!PENDING.isEmpty()) {
            List<Runnable> due = new ArrayList<>();
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // A count of 1 fires on the next tick; the count never starts below 1, because
                // later() raises it to at least 1.
                if (--p.left[0] <= 0) {
                    it.remove();
                    due.add(p.run);
                }
            }
            // Run after the whole list is settled so a run can queue more.
            due.forEach(Runnable::run);
        }
        // Dropout ticks before Silence and the drone layers, so an ending dropout has resumed the
        // engine before they act this tick.
        Dropout.tick();
        Silence.tick();
        EchoSteps.tick();
        DroneBed.tick();
        MarginTones.tick();
    }

    /**
     * Clears queued runs without running them, then stops every effect; a run queued before the
     * reset never fires.
     */
    private static void reset() {
        PENDING.clear();
        Dropout.reset();
        Silence.reset();
        EchoSteps.reset();
        DroneBed.reset();
        MarginTones.reset();
    }

    /** Runs {@code r} after at least one tick; ignored once 64 runs are waiting. */
    static void later(int ticks, Runnable r) {
        if (PENDING.size() < 64) {
            // Example: later(0, r) and later(1, r) both fire on the next tick.
            PENDING.add(new Pending(new int[]{Math.max(1, ticks)}, r));
        }
    }

    // -- Playing ------------------------------------------------------------

    /** Whether this instance was played through {@link #play}. */
    static boolean ours(SoundInstance s) {
        return OURS.contains(s);
    }

    static void play(SoundInstance s) {
        // Recorded before the engine is handed the sound, so the PlaySoundEvent filter already
        // sees it as ours.
        OURS.add(s);
        Minecraft.m_91087_().m_91106_().m_120367_(s);
    }

    /** An event that failed to resolve is skipped rather than allowed to throw —
     *  whereas {@link DreadSounds#get} throws. */
    @Nullable
    static SoundEvent event(String path) {
        try {
            return DreadSounds.get(path);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    static void at(String path, SoundSource src, float volume, float pitch, Vec3 pos) {
        SoundEvent ev = event(path);
        if (ev != null) {
            // Volume is capped at 1 and has no lower bound.
            play(new SimpleSoundInstance(ev, src, Math.min(1f, volume), pitch, SoundInstance.m_235150_(),
                    pos.f_82479_, pos.f_82480_, pos.f_82481_));
        }
    }

    /**
     * At a point in the world, by its sound location.
     */
    static void at(ResourceLocation id, SoundSource src, float volume, float pitch, Vec3 pos) {
        // Unlike the path overload, this one takes a location straight away and never checks that
        // it resolves.
        play(new SimpleSoundInstance(id, src, Math.min(1f, volume), pitch, SoundInstance.m_235150_(),
                false, 0, SoundInstance.Attenuation.LINEAR, pos.f_82479_, pos.f_82480_, pos.f_82481_, false));
    }

    /** Relative to the listener, with no attenuation. */
    static void flat(String path, SoundSource src, float volume, float pitch) {
        SoundEvent ev = event(path);
        if (ev != null) {
            // Relative at the origin with no attenuation, so it sounds at the listener wherever
            // the player stands.
            play(new SimpleSoundInstance(ev.m_11660_(), src, Math.min(1f, volume), pitch,
                    SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        }
    }

    static Vec3 forward(LocalPlayer p) {
        return yaw(p.m_146908_());
    }

    /** The horizontal direction a given yaw looks along. */
    static Vec3 yaw(float deg) {
        float rad = deg * ((float) Math.PI / 180f);
        // Example: yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    static Vec3 behind(LocalPlayer p, double dist) {
        Vec3 f = forward(p);
        // The sound point sits 0.1 above the player's feet.
        return p.m_20182_().m_82520_(-f.f_82479_ * dist, 0.1, -f.f_82481_ * dist);
    }

    static boolean isStep(SoundInstance s) {
        return s.m_7904_().m_135815_().contains(".step");
    }

    /** Whether a world-positioned sound is within {@code r} blocks of the player. */
    static boolean nearPlayer(SoundInstance s, double r) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Sounds relative to the listener are never near; the distance is compared squared, so r
        // is in blocks.
        return p != null && !s.m_7796_() && p.m_20275_(s.m_7772_(), s.m_7780_(), s.m_7778_()) <= r * r;
    }

    // -- The engine's ears ---------------------------------------------------

    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Forge {
        private Forge() {}

        /** LOW, so other handlers see the sound first. */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void sound(PlaySoundEvent e) {
            SoundInstance s = e.getSound();
            // Our own sounds bypass every filter, so an effect can never cut or echo itself.
            if (s == null || ours(s)) {
                return;
            }
            try {
                // Any one filter cutting the sound is enough; a cut sound is neither echoed nor
                // heard by Silence.
                if (Dropout.cuts(s) || Silence.cuts(s) || DroneBed.cuts(s)) {
                    e.setSound(null);
                    return;
                }
                EchoSteps.heard(s);
                Silence.heard(s);
            } catch (RuntimeException ex) {
                // A failing filter is logged and the sound plays on.
                Taltanex.LOGGER.warn("Dread audio: a sound filter failed", ex);
            }
        }

        /** Clears any dropout once there is no world. */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent e) {
            // Runs at the end of the client tick, so a world unloaded this tick also ends a
            // dropout.
            if (e.phase == TickEvent.Phase.END
                    && Minecraft.m_91087_().f_91073_ == null) {
                Dropout.reset();
            }
        }

        /** Opening a screen ends a dropout, without the crackle. */
        @SubscribeEvent
        public static void opening(ScreenEvent.Opening e) {
            Dropout.end(false);
        }
    }
}
