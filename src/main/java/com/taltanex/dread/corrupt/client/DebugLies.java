package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;

import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lies on the F3 debug screen: an extra note on the {@code E:} line, a wrong
 * digit in the {@code XYZ:} line, an extra line after {@code Facing:}, and
 * readiness and act lines at the bottom.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE,
		value = Dist.CLIENT)
public final class DebugLies {

	private static long window = -1;
	private static int digit = -1;
	private static int wrong;

	private DebugLies() {}

	static void reset() {
		window = -1;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void debug(CustomizeGuiOverlayEvent.DebugText e) {
		// Nothing is added below DREAD, with meta off, or when the lie is not allowed.
		if (DreadClient.metaIntensity() <= 0 || !CorruptClient.atLeast(Band.DREAD)
				|| !DreadClient.allowed("corrupt.debugScreen"))
			return;
		ArrayList<String> left = e.getLeft();
		boolean tag = CorruptClient.atLeast(Band.TERROR),
				coords = CorruptClient.atLeast(Band.COLLAPSE) || (tag && CorruptClient.boosted());
		for (int i = 0; i < left.size(); i++) {
			String l = left.get(i);
			if (l == null) continue;
			if (tag && l.startsWith("E: ")) {
				// The note goes before the first comma. Without a comma, it is appended at the
				// end.
				int c = l.indexOf(',');
				left.set(i, c > 0
						? l.substring(0, c) + " " + I18n.m_118938_("dread.corrupt.f3.behind") + l.substring(c)
						: l + " " + I18n.m_118938_("dread.corrupt.f3.behind"));
				continue;
			}
			// The && binds tighter than ||, so the line changes at COLLAPSE, or at TERROR while
			// boosted.
			if (l.startsWith("XYZ: ") && (coords || tag && CorruptClient.boosted())) {
				left.set(i, wrongXyz(l));
			} else if (tag && l.startsWith("Facing: ")) {
				left.add(i + 1, I18n.m_118938_("dread.corrupt.f3.facing"));
				// Skips the inserted line so it is not scanned again.
				i++;
			}
		}
		// The blank line separates the added lines. Readiness is clamped to 0..100 and rounded.
		left.add("");
		left.add(I18n.m_118938_("dread.corrupt.f3.ready",
				Math.round(Math.max(0.0f, Math.min(100.0f, DreadClient.readiness())))));
		left.add(I18n.m_118938_("dread.corrupt.f3.act", CorruptClient.roman(DreadClient.act())));
	}

	/**
	 * For the first 20 ticks of every 200-tick window, shifts one digit of the
	 * position line by a fixed amount chosen once per window.
	 */
	private static String wrongXyz(String l) {
		long t = CorruptClient.ticks, w = t / 200;
		// Example: at tick 1210 the window is 6 and the offset 10 is below 20, so the lie shows.
		// At tick 1230 it does not.
		if (t % 200 >= 20) return l;
		if (w != window) {
			window = w;
			int n = 0;
			// The scan starts at 5 to skip the "XYZ: " prefix.
			for (int i = 5; i < l.length(); i++)
				if (Character.isDigit(l.charAt(i))) n++;
			// With no digits, digit is -1 and the line is returned unchanged for the whole window.
			digit = n == 0 ? -1 : CorruptClient.RNG.m_188503_(n);
			wrong = 1 + CorruptClient.RNG.m_188503_(9);
		}
		if (digit < 0) return l;
		char[] c = l.toCharArray();
		int n = 0;
		for (int i = 5; i < c.length; i++) {
			if (!Character.isDigit(c[i])) continue;
			if (n++ == digit) {
				// The shift is 1..9 mod 10, so the digit always changes. For example, 7 shifted by
				// 5 gives 2.
				c[i] = (char) ('0' + (c[i] - '0' + wrong) % 10);
				break;
			}
		}
		return new String(c);
	}
}
