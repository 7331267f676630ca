package com.taltanex.dread.chase.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The Chase's own vignette: a dark red rim at the screen's edge, reaching further inward the closer she is,
 * scaled by dread, and pulsing with the heartbeat and flares unless the player is safe.
 */
final class ChaseVignette {
	private ChaseVignette() {}

	private static final int RGB = 0x140000;
	private static final int RINGS = 14;
	// Maximum reach of the rim as a fraction of the screen: borders, not walls.
	private static final float MAX_DEPTH = 0.225F;

	static float level;
	static float levelO;
	static float flare;
	static float flareO;

	static void tick() {
		levelO = level;
		flareO = flare;
		flare = Math.max(0F, flare - 0.1F);
		boolean want = ChaseClient.pursued && DreadClient.allowed("chase.vignette");
		// Fades in over 15 ticks and out over 60, so the rim appears quickly and lingers as it
		// leaves.
		level = want ? Math.min(1F, level + 1F / 15F) : Math.max(0F, level - 1F / 60F);
	}

	static void reset() {
		levelO = level = flareO = flare = 0F;
	}

	/** Flashes the vignette, unless the player is safe. */
	static void flare() {
		if (!DreadClient.safe()) flare = 1F;
	}

	static void paint(GuiGraphics g, float pt, int width, int height) {
		float lv = levelO + (level - levelO) * pt;
		// Skips all drawing once the interpolated level is near zero.
		if (lv <= 0.01F) return;
		boolean safe = DreadClient.safe();
		float close = ChaseClient.close(pt);
		// Dread scales the strength only; color and rings stay the same
		float chaseDread = DreadClient.dread();
		// At close 0 and dread 0 this is 0.2 * 0.75 = 0.15; at close 1 and dread 1 it is 0.7.
		float band = (0.2F + 0.5F * close) * (0.75F + 0.25F * chaseDread);
		if (!safe) {
			band += 0.08F * Heartbeat.pulse(pt) + 0.12F * (flareO + (flare - flareO) * pt);
		}
		// Safe gets a lower ceiling so it never reads as an alarm
		float cap = safe ? 0.6F : 0.8F;
		float overAlpha = Math.min(band, cap) * lv;
		// A stack of concentric rings, fading quadratically inward, instead of one hard-edged band
		float reach = Math.min(MAX_DEPTH, 0.12F + 0.105F * close);
		for (int i = 0; i < RINGS; i++) {
			float a = i / (float) RINGS;
			float b = (i + 1) / (float) RINGS;
			// Quadratic inward fade: the outermost ring gets full alpha, the ring at a = 0.5 gets
			// a quarter.
			float fade = overAlpha * (1F - a) * (1F - a);
			// Rings whose alpha truncates to zero are skipped, so weak bands draw fewer rings.
			int alpha = (int) (fade * 255F);
			if (alpha <= 0) continue;
			ring(g, width, height,
					(int) (width * reach * a), (int) (height * reach * a),
					(int) (width * reach * b), (int) (height * reach * b), (alpha << 24) | RGB);
		}
		// At terror and above: a faint inner band, breathing unless the player is safe
		if (DreadClient.band().ordinal() >= Band.TERROR.ordinal()) {
			float breathe = safe ? 1F : 0.7F + 0.3F * (float) Math.sin(time(pt) * 0.08);
			float veil = 0.07F * breathe * lv;
			int alpha = (int) (veil * 255F);
			if (alpha > 0) {
				ring(g, width, height,
						(int) (width * reach * 0.82F), (int) (height * reach * 0.82F),
						(int) (width * reach), (int) (height * reach),
						(alpha << 24) | RGB);
			}
		}
	}

	/**
	 * One rectangular frame between the outer inset (ox, oy) and the inner inset (ix, iy), drawn as four fills
	 * that leave the interior untouched.
	 */
	private static void ring(GuiGraphics g, int w, int h, int ox, int oy, int ix, int iy, int argb) {
		// Returns only when both insets are not larger than the outer ones; otherwise the four
		// fills below cover whichever sides have width.
		if (ix <= ox && iy <= oy) return; // empty ring
		if (iy > oy) {
			g.m_280509_(ox, oy, w - ox, iy, argb);
			g.m_280509_(ox, h - iy, w - ox, h - oy, argb);
		}
		if (ix > ox) {
			g.m_280509_(ox, iy, ix, h - iy, argb);
		}
		if (ix > ox) {
			g.m_280509_(w - ix, iy, w - ox, h - iy, argb);
		}
	}

	private static double time(float pt) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		return (level == null ? 0L : level.m_46467_()) + pt;
	}
}
