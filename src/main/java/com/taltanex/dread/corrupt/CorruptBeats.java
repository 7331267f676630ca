package com.taltanex.dread.corrupt;

import com.taltanex.dread.Band;
import com.taltanex.dread.Beat;
import com.taltanex.dread.DreadBeats;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * The CORRUPT module's beats. Every beat is decided on the server and handed to
 * the client as a {@link DreadNet} cue; the cue id is what
 * {@link com.taltanex.dread.corrupt.client.CorruptClient} binds handlers to.
 *
 * <p>Chat and subtitle beats remember the template index they last used for the
 * player ({@link #pickFresh}, stored in the module's {@link DreadMemory}) so the
 * same line rarely comes up twice in a row.
 */
public final class CorruptBeats {

	/** Chat-error template indices available per band, indexed by band ordinal. */
	private static final int[][] CHAT_BY_BAND = {
			{0, 1},
			{0, 1, 2},
			{0, 1, 2, 4, 5},
			{1, 2, 3, 4, 5},
			{3, 3, 4, 5, 2}
	};

	/** Subtitle template indices available per band, indexed by band ordinal. */
	private static final int[][] SUB_BY_BAND = {
			{0},
			{0, 0, 3},
			{0, 1, 3, 0},
			{0, 1, 2, 3, 4},
			{2, 1, 4, 0, 2, 5}
	};

	private CorruptBeats() {}

	/** Registers CORRUPT's beats with {@link DreadBeats}. Called from {@link Module#init}. */
	static void register() {
		// Each builder call narrows when the beat can fire. Beats are gated on their own needs
		// key, so a disabled lie never fires.
		DreadBeats.register(Beat.of("corrupt.chat_error").from(0.30f).until(0.85f)
				.act(1).weight(1.0).cooldown(6_000).needs("corrupt.chatErrors")
				.fire(CorruptBeats::chatError));

		// Meta beat, limited per day and skipped while the player is being pursued.
		DreadBeats.register(Beat.of("corrupt.join").from(0.45f).act(2)
				.weight(0.6).cooldown(24_000).perDay(2).meta().needs("corrupt.fakeJoins")
				.when((p, s) -> !s.pursued)
				.fire(CorruptBeats::join));

		DreadBeats.register(Beat.of("corrupt.subtitle").from(0.20f).act(1)
				.weight(1.0).cooldown(3_000).needs("corrupt.subtitleLies")
				.fire(CorruptBeats::subtitle));

		DreadBeats.register(Beat.of("corrupt.drift").from(0.40f).act(1)
				.weight(0.5).cooldown(6_000).needs("corrupt.itemNameDrift")
				.fire((p, s) -> DreadNet.cue(p, "corrupt.drift", new float[]{1200.0f})));
	}

	/**
	 * Picks a template index from {@code pool}, redrawing up to four times to
	 * avoid the one last stored under {@code memKey} for this player.
	 */
	private static int pickFresh(ServerPlayer p, String memKey, int[] pool) {
		RandomSource r = p.m_217043_();
		CompoundTag mem = DreadMemory.of(p, "corrupt");
		int last = mem.m_128441_(memKey) ? mem.m_128451_(memKey) : -1;
		int k = pool[r.m_188503_(pool.length)];
		// The pool.length > 1 guard keeps a single-entry pool from redrawing pointlessly. After
		// four draws the repeat is accepted, so a repeat is rarer but still possible.
		for (int i = 0; i < 4 && k == last && pool.length > 1; i++) {
			k = pool[r.m_188503_(pool.length)];
		}
		// The drawn index is stored even when it repeats, so the next call avoids it.
		mem.m_128405_(memKey, k);
		DreadMemory.dirty(p);
		return k;
	}

	private static void chatError(ServerPlayer p, DreadState s) {
		// The pool is chosen by band ordinal, so both tables need one row per band, in Band order.
		int k = pickFresh(p, "lastChat", CHAT_BY_BAND[s.band.ordinal()]);
		// The template index travels as a float. The client truncates and clamps it to 0..5.
		DreadNet.cue(p, "corrupt.chat_error", p.m_36316_().getName(), new float[]{k});
	}

	/**
	 * Mode: 0 = "Taltanex" joins, 1 = a near-copy of the player's name joins
	 * (TERROR), 2 = the player's own name joins (COLLAPSE).
	 */
	private static void join(ServerPlayer p, DreadState s) {
		// Bands below TERROR fall back to mode 0, the fixed name.
		int mode = s.band == Band.COLLAPSE ? 2 : s.band == Band.TERROR ? 1 : 0;
		// The fake player stays between 600 and 3000 ticks before leaving.
		int leave = 600 + p.m_217043_().m_188503_(2401);
		CompoundTag mem = DreadMemory.of(p, "corrupt");
		// A missing "joins" key reads as 0, so the first join stores 1.
		mem.m_128405_("joins", mem.m_128451_("joins") + 1);
		DreadMemory.dirty(p);
		DreadNet.cue(p, "corrupt.join", p.m_36316_().getName(), new float[]{leave, mode});
	}

	/**
	 * Sends a subtitle template with a direction (mostly behind the player,
	 * otherwise to one side) and a distance.
	 */
	private static void subtitle(ServerPlayer p, DreadState s) {
		RandomSource r = p.m_217043_();
		int k = pickFresh(p, "lastSub", SUB_BY_BAND[s.band.ordinal()]);
		float yaw;
		if (r.m_188501_() < 0.65f) {
			// The offset is ±35 degrees around 180, i.e. 145..215.
			yaw = 180f + (r.m_188501_() - 0.5f) * 70f;   // behind the player
		} else {
			// Side placement uses ±15 degrees around ±90.
			yaw = (r.m_188499_() ? 90f : -90f) + (r.m_188501_() - 0.5f) * 30f;
		}
		// Always close by; from TERROR upwards the range is narrower.
		float dist = 2.5f + r.m_188501_() * (s.band.ordinal() >= Band.TERROR.ordinal() ? 3f : 6f);
		DreadNet.cue(p, "corrupt.subtitle", new float[]{k, yaw, dist});
	}
}
