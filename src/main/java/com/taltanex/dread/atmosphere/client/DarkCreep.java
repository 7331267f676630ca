package com.taltanex.dread.atmosphere.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.chase.client.ChaseClient;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Making the room small. Two things:
 *
 * <p>A light dimming of the whole screen, from dusk and, in the upper bands, from night.
 *
 * <p>A vignette that grows with dread, drawn as concentric rings of one colour rather than a
 * scaled image, so no texture is needed.
 */
final class DarkCreep {

    /** Ceiling on the full-screen dimming. */
    private static final float CENTRE_CAP = 0.12f;
    private static final int RINGS = 8;

    private DarkCreep() {}

    static void paint(GuiGraphics gui, float partial, int w, int h) {
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.darkCreep")
                || w <= 0 || h <= 0) {
            return;
        }
        float dread = DreadClient.dread();
        float k = AtmosClient.smoothstep(0.25f, 1f, dread);
        float dusk = AtmosClient.dusk();

        // The dimming: night counts only from TERROR up, dusk always.
        float centre = 0f;
        // The night term only ramps in between dread 0.6 and 0.7, so the dimming does not jump
        // when the band changes.
        if (nightDim()) {
            centre += 0.08f * AtmosClient.night(partial)
                    * AtmosClient.smoothstep(0.6f, 0.7f, dread);
        }
        centre += 0.10f * dusk;
        centre = Math.min(CENTRE_CAP, centre);
        if (centre > 0.004f) {
            gui.m_280509_(0, 0, w, h, alpha(centre) << 24);
        }

        // The vignette: allowed deeper while any of these flags is set, and giving way to the
        // chase vignette.
        boolean deep = DreadClient.flag(1) || DreadClient.flag(4)
                || DreadClient.flag(2);
        float corner = Math.min(deep ? 0.55f : 0.35f,
                0.45f * k + 0.15f * dusk);
        // The vignette fades out as the chase vignette comes in, so the two never stack at full
        // strength.
        corner *= 1f - ChaseClient.vignetteLevel(partial);
        if (corner > 0.01f) {
            vignette(gui, w, h, corner);
        }
    }

    /**
     * Darkens the screen outside {@link #RINGS} concentric ellipses, in horizontal strips.
     *
     * @param corner total alpha where all rings overlap; each ring's alpha is chosen so the
     * stacked rings add up to it
     */
    private static void vignette(GuiGraphics gui, int w, int h, float corner) {
        // Ring alphas stack multiplicatively, so each ring uses 1 - (1 - corner)^(1/8). For corner
        // 0.35 that is about 0.053, or alpha 14 in 255.
        float per = 1f - (float) Math.pow(1f - corner, 1.0 / RINGS);
        // At least alpha 1, so that a very weak vignette does not vanish entirely.
        int shade = Math.max(1, alpha(per)) << 24;
        float cx = w / 2f;
        float cy = h / 2f;
        // Strips are at least 2 pixels tall and about 60 per screen, to bound the number of fill
        // calls.
        int step = Math.max(2, h / 60);
        for (int y = 0; y < h; y += step) {
            int y1 = Math.min(h, y + step);
            float dy = Math.abs(y + (y1 - y) / 2f - cy) / cy;
            for (int i = 0; i < RINGS; i++) {
                // Ring radii run from 0.62 to 1.34 of the half-size. The outer rings go past the
                // screen edge, so the corners are darkest.
                float r = 0.62f + i * 0.10285715f;
                // A strip beyond this ring's vertical reach gets a full-width fill.
                if (dy >= r) {
                    gui.m_280509_(0, y, w, y1, shade);
                } else {
                    // Half-width of the ellipse at this height, scaled to the half screen width,
                    // so the rings follow the screen's aspect ratio.
                    float hw = r * Mth.m_14116_(1f - dy * dy / (r * r)) * cx;
                    int left = (int) (cx - hw);
                    int right = (int) Math.ceil(cx + hw);
                    if (left > 0) {
                        gui.m_280509_(0, y, left, y1, shade);
                    }
                    if (right < w) {
                        gui.m_280509_(right, y, w, y1, shade);
                    }
                }
            }
        }
    }

    private static int alpha(float v) {
        return Mth.m_14045_(Math.round(v * 255f), 0, 255);
    }

    private static boolean nightDim() {
        return DreadClient.band().ordinal() >= Band.TERROR.ordinal();
    }
}
