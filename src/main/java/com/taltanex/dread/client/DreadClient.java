package com.taltanex.dread.client;

import com.taltanex.Taltanex;
import com.taltanex.client.JumpscareClient;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.Band;
import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadSafe;
import com.taltanex.dread.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** What the server has told this client about the room around it. */
public final class DreadClient {
  // Set from DreadClientPackets.
  static float serverDread; // server's target, eased into `shown`
  static int act;
  static int day;
  static int flags;
  static float readiness;
  static float tension;
  @Nullable static Vec3 threat;

  /**
   * Matches the default of Place.OTHER below; clearState restores both together.
   */
  static String placeKey = "other";
  static Place place = Place.OTHER;

  /**
   * One entry per workstream, in the same order as DreadConfig.WORKSTREAMS; the server's
   * core.allows cue fills it by index.
   */
  static final boolean[] SERVER_ALLOWS = new boolean[DreadConfig.WORKSTREAMS.length];

  /** Eased dread, stepped once per tick; {@link #dread} interpolates between ticks. */
  static float shown;

  /**
   * Previous tick's shown value; dread() interpolates from here to shown.
   */
  static float shownO;

  static {
    // Everything is allowed until the server says otherwise.
    Arrays.fill(SERVER_ALLOWS, true);
  }

  private static final Map<String, Integer> CLAIMS = new HashMap<>();
  /**
   * Insertion-ordered so the last entry is always the most recent owner's title.
   */
  private static final LinkedHashMap<String, Supplier<String>> TITLES = new LinkedHashMap<>();
  /**
   * Copy-on-write so a hook may register another while the list is being run.
   */
  private static final List<Runnable> RESETS = new CopyOnWriteArrayList<>();
  private static final List<Runnable> TICKS = new CopyOnWriteArrayList<>();

  private DreadClient() {}

  // State every effect shares.

  /** The eased dread, interpolated for the current frame. */
  public static float dread() {
    float within = Minecraft.m_91087_().m_91296_();
    // For example, shownO 0.2, shown 0.3 and partial 0.5 give 0.25.
    return shownO + (shown - shownO) * within;
  }

  /** The band for the current dread. */
  public static Band band() {
    return Band.of(dread());
  }

  public static int act() {
    return act;
  }

  public static float readiness() {
    return readiness;
  }

  public static float tension() {
    return tension;
  }

  public static int day() {
    return day;
  }

  public static boolean flag(int bit) {
    return (flags & bit) != 0;
  }

  /** The threat position, or null unless flag 64 is set. */
  @Nullable
  public static Vec3 threat() {
    // The position field keeps its last value even when bit 64 is clear, so callers must use this
    // accessor.
    return flag(64) ? threat : null;
  }

  /** Distance to the threat, or Double.MAX_VALUE when there is none or no player. */
  public static double threatDist() {
    Vec3 t = threat();
    Minecraft mc = Minecraft.m_91087_();
    if (t == null || mc.f_91074_ == null) return Double.MAX_VALUE;
    return mc.f_91074_.m_20182_().m_82554_(t);
  }

  public static Place place() {
    return place;
  }

  public static String placeKey() {
    return placeKey;
  }

  // Availability: what is configured and configured to allow.

  /** May this key fire on this client? One call, the whole answer. */
  public static boolean allowed(String clientKey) {
    try {
      // The key's own switch, then its workstream's.
      if (!DreadConfig.client(clientKey)) return false;
      int dot = clientKey.indexOf('.');
      // For example "corrupt.subtitleLies" gives workstream "corrupt"; a key with no dot, or one
      // starting with a dot, is its own workstream.
      String ws = dot > 0 ? clientKey.substring(0, dot) : clientKey;
      if (!DreadConfig.clientMaster(ws)) return false;
      // Whether the server allows the workstream.
      for (int i = 0; i < DreadConfig.WORKSTREAMS.length; i++) {
        if (DreadConfig.WORKSTREAMS[i].equals(ws)) return SERVER_ALLOWS[i];
      }
      // A workstream the server list does not name is allowed.
      return true;
    } catch (IllegalStateException notLoaded) {
      // Before the config loads nothing may fire.
      return false;
    }
  }

  /** The client's meta intensity; zero, also before the config is loaded, turns the meta layer off. */
  public static int metaIntensity() {
    try {
      return DreadConfig.META_INTENSITY.get();
    } catch (IllegalStateException notLoaded) {
      return 0;
    }
  }

  /** Photosensitive-safe mode. Any code that would flash asks {@link #flash} instead. */
  public static boolean safe() {
    return DreadSafe.photosensitive;
  }

  /** Camera-motion preference; on while the config is not loaded. */
  public static boolean calmCamera() {
    try {
      return DreadConfig.REDUCE_CAMERA_MOTION.get();
    } catch (IllegalStateException notLoaded) {
      return true;
    }
  }

  /** Scales a sting's volume when the gentle-stings preference is on. */
  public static float loud(float vol) {
    try {
      return UsConfig.GENTLE_STINGS.get() ? vol * 0.45f : vol;
    } catch (IllegalStateException notLoaded) {
      // Before the config loads, stings stay gentle.
      return vol * 0.45f;
    }
  }

  /**
   * Pulse for an alpha at `hz`. In safe mode this is a slow sinusoid with no hard edges;
   * otherwise a square pulse with short fades, capped at 1.5 Hz.
   */
  public static float flash(float t, float hz) {
    if (safe()) {
      // Safe mode also caps the rate at 0.5 Hz, one full cycle every two seconds or slower.
      float h = Math.min(hz, 0.5f);
      return 0.5f - 0.5f * (float) Math.cos(t * h * Math.PI * 2.0);
    }
    float h = Math.min(hz, 1.5f);
    // For example t 1.2 at 1 Hz gives phase 0.2, inside the on-phase, so 1.
    float ph = (t * h) % 1.0f;
    float edge = 0.08f; // the fade at each end of the on-phase
    if (ph < edge) return ph / edge; // attack
    if (ph < 0.5f) return 1.0f; // on
    if (ph < 0.5f + edge) return 1.0f - (ph - 0.5f) / edge; // release
    return 0f;
  }

  /**
   * Whether anything should happen to the player right now: no screen open, a living player in a
   * world, no effect holding a claim and no jumpscare running.
   */
  public static boolean screenFree() {
    Minecraft mc = Minecraft.m_91087_();
    return mc.f_91080_ == null
        && mc.f_91074_ != null
        && mc.f_91074_.m_6084_()
        && mc.f_91073_ != null
        && !busy()
        && !JumpscareClient.active();
  }

  /**
   * Whether some effect holds the room. Short effects take a claim with {@link #claim} and release
   * it when done; a forgotten claim expires on its own once its ticks run out.
   */
  public static boolean busy() {
    return !CLAIMS.isEmpty();
  }

  public static void claim(String owner, int ticks) {
    // At least one tick, so a zero or negative duration still claims for one tick.
    CLAIMS.put(owner, Math.max(1, ticks));
  }

  public static void release(String owner) {
    CLAIMS.remove(owner);
  }

  /**
   * Sets or, with null, removes this owner's replacement window title. Many owners, most recent
   * wins, so releasing an older claim never cancels a newer one.
   */
  public static void setTitleOverride(String owner, @Nullable Supplier<String> title) {
    if (title == null) TITLES.remove(owner);
    else {
      // Re-insert so the most recent claim is the one drawn.
      TITLES.remove(owner);
      TITLES.put(owner, title);
    }
    updateTitle();
  }

  /** The title that should show now, or null for the normal one. */
  @Nullable
  public static String titleOverride() {
    if (TITLES.isEmpty()) return null;
    Supplier<String> last = null;
    // Walks to the last entry, the most recent owner.
    for (var s : TITLES.values()) last = s;
    try {
      return last == null ? null : last.get();
    } catch (RuntimeException e) {
      return null; // one bad supplier must not break the title
    }
  }

  private static void updateTitle() {
    // Refresh on the client thread, deferring when called from elsewhere.
    Minecraft mc = Minecraft.m_91087_();
    // Already on the client thread: refresh now.
    if (mc.m_18695_()) mc.m_91341_();
    else mc.execute(mc::m_91341_);
  }

  // reporting

  /** Sends a report to the server, when connected. */
  public static void report(String id, float... args) {
    report(id, "", args);
  }

  public static void report(String id, String text, float... args) {
    // No connection means the report is dropped.
    if (Minecraft.m_91087_().m_91403_() != null) {
      DreadNet.report(id, text, args);
    }
  }

  // Lifecycle.

  /** Registers a hook run on login, logout and dimension change. */
  public static void onReset(Runnable r) {
    RESETS.add(r);
  }

  public static void onTick(Runnable r) {
    TICKS.add(r);
  }

  static void runResets() {
    for (Runnable r : RESETS) {
      try {
        r.run();
      } catch (RuntimeException e) {
        Taltanex.LOGGER.warn("Dread: a reset failed", e);
      }
    }
    // Claims and titles are cleared after the hooks run, so a hook that claims or sets a title
    // during reset does not keep it.
    CLAIMS.clear();
    if (!TITLES.isEmpty()) {
      TITLES.clear();
      updateTitle();
    }
  }

  static void clearState() {
    serverDread = 0f;
    shown = shownO = 0f;
    flags = 0;
    act = day = 0;
    tension = readiness = 0f;
    threat = null;
    placeKey = "other";
    place = Place.OTHER;
    Arrays.fill(SERVER_ALLOWS, true);
  }

  static void tick() {
    shownO = shown;
    // Ease toward the target so a server-side jump never reads as a jolt. A tiny gap closes in one.
    float target = serverDread;
    float diff = target - shown;
    // For example a gap of 0.5 closes by 0.04 in the next tick; a gap under 0.002 snaps shut.
    shown += Math.abs(diff) < 0.002f ? diff : diff * 0.08f;

    if (!CLAIMS.isEmpty()) {
      List<String> done = new ArrayList<>();
      // Counts down every claim once per tick; one that reaches zero is removed below, outside the
      // forEach.
      CLAIMS.replaceAll((k, t) -> t - 1);
      CLAIMS.forEach((k, t) -> {
        if (t <= 0) done.add(k);
      });
      done.forEach(CLAIMS::remove);
    }
    for (Runnable r : TICKS) {
      try {
        r.run();
      } catch (RuntimeException e) {
        Taltanex.LOGGER.warn("Dread: a tick listener failed", e);
      }
    }
  }
}
