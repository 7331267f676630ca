package com.taltanex.dread.chase.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * The music of the pursuit: a pulse, an ostinato and drums. The pulse always plays during a
 * pursuit; the ostinato and drums come in with closeness, act and dread. All three read
 * {@code close} together.
 */
final class ChaseMusic {
  @Nullable static ChaseClient.Loop pulse, ostinato, drums;
  static long nextTry;
  /** Hysteresis: each layer opens at a higher threshold than it shuts, so a value that sits
   *  on the threshold does not switch it on and off. */
  static boolean ostOn, drumsOn;
  /** In collapse, the drums keep a low level for this many ticks after the pursuit ends. */
  static int hold;
  /** Whether the music sounded this pursuit — the release plays only after it did. */
  static boolean heard;

  private ChaseMusic() {}

  static void tick() {
    boolean want = ChaseClient.pursued && DreadClient.allowed("chase.chaseMusic");
    if (want && pulse == null && ChaseClient.ticks >= nextTry) {
      // Even a failed start waits 100 ticks before the next try.
      nextTry = ChaseClient.ticks + 100;   // retry at most every 100 ticks
      start();
    }
    if (pulse == null) return;
    // If the pulse dies, the other layers are stopped with it.
    if (!ChaseClient.alive(pulse)) { stopAll(); return; }

    float near = ChaseClient.close;
    float dreadLevel = DreadClient.dread();
    int act = DreadClient.act();
    // higher dread or a later act brings the layers in sooner
    ostOn = ostOn ? near > 0.22f || dreadLevel > 0.55f : near > 0.30f && act >= 2 || dreadLevel > 0.6f;
    // The drums open at closeness over 0.60 and shut at 0.50 or less.
    drumsOn = drumsOn ? near > 0.50f : near > 0.60f && (act >= 2 || dreadLevel > 0.6f);

    // Dread 0 gives 0.6 of the gain, dread 1 the full gain.
    float scale = 0.6f + 0.4f * dreadLevel;
    if (want) {
      heard = true;
      // Refreshed on every pursued tick, so the hold counts only from the end of the pursuit.
      hold = DreadClient.band() == Band.COLLAPSE ? 200 : 0;
      set(pulse, 1f, 0.55f * scale);
      set(ostinato, ostOn ? 1f : 0f, 0.45f * scale);
      set(drums, drumsOn ? 1f : 0f, DreadClient.loud(0.8f) * scale);
    } else {
      if (hold > 0) hold--;
      set(pulse, 0f, 0.55f * scale);
      set(ostinato, 0f, 0.45f * scale);
      // while holding, the drums stay at a low level
      set(drums, hold > 0 ? 0.35f : 0f, DreadClient.loud(0.8f) * scale);
    }
    // keep vanilla music stopped while any layer sounds; stop everything once all have faded
    boolean sounding = level(pulse) > 0 || level(ostinato) > 0 || level(drums) > 0;
    // Called on every tick a layer sounds, so vanilla music cannot start again underneath.
    if (sounding) Minecraft.m_91087_().m_91397_().m_120186_();

    if (!want && hold <= 0 && !sounding) stopAll();
  }

  private static void start() {
    Minecraft.m_91087_().m_91397_().m_120186_();  // stop vanilla music first
    // Fades in over 8 ticks and out over 60 at 0.125 and 1/60 per tick.
    pulse = ChaseClient.loop("pulse", SoundSource.MUSIC, 0.125f, 1f / 60);
    ostinato = ChaseClient.loop("ostinato", SoundSource.MUSIC, 0.025f, 1f / 60);
    drums = ChaseClient.loop("drums", SoundSource.MUSIC, 1f / 30, 1f / 60);
    drumsOn = ostOn = false;
    // With no pulse, tick() can never manage ostinato or drums, so they are stopped.
    if (pulse == null) stopAll();
  }

  /** Play the release note once, if the chase music was heard this pursuit. */
  static void release() {
    if (heard && DreadClient.allowed("chase.chaseMusic")) {
      // Cleared before playing, so one pursuit gives at most one release.
      heard = false;
      ChaseClient.once("release", SoundSource.MUSIC, 0.6f * (0.6f + 0.4f * DreadClient.dread()), 1f);
    }
  }

  private static void set(@Nullable ChaseClient.Loop l, float target, float gain) {
    if (l == null) return;
    l.target = target;
    l.gain = gain;
  }

  private static float level(@Nullable ChaseClient.Loop l) {
    return l == null || l.m_7801_() ? 0f : l.level;
  }

  private static void stopAll() {
    // stop every layer at once, without fading
    for (ChaseClient.Loop l : new ChaseClient.Loop[]{pulse, ostinato, drums}) if (l != null) l.cut();
    // Cleared so the next pursuit starts new loops after nextTry.
    drums = ostinato = pulse = null;
  }

  static void reset() {
    stopAll();
    nextTry = 0;
    drumsOn = ostOn = false;
    hold = 0;
    heard = false;
  }
}
