package com.taltanex.dread.chase.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Narrowing: as the threat closes in during a chase, the field of view pulls in.
 * It only ever narrows the field of view, never widens it.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChaseFov {
  static float narrow, narrowO;

  private ChaseFov() {}

  static void tick() {
    narrowO = narrow;
    // ChaseClient's smoothed closeness — the same value the music follows.
    float target = ChaseClient.pursued && DreadClient.allowed("chase.fovNarrow") ? ChaseClient.close : 0f;
    // move at most 0.1 per tick
    narrow += clamp(target - narrow, 0.10f);
  }

  static void reset() { narrowO = narrow = 0f; }

  @SubscribeEvent
  public static void fov(ViewportEvent.ComputeFov e) {
    // only the configured field of view, not special ones
    if (!e.usedConfiguredFov()) return;
    // Blends the last two ticks so the FOV moves smoothly between them.
    float v = (float) (narrowO + (narrow - narrowO) * e.getPartialTick());
    if (v <= 0.001f) return;
    // Smoothstep keeps 0 and 1 fixed: 0.5 stays 0.5, 0.25 becomes about 0.156.
    v = v * v * (3f - 2f * v);                            // smoothstep
    // narrow by up to 15%, or 5% with a calm camera
    float k = DreadClient.calmCamera() ? 0.05f : 0.15f;
    // Full closeness multiplies the FOV by 0.85, or by 0.95 with a calm camera.
    e.setFOV(e.getFOV() * (1f - k * v));
  }

  private static float clamp(float v, float slew) {
    return v > slew ? slew : v < -slew ? -slew : v;
  }
}
