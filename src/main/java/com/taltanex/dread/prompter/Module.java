package com.taltanex.dread.prompter;

import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

public final class Module {

    /** The module's sound names, registered as dread.prompter.*. */
    public static final String[] SOUNDS = {"whisper", "page", "tick", "title_card"};

    private Module() {}

    /** Registers the prompter's sounds and beats. */
    public static void init(IEventBus modBus) {
        // Each name becomes a sound id under the module prefix, so "whisper" is registered as
        // dread.prompter.whisper.
        for (String s : SOUNDS) {
            DreadSounds.add("dread.prompter." + s);
        }
        PrompterBeats.register();
    }
}
