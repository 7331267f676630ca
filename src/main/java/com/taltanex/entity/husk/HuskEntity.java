package com.taltanex.entity.husk;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Corn Rows threat. It paces a row over from its owner, keeping a row of corn between them,
 * listens when the Subject stands still and rises to peer over the corn. At a crossing of rows it
 * may part the corn and come through, then stalk and grab. Losing the Subject sends it back to
 * pacing. Only fire destroys it.
 */
public class HuskEntity extends UsActor {

  // ===== Actor states =====
  /** Pacing the next row over. */
  public static final int PACE = 0;
  /** Stopped; listening. */
  public static final int LISTEN = 1;
  /** Risen to look over the corn at the Subject. */
  public static final int PEER = 2;
  /** Sunk back down into the corn. */
  public static final int SINK = 3;
  /** Parting the corn toward where the Subject stood. */
  public static final int PART = 4;
  /** Coming through the corn. */
  public static final int CUT = 5;
  /** In contact — walking up on the Subject. Ends in a catch or a sight-loss. */
  public static final int STALK = 6;
  /** Lost the Subject — hold still, then go back to the pace. */
  public static final int LOST = 7;
  /** The taking. */
  public static final int GRAB = 8;

  /** Vertical offsets tried when looking for standable ground. */
  private static final int[] DY = { 0, 1, -1, 2, -2, 3, -3 };

  // ===== Pace =====
  private static final double PACE_STRIDE = 2.8;
  private static final double CUT_STRIDE = 2.8;
  private static final double STALK_STRIDE = 3.6;
  private static final double CUT_STEP = 0.14;
  private static final double STALK_SPEED = 0.83;
  private static final double MAX_STEP = 0.32;
  private static final double REACH = 1.9;
  private static final double REACH_HITS = 2.6;
  private static final int GRAB_AT = 12;
  private static final int PART_TICKS = 32;
  private static final int RISE_TICKS = 72;
  private static final double CROSSING_CHANCE = 0.45;

  // ===== The pacing reads =====
  private Vec3 lastP = Vec3.f_82478_;
  private Vec3 pVel = Vec3.f_82478_;
  private double pSpeed;
  private int stillTicks;
  private int movingTicks;
  private boolean axisX = true;
  private int side = 1;
  /** The lateral at which a full row of corn separates husk from Subject; NaN = must re-find it. */
  private double rowLat = Double.NaN;
  /** The lot's true floor, read off the Subject. Set at spawn; carried across the save. */
  private int floorY = Integer.MIN_VALUE;
  /** Tick at which a pending stop to listen happens. -1 = none pending. */
  private int haltAt = -1;
  private int holdUntil;
  private boolean wasAtCrossing;
  private int pacedTicks;
  private int nextCut = 600;
  private int lookedTicks;
  private int unseenRun;
  private int lostSight;
  private int lastClose;
  private boolean noted;
  @Nullable
  private Vec3 cutTarget;

  public HuskEntity(EntityType<? extends PathfinderMob> type, Level level) {
    super(type, level);
    this.m_274367_(1.0F); // steps up full blocks
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.m_21552_()
        .m_22268_(Attributes.f_22276_, 30.0)
        .m_22268_(Attributes.f_22279_, 0.3)
        .m_22268_(Attributes.f_22277_, 48.0)
        .m_22268_(Attributes.f_22278_, 1.0);
  }

  protected void m_8099_() {
    // Only floating; the state machine below does the rest.
    this.f_21345_.m_25352_(0, new FloatGoal(this));
  }

  // ===== Animation glue =====

  @Override
  protected String animPrefix() {
    return "husk";
  }

  @Override
  protected float maxBodyTurn() {
    return 6.0F; // a stiff, dragging frame
  }

  @Override
  protected int headLagTicks() {
    return 4;
  }

  @Override
  protected double strideBlocksPerSecond() {
    return switch (actorState()) {
      case CUT -> CUT_STRIDE;
      case STALK -> STALK_STRIDE;
      default -> PACE_STRIDE;
    };
  }

  @Override
  protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
    return switch (actorState()) {
      case PACE -> {
        if (!movingHorizontally()) yield loop("listen");
        state.getController().setAnimationSpeed(gaitSpeed());
        yield loop("pace");
      }
      case SINK -> thenLoop("sink", "listen");
      case LISTEN -> thenLoop("halt", "listen");
      case PEER -> thenLoop("rise", "peer");
      case PART -> thenLoop("part", "cut");
      case CUT -> {
        if (movingHorizontally()) state.getController().setAnimationSpeed(gaitSpeed());
        yield thenLoop("part", "cut");
      }
      case STALK -> {
        if (!movingHorizontally()) yield loop("idle");
        state.getController().setAnimationSpeed(gaitSpeed());
        yield loop("stalk");
      }
      case GRAB -> hold("grab");
      default -> loop("idle");
    };
  }

  /** How many husks a player should have. */
  public static int wanted() {
    return 1;
  }

  /** Places one husk out of the owner's sight, 16 to 40 blocks away, facing the owner. Only in the
   *  corn rows set, and only if the owner has none nearby. Returns true if one was placed. */
  public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
    if (owner.m_5833_()) return false;
    var info = Sets.of(level.m_46472_());
    if (info == null || !"corn_rows".equals(info.id)) return false;
    // Only one husk per owner is allowed within 96 blocks.
    if (!level.m_6443_(HuskEntity.class, owner.m_20191_().m_82400_(96.0), e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
    HuskEntity e = ModEntities.HUSK.get().m_20615_(level);
    if (e == null) return false;
    Vec3 eye = owner.m_146892_();
    for (int i = 0; i < 24; i++) {
      // Distance is uniform from 16 to 40 blocks, with up to 24 tries.
      double a = r.m_188500_() * Math.PI * 2.0, d = 16.0 + r.m_188500_() * 24.0;
      BlockPos at = ground(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
          Mth.m_14107_(owner.m_20186_()), Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
      if (at == null) continue;
      Vec3 c = Vec3.m_82539_(at);
      e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, 0, 0);
      // The husk is placed before the check because hiddenFrom traces from its own position.
      if (!e.hiddenFrom(eye, c)) continue; // only where the owner cannot see it
      float toward = yawTo(c, owner.m_20182_());
      e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, toward, 0);
      e.lockYaw(toward);
      e.setOwner(owner); // owner set before the entity is added, so its first tick already has it
      e.floorY = at.m_123342_();
      e.lastP = owner.m_20182_();
      e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
      e.setActorState(PACE);
      level.m_7967_(e);
      return true;
    }
    return false;
  }

  // ===== Tick: the state machine =====

  @Override
  protected void m_8024_() {
    super.m_8024_();
    if (!(m_9236_() instanceof ServerLevel level)) return;
    ServerPlayer p = ownerPlayer();
    // 6400 is the squared distance, 80 blocks.
    if (p == null || p.m_9236_() != level || m_20280_(p) > 6400D) {
      m_146870_(); // the field belongs to the one player; cross dimensions or 80m out and it is gone
      return;
    }
    watch(p);
    // Gone after a minute without coming within 12 blocks of the Subject, or, once old, as soon
    // as it is out of sight.
    if (horizontalDistance(m_20182_(), p.m_20182_()) < 12.0) lastClose = f_19797_;
    // lastClose updates while within 12 blocks, so 1200 ticks is a minute out of range. After
    // 14400 ticks it also checks once a second for being out of sight.
    if (f_19797_ - lastClose > 1200 || (f_19797_ > 14400 && f_19797_ % 20 == 0 && hiddenFrom(p.m_146892_(), m_20182_()))) {
      m_146870_();
      return;
    }
    if (p.m_5833_()) { ghost(true); return; } // spectators see nothing

    // The grab out-prioritises every other state: once the husk is close and clear, it means to take
    // you. Not while already grabbing or parting the corn.
    int s = actorState();
    // The grab check runs on even ticks only; states other than GRAB and PART can all be
    // interrupted by it, including pacing and peering.
    if (s != GRAB && s != PART && f_19797_ % 2 == 0) {
      double d = horizontalDistance(m_20182_(), p.m_20182_());
      // Both the vertical limit of 2.2 and a clear eye-to-eye line are needed, so corn or a floor
      // between them prevents the grab.
      if (d <= REACH && Math.abs(p.m_20186_() - m_20186_()) < 2.2 && hasClearLine(m_146892_(), p.m_146892_())) {
        grab(level, p);
        return;
      }
    }
    switch (s) {
      case PACE -> paceTick(level, p);
      case LISTEN -> listenTick(level, p);
      case PEER -> peerTick(level, p);
      case SINK -> sinkTick(level, p);
      case PART -> partTick(level, p);
      case CUT -> cutTick(level, p);
      case STALK -> stalkTick(level, p);
      case GRAB -> grabTick(level, p);
      default -> lostTick(level, p);
    }
  }

  // ===== The two reads =====

  private void watch(ServerPlayer p) {
    Vec3 now = p.m_20182_();
    Vec3 d = new Vec3(now.f_82479_ - lastP.f_82479_, 0, now.f_82481_ - lastP.f_82481_);
    if (d.m_82556_() > 4) d = Vec3.f_82478_; // a teleport is not movement
    lastP = now;
    // Smoothed velocity: each tick keeps 0.6 of the old and adds 0.4 of the new step. pSpeed is
    // blocks per second, so a steady 0.1 per tick step settles at 2.0 and the 0.8 threshold sits
    // near 0.04 per tick.
    pVel = pVel.m_82490_(0.6).m_82549_(d.m_82490_(0.4));
    pSpeed = pVel.m_82553_() * 20D;
    if (pSpeed > 0.8) {
      movingTicks++;
      stillTicks = 0;
      double ax = Math.abs(pVel.f_82479_), az = Math.abs(pVel.f_82481_);
      // A sideways share over 1.4 times the forward share flips the row axis and forgets rowLat,
      // so the next pace tick re-finds the row; side only flips when the husk is more than 0.8 off
      // the new axis, else the old side stands.
      if ((axisX && az > ax * 1.4) || (!axisX && ax > az * 1.4)) { // direction change: re-sync the row
        axisX = !axisX;
        rowLat = Double.NaN;
        double perp = axisX ? m_20189_() - p.m_20189_() : m_20185_() - p.m_20185_();
        side = Math.abs(perp) > 0.8 ? (perp > 0 ? 1 : -1) : side;
      }
    } else {
      stillTicks++;
      movingTicks = 0;
    }
    // The floor only follows the Subject within three blocks of the current floor, so a jump onto
    // a roof or a fall into a pit does not carry the husk with it.
    if (p.m_20096_() && (floorY == Integer.MIN_VALUE || Math.abs(p.m_146904_() - floorY) <= 3)) floorY = p.m_146904_();
  }

  // ===== PACE: the far row =====

  private void paceTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    pacedTicks++;
    if (f_19797_ % 10 == 0 || Double.isNaN(rowLat)) {
      double lat = rowBeside(level, p, side);
      if (Double.isNaN(lat) && f_19797_ % 40 == 0) lat = rowBeside(level, p, -side); // now and then try the other side
      if (!Double.isNaN(lat)) {
        // Side is re-read from where the found row lies, so trying the other side and succeeding
        // also switches the husk to it.
        side = (lat - (axisX ? p.m_20189_() : p.m_20185_())) > 0 ? 1 : -1; // hold the side that separates us
        rowLat = lat;
      }
    }
    // Keep level with the Subject along the row while closing in on the row's lateral.
    double lat = Double.isNaN(rowLat) ? (axisX ? m_20189_() : m_20185_()) : rowLat;
    Vec3 want = axisX ? new Vec3(p.m_20185_(), 0, lat) : new Vec3(lat, 0, p.m_20189_());
    Vec3 err = new Vec3(want.f_82479_ - m_20185_(), 0, want.f_82481_ - m_20189_());
    Vec3 along = axisX ? new Vec3(pVel.f_82479_, 0, 0) : new Vec3(0, 0, pVel.f_82481_);
    Vec3 step = along.m_82549_(err.m_82490_(0.12));
    double far = err.m_82553_();
    // Steps are capped per tick: 0.25 when more than 8 blocks from its spot, MAX_STEP otherwise.
    // The along-row share copies the Subject's smoothed velocity, so a steady walk is matched
    // without lag.
    double cap = far > 8 ? 0.25 : MAX_STEP; // a little slower while far off its spot
    if (step.m_82553_() > cap) step = step.m_82541_().m_82490_(cap);
    // Tiny steps snap to the shared zero vector; the identity checks below test against that same
    // instance, so any other zero-length vector would count as moving.
    if (step.m_82556_() < 1e-5) step = Vec3.f_82478_;
    Vec3 next = new Vec3(m_20185_() + step.f_82479_, floorY, m_20189_() + step.f_82481_);

    // While hidden, it holds a few ticks rather than step into the Subject's sight.
    Vec3 eye = p.m_146892_();
    if (f_19797_ % 2 == 0) {
      // The look-ahead is three steps past the next position; if that spot can be seen while the
      // current one is hidden, the husk waits ten ticks before trying again.
      if (step == Vec3.f_82478_) ; // already standing still — nothing to check
      else if (f_19797_ >= holdUntil && hiddenFrom(eye, m_20182_()) && !hiddenFrom(eye, next.m_82549_(step.m_82490_(3))))
        holdUntil = f_19797_ + 10; // would cross into sight: hold a few ticks instead
    }
    if (f_19797_ < holdUntil) step = Vec3.f_82478_;

    if (step != Vec3.f_82478_) {
      m_6034_(m_20185_() + step.f_82479_, floorY, m_20189_() + step.f_82481_);
      faceTowards(m_20182_().m_82549_(along.m_82556_() > 1e-4 ? along.m_82541_() : step.m_82541_()), 8F);
    } else if (floorY != Mth.m_14107_(m_20186_())) {
      m_6034_(m_20185_(), floorY, m_20189_());
    }

    if (step != Vec3.f_82478_ && f_19796_.m_188503_(16) == 0 && solidAt(level, BlockPos.m_274561_(m_20185_(), floorY + 1, m_20189_())))
      hay(level, BlockPos.m_274561_(m_20185_(), floorY + 1, m_20189_()), 3); // a stand of corn thrashes where it passes

    // Once the Subject stands still, it stops a moment later and listens.
    if (stillTicks >= 6 && haltAt < 0) haltAt = f_19797_ + 8 + f_19796_.m_188503_(8);
    if (stillTicks == 0) haltAt = -1;
    if (haltAt >= 0 && f_19797_ >= haltAt) {
      haltAt = -1;
      setActorState(LISTEN);
      return;
    }

    if (f_19797_ % 5 == 0) {
      boolean at = crossing(level, p);
      // Parting needs a fresh arrival at a crossing, because wasAtCrossing must have been false on
      // the previous five-tick check. It also needs 400 paced ticks since the last loss, the cut
      // clock passed, the Subject within 7 blocks, and then a 45% roll.
      if (at && !wasAtCrossing && pacedTicks > 400 && f_19797_ >= nextCut
          && horizontalDistance(m_20182_(), p.m_20182_()) < 7.0 && f_19796_.m_188500_() < CROSSING_CHANCE)
        part(level, p);
      wasAtCrossing = at;
    }
  }

  // ===== LISTEN =====

  private void listenTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    if (movingTicks >= 3) { setActorState(PACE); return; } // you moved on: back to pacing
    if (stateTicks >= 80 && horizontalDistance(m_20182_(), p.m_20182_()) < 12.0) {
      lookedTicks = 0;
      setActorState(PEER);
      return;
    }
  }

  // ===== PEER: held gaze, rewarded for breaking it early =====

  private void peerTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    faceTowards(p.m_20182_(), 2.5F);
    f_20885_ = f_20883_; // the head stays with the body
    if (movingTicks >= 3) { setActorState(SINK); return; } // you kept walking: it settles back into the corn
    if (stateTicks >= RISE_TICKS && f_19797_ % 2 == 0) {
      // The point tested is the husk's position raised 3.15, the risen head. Cone 0.93 is the dot
      // product of the Subject's view and the direction to it, roughly 21 degrees off centre,
      // within 40 blocks with a clear line.
      if (looksAt(p, m_20182_().m_82520_(0, 3.15, 0), 40, 0.93)) {
        // Checked every other tick, so 16 means eight checks in a row, about 0.8 s of unbroken
        // gaze. Any miss starts the count over.
        lookedTicks += 2;
        if (lookedTicks >= 16) { setActorState(SINK); return; } // looked at long enough: it sinks
      } else lookedTicks = 0; // a clean turn-away resets the hold
    }
    // After 360 ticks peering it parts anyway; part() moves the state on, so this fires once.
    if (stateTicks > 360) part(level, p); // left peering too long, it comes through
  }

  // ===== SINK =====

  private void sinkTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    if (movingTicks >= 3 && stateTicks >= 24) { setActorState(PACE); return; }
    if (stillTicks > 0 && stateTicks >= 240) {
      lookedTicks = 0;
      setActorState(PEER); // you held still in the rows: it rises to peer again
      return;
    }
  }

  // ===== PART: the commitment =====

  private void part(ServerLevel level, ServerPlayer p) {
    cutTarget = new Vec3(p.m_20185_(), floorY, p.m_20189_());
    // The next cut waits 600 to 999 ticks from now.
    nextCut = f_19797_ + 600 + f_19796_.m_188503_(400);
    lockYaw(yawTo(m_20182_(), cutTarget));
    setActorState(PART);
    // The ledger line is written only once per husk, and the flag is saved, so a reload does not
    // repeat it.
    if (!noted) {
      noted = true;
      Notes.writeQuietly(p, LedgerData.of(p), "Subject heard something come through the rows toward them.");
    }
  }

  private void partTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    if (cutTarget == null) { setActorState(PACE); return; }
    faceTowards(cutTarget, 6F);
    // With the check at 8 == 6, the first thrash comes on tick 6 and then every 8 ticks until
    // PART_TICKS.
    if (stateTicks % 8 == 6) { // thrash the first corn in its path
      BlockPos wall = firstWall(level, m_20182_(), cutTarget);
      if (wall != null) hay(level, wall, 10);
    }
    if (stateTicks >= PART_TICKS) setActorState(CUT);
  }

  // ===== CUT: the race =====

  private void cutTick(ServerLevel level, ServerPlayer p) {
    ghost(true);
    if (cutTarget == null) { setActorState(LOST); return; }
    Vec3 to = new Vec3(cutTarget.f_82479_ - m_20185_(), 0, cutTarget.f_82481_ - m_20189_());
    double d = to.m_82553_();
    // Inside means solid at body height or at the floor block.
    boolean inside = solidAt(level, BlockPos.m_274561_(m_20185_(), floorY + 1, m_20189_()))
        || solidAt(level, BlockPos.m_274561_(m_20185_(), floorY, m_20189_()));
    if (d > 0.4) {
      // Small fixed steps straight at the target, turning toward it gradually.
      Vec3 step = to.m_82490_(Math.min(CUT_STEP, d) / d);
      m_6034_(m_20185_() + step.f_82479_, floorY, m_20189_() + step.f_82481_);
      lockYaw(Mth.m_14148_(m_146908_(), yawTo(m_20182_(), cutTarget), 6F));
    }
    if (inside && stateTicks % 3 == 0)
      hay(level, BlockPos.m_274561_(m_20185_(), floorY + 1, m_20189_()), 6); // it comes through thrashing
    // Through once out of the corn and either at the target or, after a second, in clear sight of
    // the Subject; after eight seconds any exit from the corn will do.
    boolean through = !inside && (d <= 0.4 || (stateTicks > 20 && hasClearLine(m_146892_(), p.m_146892_())));
    // After 160 ticks any position out of the corn ends the cut even if not standable. Still
    // inside at 400 ticks, it is removed.
    if ((through && Transfer.standable(level, m_20183_())) || (stateTicks > 160 && !inside)) {
      ghost(false);
      lostSight = 0;
      setActorState(STALK);
    } else if (stateTicks > 400) m_146870_(); // bogged: remove it
  }

  // ===== STALK: in contact =====

  private void stalkTick(ServerLevel level, ServerPlayer p) {
    ghost(false);
    double d = m_20270_(p);
    if (f_19797_ % 10 == 0 || m_21573_().m_26571_())
      m_21573_().m_5624_(p, STALK_SPEED);
    if (f_19797_ % 5 == 0)
      lostSight = hasClearLine(m_146892_(), p.m_146892_()) ? 0 : lostSight + 5;
    // The stalk also ends after 220 ticks, or when the Subject is more than 20 blocks off.
    if (d > 20D || lostSight > 60 || stateTicks > 220) {
      m_21573_().m_26573_();
      setActorState(LOST);
    }
  }

  // ===== LOST: back to the pace =====

  private void lostTick(ServerLevel level, ServerPlayer p) {
    ghost(false);
    m_21573_().m_26573_();
    if (f_19797_ % 2 == 0)
      unseenRun = hiddenFrom(p.m_146892_(), m_20182_()) ? unseenRun + 2 : 0;
    if (unseenRun >= 20 || stateTicks > 200) { // a second unseen, or ten seconds at most
      unseenRun = 0;
      // The husk's own position becomes the floor, since STALK walked it with physics and it may
      // have left the old level.
      floorY = m_146904_();
      rowLat = Double.NaN;
      pacedTicks = 0;
      // Marking the crossing as seen means the next crossing check cannot count as a fresh
      // arrival.
      wasAtCrossing = true; // don't part-spam the row it just lost you in
      cutTarget = null;
      setActorState(PACE);
    }
  }

  // ===== GRAB: the catch =====

  private void grab(ServerLevel level, ServerPlayer p) {
    m_21573_().m_26573_();
    lockYaw(yawTo(m_20182_(), p.m_20182_()));
    setActorState(GRAB);
  }

  private void grabTick(ServerLevel level, ServerPlayer p) {
    m_21573_().m_26573_();
    m_20334_(0, m_20184_().f_82480_, 0); // stand still while the hands come up
    // The hit is judged only on tick GRAB_AT, with a longer reach than the trigger, so a Subject
    // who backs off a little is still caught.
    if (stateTicks == GRAB_AT) {
      double d = horizontalDistance(m_20182_(), p.m_20182_());
      if (catchable(p) && d <= REACH_HITS && Math.abs(p.m_20186_() - m_20186_()) < 2.2
          && hasClearLine(m_146892_(), p.m_146892_())) {
        level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), ModSounds.get("husk.catch"), SoundSource.HOSTILE, 1, 1);
        Notes.writeQuietly(p, LedgerData.of(p), "Subject was taken in the rows. The Husk had them.");
        UsDamage.hurt(p, UsDamage.HOLLOWED, 3F, this);
        if (p.m_6084_()) Jumpscare.caught(p, this);
        return;
      }
    }
    // With no catch, the grab ends 22 ticks after the strike window.
    if (stateTicks >= GRAB_AT + 22) {
      lostSight = 0;
      setActorState(horizontalDistance(m_20182_(), p.m_20182_()) < 14.0 ? STALK : LOST); // missed but close: keep after them
    }
  }

  /** Alive, not in creative or spectator mode, and not mid-transfer. */
  private static boolean catchable(ServerPlayer p) {
    return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
  }

  // ===== Combat: fire is the only thing that ends it. =====

  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    // Damage that bypasses invulnerability goes through normally; fire kills outright, and
    // everything else is ignored.
    if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
    if (source.m_269533_(DamageTypeTags.f_268745_)
        && m_9236_() instanceof ServerLevel sl && m_6084_()) {
      // A burst of particles and hay, then it is gone.
      sl.m_8767_(ParticleTypes.f_123744_,
          m_20185_(), m_20186_() + 1.6, m_20189_(), 40, 0.35, 0.9, 0.35, 0.02);
      sl.m_8767_(ParticleTypes.f_123755_,
          m_20185_(), m_20186_() + 2.2, m_20189_(), 24, 0.35, 0.8, 0.35, 0.03);
      hay(sl, m_20183_().m_7494_(), 20);
      sl.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(), ModSounds.get("husk.burn"),
          SoundSource.HOSTILE, 1.4F, 1F);
      ServerPlayer p = ownerPlayer();
      if (p != null) Notes.writeQuietly(p, LedgerData.of(p), "The Husk went up all at once. Dry as anything.");
      m_146870_(); // disintegrates immediately — hay doesn't smolder
    }
    return false; // any other damage does nothing
  }

  public boolean m_6094_() {
    return false;
  }

  protected void m_7324_(Entity e) {
    // A husk pushes nothing.
  }

  // ===== Locomotion / ghosting =====

  /** No-clip toggle: ghosted, the husk passes through the corn, ignores gravity and keeps no
   *  velocity, moving only where its own tick places it. */
  private void ghost(boolean on) {
    if (on) {
      // Path and velocity are cleared once when entering ghost mode; the velocity is also zeroed
      // every ghosted tick.
      if (!f_19794_) {
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
      }
      f_19794_ = true;
      m_20242_(true);
      m_20256_(Vec3.f_82478_);
    } else if (f_19794_) {
      f_19794_ = false;
      m_20242_(false);
    }
  }

  // ===== Queries =====

  /** Looking out from the Subject toward {@code side}, the lateral of the open row beyond the first
   *  single-block row of corn, or NaN if none is found within four blocks or the corn is thicker. */
  private double rowBeside(ServerLevel level, ServerPlayer p, int s) {
    int px = p.m_146903_(), pz = p.m_146907_();
    int y = floorY + 1;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int k = 1; k <= 4; k++) { // look up to four blocks out for the first corn
      int x = axisX ? px : px + s * k, z = axisX ? pz + s * k : pz;
      if (!solidAt(level, m.m_122178_(x, y, z))) continue;
      // Corn one block thick is required: a second solid block behind the first returns NaN. If
      // the block beyond that is open too, the husk walks two out, in the middle of a wider gap;
      // otherwise it walks the single open lane.
      int x1 = axisX ? px : x + s, z1 = axisX ? z + s : pz;
      int x2 = axisX ? px : x + 2 * s, z2 = axisX ? z + 2 * s : pz;
      if (solidAt(level, m.m_122178_(x1, y, z1))) return Double.NaN;
      boolean wide = !solidAt(level, m.m_122178_(x2, y, z2));
      // The +0.5 centres the lateral in the block column.
      int c = axisX ? (wide ? z2 : z1) : (wide ? x2 : x1);
      return c + 0.5;
    }
    return Double.NaN;
  }

  /** A crossing of rows: at least three of the four directions open for four blocks. */
  private static boolean crossing(ServerLevel level, ServerPlayer p) {
    BlockPos at = p.m_20183_();
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    int open = 0;
    for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
      boolean clear = true;
      for (int k = 1; k <= 4 && clear; k++)
        clear = !solidAt(level, m.m_122178_(at.m_123341_() + d[0] * k, at.m_123342_() + 1, at.m_123343_() + d[1] * k))
            && !solidAt(level, m.m_122178_(at.m_123341_() + d[0] * k, at.m_123342_(), at.m_123343_() + d[1] * k));
      if (clear) open++;
    }
    return open >= 3;
  }

  /** The first solid block along a ray at body level — where a part has to thrash the corn. */
  @Nullable
  private BlockPos firstWall(ServerLevel level, Vec3 from, Vec3 to) {
    Vec3 d = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
    double len = d.m_82553_();
    if (len < 0.5) return null;
    d = d.m_82490_(1 / len);
    for (double t = 0.5; t < len; t += 0.5) {
      BlockPos b = BlockPos.m_274561_(from.f_82479_ + d.f_82479_ * t, floorY + 1, from.f_82481_ + d.f_82481_ * t);
      if (solidAt(level, b)) return b;
    }
    return null;
  }

  private static boolean solidAt(ServerLevel level, BlockPos b) {
    // Unloaded blocks count as solid, so rays and crossing checks stop at chunk edges instead of
    // seeing open ground.
    if (!level.m_46749_(b)) return true;
    return !level.m_8055_(b).m_60812_(level, b).m_83281_();
  }

  private static void hay(ServerLevel level, BlockPos b, int n) {
    // Block particles of the block there, falling back to hay where unloaded or air.
    BlockState s = level.m_46749_(b) ? level.m_8055_(b) : Blocks.f_50335_.m_49966_();
    if (s.m_60795_()) s = Blocks.f_50335_.m_49966_();
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, s),
        b.m_123341_() + 0.5, b.m_123342_() + 0.6, b.m_123343_() + 0.5, n, 0.45, 0.6, 0.45, 0.05);
  }

  private boolean hiddenFrom(Vec3 eye, Vec3 c) {
    // Hidden only if both sample heights, 1.0 and 2.3 above the feet, are blocked.
    return !hasClearLine(eye, c.m_82520_(0, 1.0, 0)) && !hasClearLine(eye, c.m_82520_(0, 2.3, 0));
  }

  private boolean looksAt(ServerPlayer p, Vec3 point, double maxDist, double cone) {
    Vec3 eye = p.m_146892_();
    Vec3 to = point.m_82546_(eye);
    double d = to.m_82553_();
    // Too far or at the eye itself counts as not looked at, which also avoids dividing by zero.
    if (d > maxDist || d < 1e-3) return false;
    return p.m_20252_(1).m_82526_(to.m_82490_(1 / d)) >= cone && hasClearLine(eye, point);
  }

  @Nullable
  private static BlockPos ground(ServerLevel level, int x, int y, int z) {
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    // Offsets go nearest first, alternating up and down, so the closest standable height within
    // three wins.
    for (int dy : DY) {
      m.m_122178_(x, y + dy, z);
      if (Transfer.standable(level, m)) return m.m_7949_();
    }
    return null;
  }

  private static double horizontalDistance(Vec3 a, Vec3 b) {
    double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
    return Math.sqrt(dx * dx + dz * dz);
  }

  private static float yawTo(Vec3 from, Vec3 to) {
    // atan2 in degrees minus 90 matches the game's yaw, where 0 faces +Z.
    return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * (180F / (float) Math.PI)) - 90F;
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("FloorY", floorY);
    tag.m_128379_("Noted", noted);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // Saves without the floor fall back to the block height of the husk.
    floorY = tag.m_128441_("FloorY") ? tag.m_128451_("FloorY") : m_146904_();
    noted = tag.m_128471_("Noted");
    // Reload resets the cut clock to 400 ticks and returns to pacing, dropping any cut in
    // progress.
    nextCut = 400; // a reload starts the cut clock afresh
    cutTarget = null;
    setActorState(PACE);
  }
}
