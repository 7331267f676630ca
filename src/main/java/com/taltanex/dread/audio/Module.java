/*
 * Registers the audio module's sound names, its seven beats and one report handler, all within
 * init. Each beat sets a dread threshold, act, weight, cooldown and feature key, then pairs a gate
 * with a fire method from AudioBeats.
 */
package com.taltanex.dread.audio;

import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The {@code audio} module of the dread module system: registers its sounds, its beats and
 * the report it listens for.
 */
public final class Module {
    /** Sound names, each registered as {@code dread.audio.<name>}. */
    static final String[] SOUNDS = {
            "shh", "seat_creak", "cough", "breath_ear",
            "tap", "reverse_cave", "reverse_voice", "dropout_crackle",
            "drone_room", "drone_strings", "drone_crowd", "far_door",
    };

    private Module() {
    }

    public static void init(IEventBus modBus) {
        for (var s : SOUNDS) {
            // For example, "shh" is registered as "dread.audio.shh".
            DreadSounds.add("dread.audio." + s);
        }

        // Silence before act 3, and a loud variant from act 3 on.
        DreadBeats.register(AudioBeats.silence(Beat.of("audio.silence"))
                .when((p, s) -> s.act < 3 && AudioBeats.canSilence(p, s)));
        // The early silence gates on s.act < 3, so the two variants never overlap. This one calls
        // act(3) after the shared setup, which sets act 1.
        DreadBeats.register(AudioBeats.silence(Beat.of("audio.silence_late"))
                .act(3).loud().when(AudioBeats::canSilence));
        // The only beat here with an upper bound: it stops once dread passes 0.80.
        DreadBeats.register(Beat.of("audio.echo").from(0.12f).until(0.80f)
                .act(0).weight(0.9).cooldown(4800).needs("audio.echoSteps")
                .when((p, s) -> !s.pursued)
                .fire(AudioBeats::echo));
        DreadBeats.register(Beat.of("audio.dropout").from(0.45f).act(2)
                .weight(0.5).cooldown(9000).needs("audio.dropouts")
                .when((p, s) -> !s.pursued).fire(AudioBeats::dropout));
        // Runs only at night or underground, and never during a pursuit.
        DreadBeats.register(Beat.of("audio.reverse").from(0.35f).act(1)
                .weight(0.6).cooldown(6000).needs("audio.reversedAmbience")
                .when((p, s) -> (s.night || s.underground) && !s.pursued)
                .fire(AudioBeats::reverse));
        DreadBeats.register(Beat.of("audio.close").from(0.30f).act(1)
                .weight(0.8).cooldown(6000).needs("audio.closeSounds")
                .when((p, s) -> !s.pursued).fire(AudioBeats::close));
        // Shares the "audio.closeSounds" key with the close beat, so switching that feature off
        // silences both. farFromHome needs a known overworld home at least 100 blocks away, a
        // squared distance of 10000.
        DreadBeats.register(Beat.of("audio.home").from(0.45f).act(2)
                .weight(0.4).cooldown(24000).needs("audio.closeSounds")
                .when(AudioBeats::farFromHome).fire(AudioBeats::home));

        // A reported hearing nudges dread up a little.
        DreadNet.onReport("audio.heard", (p, args, payload) -> DreadCore.spike(p, 0.02f));
    }
}
