package com.taltanex.dread.chase.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Heartbeat and breathing. The heart beats faster as she gets closer; breathing starts only while sprinting
 * under pursuit and lingers briefly after the sprint stops.
 */
final class Heartbeat {
	private Heartbeat() {}

	private static final RandomSource RNG = RandomSource.m_216327_();

	/** Ticks until the next beat. */
	static int next;
	/** Beat decay 1.0→0; the vignette reads this too. */
	static float pulse;
	static float pulseO;
	/** Countdown for the second thump inside a beat (~3t apart). */
	static int dub;

	static @Nullable ChaseClient.Loop breath;
	/** Ticks since the player last sprinted under pursuit; breathing keeps going for a short grace window. */
	static int sprintGone;
	/** Earliest tick at which a breath loop may be (re)started, so failed starts are not retried every tick. */
	static long breathRetry;

	static void tick() {
		pulseO = pulse;
		pulse *= 0.78F;
		// The pre-decrement fires the second thump exactly once, three ticks after the beat,
		// without going below zero.
		if (dub > 0 && --dub == 0) pulse = Math.max(pulse, 0.6F);

		beats();
		breathe();
	}

	private static void beats() {
		double threatDist = DreadClient.threatDist();
		// Beats while the threat is watching or within 24 blocks
		boolean present = DreadClient.allowed("chase.heartbeat") && DreadClient.act() >= 1 && (DreadClient.flag(16) || threatDist < 24);
		if (!present) {
			next = 0;
			return;
		}
		float close = ChaseClient.close;
		// close is read before the countdown so the beat uses the value at the moment it fires.
		if (--next > 0) return;
		// BPM: 60 at the edge, up to 150 when she is closest.
		float bpm = 60F + 90F * close;
		// At close 0 the period is 20 ticks; at close 1, 150 bpm gives 8 ticks, which is also the
		// floor.
		int period = Math.max(8, Math.round(20F * 60F / bpm));
		ChaseClient.once("heartbeat", SoundSource.PLAYERS, 0.2F + 0.5F * close, 1.0F);
		pulse = 1F;
		dub = 3;
		next = period;
		// Collapse: the heart occasionally skips a beat
		if (DreadClient.band() == Band.COLLAPSE && RNG.m_188503_(12) == 0) next += period;
	}

	/** Brings the next beat forward. */
	static void jolt() {
		// Only shortens the wait; a beat already closer than two ticks is left as is.
		next = Math.min(next, 2);
	}

	private static void breathe() {
		Minecraft mc = Minecraft.m_91087_();
		// Started only by sprinting under pursuit; kept going for a grace window so one missed tick does not cut it
		boolean running = ChaseClient.pursued && mc.f_91074_ != null && mc.f_91074_.m_20142_() && DreadClient.allowed("chase.heartbeat");
		if (running) sprintGone = 0;
		else sprintGone++;
		// Keeps an existing loop for up to 40 ticks after sprinting stops, but only while a Chase
		// is active.
		boolean want = running || (breath != null && ChaseClient.active() && sprintGone < 40);
		// pace (re)start attempts
		if (want && breath == null && running && ChaseClient.ticks >= breathRetry) {
			breathRetry = ChaseClient.ticks + 60;
			breath = ChaseClient.loop("breath_run", SoundSource.PLAYERS, 0.05F, 0.05F);
		}
		if (breath == null) return;
		if (!ChaseClient.alive(breath)) {
			breath = null;
			return;
		}
		float close = ChaseClient.close;
		breath.target = want ? 1F : 0F;
		breath.gain = 0.12F + 0.12F * close;
		breath.pitch(0.95F + 0.25F * close);
		// The fading loop is released and no longer tracked, so a later sprint starts a new one.
		if (!want) {
			breath.fadeAway();
			breath = null;
		}
	}

	/** The beat pulse, interpolated for rendering. */
	static float pulse(float pt) {
		return pulseO + (pulse - pulseO) * pt;
	}

	static void reset() {
		next = dub = sprintGone = 0;
		breathRetry = 0;
		pulse = pulseO = 0F;
		if (breath != null) breath.cut();
		breath = null;
	}
}
