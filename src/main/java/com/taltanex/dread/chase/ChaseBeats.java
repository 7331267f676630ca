package com.taltanex.dread.chase;

import com.taltanex.dread.Band;
import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadScheduler;
import com.taltanex.dread.DreadState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the chase. {@code pursued} is owned elsewhere; this class only tracks when a
 * pursuit starts and ends, fires the start-of-chase sting, and cues the release.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChaseBeats {
  /** Minimum ticks between stings, and between spikes from turning. */
  static final int STING_GAP = 1200;
  /** Consecutive clear seconds before a pursuit counts as over. */
  static final int END_AFTER_SECS = 3;

  /**
   * Kept per player UUID; entries are removed on logout.
   */
  private static final Map<UUID, Track> TRACK = new HashMap<>();

  private static final class Track {
    boolean in;
    int off;
    /**
     * Half of MIN_VALUE so that now minus it does not overflow and still reads as long ago.
     */
    long startedAt = Long.MIN_VALUE / 2;
    boolean stung;
    long lastTurn = Long.MIN_VALUE / 2;
  }

  private ChaseBeats() {}

  static void init() {
    // Turning to look during a chase adds a small spike, at most once per gap.
    DreadNet.onReport("chase.turned", (p, args, text) -> {
      Track t = track(p);
      long now = now(p);
      // Before act 1, a turn neither spikes nor uses up the gap.
      if (now - t.lastTurn < STING_GAP || DreadCore.state(p).act < 1) return;
      t.lastTurn = now;
      DreadCore.spike(p, 0.03f);
    });
  }

  /** True in the pursuit's first two seconds, before it has been stung. */
  static boolean justStarted(ServerPlayer p) {
    Track t = TRACK.get(p.m_20148_());
    // 40 ticks is two seconds from the start of the pursuit.
    return t != null && t.in && !t.stung && now(p) - t.startedAt <= 40;
  }

  /** Fire the start-of-chase sting now. */
  static void sting(ServerPlayer p, DreadState s) {
    Track t = track(p);
    long now = now(p);
    // Marking it stung ends justStarted(), so the registered beat cannot fire it a second time.
    t.stung = true;
    // dark tuning only in collapse
    DreadNet.cue(p, "chase.sting", new float[]{s.band == Band.COLLAPSE ? 1f : 0f});
    CompoundTag m = DreadMemory.of(p, "chase");
    // Saved in player memory so the gap outlasts a logout, unlike the in-memory Track.
    m.m_128356_("lastSting", now);
    DreadMemory.dirty(p);
    // keep the scheduler quiet for a while afterwards
    DreadScheduler.quiet(p, 600);
  }

  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
    // Runs once a second, so off counts seconds, not ticks.
    if (p.f_19797_ % 20 != 0) return;
    Track t = track(p);
    // With chase off or the player a spectator, any pursuit is dropped without calling end(), so
    // there is no relief or release.
    if (!DreadConfig.allows("chase") || p.m_5833_()) {
      t.in = false;
      t.off = 0;
      return;
    }
    DreadState s = DreadCore.state(p);
    long now = now(p);
    if (s.pursued) {
      t.off = 0;
      if (!t.in) begin(p, s, t, now);
    } else if (t.in && ++t.off >= END_AFTER_SECS) {
      end(p, t, now);
    }
  }

  private static void begin(ServerPlayer p, DreadState s, Track t, long now) {
    t.in = true;
    t.stung = false;     // a fresh pursuit may sting again
    t.startedAt = now;
    CompoundTag m = DreadMemory.of(p, "chase");
    m.m_128356_("lastStart", now);
    // The count goes up for every pursuit, whether or not it is stung.
    m.m_128405_("count", m.m_128451_("count") + 1);
    DreadMemory.dirty(p);
    // The sting waits out its own gap and the scheduler's loud slot.
    if (s.act < 1 || !on() || !DreadNet.pref(p, "chase.chaseMusic")) return;
    long last = m.m_128441_("lastSting") ? m.m_128454_("lastSting") : Long.MIN_VALUE / 2;
    // A stored time later than now, as after a clock reset, does not block the sting.
    if (last <= now && now - last < STING_GAP) return;
    if (!DreadScheduler.loudFree(p)) return;
    // Takes the loud slot just before firing, so a sting that is let through always uses it.
    DreadScheduler.spentLoud(p);
    sting(p, s);
  }

  private static void end(ServerPlayer p, Track t, long now) {
    t.in = false;
    t.off = 0;
    long lasted = now - t.startedAt;
    CompoundTag m = DreadMemory.of(p, "chase");
    m.m_128356_("lastEnd", now);
    DreadMemory.dirty(p);
    DreadCore.relief(p, 0.1f, 400);
    // Only pursuits of 60 ticks or more get the release cue; relief is given either way.
    if (lasted >= 60) DreadNet.cue(p, "chase.release");
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    TRACK.remove(e.getEntity().m_20148_());
  }

  private static Track track(ServerPlayer p) {
    return TRACK.computeIfAbsent(p.m_20148_(), k -> new Track());
  }

  private static boolean on() {
    // Reads as off when the config value cannot be read yet.
    try { return DreadConfig.ENABLED.get(); } catch (IllegalStateException ignored) { return false; }
  }

  private static long now(ServerPlayer p) {
    // Always uses the overworld's game time, whatever dimension the player is in.
    return p.f_8924_.m_129783_().m_46467_();
  }
}
