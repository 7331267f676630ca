package com.taltanex.dread.corrupt.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadFiles;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Writes the run's current act, band, day, player name and title-screen
 * permission to a small key=value file through {@link DreadFiles}, and reads it back.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class StageFile {

	/** File path as {@link DreadFiles} names it. */
	static final String PATH = "state/stage.txt";

	private static int act = -1, day, allow = 1;
	private static Band band = Band.CALM;
	private static String name = "";
	private static int writtenAct = -1, session;

	private StageFile() {}

	/** Starts after 200 ticks of the session; from then on writes whenever the act changes. */
	static void tick() {
		// The first 199 ticks of each session write nothing.
		if (++session < 200) return;
		act = DreadClient.act();
		band = DreadClient.band();
		day = DreadClient.day();
		name = CorruptClient.name();
		allow = DreadClient.allowed("corrupt.titleScreen") ? 1 : 0;
		// Writes happen only when the act changes, or after a failed write, since writtenAct is
		// then left unchanged.
		if (act != writtenAct) write();
	}

	/** Writes the last known state on logout and resets for the next session. */
	@SubscribeEvent
	public static void leave(ClientPlayerNetworkEvent.LoggingOut e) {
		// On logout the file is written if an act was ever read, even if that act was already
		// written.
		if (act >= 0) write();
		act = -1;
		writtenAct = -1;
		session = 0;
	}

	private static void write() {
		if (act < 0 || DreadClient.metaIntensity() <= 0) return;
		// Stripping CR, LF and '=' from the name keeps the line format parseable.
		String body = "act=" + act + "\nband=" + band.name() + "\nday=" + day
				+ "\nname=" + name.replaceAll("[\\r\\n=]", "")
				+ "\nallow=" + allow + "\n";
		// writtenAct is updated only on success, so a failed write is retried on the next tick.
		if (DreadFiles.write(PATH, body)) writtenAct = act;
	}

	// ---------------------------------------------------------------- the reader

	/** The contents of the stage file. */
	public record Stage(int act, Band band, int day, String name, boolean allowed) {}

	/** The stored stage, or {@code null} if there is no file or a number fails to parse. */
	public static @Nullable Stage read() {
		String s = DreadFiles.read(PATH);
		if (s == null) return null;
		Map<String, String> m = new HashMap<>();
		for (String line : s.split("\\R")) {
			int eq = line.indexOf('=');
			// A line with no '=' or with '=' first is ignored. A repeated key keeps its last
			// value.
			if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		try {
			Band b;
			try {
				// An unknown band name falls back to CALM instead of failing the whole read.
				b = Band.valueOf(m.getOrDefault("band", "CALM"));
			} catch (IllegalArgumentException bad) {
				b = Band.CALM;
			}
			// Act is clamped to 0..4 and day to at least 0. Only an explicit "0" turns allowed
			// off.
			return new Stage(
					Math.max(0, Math.min(4, Integer.parseInt(m.getOrDefault("act", "0")))),
					b,
					Math.max(0, Integer.parseInt(m.getOrDefault("day", "0"))),
					m.getOrDefault("name", ""),
					!"0".equals(m.get("allow")));
		} catch (NumberFormatException bad) {
			return null;
		}
	}
}
