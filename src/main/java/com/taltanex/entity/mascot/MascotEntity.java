package com.taltanex.entity.mascot;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A mascot that sits slumped against a machine while the lights are on. It periodically cuts its
 * owner's lights, and only while it is dark does it rise, lurch toward the player and try to hug
 * them.
 */
public class MascotEntity extends UsActor {

  public static final int SLUMP = 0, RISE = 1, LURCH = 2, STAND = 3, HUG = 4, COLLAPSE = 5;

  private static final EntityDataAccessor<Float> RATE =
      SynchedEntityData.m_135353_(MascotEntity.class, EntityDataSerializers.f_135029_);

  /** Vertical offsets around the player's feet tried when looking for a spot. */
  private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

  /** Ticks the lights stay out. */
  private static final int DARK = 48;

  /** Ticks before the blackout at which the flicker sound plays. */
  private static final int TELL = 24;

  private static final int RISE_LEN = 64;

  private static final int COLLAPSE_LEN = 48;

  /** Hug tick on which the grab is checked. */
  private static final int CLOSE_AT = 33;

  private static final int HUG_LEN = 60;

  private static final double SPEED = 1.0;

  private static final double WAKE = 20.0;

  private static final double RELOCATE = 22.0;

  private static final double GIVE_UP = 28.0;

  private static final double HUG_FROM = 2.5;

  private static final double HUG_REACH = 2.1;

  private static final double FAR = 96.0;

  private int clock;

  /** Ticks until the lights are next cut. Server-side. */
  private int blinkIn = 140;

  /** Ticks left of the current blackout. */
  private int darkLeft;

  /** Whether the mascot has already been moved during the current blackout. */
  private boolean relocated;

  /** Tick count at which the owner last had eyes on us. */
  private int lastSeen;

  /** Consecutive lurching ticks without horizontal movement. */
  private int still;

  /** Ticks until the next chatter sound. Server-side. */
  private int chatterIn = 600;

  /** Facing held while the mascot is frozen; NaN until the first tick. */
  private float heldYaw = Float.NaN;

  private float clockRate;

  public MascotEntity(EntityType<? extends PathfinderMob> type, Level level) {
    super(type, level);
    m_274367_(1.0f);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.m_21552_()
        .m_22268_(Attributes.f_22276_, 60.0)
        .m_22268_(Attributes.f_22279_, 0.2)
        .m_22268_(Attributes.f_22277_, 48.0)
        .m_22268_(Attributes.f_22278_, 1.0);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(RATE, 0f);
  }

  /** Steered by hand from the server-side state machine; no goals. */
  @Override
  protected void m_8099_() {}

  @Override
  protected String animPrefix() {
    return "mascot";
  }

  @Override
  protected float maxBodyTurn() {
    return 5f;
  }

  @Override
  protected double renderReach() {
    return 72;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    BlackoutClock main = new BlackoutClock(this, state -> state.setAndContinue(animation(state)));
    main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
    controllers.add(main);
  }

  private void keyframeSound(String id) {
    ResourceLocation key = ResourceLocation.m_135820_(id);
    SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
    if (sound != null && !m_20145_()) {
      m_9236_().m_7785_(
          m_20185_(),
          m_20186_() + 1.4,
          m_20189_(),
          sound,
          SoundSource.HOSTILE,
          0.9f,
          0.95f + f_19796_.m_188501_() * 0.1f,
          false);
    }
  }

  @Override
  protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
    return switch (actorState()) {
      case RISE -> hold("rise");
      case LURCH -> loop("lurch");
      case STAND -> loop("stand");
      case HUG -> hold("hug");
      case COLLAPSE -> thenLoop("collapse", "slump");
      default -> loop("slump");
    };
  }

  float clockRate() {
    return clockRate;
  }

  /**
   * An animation clock that advances at the mascot's synced rate, so a rate of zero freezes the
   * animation mid-frame. Transitions and scare puppets always run at full rate.
   */
  private static final class BlackoutClock extends AnimationController<UsActor> {
    private final MascotEntity body;
    private double elapsed, last = -1;

    BlackoutClock(MascotEntity body, AnimationStateHandler<UsActor> handler) {
      super(body, "main", 4, handler);
      this.body = body;
    }

    @Override
    protected double adjustTick(double tick) {
      // A state change zeroes the accumulated clock and rebases last, so the new clip starts from
      // its first frame whatever the rate was.
      if (shouldResetTick) {
        shouldResetTick = false;
        elapsed = 0;
        last = tick;
        return 0; // a state change rewinds its clip
      }
      // The first call after construction has no previous tick and advances nothing; a tick that
      // goes backwards also advances nothing, so elapsed never decreases.
      double dt = last < 0 ? 0 : Math.max(0, tick - last);
      last = tick;
      // Blend transitions and scare puppets run at rate 1 so they finish even while the lights are
      // on and the synced rate is zero.
      double rate = animationState == State.TRANSITIONING ? 1
          : body.scarePuppet ? 1
              : body.clockRate();
      elapsed += dt * rate;
      return elapsed;
    }
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    float want = f_19804_.m_135370_(RATE);
    if (m_9236_().m_5776_()) {
      // Ease toward the wanted rate, but stop at once when it drops to zero.
      clockRate = want <= 0 ? 0 : Mth.m_14179_(0.35f, clockRate, want);
    }
    // Hold the facing while frozen; track it while moving.
    if (Float.isNaN(heldYaw)) heldYaw = m_146908_();
    // This runs on both sides, so client and server hold the same yaw while frozen and the body
    // does not visibly turn with the lights on.
    if (want <= 0) {
      lockYaw(heldYaw);
    } else {
      heldYaw = m_146908_();
    }
  }

  @Override
  public boolean m_6094_() {
    return false;
  }

  @Override
  public void m_7334_(Entity e) {}

  @Override
  protected void m_6138_() {}

  @Override
  public boolean m_6063_() {
    return false;
  }

  /** Only damage that bypasses invulnerability hurts; anything else just makes it squeak. */
  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    if (source.m_269533_(DamageTypeTags.f_268738_)) {
      return super.m_6469_(source, amount);
    }
    if (!m_9236_().m_5776_() && f_19802_ <= 0) {
      f_19802_ = 10;
      m_5496_(ModSounds.get("mascot.squeak"), 0.9f, 0.85f + f_19796_.m_188501_() * 0.2f);
    }
    return false;
  }

  @Nullable
  @Override
  protected SoundEvent m_7515_() {
    return null;
  }

  public static int wanted() {
    return 1;
  }

  public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
    if (owner.m_5833_()) {
      return false;
    }
    if (!level.m_6443_(MascotEntity.class, owner.m_20191_().m_82400_(FAR),
        other -> owner.m_20148_().equals(other.ownerId())).isEmpty()) {
      return false;
    }
    Spot s = slumpSpot(level, owner, 16, 40, r, 40, false);
    if (s == null) {
      return false;
    }
    MascotEntity e = ModEntities.MASCOT.get().m_20615_(level);
    if (e == null) {
      return false;
    }
    Vec3 c = Vec3.m_82539_(s.pos);
    e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, s.yaw, 0);
    e.lockYaw(s.yaw);
    e.heldYaw = s.yaw;
    e.setOwner(owner);
    e.m_6518_(level, level.m_6436_(s.pos), MobSpawnType.EVENT, null, null);
    e.setActorState(SLUMP);
    e.blinkIn = 160 + r.m_188503_(120);
    level.m_7967_(e);
    return true;
  }

  private record Spot(BlockPos pos, float yaw) {}

  /**
   * Looks for a standable spot with a machine at its back and open space in front, between min and
   * max blocks from the player. Unless wantSeen is set, the spot must be out of the player's sight;
   * with it set, the first two thirds of the tries aim ahead of the player and must be visible.
   */
  @Nullable
  private static Spot slumpSpot(ServerLevel level, ServerPlayer p, double min, double max, RandomSource r,
      int tries, boolean wantSeen) {
    Vec3 eye = p.m_146892_();
    Vec3 look = p.m_20252_(1.0f).m_82542_(1, 0, 1);
    // With the player looking straight up or down the flattened look vector is near zero and atan2
    // would be meaningless, so a random facing is used.
    double facing = look.m_82556_() < 0.0001 ? r.m_188500_() * Math.PI * 2
        : Math.atan2(look.f_82481_, look.f_82479_);
    for (int i = 0; i < tries; i++) {
      // With tries 24, the integer division gives 16, so tries 0 to 15 aim within about 0.8
      // radians either side of the facing and the last 8 aim anywhere.
      boolean ahead = wantSeen && i < tries * 2 / 3;
      double a = ahead ? facing + (r.m_188500_() - 0.5) * 1.6 : r.m_188500_() * Math.PI * 2;
      double d = min + r.m_188500_() * (max - min);
      int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
      int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
      for (int dy : DY) {
        BlockPos c = new BlockPos(x, Mth.m_14107_(p.m_20186_()) + dy, z);
        // The spot needs two blocks of open space above the standing block for the mascot's
        // height.
        if (!Transfer.standable(level, c) || !open(level, c.m_6630_(2))) continue;
        Direction back = machineBehind(level, c, r);
        if (back == null) continue;
        BlockPos front = c.m_121945_(back.m_122424_());
        // The tile in front of the back wall must be open two blocks high so the mascot has room
        // to rise and step out.
        if (!open(level, front) || !open(level, front.m_7494_())) continue;
        Vec3 at = Vec3.m_82539_(c);
        // Three heights are traced so that a spot counts as seen if the player can see its feet,
        // body or head.
        boolean seen = clear(level, eye, at.m_82520_(0, 0.5, 0), p)
            || clear(level, eye, at.m_82520_(0, 1.2, 0), p)
            || clear(level, eye, at.m_82520_(0, 2.0, 0), p);
        // Without wantSeen only unseen spots pass; with it, any spot passes on the random tries
        // but the aimed tries must be seen.
        if ((wantSeen || !seen) && (!ahead || seen)) {
          // The stored yaw faces away from the wall, into the open tile in front.
          return new Spot(c, back.m_122424_().m_122435_());
        }
      }
    }
    return null;
  }

  /** A horizontal side of c blocked two blocks high, starting from a random direction. */
  @Nullable
  private static Direction machineBehind(ServerLevel level, BlockPos c, RandomSource r) {
    int first = r.m_188503_(4);
    for (int k = 0; k < 4; k++) {
      // Masking with 3 wraps the index into the four horizontal 2D data values, so every side is
      // tried once from a random start.
      Direction d = Direction.m_122407_((first + k) & 3);
      BlockPos n = c.m_121945_(d);
      if (!open(level, n) && !open(level, n.m_7494_())) {
        return d;
      }
    }
    return null;
  }

  private static boolean open(ServerLevel level, BlockPos p) {
    return level.m_8055_(p).m_60812_(level, p).m_83281_();
  }

  @Override
  protected void m_8024_() {
    super.m_8024_();
    if (!(m_9236_() instanceof ServerLevel level)) return;
    ServerPlayer p = ownerPlayer();
    // Despawns when the owner is gone, in another level or beyond 96 blocks, so a mascot never
    // outlives or strays from its owner.
    if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > FAR * FAR) {
      m_146870_();
      return;
    }
    SetGenerator g = Sets.generator(level);
    // Also despawns below the layout's fall limit, or when the level has no set generator.
    if (g == null || m_20186_() < g.layout.fallLimit()) {
      m_146870_();
      return;
    }

    boolean dark = darkLeft > 0;

    // Sampled every tenth tick; only counts while the lights are on.
    if (f_19797_ % 10 == 0 && !dark && seenBy(p, 48, 0.6)) {
      lastSeen = f_19797_;
    }

    // Despawns after 6000 unseen ticks while over 24 blocks away, or after 36000 ticks of life
    // once unseen for 400.
    int unseen = f_19797_ - lastSeen;
    if ((unseen > 6000 && m_20280_(p) > 24 * 24) || (f_19797_ > 36000 && unseen > 400)) {
      m_146870_();
      return;
    }

    // lights runs before the rate is set so that the tick which ends or starts a blackout is
    // already reflected in the synced rate and in the state machine below.
    lights(level, p);
    dark = darkLeft > 0;
    float rate = dark ? 1f : 0f;
    // Writing only on a change avoids resyncing the same value every tick.
    if (f_19804_.m_135370_(RATE) != rate) f_19804_.m_135381_(RATE, rate);
    if (!dark) {
      // With the lights on it does not move at all.
      m_21573_().m_26573_();
      Vec3 dm0 = m_20184_();
      // Vertical speed is kept so the mascot still falls under gravity while frozen.
      m_20334_(0, dm0.f_82480_, 0);
      chatter(level, p);
      return;
    }
    // clock only advances in the dark, so every state duration is measured in blackout ticks and a
    // state pauses across lit stretches.
    clock++;

    switch (actorState()) {
      case RISE -> rising(p);
      case LURCH -> lurching(p);
      case STAND -> standing(p);
      case HUG -> hugging(level, p);
      case COLLAPSE -> {
        m_21573_().m_26573_();
        if (clock >= COLLAPSE_LEN) state(SLUMP);
      }
      default -> slumped(level, p);
    }
  }

  private void state(int s) {
    clock = 0;
    still = 0;
    setActorState(s);
  }

  /** Counts down to the next blackout, cuts the owner's lights and brings them back. Server-side. */
  private void lights(ServerLevel level, ServerPlayer p) {
    if (darkLeft > 0) {
      // The countdown that reaches zero restores the lights and sets the next blinkIn; nothing
      // else happens on that tick.
      if (--darkLeft == 0) lightsOn(p);
      return;
    }
    // The flicker plays TELL ticks before the lights go out.
    if (--blinkIn == TELL) {
      level.m_6263_(
          null,
          p.m_20185_(),
          p.m_20186_() + 4.5,
          p.m_20189_(),
          ModSounds.get("mascot.flicker"),
          SoundSource.AMBIENT,
          1.1f,
          0.95f + f_19796_.m_188501_() * 0.1f);
    }
    // When the blackout is deferred, blinkIn goes to 40, which is above TELL, so the flicker plays
    // again 16 ticks later before the next try.
    if (blinkIn > 0) return;
    if (
        !Transfer.isTransferring(p)
            && !p.m_5833_()
    ) {
      darkLeft = DARK;
      relocated = false;
      if (actorState() == SLUMP) clock = 0;
      // Creative players are not blinded, but the blackout and the chase still start.
      if (!p.m_7500_())
        p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0, false, false, false));
      level.m_6263_(
          null,
          p.m_20185_(),
          p.m_20186_() + 4.5,
          p.m_20189_(),
          ModSounds.get("mascot.out"),
          SoundSource.AMBIENT,
          1.3f,
          0.95f + f_19796_.m_188501_() * 0.1f);
    } else blinkIn = 40; // not now; try again shortly
  }

  private void lightsOn(ServerPlayer p) {
    m_21573_().m_26573_();
    // The closer it ended up, the sooner the next blackout.
    double d = horizontal(m_20182_(), p.m_20182_());
    // For example, a mascot ending 8 blocks away waits 90 to 129 ticks, one at 15 blocks waits 130
    // to 189, and one further out waits 180 to 259.
    blinkIn = d < 10 ? 90 + f_19796_.m_188503_(40)
        : d < WAKE ? 130 + f_19796_.m_188503_(60)
            : 180 + f_19796_.m_188503_(80);
  }

  /**
   * SLUMP: if the player is far away, move once per blackout to a visible spot near them; otherwise
   * rise once the player is within waking range.
   */
  private void slumped(ServerLevel level, ServerPlayer p) {
    m_21573_().m_26573_();

    double d = horizontal(m_20182_(), p.m_20182_());
    if (d > RELOCATE) {
      // The move happens on dark tick 3, once per blackout; a failed search still sets relocated,
      // so there is no second try until the next blackout.
      if (!relocated && clock == 3) {
        relocated = true;
        var spot = slumpSpot(level, p, 9, 16, f_19796_, 24, true);
        if (spot != null) {
          m_7678_(
              spot.pos.m_123341_() + .5,
              spot.pos.m_123342_(),
              spot.pos.m_123343_() + .5,
              spot.yaw,
              0);
          lockYaw(spot.yaw);
          heldYaw = spot.yaw;
          // Re-entering SLUMP resets clock to 0, so tick 3 is never hit again in this blackout.
          state(SLUMP);
        }
      }
      return;
    }
    // Having moved during this blackout, it stays put until the next one.
    if (relocated) return;

    // clock of at least 4 keeps it from rising on the opening ticks of a blackout.
    if (d <= WAKE && (catchable(p) && clock >= 4)) state(RISE);
  }

  private void rising(ServerPlayer p) {
    m_21573_().m_26573_();
    faceTowards(p.m_20182_(), 1.5f);
    if (clock >= RISE_LEN) state(LURCH);
  }

  /**
   * LURCH: path toward the player, start the hug once close enough, stand still when stuck and
   * collapse when the player gets away.
   */
  private void lurching(ServerPlayer p) {
    double d = horizontal(m_20182_(), p.m_20182_());
    if (!catchable(p) || d > GIVE_UP) {
      state(COLLAPSE);
      return;
    }
    // The vertical check keeps it from hugging a player on a ledge above or below.
    if (d < HUG_FROM && Math.abs(p.m_20186_() - m_20186_()) < 1.5) {
      startHug(p);
      return;
    }

    // Re-path every tenth tick or whenever the path is done.
    if (clock % 10 == 1 || m_21573_().m_26571_()) m_21573_().m_5624_(p, SPEED);
    if (movingHorizontally()) still = 0;
    else if (++still > 30) {
      state(STAND);
      return;
    }
  }

  /** STAND: face the player for a second, then lurch again. */
  private void standing(ServerPlayer p) {
    m_21573_().m_26573_();
    faceTowards(p.m_20182_(), 2f);
    if (clock >= 20) state(LURCH);
  }

  private void startHug(ServerPlayer p) {
    m_21573_().m_26573_();
    float toward = yawTo(m_20182_(), p.m_20182_());
    faceTowards(p.m_20182_(), 20.0f);
    heldYaw = toward;
    state(HUG);
  }

  /** HUG: keep facing the player for a while, then on tick CLOSE_AT catch them if they are in front and in reach. */
  private void hugging(ServerLevel level, ServerPlayer p) {
    m_21573_().m_26573_();
    // Turning stops at tick 27 so a player who sidesteps in the last ticks before CLOSE_AT can
    // leave the front arc.
    if (clock < 27) faceTowards(p.m_20182_(), 2.5f);
    if (clock == CLOSE_AT && catchable(p)) {
      Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0, p.m_20189_() - m_20189_());
      double h = to.m_82553_();
      Vec3 fwd = Vec3.m_82498_(0, m_146908_());
      // Within 0.6 blocks facing is not checked; further out the player must be within about 72
      // degrees of the facing, since the dot product must exceed 0.3.
      boolean inFront = h < 0.6 || fwd.m_82526_(to.m_82490_(1.0 / h)) > 0.3;
      if (h <= HUG_REACH && Math.abs(p.m_20186_() - m_20186_()) < 1.6 && inFront) {
        caught(level, p);
        return;
      }
    }
    if (clock >= HUG_LEN) state(COLLAPSE);
  }

  /** CAUGHT: tickets burst out, the player takes damage and, if they survive, gets the jumpscare. */
  private void caught(ServerLevel level, ServerPlayer p) {
    level.m_6263_(
        null,
        p.m_20185_(),
        p.m_20186_() + 1.0,
        p.m_20189_(),
        ModSounds.get("mascot.tickets"),
        SoundSource.HOSTILE,
        1.2f,
        1.0f);
    level.m_8767_(
        new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42516_)),
        p.m_20185_(),
        p.m_20186_() + 1.1,
        p.m_20189_(),
        40,
        0.4,
        0.5,
        0.4,
        0.15);
    p.m_21195_(MobEffects.f_19610_);
    UsDamage.hurt(p, UsDamage.WON, 6f, this);
    // A player killed by the damage gets no note or jumpscare.
    if (!p.m_6084_()) return;
    Notes.writeQuietly(p, LedgerData.of(p), "Subject was hugged by the Mascot. Every ticket in it was theirs.");
    Jumpscare.caught(p, this);
  }

  private void chatter(ServerLevel level, ServerPlayer p) {
    // Called only while the lights are on, so chatter counts down in lit ticks.
    if (--chatterIn > 0) return;
    chatterIn = 600 + f_19796_.m_188503_(800);
    if (actorState() == SLUMP && m_20280_(p) < 12 * 12) {
      level.m_6263_(
          null,
          m_20185_(),
          m_20186_() + .8,
          m_20189_(),
          ModSounds.get("mascot.tickets"),
          SoundSource.HOSTILE,
          .4f,
          .9f + f_19796_.m_188501_() * .2f);
    }
  }

  /** Eligible for pursuit or a catch. */
  private static boolean catchable(ServerPlayer p) {
    return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
  }

  private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
    return (
        level.m_45547_(
                new ClipContext(
                    from,
                    to,
                    ClipContext.Block.VISUAL,
                    ClipContext.Fluid.NONE,
                    viewer)))
            .m_6662_() == HitResult.Type.MISS;
  }

  private static double horizontal(Vec3 a, Vec3 b) {
    double dx = a.f_82479_ - b.f_82479_;
    double dz = a.f_82481_ - b.f_82481_;
    return Math.sqrt(dx * dx + dz * dz);
  }

  /** The yaw a body must hold to face `to` from `from` on the horizontal plane. */
  private static float yawTo(Vec3 from, Vec3 to) {
    // atan2 of dz over dx is converted to degrees; the minus 90 matches entity yaw, where 0 faces
    // positive z.
    return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.295776f) - 90;
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("BlinkIn", blinkIn);
    // A NaN held yaw is saved as the current yaw, so a load never reads back NaN.
    tag.m_128350_("HeldYaw", Float.isNaN(heldYaw) ? m_146908_() : heldYaw);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // At least 60 ticks before the next blackout after a load.
    blinkIn = Math.max(60, tag.m_128451_("BlinkIn"));
    heldYaw = tag.m_128441_("HeldYaw") ? tag.m_128457_("HeldYaw") : m_146908_();
    // Never resume in the middle of a blackout.
    darkLeft = 0;
    // Slumped or collapsing mascots come back slumped; anything else comes back standing.
    int s = actorState();
    // Passing through state also resets clock and still, so no mid-state timing carries across a
    // load.
    state(s != SLUMP && s != COLLAPSE ? STAND : SLUMP);
  }
}
