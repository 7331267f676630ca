package com.taltanex.dread.worldglitch;

import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The world-glitch module: lights out, phantom blocks, missing chunks, a wrong sky, time slips,
 * a duplicate house and staring mobs.
 *
 * <p>Registers its sounds and beats; client reports of a seen house, a seen void or darkness
 * raise dread.
 */
public final class Module {

    /**
     * Each name is registered as dread.worldglitch.<name>.
     */
    static final String[] SOUNDS = {
            "lights_out", "void_wind", "time_skip", "house_hum", "moon_shutter"
    };

    private Module() {
    }

    public static void init(IEventBus modBus) {
        for (String s : SOUNDS) {
            DreadSounds.add("dread.worldglitch." + s);
        }

        GlitchBeats.register();
        // Reports from the client raise dread by a small fixed amount each; a house sighting
        // weighs most.
        DreadNet.onReport("worldglitch.house_seen", (p, args, said) -> DreadCore.spike(p, 0.04f));
        DreadNet.onReport("worldglitch.void_seen", (p, args, said) -> DreadCore.spike(p, 0.03f));
        DreadNet.onReport("worldglitch.dark", (p, args, said) -> DreadCore.spike(p, 0.02f));
    }
}
