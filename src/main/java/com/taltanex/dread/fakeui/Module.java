package com.taltanex.dread.fakeui;

import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The fake system UI module: registers its sounds and the fake UI beats.
 */
public final class Module {
    private Module() {}

    static final String[] SOUNDS = {
            "disconnect_hum", "crash_tone", "error_blip",
            "steps_muffled", "clap_one", "applause_thin",
    };

    public static void init(IEventBus modBus) {
        // Each sound is registered under the "dread.fakeui." prefix.
        for (String s : SOUNDS) DreadSounds.add("dread.fakeui." + s);
        // The beats register after the sounds.
        FakeUiBeats.register();
    }
}
