package com.taltanex.compat.voice;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps Simple Voice Chat's server API to play recorded frames back from an entity.
 */
final class VoiceBridge {

    /** Samples per millisecond. */
    private static final int RATE = 48;
    /**
     * One frame is 960 samples, which is 20 ms at 48 samples per ms.
     */
    private static final int FRAME = 960;
    /**
     * Caps the replay line at 160 s, which is 160,000 × 48 = 7,680,000 samples.
     */
    private static final long LONGEST_MS = 160_000;

    /** Non-null once the SVC server api has started. */
    @Nullable static volatile VoicechatServerApi api;

    private VoiceBridge() {}

    static boolean ready() {
        return api != null;
    }

    /** Start a positional replay. Returns a handle to stop it, or null if it could not start. */
    @Nullable
    static Object play(Entity from, UUID listener, List<VoiceEcho.Frame> frames, long startMs,
                       double rate, double grit) {
        VoicechatServerApi v = api;
        // The empty check must run before Replay is built, because its constructor reads the last
        // frame.
        if (v == null || frames.isEmpty()) return null;

        EntityAudioChannel channel = v.createEntityAudioChannel(UUID.randomUUID(), v.fromEntity(from));
        if (channel == null) return null;
        channel.setDistance(32);
        // Only this one player can hear it.
        channel.setFilter(p -> listener.equals(p.getUuid()));

        OpusDecoder decoder = v.createDecoder();
        OpusEncoder encoder = v.createEncoder();
        AudioPlayer player = v.createAudioPlayer(channel, encoder,
                new Replay(from, frames, startMs, rate, grit, decoder));
        // The decoder and encoder live for the whole replay and are closed only when the player
        // stops.
        player.setOnStopped(() -> { decoder.close(); encoder.close(); });
        player.startPlaying();
        return player;
    }

    static void stop(Object playing) {
        // Any object is accepted. Anything that is not an AudioPlayer, or a player that has
        // already stopped, is ignored.
        if (playing instanceof AudioPlayer p && !p.isStopped()) p.stopPlaying();
    }

    private static final class Replay implements Supplier<short[]> {
        private final Entity from;
        private final List<VoiceEcho.Frame> frames;
        private final long startMs;
        private final double rate;
        private final double grit;
        private final OpusDecoder decoder;
        // Decoded PCM, each frame placed at its offset from startMs.
        private final short[] line;
        private final Random random = new Random();

        private int next;
        private long lastMs = Long.MIN_VALUE;
        private double pos;
        private double low;

        Replay(Entity from, List<VoiceEcho.Frame> frames, long startMs, double rate, double grit,
               OpusDecoder decoder) {
            this.from = from;
            this.frames = frames;
            this.startMs = startMs;
            this.rate = rate;
            this.grit = grit;
            this.decoder = decoder;
            // Frames must be in time order, since only the last one sets the span. Example: a last
            // frame 2000 ms after startMs gives 2040 ms, which is 97,920 samples.
            long span = Math.min(LONGEST_MS, frames.get(frames.size() - 1).ms() - startMs + 40);
            // Math.max keeps at least one frame even if the span comes out negative. The extra
            // FRAME leaves room for the last decoded packet.
            this.line = new short[(int) Math.max(FRAME, span * RATE) + FRAME];
        }

        @Override
        @Nullable
        public short[] get() {
            // Stop once the speaking entity is removed or the line has been played out.
            if (from.m_213877_() || pos >= line.length - 2) return null;

            while (next < frames.size()) {
                VoiceEcho.Frame f = frames.get(next);
                long at = (f.ms() - startMs) * RATE;
                // Only frames up to two frames ahead of the read position are decoded. This
                // spreads the decoding over many calls.
                if (at > pos + FRAME * 2) break;
                // A gap means silence and a fresh decoder, or one concealed syllable runs into the next.
                if (f.ms() - lastMs > 60) decoder.resetState();
                lastMs = f.ms();
                short[] pcm = decoder.decode(f.opus());
                // Frames stamped before startMs are clamped to offset 0, and the copy is cut short
                // at the end of the line.
                int o = (int) Math.max(0, at);
                if (pcm != null && o < line.length) {
                    System.arraycopy(pcm, 0, line, o, Math.min(pcm.length, line.length - o));
                }
                next++;
            }

            // Resample the line at `rate` through a one-pole low-pass.
            short[] out = new short[FRAME];
            for (int i = 0; i < FRAME; i++) {
                int k = (int) pos;
                double u = pos - k;
                // Interpolates linearly between neighbouring samples. Past the end it yields
                // silence.
                double s = k + 1 < line.length ? line[k] * (1 - u) + line[k + 1] * u : 0;
                // The filter moves halfway toward the new sample each step.
                low += (s - low) * 0.5;
                double y = low;
                // Noise is only added over the louder samples.
                if (Math.abs(y) > 300) y += (random.nextDouble() * 2 - 1) * 900 * grit;
                // The gain of 1.15 is clamped to the short range, so loud samples saturate instead
                // of wrapping.
                out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, y * 1.15));
                // A rate below 1 slows and lowers the voice. For example, 0.94 reads 902.4 line
                // samples for every 960 output samples.
                pos += rate;
            }
            return out;
        }
    }
}
