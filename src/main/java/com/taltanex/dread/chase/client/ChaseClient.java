package com.taltanex.dread.chase.client;

import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of the chase: the pursued flag, a linger after it drops, the smoothed
 * closeness of the threat, and the layers that read them.
 *
 * {@link #tick} updates the closeness first, then ticks the layers.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public final class ChaseClient {
  /** Ticks the chase stays active after the pursued flag drops. */
  static final int LINGER = 60;

  static boolean pursued;
  static int linger;
  /** Smoothed closeness of the threat in [0,1] — every layer reads this, not the raw
   *  distance. */
  static float close, closeO;

  static long ticks;

  private ChaseClient() {}

  /** The vignette's level, smoothed between ticks. */
  public static float vignetteLevel(float partial) {
    return Math.max(0f, Math.min(1f, ChaseVignette.levelO
        + (ChaseVignette.level - ChaseVignette.levelO) * partial));
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent e) {

    // ---- layers ----------------------------------------------------------------------------
    DreadLayers.add(DreadLayers.Layer.UNDER, 20, ChaseVignette::paint);

    // ---- cues ------------------------------------------------------------------------------
    DreadCues.on("chase.sting", (args, text) ->
        sting(args.length > 0 ? args[0] : 0f));
    DreadCues.on("chase.release", (args, text) -> ChaseMusic.release());

    DreadClient.onTick(ChaseClient::tick);
    DreadClient.onReset(ChaseClient::reset);
  }

  static void tick() {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.m_91104_()) return;
    // Flag 8 from the server marks the pursuit.
    boolean now = DreadClient.flag(8) && DreadClient.act() >= 1
        && !mc.f_91074_.m_5833_();
    ticks += 1;
    closeO = close;
    // threatDist is NaN when there is no threat, which gives 0 closeness.
    float raw = closeness(DreadClient.threatDist());
    // ease toward the raw closeness
    close += (raw - close) * 0.15f;

    // Each pursued tick refills the linger, so it counts down only once the flag drops.
    if (now) linger = LINGER;
    else if (linger > 0) linger--;
    pursued = now;

    // These run after close and pursued are updated, so every layer reads this tick's values.
    ChaseVignette.tick();
    ChaseFov.tick();
    ChaseShake.tick();
    ChaseMusic.tick();
    Heartbeat.tick();
    Tinnitus.tick();
  }

  static void reset() {
    pursued = false;
    linger = 0;
    closeO = close = 0f;
    ChaseVignette.reset();
    ChaseFov.reset();
    ChaseShake.reset();
    ChaseMusic.reset();
    Heartbeat.reset();
    Tinnitus.reset();
  }

  // ---- cue handlers -----------------------------------------------------------------------

  /** The start of a chase: one loud hit, a shake, a vignette flare and a heartbeat jolt. */
  private static void sting(float kind) {
    if (!DreadClient.allowed("chase.chaseMusic")) return;
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null) return;
    // The server sends 1 in collapse and 0 otherwise; a cue with no argument reads as 0.
    boolean collapse = kind >= 1f;
    // lower pitch and a harder shake in collapse
    once("sting_start", SoundSource.HOSTILE, DreadClient.loud(0.9f), collapse ? 0.86f : 1f);
    ChaseShake.impulse(collapse ? 2f : 1.5f);
    ChaseVignette.flare();
    Heartbeat.jolt();
  }

  // ---- helpers -----------------------------------------------------------------------------

  /** Pursued now, or still lingering after it. */
  static boolean active() { return pursued || linger > 0; }

  static float close(float pt) { return closeO + (close - closeO) * pt; }

  /** Map distance to [0,1]: 1 at the threat, 0 at 32 blocks or more. No threat (NaN) => 0. */
  static float closeness(double dist) {
    // A negative distance clamps to 1.
    if (dist >= 32 || Double.isNaN(dist)) return 0f;
    return (float) Math.max(0, Math.min(1, 1 - dist / 32));
  }

  @Nullable static SoundEvent sound(String name) {
    try {
      return DreadSounds.get("dread.chase." + name);
    } catch (RuntimeException missing) {
      return null;
    }
  }

  /** A one-shot at a steady level, played at the listener. */
  static void once(String name, SoundSource src, float vol, float pitch) {
    SoundEvent ev = sound(name);
    // Volumes of 0.001 or below play nothing.
    if (ev == null || vol <= 0.001f) return;
    Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
        ev.m_11660_(), src, vol, pitch, SoundInstance.m_235150_(), false, 0,
        SoundInstance.Attenuation.NONE, 0, 0, 0, true));
  }

  /** Start a looping layer at near silence; the caller sets its target and gain. */
  @Nullable static Loop loop(String name, SoundSource src, float fadeIn, float fadeOut) {
    SoundEvent ev = sound(name);
    if (ev == null) return null;
    Loop l = new Loop(ev, src, fadeIn, fadeOut);
    Minecraft.m_91087_().m_91106_().m_120367_(l);
    return l;
  }

  /** A loop is alive when it is not stopped and is either playing or was started less than
   *  five ticks ago, before the sound manager reports it active. */
  static boolean alive(@Nullable Loop l) {
    return l != null && !l.m_7801_()
        && (ticks - l.born < 5 || Minecraft.m_91087_().m_91106_().m_120403_(l));
  }

  /**
   * A looping layer that fades toward a target level at fixed per-tick rates. Plays at the
   * listener.
   */
  static final class Loop extends AbstractTickableSoundInstance {
    float level, target;
    float gain = 1f;            // the volume the handler owns, applied over the fade
    final float fadeIn, fadeOut;
    /** The tick count when this loop was created. */
    final long born = ticks;
    boolean dying;

    Loop(SoundEvent ev, SoundSource src, float fadeIn, float fadeOut) {
      super(ev, src, SoundInstance.m_235150_());
      this.fadeIn = fadeIn;
      this.fadeOut = fadeOut;
      this.f_119578_ = true;
      this.f_119579_ = 0;
      this.f_119582_ = true;                       // follows the listener
      this.f_119580_ = SoundInstance.Attenuation.NONE;
      // Begins just above zero; m_7788_ never lets the volume fall below 0.001.
      this.f_119573_ = 0.001f;
    }

    /**
     * Returning true lets the loop start even at near-zero volume.
     */
    @Override public boolean m_7784_() { return true; }

    /** Retune the playing note, clamped to 0.5–2. */
    void pitch(float p) { this.f_119574_ = Math.max(0.5f, Math.min(2.0f, p)); }

    /** Fade out, then stop. */
    void fadeAway() { dying = true; }

    /** Stop now. */
    void cut() { this.m_119609_(); }

    @Override public void m_7788_() {
      float want = dying ? 0f : target;
      // fadeIn and fadeOut are per-tick steps, not durations
      if (level < want) level = Math.min(want, level + fadeIn);
      else level = Math.max(want, level - fadeOut);
      // With gain 0.5 and level 0.4 the volume is 0.2.
      this.f_119573_ = Math.max(0.001f, level * gain);
      // A dying loop stops itself once its level reaches 0.
      if (dying && level <= 0f) this.m_119609_();
    }
  }
}
