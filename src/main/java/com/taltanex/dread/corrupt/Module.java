package com.taltanex.dread.corrupt;

import com.taltanex.dread.DreadSounds;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Entry point of the CORRUPT module, whose surfaces lie to the player: fake chat
 * errors, fake joins, false subtitles, drifting item names and debug-screen lines.
 */
public final class Module {

	/** Subtitle carriers; each gets a {@code dread.corrupt.sub.<carrier>} sound. */
	public static final String[] CARRIERS = {
			"steps",
			"breath",
			"name",
			"door",
			"applause",
			"rehearse"
	};

	private Module() {}

	/** Registers the carrier sounds and the module's beats. */
	public static void init(IEventBus modBus) {
		// Sound ids are built from CARRIERS in order, so the subtitle template indices line up
		// with this array.
		for (String c : CARRIERS) {
			DreadSounds.add("dread.corrupt.sub." + c);
		}
		CorruptBeats.register();
	}
}
