package com.taltanex.dread.chase.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The pre-sighting ring: while the watching threat stays behind the player (angle above BEHIND) for 40 straight
 * ticks, a ring fades in; turning to face it (angle below FACING) stops it.
 *
 * ALSO: the phantom (COLLAPSE only, rare) — the same ring with nothing behind it, for a few seconds. Never
 * present while she is pursuing.
 */
final class Tinnitus {
	private Tinnitus() {}

	// Hysteresis: above BEHIND counts as behind, below FACING as faced, in between changes nothing.
	private static final float BEHIND = 110F;
	private static final float FACING = 100F;

	private static final RandomSource RNG = RandomSource.m_216327_();

	static @Nullable ChaseClient.Loop ring;
	static int behind;
	/** The current ring is a phantom, not an announcement. */
	static boolean phantom;
	/** Yaw at the phantom's start: the fake breaks once the player turns far from it. */
	static float phantomYaw;
	static int phantomLeft;
	static int phantomCd = 20 * 300;

	static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		// Nothing is counted or changed while there is no local player.
		if (mc.f_91074_ == null) return;
		if (!DreadClient.allowed("chase.tinnitus") || DreadClient.act() < 1) {
			cut();
			behind = 0;
			return;
		}
		// drop a loop that has stopped on its own
		if (ring != null && !ChaseClient.alive(ring)) ring = null;
		if (phantomCd > 0) phantomCd--;

		Vec3 pos = DreadClient.threat();
		boolean tracking = DreadClient.flag(16);

		if (ChaseClient.pursued) {
			// real pursuit silences the ring
			cut();
			behind = 0;
			return;
		}

		// A phantom ends when the player turns far from where it started, or when its time runs out
		if (phantom) {
			// Wraps the yaw difference to -180..180 first, so turning across the wraparound point
			// is not mistaken for a big turn.
			if (Math.abs(Mth.m_14177_(mc.f_91074_.m_146908_() - phantomYaw)) > 120F || --phantomLeft <= 0) cut();
			// While a phantom plays the real behind-counter is not updated.
			return;
		}

		// Count ticks spent with the watching threat behind; without a watching threat, reset and fade out
		if (tracking && pos != null) {
			float deg = angle(pos);
			// Counts consecutive ticks; 40 ticks behind starts the ring.
			if (deg > BEHIND) behind++;
			else if (deg < FACING) {
				if (ring != null) {
					cut();
					// the player turned to face it while the ring played
					DreadClient.report("chase.turned");
				}
				// The counter resets only when facing, not in the band between 100 and 110
				// degrees.
				behind = 0;
			}
			// in between: hysteresis — neither arms nor disarms
		} else {
			behind = 0;
			if (ring != null) {
				ring.fadeAway();
				ring = null;
			}
		}

		// Once a ring plays, behind keeps climbing but no second ring starts.
		if (behind >= 40 && ring == null) {
			start(false);
		} else if (ring == null && !tracking && !ChaseClient.active() && phantomCd <= 0 && DreadClient.band() == Band.COLLAPSE && RNG.m_188503_(2400) == 0) {
			// the phantom: only while nothing is watching and no Chase is active, at COLLAPSE, then a long cooldown
			start(true);
			phantomYaw = mc.f_91074_.m_146908_();
			phantomLeft = 80 + RNG.m_188503_(80);
			// Phantom cooldown is 300 to 600 seconds; length is 80 to 159 ticks.
			phantomCd = 20 * 300 + RNG.m_188503_(20 * 300);
		}
	}

	private static void start(boolean fake) {
		ring = ChaseClient.loop("ring", SoundSource.PLAYERS, 0.25F / 15F, 0.5F / 15F);
		// If the loop fails to start, phantom keeps its previous value and behind stays armed, so
		// it retries next tick.
		if (ring == null) return;
		ring.target = 1F;
		ring.gain = 0.35F;
		phantom = fake;
	}

	/** Horizontal angle in degrees between the look direction and the direction to the given point. */
	private static float angle(Vec3 realPos) {
		LocalPlayer p = Minecraft.m_91087_().f_91074_;
		Vec3 look = p.m_20252_(1F);
		Vec3 to = realPos.m_82546_(p.m_146892_());
		double ll = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
		double tl = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
		// Returns 0 (treated as faced) when either vector has no horizontal length, such as
		// looking straight up or the threat overhead.
		if (ll < 1e-4 || tl < 1e-4) return 0F;
		double c = (look.f_82479_ * to.f_82479_ + look.f_82481_ * to.f_82481_) / (ll * tl);
		// Clamped because rounding can push the cosine slightly outside -1..1, where acos gives
		// NaN.
		return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, c))));
	}

	private static void cut() {
		if (ring != null) ring.cut();
		ring = null;
		phantom = false;
	}

	static void reset() {
		cut();
		behind = 0;
		phantomLeft = 0;
		phantomCd = 20 * 300;
	}
}
