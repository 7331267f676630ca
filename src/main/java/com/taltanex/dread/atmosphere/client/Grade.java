package com.taltanex.dread.atmosphere.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A faint cold tint over the screen that grows with dread and at dusk.
 */
final class Grade {
    /** The ceiling of the tint's opacity. */
    private static final float MAX = 0.06f;
    /** The cold grey-blue tint colour. */
    private static final int COLD = 0x56606E;

    private Grade() {
    }

    static void paint(GuiGraphics g, float pt, int w, int h) {
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.colourGrade")) {
            return;
        }
        // Nothing before mid-dread, rising to MAX as dread climbs, plus a little at dusk.
        float alpha = MAX * AtmosClient.smoothstep(0.35f, 0.6f, DreadClient.dread())
                + 0.02f * AtmosClient.dusk();
        // The dusk term can push the sum past MAX, so the clamp is applied after adding it.
        alpha = Math.min(MAX, alpha);
        // Below this the alpha byte would round to 0 or 1, so the draw is skipped.
        if (alpha < 0.004f) {
            return;
        }
        // Alpha in the top byte over the RGB tint; at MAX, 0.06*255 rounds to 15.
        g.m_280509_(0, 0, w, h, (Math.round(alpha * 255.0f) << 24) | COLD);
    }
}
