package com.taltanex.dread.audio.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The step behind the player.
 *
 * <p>For a while after the cue, the player's own footsteps are answered by a
 * quieter copy a few blocks behind them. Mode 0 answers one step only, mode 1 also
 * adds one step after the player stops, and mode 2 may step first and may fall
 * silent once the player stands still.
 */
public final class EchoSteps {

    /** Ticks between a step and its echo. */
    private static final int DELAY = 6;
    /**
     * Works out to 0.105.
     */
    private static final float VOLUME = 0.30f * 0.35f;
    private static final float PITCH = 0.95f;

    private static int window;
    private static int mode;
    private static int echoes;
    /** Ticks since the player's last step. */
    private static int sinceStep = 999;
    /** Ticks standing still; a lead needs the player to have stopped first. */
    private static int idle;
    /** The interval between this player's steps, sampled from them rather than fixed. */
    private static int gap = 8;
    /** Mode 2: echoes are dropped while the player stands still. */
    private static boolean stopEarly;
    /** Mode 2 takes a step the player never made. */
    private static boolean leadFirst;
    private static boolean wasMoving;
    /** Mode 1: one extra step after the player stops. */
    private static boolean trailed;
    @Nullable private static ResourceLocation lastStep;

    private EchoSteps() {}

    static void start(int ticks, int newMode) {
        if (!DreadClient.allowed("audio.echoSteps")) {
            return;
        }
        // Example: 10 becomes 20, and 500 becomes 300.
        window = Math.max(20, Math.min(300, ticks));
        mode = Math.max(0, Math.min(2, newMode));
        echoes = 0;
        trailed = false;
        // Rolled once per window.
        stopEarly = mode == 2 && AudioClient.RANDOM.m_188501_() < 0.5f;
        leadFirst = mode == 2 && AudioClient.RANDOM.m_188501_() < 0.6f;
    }

    static void reset() {
        window = 0;
        echoes = 0;
        sinceStep = 999;
        idle = 0;
        lastStep = null;
        wasMoving = false;
    }

    static void tick() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            return;
        }
        sinceStep++;
        // Moving means the player is on the ground with a movement input above 0.01; falling or
        // flying does not count.
        boolean moving = p.f_108618_ != null
                && p.f_108618_.m_108575_().m_165912_() > 0.01f
                && p.m_20096_();

        if (window > 0) {
            window--;
            // The two cues that are not answers to sound: a lead as the player
            // sets off, and a copy still walking after they have stopped.
            if (mode == 2 && leadFirst && moving && !wasMoving && idle >= 40) {
                leadFirst = false;
                ResourceLocation id = stepUnder(p);
                if (id != null) {
                    echo(id, 0);
                }
            }
            if (mode == 1 && !trailed && echoes > 0 && lastStep != null
                    && sinceStep == gap + 4 && !moving) {
                trailed = true;
                echo(lastStep, 0);
            }
        }
        idle = moving ? 0 : idle + 1;
        wasMoving = moving;
    }

    /** A step the player made passes through here, and may come back as someone else's. */
    static void heard(SoundInstance s) {
        // Only step sounds within 1 block count, so the player's own steps do, and those of mobs
        // further off do not.
        if (!AudioClient.isStep(s) || !AudioClient.nearPlayer(s, 1.0)) {
            return;
        }
        // Gaps of 3 to 19 ticks update the sampled rhythm; outliers such as the first step after a
        // rest are ignored.
        if (sinceStep > 2 && sinceStep < 20) {
            gap = sinceStep;
        }
        sinceStep = 0;
        // The rhythm and last step are kept even outside a window, so a new window starts already
        // knowing them.
        lastStep = s.m_7904_();
        if (window <= 0 || !DreadClient.allowed("audio.echoSteps")) {
            return;
        }
        if (mode == 0) {
            // Mode 0 answers a single step.
            if (echoes >= 1) {
                return;
            }
        }
        echoes++;
        trailed = false;
        echo(lastStep, DELAY);
    }

    private static void echo(ResourceLocation id, int delay) {
        Runnable r = () -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) {
                return;
            }
            // Mode 2 sometimes stays silent once the player has stopped.
            if (stopEarly && player.f_108618_ != null && player.f_108618_.m_108575_().m_165912_() < 0.01f) {
                return;
            }
            // Two to three blocks behind the player.
            Vec3 at = AudioClient.behind(player, 2.0 + AudioClient.RANDOM.m_188500_());
            AudioClient.at(id, SoundSource.PLAYERS, VOLUME, PITCH, at);
        };
        if (delay <= 0) {
            r.run();
        } else {
            AudioClient.later(delay, r);
        }
    }

    /** The footstep sound of the block under the player. */
    @Nullable
    private static ResourceLocation stepUnder(LocalPlayer p) {
        BlockPos below = p.m_20097_();
        BlockState st = p.m_9236_().m_8055_(below);
        // Standing on air leaves no step to copy, so the lead is skipped.
        if (st.m_60795_()) {
            return null;
        }
        SoundType type = st.getSoundType(p.m_9236_(), below, p);
        return type.m_56776_().m_11660_();
    }
}
