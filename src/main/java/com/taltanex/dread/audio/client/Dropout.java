package com.taltanex.dread.audio.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * The sound stops for a moment.
 *
 * <p>A dropout pauses the sound engine for a few ticks and cuts every new sound
 * except jump-scares, then resumes it, usually with a crackle. A screen that opens
 * meanwhile ends it at once, without the crackle.
 */
public final class Dropout {

    /** The longest a dropout may last, in ticks. */
    private static final int HARD_CAP = 14;

    private static boolean paused;
    private static int left;
    /** Ticks this dropout has run. */
    private static int lived;

    private Dropout() {}

    /** Whether a dropout currently has the sound engine paused. */
    public static boolean active() {
        return paused;
    }

    static void start(int ticks) {
        Minecraft mc = Minecraft.m_91087_();
        // Never inside a screen, never while the game is paused, and never without
        // a world.
        if (paused
                || !DreadClient.allowed("audio.dropouts")
                || mc.f_91080_ != null
                || mc.m_91104_()
                || mc.f_91073_ == null
                || DreadClient.flag(8)
                || !DreadClient.screenFree()) {
            return;
        }
        // Example: 1 becomes 2, and 30 becomes 14.
        left = Math.max(2, Math.min(HARD_CAP, ticks));
        lived = 0;
        // Set before pausing, so if the pause throws, end(false) sees a running dropout and
        // resumes the engine.
        paused = true;
        try {
            mc.m_91106_().m_120391_();
        } catch (RuntimeException e) {
            Taltanex.LOGGER.warn("Dread audio: could not pause the sound engine", e);
            end(false);
        }
    }

    static void tick() {
        if (!paused) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        lived++;
        // A screen ends the dropout early, without the crackle.
        if (mc.f_91080_ != null
                || DreadClient.flag(8)
                || lived > HARD_CAP
                || --left <= 0) {
            // A crackle plays only when no screen is open.
            end(mc.f_91080_ == null);
        }
    }

    /** Plays the crackle if asked, then resumes the engine unless the game is paused. */
    static void end(boolean crackle) {
        if (!paused) {
            return;
        }
        // Cleared first so end() runs only once, and so the crackle is not cut by cuts().
        paused = false;
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (crackle) {
                AudioClient.flat("dread.audio.dropout_crackle", SoundSource.MASTER, 0.45f,
                        0.9f + AudioClient.RANDOM.m_188501_() * 0.2f);
            }
        } catch (RuntimeException e) {
            // Losing the crackle is fine; the engine still resumes below.
            Taltanex.LOGGER.warn("Dread audio: the crackle failed", e);
        } finally {
            // A throw above must never leave the engine paused.
            if (!mc.m_91104_()) {
                // Left paused while the game is paused, so the engine stays stopped along with the
                // game.
                mc.m_91106_().m_120407_();
            }
        }
    }

    static void reset() {
        end(false);
        left = 0;
        lived = 0;
    }

    /** Every new sound is cut during a dropout. */
    static boolean cuts(SoundInstance s) {
        // The jump-scare must still arrive.
        return paused && !s.m_7904_().m_135815_().endsWith(".jumpscare");
    }
}
