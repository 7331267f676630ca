/*
 * Registers four atmosphere sound ids with DreadSounds, then the module's beats through
 * AtmosBeats.register, from one static init call.
 */
package com.taltanex.dread.atmosphere;

import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * DREAD • atmosphere — registers the module's sounds and its beats.
 */
public final class Module {

    private Module() { }

    public static void init(IEventBus modBus) {
        // AtmosClient.play looks sounds up by these ids and silently skips any that DreadSounds
        // cannot return.
        DreadSounds.add("dread.atmosphere.figure_gone");
        DreadSounds.add("dread.atmosphere.eyes_shuffle");
        DreadSounds.add("dread.atmosphere.eyes_hush");
        DreadSounds.add("dread.atmosphere.follow_stop");
        AtmosBeats.register();
    }
}
