package com.taltanex.dread.audio.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * The drone bed, a layer at a time.
 *
 * <p>In the overworld, each layer fades in over its own band of dread, so the bed
 * gains one layer, then a second, then a third as dread rises.
 */
public final class DroneBed {

    /** Ticks for a layer to fade between silence and its maximum. */
    private static final int FADE = 60;

    /** The layers, in the order they come in. */
    private static final Layer ROOM = new Layer("dread.audio.drone_room", 0.35f);
    private static final Layer STRINGS = new Layer("dread.audio.drone_strings", 0.30f);
    private static final Layer CROWD = new Layer("dread.audio.drone_crowd", 0.25f);

    private static boolean on;
    private static boolean ducking;

    private DroneBed() {}

    /** 0 below {@code lo}, 1 past {@code hi}. */
    static float ramp(float d, float lo, float hi) {
        // Example: ramp(0.325, 0.20, 0.45) is 0.5. Requires lo < hi; equal bounds divide by zero.
        return Math.max(0f, Math.min(1f, (d - lo) / (hi - lo)));
    }

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        on = mc.f_91074_ != null
                && DreadClient.allowed("audio.droneBed")
                && "overworld".equals(DreadClient.placeKey())
                && !DreadClient.flag(8)
                && !Silence.muted();

        float d = DreadClient.dread();
        // The room layer needs one of these flags or high dread.
        boolean mood = DreadClient.flag(1)
                || DreadClient.flag(4)
                || DreadClient.flag(2)
                || d >= 0.65f;

        // Past 0.85 the room layer stays faintly audible whatever the flags say.
        float room = on && mood ? ROOM.max * ramp(d, 0.20f, 0.45f) : 0f;
        // This floor applies even without a mood flag, and even at dread where the ramp gives 0.
        if (on && d > 0.85f) {
            room = Math.max(room, 0.12f);
        }
        ROOM.want(room);
        STRINGS.want(on ? STRINGS.max * ramp(d, 0.45f, 0.70f) : 0f);
        CROWD.want(on ? CROWD.max * ramp(d, 0.70f, 0.90f) : 0f);

        // Above 0.7 vanilla music is stopped and kept out.
        boolean duck = on && d > 0.7f;
        // Music is stopped only on the tick ducking begins; cuts() keeps new tracks out after
        // that.
        if (duck && !ducking) {
            mc.m_91397_().m_120186_();
        }
        ducking = duck;
    }

    static void reset() {
        // Killing the layers stops their loops outright, with no fade.
        ROOM.kill();
        STRINGS.kill();
        CROWD.kill();
        ducking = false;
        on = false;
    }

    /** While ducking, vanilla music is cut. */
    static boolean cuts(SoundInstance s) {
        // Only music from the minecraft namespace is cut, so music that other namespaces play
        // still passes.
        return ducking && s.m_8070_() == SoundSource.MUSIC
                && "minecraft".equals(s.m_7904_().m_135827_());
    }

    /**
     * One layer to its target.
     *
     * <p>A wanted loop that has gone missing is replaced, so the bed does not stay
     * off after the engine drops it. Replacement is tried at most once every 40
     * calls, so a missing sound costs little.
     */
    static final class Layer {
        final String name;
        final float max;
        @Nullable private Loop loop;
        private float target;
        private int retry;
        private int since;

        Layer(String name, float max) {
            this.name = name;
            this.max = max;
        }

        void want(float v) {
            // The target is clamped to 0..1, although Loop keeps the level from going past it.
            target = Math.max(0f, Math.min(1f, v));
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            // Judged only five ticks after starting — a fresh instance may not be
            // playing on the engine yet.
            if (loop != null && ++since > 5 && (loop.m_7801_() || !sm.m_120403_(loop))) {
                loop = null;
            }
            if (loop != null) {
                loop.target = target;
                return;
            }
            // Nothing is started for a near-silent target, so a faded-out layer stays idle.
            if (target <= 0.005f) {
                return;
            }
            // The retry wait counts down only while a sound is wanted; after a kill the next call
            // can start a loop at once.
            if (retry > 0) {
                retry--;
                return;
            }
            // Set before the lookup, so a path that does not resolve is only looked up again 40
            // calls later.
            retry = 40;
            SoundEvent ev = AudioClient.event(name);
            if (ev == null) {
                return;
            }
            // The Loop starts at level 0 and fades up to target by its own step.
            loop = new Loop(ev, max);
            loop.target = target;
            since = 0;
            AudioClient.play(loop);
        }

        void kill() {
            if (loop != null) {
                Minecraft.m_91087_().m_91106_().m_120399_(loop);
            }
            loop = null;
            target = 0f;
            retry = 0;
        }
    }

    /** One bed layer, easing toward its target level. */
    static final class Loop extends AbstractTickableSoundInstance {
        private final float step;
        /** Where the level is heading; read each client tick. */
        float target;
        /** What the player hears right now. */
        float level;

        Loop(SoundEvent ev, float max) {
            super(ev, SoundSource.AMBIENT, SoundInstance.m_235150_());
            // Covers the way from silence to max in FADE ticks.
            step = Math.max(0.002f, max / (float) FADE);
            this.f_119578_ = true;
            // No delay and no attenuation, so the loop plays evenly at the listener.
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Starts barely audible and fades in.
            this.f_119573_ = 0.001f;
        }

        @Override
        public boolean m_7784_() {
            // Returning true lets the loop be picked up even while its volume is as low as 0.001.
            return true;
        }

        @Override
        public void m_7788_() {
            if (level < target) {
                level = Math.min(target, level + step);
            } else {
                level = Math.max(target, level - step);
            }
            // The volume never drops below 0.001, because the loop stops itself rather than play
            // at zero.
            this.f_119573_ = Math.max(0.001f, Math.min(1f, level));
            // The loop stops only after fully fading out; a rising target first fades it back in.
            if (target <= 0f && level <= 0f) {
                this.m_119609_();
            }
        }
    }
}
