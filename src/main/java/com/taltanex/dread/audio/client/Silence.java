package com.taltanex.dread.audio.client;

import com.taltanex.client.JumpscareClient;
import com.taltanex.dread.client.DreadClient;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A held silence. Music, weather, neutral sounds and (where safe) ambience are stopped, and
 * when the silence runs out one sound plays just behind the player. Records and hostile
 * sounds are left alone.
 */
public final class Silence {
  /**
   * HOSTILE and RECORDS are listed so cuts() can examine them, but mute() never stops them
   * outright.
   */
  private static final Set<SoundSource> CUT = EnumSet.of(SoundSource.AMBIENT,
      SoundSource.MUSIC, SoundSource.WEATHER, SoundSource.NEUTRAL, SoundSource.HOSTILE, SoundSource.RECORDS);
  /**
   * Counted in lived, which includes the hush ticks, so a 500-tick hold that began with a shh
   * still ends by this cap.
   */
  private static final int HARD_CAP = 520;   // never hold silence past this many ticks

  private static final String[] ENDS = {"dread.audio.seat_creak", "dread.audio.cough", "dread.audio.breath_ear"};

  private static boolean active;
  private static boolean muted;
  private static int hush, left, lived, endKind;
  /**
   * Starts 100 below zero so the first breath is never held back by the 12-tick gap.
   */
  private static int lastBreath = -100;

  private Silence() {}

  public static boolean muted() { return muted; }

  static void start(int ticks, int end, boolean shh) {
    var mc = Minecraft.m_91087_();
    LocalPlayer p = mc.f_91074_;
    // Never starts over a running silence, while flag 8 is set, or while the player is under
    // water.
    if (active || p == null || !DreadClient.allowed("audio.silenceCue")
        || DreadClient.flag(8) || p.m_5842_()) return;
    active = true;
    // The requested length is clamped to 40..500 ticks, e.g. 10 becomes 40 and 900 becomes 500.
    left = Math.max(40, Math.min(500, ticks));
    // floorMod keeps any end value, even a negative one, inside ENDS: -1 picks index 2.
    endKind = Math.floorMod(end, ENDS.length);
    lived = 0;
    if (shh) {
      AudioClient.flat("dread.audio.shh", SoundSource.AMBIENT, 0.55f, 0.97f + AudioClient.RANDOM.m_188501_() * 0.06f);
      // mute() is deferred until hush counts down in tick(), so the shh is not itself cut.
      hush = 22;              // one whispered syllable, then the world leaves
    } else {
      hush = 0;
      mute();
    }
  }

  private static void mute() {
    muted = true;
    var mc = Minecraft.m_91087_();
    SoundManager sm = mc.m_91106_();
    // Music is stopped before the loop runs; the per-source stop below does not cover the music
    // manager's next track.
    mc.m_91397_().m_120186_();          // stop the current music
    // Ambience is only cut in the overworld, and not while the player is under water.
    boolean ambientSafe = mc.f_91073_ != null && mc.f_91073_.m_46472_() == Level.f_46428_
        && mc.f_91074_ != null && !mc.f_91074_.m_5842_();
    for (SoundSource src : CUT) {
      if (src == SoundSource.RECORDS || src == SoundSource.HOSTILE) continue;   // records and hostile sounds keep playing
      if (src == SoundSource.AMBIENT && !ambientSafe) continue;
      // A null sound id stops every sound in that source.
      sm.m_120386_(null, src);
    }
  }

  static void tick() {
    if (!active) return;
    // Advances on every active tick, including the hush, so HARD_CAP bounds the whole silence.
    lived++;
    // End early on a jumpscare, past the hard cap, when the setting is revoked or in danger.
    boolean keep = !DreadClient.flag(8)
        && !JumpscareClient.active()    // the scare owns the mix
        && lived <= HARD_CAP
        && DreadClient.allowed("audio.silenceCue")
        && !danger();
    // An early end plays no closing sound.
    if (!keep) { end(false); return; }
    // Nothing counts down left during the hush; the silence proper starts once mute() has run.
    if (hush > 0) { if (--hush == 0) mute(); return; }
    if (--left <= 0) end(true);
  }

  private static void end(boolean withSound) {
    // Unmuting first means the closing sound, in AMBIENT, is not held back by cuts().
    active = false;
    muted = false;
    hush = 0;
    LocalPlayer p = Minecraft.m_91087_().f_91074_;
    if (withSound && p != null) {
      // one sound a short way behind the player, a little to one side
      double dist = 1.5 + AudioClient.RANDOM.m_188500_() * 1.5;
      var fwd = AudioClient.forward(p);
      double side = (AudioClient.RANDOM.m_188500_() - 0.5) * 1.2;
      // The position is opposite the forward vector by dist, offset sideways by the perpendicular
      // (z, -x); the breath sound (index 2) sits at ear height 1.5, the others at 0.6.
      Vec3 at = p.m_20182_().m_82520_(-fwd.f_82479_ * dist + fwd.f_82481_ * side, endKind == 2 ? 1.5 : 0.6,
          -fwd.f_82481_ * dist - fwd.f_82479_ * side);
      // from act 3 on it plays at the shared loud level; before that, quietly
      boolean late = DreadClient.act() >= 3;
      float vol = late ? DreadClient.loud(1f) : 0.55f;
      AudioClient.at(ENDS[endKind], SoundSource.AMBIENT, vol, 0.92f + AudioClient.RANDOM.m_188501_() * 0.12f, at);
      // endKind is sent as a float because report takes a float array.
      DreadClient.report("audio.heard", new float[]{endKind});
    }
  }

  /**
   * endKind is left as it is; start() always sets it again before use.
   */
  static void reset() { active = muted = false; lived = left = hush = 0; lastBreath = -100; }

  /** Is the player in danger? Hurt recently, or a living monster within 16 blocks. */
  private static boolean danger() {
    LocalPlayer p = Minecraft.m_91087_().f_91074_;
    if (p == null || p.m_9236_() == null) return false;
    // A nonzero hurt timer counts as danger.
    if (p.f_20916_ > 0) return true;
    return !p.m_9236_().m_6443_(Monster.class,
        p.m_20191_().m_82400_(16), LivingEntity::m_6084_).isEmpty();
  }

  /** Whether a sound should be held back while the silence is muted. */
  static boolean cuts(SoundInstance s) {
    if (!muted || !CUT.contains(s.m_8070_())) return false;
    ResourceLocation id = s.m_7904_();
    // Jumpscare and chase sounds always get through, whatever their source.
    if (id.m_135815_().endsWith(".jumpscare") || id.m_135815_().startsWith("dread.chase")) return false;
    if (id.m_135815_().equals("entity.creeper.primed")) return false;
    // records are left alone
    if (s.m_8070_() == SoundSource.RECORDS) return false;
    // hostile sounds that are relative or within 16 blocks of the player stay audible
    if (s.m_8070_() == SoundSource.HOSTILE && (s.m_7796_() || AudioClient.nearPlayer(s, 16.0))) return false;
    // this mod's own sounds are only cut in the ambient and music categories
    if ("taltanex".equals(id.m_135827_()) && s.m_8070_() != SoundSource.AMBIENT
        && s.m_8070_() != SoundSource.MUSIC) return false;
    // Anything that reaches here is in CUT and is held back.
    return true;
  }

  /** Sprinting footsteps right at the player during a late silence bring a breath at the ear,
   *  at most once every 12 ticks. */
  static void heard(SoundInstance s) {
    // Only in act 3 and later, and only for a step sound within 1.5 blocks.
    if (!muted || DreadClient.act() < 3 || !AudioClient.isStep(s) || !AudioClient.nearPlayer(s, 1.5)) return;
    LocalPlayer p = Minecraft.m_91087_().f_91074_;
    // Measured in lived ticks, so the 12-tick gap restarts with every silence.
    if (p == null || !p.m_20142_() || lived - lastBreath < 12) return;
    lastBreath = lived;
    Vec3 at = AudioClient.behind(p, 1.3).m_82520_(0, 1.4, 0);
    AudioClient.at("dread.audio.breath_ear", SoundSource.AMBIENT, 0.4f, 1.18f + AudioClient.RANDOM.m_188501_() * 0.08f, at);
  }
}
