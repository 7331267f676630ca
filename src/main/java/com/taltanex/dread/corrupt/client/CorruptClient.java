package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * CORRUPT's client side: binds the cue handlers, drives the per-tick updates of
 * the individual lies and holds the helpers they share.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD,
		value = Dist.CLIENT)
public final class CorruptClient {

	/**
	 * This generator is shared by all client lies and is separate from the player's server random.
	 */
	static final RandomSource RNG = RandomSource.m_216327_();
	/** Client ticks counted by this module. */
	static long ticks;
	/** Tick until which a {@code corrupt.drift} cue keeps the lies boosted. */
	static long boostUntil;

	private CorruptClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent e) {
		DreadCues.on("corrupt.chat_error", ChatLies::error);
		DreadCues.on("corrupt.join", ChatLies::join);
		DreadCues.on("corrupt.subtitle", SubtitleLies::cue);
		DreadCues.on("corrupt.drift", (args, text) -> {
			int w = args.length > 0 ? (int) args[0] : 1200;
			// The boost only ever extends, never shortens, and is clamped to 20..6000 ticks with a
			// default of 1200.
			boostUntil = Math.max(boostUntil, ticks + Math.max(20, Math.min(6000, w)));
		});
		DreadLayers.add(DreadLayers.Layer.HUD, 10, VersionLine::paint);
		DreadClient.onTick(CorruptClient::tick);
		DreadClient.onReset(CorruptClient::reset);
	}

	private static void tick() {
		// ticks is never reset, so the deadlines stored in other classes stay comparable.
		ticks++;
		ChatLies.tick();
		SubtitleLies.tick();
		TitleCycle.tick();
		VersionLine.tick();
		StageFile.tick();
	}

	private static void reset() {
		boostUntil = 0L;
		ChatLies.reset();
		SubtitleLies.reset();
		TitleCycle.reset();
		DebugLies.reset();
	}

	/** True while a {@code corrupt.drift} cue is in effect. */
	static boolean boosted() {
		return ticks < boostUntil;
	}

	/** The player's current band. */
	static Band band() {
		return DreadClient.band();
	}

	static boolean atLeast(Band b) {
		return DreadClient.band().ordinal() >= b.ordinal();
	}

	static String name() {
		Minecraft mc = Minecraft.m_91087_();
		// Before a player exists, the session user name is used.
		return mc.f_91074_ != null ? mc.f_91074_.m_36316_().getName() : mc.m_91094_().m_92546_();
	}

	// ---------------------------------------------------------------- the wrong name

	/**
	 * The name with one character changed: a Latin letter swapped for its
	 * Cyrillic look-alike, or, if none is found, one letter doubled.
	 */
	static String nearly(String n) {
		// Null or empty input yields the fixed name rather than an exception.
		if (n == null || n.isEmpty()) return "Taltanex";
		// Latin letters and their Cyrillic look-alikes, position for position.
		final String from = "aeopcxyiAEOPCXYTHKMB",
				to = "\u0430\u0435\u043e\u0440\u0441\u0445\u0443\u0456\u0410\u0415\u041e\u0420\u0421\u0425\u04ae\u0422\u041d\u041a\u041c\u0412";
		// floorMod keeps the start in 0..length-1 even for a negative hash. Because the start
		// comes from the hash, the same name always changes at the same spot.
		int start = Math.floorMod(n.hashCode(), n.length());
		for (int i = 0; i < n.length(); i++) {
			// Scanning wraps around the name from the start position.
			int at = (start + i) % n.length();
			int k = from.indexOf(n.charAt(at));
			if (k >= 0) return n.substring(0, at) + to.charAt(k) + n.substring(at + 1);
		}
		// Nothing to swap: double one letter instead.
		int at = start;
		// Example: for "zz9" with start 1, the result is "zzz9".
		return n.substring(0, at + 1) + n.charAt(at) + n.substring(at + 1);
	}

	/** Two adjacent letters traded; falls back to {@link #nearly} when that changes nothing. */
	static String misspelled(String n) {
		if (n == null || n.length() < 3) return nearly(n);
		// at is 1..length-2, so at-1 is always valid and the last character is never moved.
		int at = 1 + RNG.m_188503_(n.length() - 2);
		char[] c = n.toCharArray();
		if (c[at] == c[at - 1]) return nearly(n);   // swapping equal letters changes nothing
		char t = c[at];
		c[at] = c[at - 1];
		c[at - 1] = t;
		return new String(c);
	}

	static String roman(int act) {
		// Zero or negative acts show as "N". Acts above 10 show as plain digits.
		if (act <= 0) return "N";
		String[] r = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
		return act <= r.length ? r[act - 1] : String.valueOf(act);
	}
}
