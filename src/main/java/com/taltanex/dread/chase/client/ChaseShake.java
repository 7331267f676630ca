package com.taltanex.dread.chase.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera shake driven by the Chase. Nearby step and hit sounds from the mod's own namespace become shake
 * impulses, and a faint tremor plays while the pursuer is close. Only roll and yaw are nudged, additively.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChaseShake {
	private ChaseShake() {}

	private static final String[] STEPS = {"step", "wade", "drag", "crunch", "land"};

	private static final String[] HITS = {
			"attack", "swing", "strike", "lunge", "grab", "slam", "chop", "swipe", "lash", "shove",
			"catch", "crash", "punch", "hook", "reap", "throw", "thud", "bite", "embrace", "snap"
	};

	/** Current strength (0..2), its previous-tick value, and the per-tick ring-out. */
	static float amp;
	static float ampO;
	static float decay;

	static void tick() {
		ampO = amp;
		// Floors at zero, so a decay larger than the remaining strength ends the shake cleanly
		// instead of going negative.
		amp = Math.max(0F, amp - decay);
	}

	static void reset() {
		amp = ampO = decay = 0F;
	}

	/**
	 * Strong impulses (1.5 and up) shake even without an active Chase; weaker ones need one. Strength is
	 * clamped to 0.5..2 and only replaces the current shake if stronger.
	 */
	static void impulse(float strength) {
		if (!ChaseClient.active() && strength < 1.5F) return;
		float clamped = Math.max(0.5F, Math.min(2.0F, strength));
		// Weaker impulses arriving during a stronger shake are dropped rather than added, so
		// overlapping sounds never stack past 2.
		if (clamped > amp) {
			amp = clamped;
			// Ring-out always lasts eight ticks whatever the strength: a 2.0 impulse drops 0.25
			// per tick, a 0.5 one drops 0.0625.
			decay = clamped / 8F;
		}
	}

	// ---- reading the Chase's own footprints ----

	/**
	 * Only the Taltanex's own sounds (its own namespace, excluding "dread." ones), only non-relative sounds,
	 * and only close to both the player and the threat.
	 */
	@SubscribeEvent
	public static void heard(PlaySoundEvent event) {
		if (!ChaseClient.active()) return;
		SoundInstance sound = event.getSound();
		if (sound == null || sound.m_7796_()) return;
		ResourceLocation id = sound.m_7904_();
		// The namespace is compared exactly; the path prefix check excludes the mod's "dread."
		// sounds from shaking.
		if (!"taltanex".equals(id.m_135827_()) || id.m_135815_().startsWith("dread.")) return;
		Minecraft mc = Minecraft.m_91087_();
		Vec3 threat = DreadClient.threat();
		if (mc.f_91074_ == null || threat == null) return;
		Vec3 at = new Vec3(sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
		double near = at.m_82554_(mc.f_91074_.m_20182_());
		// gate on BOTH ends: close to you and close to the thing
		if (near > 8.0 || at.m_82554_(threat) > 6.0) return;
		String path = id.m_135815_();
		// Linear falloff with distance to the player: 0 blocks gives 1.0, 4 blocks 0.5, 8 blocks
		// 0.0.
		float strength = (float) (1.0 - near / 8.0);
		// Hits are tested before steps, so a path matching both lists is treated as a hit
		// (1.2..2.0 rather than 0.5..1.2).
		if (has(path, HITS)) {
			impulse(1.2F + 0.8F * strength);
		} else if (has(path, STEPS)) {
			impulse(0.5F + 0.7F * strength);
		}
	}

	private static boolean has(String path, String[] set) {
		// Substring match, so "footstep" or "slammed" also count.
		for (String f : set) if (path.contains(f)) return true;
		return false;
	}

	// ---- applying it: angles only, additive, never behind a screen ----

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.m_91087_();
		// Keeps running while amp or ampO is above zero so a shake finishes ringing out after the
		// Chase ends.
		if (!ChaseClient.active() && amp <= 0F && ampO <= 0F) return; // the common case: not our business
		if (mc.f_91080_ != null || mc.f_91073_ == null || DreadClient.calmCamera() || !DreadClient.allowed("chase.cameraShake")) return;
		float pt = (float) event.getPartialTick();
		// Interpolates between ticks with the partial tick so the shake is smooth at any frame
		// rate.
		float a = ampO + (amp - ampO) * pt;
		// near-kill tremor: a faint constant wobble while the pursuer is close
		float close = ChaseClient.pursued ? ChaseClient.close(pt) : 0F;
		float tremor = close > 0.6F ? 0.2F : 0F;
		if (a <= 0.001F && tremor <= 0F) return;
		// World game time plus partial tick drives the sines, so the wobble is continuous across
		// frames and ticks.
		double t = mc.f_91073_.m_46467_() + pt;
		float roll = (float) (a * noise(t, 0) + tremor * Math.sin(t * 2.3));
		float yaw = (float) (a * 0.6 * noise(t, 17) + tremor * 0.5 * Math.sin(t * 1.7 + 1.1));
		event.setRoll(event.getRoll() + roll);
		event.setYaw(event.getYaw() + yaw);
	}

	/** Smooth multi-sine wobble. */
	private static double noise(double t, double seed) {
		// Two incommensurate sines keep the wobble from visibly repeating; amplitudes sum to at
		// most 1.0, so roll stays within amp degrees.
		return 0.6 * Math.sin(t * 1.9 + seed) + 0.4 * Math.sin(t * 3.3 + seed * 1.7);
	}
}
