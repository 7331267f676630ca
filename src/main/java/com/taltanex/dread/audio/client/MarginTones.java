package com.taltanex.dread.audio.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * A tone for each margin place, played while the player is in it.
 *
 * <p>Each place has its own looping layer, louder with dread; leaving fades it
 * out, and entering another place replaces it.
 */
public final class MarginTones {

    /** The margin places that have a tone. */
    private static final String[] PLACES = {
            "rehearsal", "seam", "stillframe", "greybox"
    };

    @Nullable private static String place;
    @Nullable private static DroneBed.Layer layer;

    private MarginTones() {}

    static void tick() {
        String want = null;
        String key = DreadClient.placeKey();
        if (Minecraft.m_91087_().f_91074_ != null
                && DreadClient.allowed("audio.marginTones")
                && key.startsWith("margin:")
                && !Silence.muted()) {
            // 7 is the length of the margin: prefix.
            String here = key.substring(7);
            for (String p : PLACES) {
                if (p.equals(here)) {
                    want = p;
                }
            }
        }
        // A different place starts from nothing with a fresh layer; leaving
        // without a new place fades the old layer out.
        if (layer != null && (want == null || !want.equals(place))) {
            layer.want(0f);
            // Moving straight to another place stops the old layer at once, with no fade.
            if (want != null) {
                layer.kill();
                layer = null;
            }
        }
        // A new layer looks for the sound at the place's name plus .tone.
        if (want != null && layer == null) {
            place = want;
            layer = new DroneBed.Layer(want + ".tone", 0.40f);
        }
        if (layer != null && want != null) {
            // Example: at dread 0.5 the target is 0.29; the layer's 0.40 maximum is reached only
            // at dread 1.
            layer.want(0.18f + 0.22f * DreadClient.dread());
        }
    }

    static void reset() {
        if (layer != null) {
            layer.kill();
        }
        layer = null;
        place = null;
    }
}
