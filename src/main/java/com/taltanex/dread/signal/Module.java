/*
 * Registers every listed signal sound, then the signal beats, from one static init; the class is
 * never instantiated.
 */
package com.taltanex.dread.signal;

import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Registers the signal sounds and beats.
 */
public final class Module {
    /**
     * Bare names; init prefixes each, so "standby" is registered as "dread.signal.standby".
     */
    static final String[] SOUNDS = {
            "tape_hiss",
            "standby",
            "freeze_tick",
            "tear",
            "rec_beep",
            "echo_swell",
    };

    private Module() {}

    public static void init(IEventBus modBus) {
        for (var name : SOUNDS) DreadSounds.add("dread.signal." + name);
        SignalBeats.register();
    }
}
