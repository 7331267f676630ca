/*
 * Drives a hostile actor that stands behind a balcony rail above its owner player and drops a
 * stair-block "seat" onto them. trySpawn places it at a rail spot out of the owner's sight. Each
 * server tick, m_8024_ then runs a small state machine. In PROWL it slides along the rail to stay
 * level with the player. In WATCH it waits, tosses scraps and smokes, and when the player stands
 * under the drop column it switches to LEAN. LEAN releases a falling block and moves to DROP, and
 * settle later returns it to WATCH. The fields out and mark hold the balcony face and standing
 * spot that every state reads. tickSeat follows the falling seat until it hits a player or lands.
 * Loading clears out and mark, so the rail is found again by refind.
 */
package com.taltanex.entity.gallery_god;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class GalleryGodEntity extends UsActor {

  /**
   * State codes passed to setActorState; both switches treat anything other than WATCH, LEAN or
   * DROP as PROWL.
   */
  public static final int PROWL  = 0, WATCH = 1, LEAN = 2, DROP = 3;
  private static final String[] ACTIONS = {"toss", "laugh"};

  /**
   * Used by railOut's fall check, by columnClear, by the dropAt position and by WATCH's trigger,
   * which accepts the player between 2 and 4 blocks out across the rail.
   */
  private static final int SEAT_OUT   = 3;      // seats are let go this far out from where he stands
  /**
   * LEAN timeline traced through leanTick: dust from tick 80, a creak at tick 98, and release at
   * tick 116 (80 + 36); DROP then lasts 96 ticks before settle.
   */
  private static final int LEAN_TICKS = 80;     // leaning before dust starts to sift down
  private static final int HOLD_TICKS = 36;     // further ticks until the seat is released
  private static final int DROP_TICKS = 96;
  /**
   * Scraps from litter appear 2.3 blocks out past the rail and 0.36 blocks to the side.
   */
  private static final double HAND_OUT = 2.3;

  /**
   * Compared squared against the squared distance to the owner, so beyond 80 blocks he removes
   * himself.
   */
  private static final double NEAR       = 80;  // furthest he may be from his owner
  private static final double SPAWN_MIN  = 16;
  private static final double SPAWN_MAX  = 40;
  /**
   * Vertical probe order for trySpawn: alternates up and down to ±4 around the owner's feet, then
   * only climbs to +12.
   */
  private static final int[]  DY = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, 6, 7, 8, 9, 10, 11, 12};

  @Nullable private Direction out;       // balcony face
  @Nullable private BlockPos mark;       // the spot he stands on behind the rail
  @Nullable private BlockPos goal;       // the spot he is prowling toward, or null
  @Nullable private BlockPos dropAt;     // where the seat is let go

  @Nullable private FallingBlockEntity seat;
  /**
   * Seat position on the previous tick; tickSeat joins it with the current box so a fast fall
   * cannot pass through a player between ticks.
   */
  private Vec3 seatLast = Vec3.f_82478_;
  private int seatTicks;

  /**
   * Tick count in f_19797_ units; more than 6000 ticks unseen outside LEAN and DROP removes him.
   */
  private int lastSeen;                  // last tick the owner could see him
  /**
   * Reset to zero on any tick where out and mark are known.
   */
  private int lost;                      // consecutive ticks with nowhere safe to be
  private int rest  = 100;               // ticks before he will drop again
  private int nextToss = 80;
  private int nextMutter = 200;
  private int nextSmoke  = 40;
  private int nextWhistle;
  /**
   * -1 means no litter is scheduled; otherwise the tick at which litter runs.
   */
  private int litterAt = -1;
  /**
   * Set by wantedMark and raises the path speed from 1.0 to 1.55.
   */
  private boolean hurry;

  public GalleryGodEntity(EntityType<? extends PathfinderMob> t, Level l) {
    super(t, l);
    m_274367_(1.0F);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.m_21552_()
      .m_22268_(Attributes.f_22276_, 60.0)
      .m_22268_(Attributes.f_22279_, 0.115)
      .m_22268_(Attributes.f_22277_, 48.0)
      .m_22268_(Attributes.f_22278_, 1.0);
  }

  /**
   * Empty, so movement and decisions come only from m_8024_ below.
   */
  @Override protected void m_8099_() {}

  @Override protected String animPrefix() { return "gallery_god"; }
  @Override protected String[] actions() { return ACTIONS; }

  @Override protected float maxBodyTurn() { return 3; }

  @Override protected double strideBlocksPerSecond() { return 0.75; }

  @Override protected double renderReach() { return 96.0; }

  @Override protected float m_6431_(Pose pose, EntityDimensions dims) {
    // Eye height is 82% of the entity height in every pose.
    return dims.f_20378_ * 0.82f;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    // Main loop controller; in DROP the transition length is 0, so the drop pose starts at once
    // instead of blending over 10 ticks.
    AnimationController<UsActor> main = new AnimationController<UsActor>(this, "main", 10, state -> {
      state.getController().setAnimationSpeed(1.0);
      state.getController().transitionLength(actorState() == DROP ? 0 : 10);
      return state.setAndContinue(animation(state));
    });
    main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
    controllers.add(main);

    // Always returns STOP, so this controller plays only the names from actions() when they are
    // triggered through action(name).
    AnimationController<UsActor> action = new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
    for (String a : actions()) action.triggerableAnim(a, once(a));
    action.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
    controllers.add(action);
  }

  private void keyframeSound(String id) {
    // Sound keyframe ids are parsed as resource locations; an unparseable or unregistered id, or a
    // silent entity, plays nothing, and the pitch is spread 0.97 to 1.03.
    ResourceLocation key = ResourceLocation.m_135820_(id);
    SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
    if (sound == null || m_20145_()) return;
    m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound, SoundSource.HOSTILE,
      1f, 0.97f + f_19796_.m_188501_() * 0.06f, false);
  }

  @Override
  protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
    // In the default branch the walk loop plays at gaitSpeed() only while moving horizontally;
    // otherwise idle.
    return switch (actorState()) {
      case WATCH  -> loop("peer");
      case LEAN   -> thenLoop("lean", "hold");
      case DROP   -> hold("drop");
      default -> {
        if (movingHorizontally()) {
          state.getController().setAnimationSpeed(gaitSpeed());
          yield loop("walk");
        }
        yield loop("idle");
      }
    };
  }

  // at most one per owner
  public static int wanted() { return 1; }

  public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
    // Refuses to spawn when the owner fails m_5833_, when there is no generator for the level, or
    // when one with this owner id is already within 128 blocks.
    if (owner.m_5833_() || Sets.generator(level) == null) return false;
    if (!level.m_6443_(GalleryGodEntity.class, owner.m_20191_().m_82400_(128.0),
        e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
    Vec3 eye = owner.m_146892_();
    Vec3 look = owner.m_20252_(1.0F);
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

    // Up to 20 random attempts, each starting 16 to 40 blocks away at a random angle and scanning
    // a line along x or z through that point.
    for (int i = 0; i < 20; i++) {
      double a = r.m_188500_() * Math.PI * 2;
      double d = SPAWN_MIN + r.m_188500_() * (SPAWN_MAX - SPAWN_MIN);
      int x0 = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
      int z0 = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
      boolean alongZ = r.m_188499_();

      for (int k = 0; k <= 40; k++) {
        // Offsets go 0, -1, 1, -2, 2 and so on; k = 39 gives -20 and k = 40 gives 20, so the line
        // spans ±20 blocks.
        int off = (k & 1) == 0 ? k / 2 : -((k + 1) / 2);
        int x = alongZ ? x0 : x0 + off;
        int z = alongZ ? z0 + off : z0;
        for (int dy : DY) {
          m.m_122178_(x, Mth.m_14107_(owner.m_20186_()) + dy, z);
          // Only loaded positions holding a rail are considered, and a rail counts only with a
          // valid standing spot beside it.
          if (!level.m_46749_(m) || !isRail(level.m_8055_(m))) continue;
          BlockPos found = standBehind(level, m.m_7949_());
          if (found == null) continue;
          Vec3 mid = Vec3.m_82539_(found).m_82520_(0, 1.5, 0);
          double flat = Math.sqrt(owner.m_20275_(mid.f_82479_, owner.m_20186_(), mid.f_82481_));
          // The flat distance is rechecked from the found spot because the line scan can drift up
          // to 20 blocks; 16 to 46 blocks is accepted.
          if (flat < SPAWN_MIN || flat > SPAWN_MAX + 6) continue;
          // Rejects spots inside the owner's view cone (dot above 0.35, roughly 70 degrees off the
          // look vector) that a visual ray reaches unobstructed, so he appears out of sight.
          if (look.m_82526_(mid.m_82546_(eye).m_82541_()) > 0.35 && clear(level, eye, mid, owner)) continue;
          Direction o = railOut(level, found);
          if (o == null) continue;

          var e = ModEntities.GALLERY_GOD.get().m_20615_(level);
          // A failed creation ends the whole search rather than trying the next spot.
          if (e == null) return false;
          e.m_7678_(found.m_123341_() + 0.5, found.m_123342_(), found.m_123343_() + 0.5, o.m_122435_(), 0.0F);
          e.out = o;
          e.mark = found;
          e.setOwner(owner);
          e.m_6518_(level, level.m_6436_(found), MobSpawnType.EVENT, null, null);
          e.setActorState(PROWL);
          e.lastSeen = 0;
          // First drop is possible 60 to 139 ticks after spawning.
          e.rest = 60 + r.m_188503_(80);
          level.m_7967_(e);
          return true;
        }
      }
    }
    return false;
  }

  // the spot beside a rail block from which that rail faces a drop
  @Nullable private static BlockPos standBehind(ServerLevel level, BlockPos rail) {
    // Tries each horizontal neighbour of the rail and keeps the first one whose outward face
    // points back through that rail.
    for (Direction d : Direction.Plane.HORIZONTAL) {
      BlockPos feet = rail.m_121945_(d);
      if (railOut(level, feet) == d.m_122424_()) return feet;
    }
    return null;
  }

  // anything you could lean a forearm on
  private static boolean isRail(BlockState s) {
    // Fences, iron bars and walls by class, plus two block tags.
    return s.m_60734_() instanceof FenceBlock
      || s.m_60734_() instanceof IronBarsBlock
      || s.m_60734_() instanceof WallBlock
      || s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13032_);
  }

  private static boolean open(ServerLevel level, BlockPos p) {
    // Open means loaded with an empty collision shape; unloaded positions count as blocked.
    return level.m_46749_(p) && level.m_8055_(p).m_60812_(level, p).m_83281_();
  }

  // the face handing onto a drop: standable here, a rail right in front,
  // open air out to where the seat is let go, and a deep fall below it
  @Nullable private static Direction railOut(ServerLevel level, BlockPos feet) {
    // Needs a standable spot with an open block two above. A direction qualifies when a rail is
    // directly in front, blocks 2 and 3 out (with the ones above and below them) are open, and the
    // column SEAT_OUT out falls at least four blocks. The first direction passing in
    // horizontal-plane order wins.
    if (!Transfer.standable(level, feet) || !open(level, feet.m_6630_(2))) return null;
    for (Direction d : Direction.Plane.HORIZONTAL) {
      BlockPos rail = feet.m_121945_(d);
      if (!isRail(level.m_8055_(rail))) continue;
      boolean ok = true;
      for (int k = 2; k <= 3 && ok; k++) {
        BlockPos c = feet.m_5484_(d, k);
        ok = open(level, c) && open(level, c.m_7495_()) && open(level, c.m_7494_());
      }
      if (!ok) continue;
      // straight down from where the seat is let go: at least four open blocks
      BlockPos col = feet.m_5484_(d, SEAT_OUT);
      int drop = 0;
      // Counts open blocks below the release column up to 14; a solid block at dy = 5 gives drop =
      // 4, which just passes.
      for (int dy = 1; dy <= 14 && open(level, col.m_6625_(dy)); dy++) drop++;
      if (drop >= 4) return d;
    }
    return null;
  }

  @Override
  protected void m_8024_() {
    super.m_8024_();
    if (!(m_9236_() instanceof ServerLevel level)) return;
    ServerPlayer p = ownerPlayer();
    // Losing the owner, changing level, straying past NEAR or losing the generator removes him on
    // the spot.
    if (p == null || p.m_9236_() != level || m_20280_(p) > NEAR * NEAR
        || Sets.generator(level) == null) { m_146870_(); return; }

    // The seat is tracked before the unseen and rail checks, so a seat already in flight is still
    // resolved.
    if (tickSeat(level)) return;

    // unseen by the owner for too long and not mid-drop: gone
    if (f_19797_ % 10 == 0 && seenBy(p, 48.0, 0.7)) lastSeen = f_19797_;
    if (f_19797_ - lastSeen > 6000 && actorState() != LEAN && actorState() != DROP) {
      m_146870_(); return;
    }

    // no rail on record: look for one nearby, give up after a while
    if (out == null || mark == null) {
      // Each failed search adds one; after 400 such ticks he is removed.
      if (!refind(level)) {
        if (++lost > 400) m_146870_();
        return;
      }
    }
    lost = 0;

    // Runs the scraps scheduled 18 ticks after a toss action, whatever state he is in by then.
    if (litterAt >= 0 && f_19797_ >= litterAt) { litterAt = -1; litter(level); }
    switch (actorState()) {
      case WATCH -> watchTick(level, p);
      case LEAN  -> leanTick(level, p);
      case DROP  -> dropTick(level, p);
      default    -> prowlTick(level, p);
    }
  }

  // wake beside a rail he has no record of: settle on whichever face hands onto a drop
  private boolean refind(ServerLevel level) {
    // Scans a 5×5×3 box around his feet and takes the first valid spot in dx, dz, dy order,
    // restarting in PROWL with that spot as the goal.
    BlockPos here = m_20183_();
    for (int dx = -2; dx <= 2; dx++)
      for (int dz = -2; dz <= 2; dz++)
        for (int dy = -1; dy <= 1; dy++) {
          BlockPos q = here.m_7918_(dx, dy, dz);
          Direction d = railOut(level, q);
          if (d == null) continue;
          out = d;
          mark = q;
          goal = q;
          setActorState(PROWL);
          return true;
        }
    return false;
  }

  private void prowlTick(ServerLevel level, ServerPlayer p) {
    // The target is recomputed every 10 ticks or when cleared; if wantedMark returns null he heads
    // for mark instead.
    if (stateTicks % 10 == 0 || goal == null) goal = wantedMark(level, p);
    BlockPos g = goal == null ? mark : goal;
    double gx = g.m_123341_() + 0.5, gz = g.m_123343_() + 0.5;
    double dx = gx - m_20185_(), dz = gz - m_20189_();
    double flat = Math.sqrt(dx * dx + dz * dz);

    if (flat > 0.9) {
      // Farther than 0.9 blocks: re-path every 20 ticks or when the path is done. If the path ends
      // with more than 3 blocks left, the goal is cleared every 40 ticks so it is recomputed.
      if (stateTicks % 20 == 0 || m_21573_().m_26571_())
        m_21573_().m_26519_(gx, g.m_123342_(), gz, hurry ? 1.55 : 1.0);
      if (stateTicks > 20 && m_21573_().m_26571_() && flat > 3 && stateTicks % 40 == 0) goal = null;
      return;
    }

    // Within 0.9 blocks, navigation stops and he slides at most 0.07 blocks per tick while turning
    // toward a point 6 blocks out past the rail.
    m_21573_().m_26573_();
    double step = Math.min(0.07, flat);
    if (flat > 0.02) m_6034_(m_20185_() + dx / flat * step, m_20186_(), m_20189_() + dz / flat * step);
    faceTowards(Vec3.m_82539_(g).m_82520_(out.m_122429_() * 6, 0, out.m_122431_() * 6), 3.0F);

    // arrived and facing out over the rail: settle in to watch
    if (flat <= 0.05 && Math.abs(Mth.m_14177_(m_146908_() - out.m_122435_())) < 6.0F) {
      mark = g;
      m_6034_(gx, m_20186_(), gz);
      lockYaw(out.m_122435_());
      setActorState(WATCH);
      // Whistles only toward a player below him and closer than 30 blocks, at most once per 1200
      // to 2399 ticks.
      if (f_19797_ >= nextWhistle && below(p) && p.m_20270_(this) < 30.0F) {
        nextWhistle = f_19797_ + 1200 + f_19796_.m_188503_(1200);
        level.m_6263_(null, m_20185_(), m_20188_(), m_20189_(),
          ModSounds.get("gallery_god.whistle"), SoundSource.HOSTILE, 1.4f, 0.95f + f_19796_.m_188501_() * 0.1f);
      }
    }
  }

  // the spot along the rail level with the player, as far as the rail keeps facing the same drop
  @Nullable private BlockPos wantedMark(ServerLevel level, ServerPlayer p) {
    // Projects the player's offset from mark onto the along-rail axis side. For example, 4.6
    // blocks gives want = 5, and the loop steps out at most five blocks.
    Direction o = out;
    BlockPos from = mark;
    if (o == null || from == null) return null;
    Direction side = o.m_122427_();
    double ax = p.m_20185_() - (from.m_123341_() + 0.5);
    double az = p.m_20189_() - (from.m_123343_() + 0.5);
    double along = ax * side.m_122429_() + az * side.m_122431_();
    int want = (int) Math.round(along);
    boolean upHere = Math.abs(p.m_20186_() - m_20186_()) < 1.6 && p.m_20270_(this) < 6.0F;
    // A player on his level within 6 blocks sends the target 10 blocks away on the opposite side.
    if (upHere) want = along > 0 ? -10 : 10;   // player is up here: back off along the rail
    BlockPos here = m_20183_();
    double hx = here.m_123341_() - from.m_123341_(), hz = here.m_123343_() - from.m_123343_();
    int at = (int) Math.round(hx * side.m_122429_() + hz * side.m_122431_());
    // Runs when backing off or when the target is more than 6 blocks from his current along-rail
    // position.
    hurry = upHere || Math.abs(want - at) > 6;

    // step out one block at a time while the rail still faces the same drop
    int dir = Integer.signum(want);
    BlockPos best = from;
    // Stops at the first spot whose face is not the same drop and returns the last good one; want
    // = 0 skips the loop and returns mark, and the reach is capped at 24 blocks.
    for (int k = 1; k <= Math.min(24, Math.abs(want)); k++) {
      BlockPos q = from.m_5484_(side, k * dir);
      if (railOut(level, q) != o) break;
      best = q;
    }
    return best;
  }

  private void watchTick(ServerLevel level, ServerPlayer p) {
    BlockPos m = mark;
    // Turns toward the outward yaw by at most 2 degrees per tick and holds still; drifting more
    // than 0.3 blocks from mark sends him back to PROWL.
    lockYaw(Mth.m_14148_(m_146908_(), out.m_122435_(), 2.0F));
    m_20256_(Vec3.f_82478_);
    if (horizontalDistToMark() > 0.3) { setActorState(PROWL); return; }
    if (rest > 0) rest--;

    // The remaining checks run every fifth tick; rest counts down every tick.
    if (stateTicks % 5 != 0) return;
    Direction side = out.m_122427_();
    double ax = p.m_20185_() - (m.m_123341_() + 0.5);
    double az = p.m_20189_() - (m.m_123343_() + 0.5);
    double along = ax * side.m_122429_() + az * side.m_122431_();
    double across = ax * out.m_122429_() + az * out.m_122431_();

    // the player moved off along the rail, or came up here: prowl again
    if ((Math.abs(along) > 1.6 && stateTicks > 40)
        || Math.abs(p.m_20186_() - m_20186_()) < 1.6 && p.m_20270_(this) < 6.0F) { setActorState(PROWL); return; }

    // A drop needs rest expired, a catchable player below within 0.9 along and 2 to 4 blocks out,
    // and open air from the release block down to the player's head.
    if (rest <= 0 && catchable(p) && Math.abs(along) < 0.9 && Math.abs(across - SEAT_OUT) < 1
        && below(p) && columnClear(level, p)) {
      // The release block is SEAT_OUT out and one down, matching the top of columnClear's column.
      dropAt = m.m_5484_(out, SEAT_OUT).m_7495_();
      lockYaw(out.m_122435_());
      setActorState(LEAN);
      level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(),
        ModSounds.get("gallery_god.creak"), SoundSource.HOSTILE, 1.3f, 0.85f);
      return;
    }

    // Tosses only at a player below him, within 10 blocks along and 0 to 14 blocks out, every 90
    // to 209 ticks.
    boolean near = below(p) && Math.abs(along) < 10 && across > 0 && across < 14;
    if (near && f_19797_ >= nextToss) {
      nextToss = f_19797_ + 90 + f_19796_.m_188503_(120);
      action("toss");
      litterAt = f_19797_ + 18;
    }
    if (f_19797_ >= nextMutter) {
      // Mutters every 260 to 559 ticks and smokes every 30 to 79 ticks, with smoke drawn 1.25
      // blocks out and 1.5 up.
      nextMutter = f_19797_ + 260 + f_19796_.m_188503_(300);
      level.m_6263_(null, m_20185_(), m_20188_(), m_20189_(),
        ModSounds.get("gallery_god.mutter"), SoundSource.HOSTILE, 0.9f, 0.94f + f_19796_.m_188501_() * 0.12f);
    }
    if (f_19797_ >= nextSmoke) {
      nextSmoke = f_19797_ + 30 + f_19796_.m_188503_(50);
      Vec3 pipe = m_20182_().m_82520_(out.m_122429_() * 1.25, 1.5, out.m_122431_() * 1.25);
      level.m_8767_(ParticleTypes.f_123762_, pipe.f_82479_, pipe.f_82480_, pipe.f_82481_, 2, 0.04, 0.05, 0.04, 0.005);
    }
  }

  // scraps dropped from his hand over the rail
  private void litter(ServerLevel level) {
    Direction side = out.m_122427_();
    Vec3 hand = m_20182_().m_82520_(
      out.m_122429_() * HAND_OUT - side.m_122429_() * 0.36, -0.3,
      out.m_122431_() * HAND_OUT - side.m_122431_() * 0.36);
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50041_.m_49966_()),
      hand.f_82479_, hand.f_82480_, hand.f_82481_, 7, 0.3, 0.1, 0.3, 0);
    level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42516_)),
      hand.f_82479_, hand.f_82480_, hand.f_82481_, 3, 0.15, 0.05, 0.15, 0.04);
    // About 45% of tosses add a second particle burst and play the peel sound instead of rustle.
    boolean peel = f_19796_.m_188501_() < 0.45f;
    if (peel) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50288_.m_49966_()),
      hand.f_82479_, hand.f_82480_, hand.f_82481_, 5, 0.25, 0.1, 0.25, 0);
    level.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, ModSounds.get(peel ? "gallery_god.peel" : "gallery_god.rustle"),
      SoundSource.HOSTILE, 0.9f, 0.92f + f_19796_.m_188501_() * 0.16f);
  }

  private void leanTick(ServerLevel level, ServerPlayer p) {
    lockYaw(out.m_122435_());
    m_20256_(Vec3.f_82478_);
    BlockPos at = dropAt;
    int t = stateTicks;
    // Without a release block he goes back to WATCH with 200 ticks of rest.
    if (at == null) { settle(200); return; }

    // once the lean is under way dust sifts down, with a creak shortly before release
    if (t >= LEAN_TICKS && t % 3 == 0) sift(level, at);
    if (t == LEAN_TICKS + 18)
      level.m_6263_(null, at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5,
        ModSounds.get("gallery_god.creak"), SoundSource.HOSTILE, 1.1f, 0.7f);

    if (t < LEAN_TICKS + HOLD_TICKS) return;
    // The seat spawns only if the release block is still open; the release sound and the switch to
    // DROP happen either way.
    if (open(level, at)) {
      // The stair block is set with out's opposite direction as its property.
      BlockState chair = Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, out.m_122424_());
      FallingBlockEntity fb = FallingBlockEntity.m_201971_(level, at, chair);
      fb.m_272001_();
      fb.f_31943_ = false;
      seat = fb;
      seatLast = fb.m_20182_();
      seatTicks = 0;
    }
    level.m_6263_(null, at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5,
      ModSounds.get("gallery_god.release"), SoundSource.HOSTILE, 1.2f, 1.0f);
    dropAt = null;
    setActorState(DROP);
  }

  // wood and velvet dust falling from the seat as it tilts forward
  private void sift(ServerLevel level, BlockPos at) {
    BlockParticleOption wood = new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50745_.m_49966_());
    BlockParticleOption plush = new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50104_.m_49966_());
    double x = at.m_123341_() + 0.5, z = at.m_123343_() + 0.5;
    level.m_8767_(f_19796_.m_188499_() ? wood : plush, x, at.m_123342_() + 0.05, z, 2, 0.18, 0.02, 0.18, 0);
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(at.m_123341_(), at.m_123342_() - 1, at.m_123343_());
    for (int k = 0; k < 12 && open(level, m); k += 2) {
      level.m_8767_(wood, x, m.m_123342_() + 0.5, z, 1, 0.1, 0.4, 0.1, 0);
      m.m_122184_(0, -2, 0);
    }
  }

  private void dropTick(ServerLevel level, ServerPlayer p) {
    lockYaw(out.m_122435_());
    m_20256_(Vec3.f_82478_);
    // After DROP_TICKS he rests 220 to 419 ticks before dropping again.
    if (stateTicks >= DROP_TICKS) settle(220 + f_19796_.m_188503_(200));
  }

  private void settle(int restFor) {
    rest = restFor;
    // Also pushes the next toss 60 to 139 ticks ahead.
    nextToss = f_19797_ + 60 + f_19796_.m_188503_(80);
    setActorState(WATCH);
  }

  // --- the seat itself ---

  // follows the falling seat; true when it caught someone and this tick should end
  private boolean tickSeat(ServerLevel level) {
    // landed is true when the seat is removed, when m_20096_ reports true, or after 80 ticks,
    // whichever comes first.
    FallingBlockEntity fb = seat;
    if (fb == null) return false;
    seatTicks++;
    Vec3 at = fb.m_20182_();
    AABB swept = fb.m_20191_().m_82400_(0.12)
      .m_82367_(new AABB(seatLast.f_82479_ - 0.5, seatLast.f_82480_, seatLast.f_82481_ - 0.5,
                         seatLast.f_82479_ + 0.5, seatLast.f_82480_ + 1, seatLast.f_82481_ + 0.5));
    seatLast = at;
    boolean landed = fb.m_213877_() || fb.m_20096_() || seatTicks > 80;

    // Checks every player in the level, not only the owner; a hit breaks the seat where it is.
    for (ServerPlayer pl : level.m_6907_()) {
      if (!catchable(pl) || !pl.m_20191_().m_82381_(swept)) continue;
      if (!fb.m_213877_()) fb.m_146870_();
      seat = null;
      smash(level, at);                      // it breaks where it hit
      // A non-owner caught while he remains lets the tick continue.
      if (caught(level, pl)) return true;
    }

    // The seat != null check keeps a seat that hit someone this tick from also counting as a miss.
    if (landed && seat != null) {
      seat = null;
      if (!fb.m_213877_()) fb.m_146870_();
      smash(level, at);   // missed: he laughs anyway
      action("laugh");
    }
    return false;
  }

  private void smash(ServerLevel level, Vec3 at) {
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50745_.m_49966_()),
      at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 40, 0.4, 0.3, 0.4, 0.15);
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50104_.m_49966_()),
      at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 18, 0.35, 0.25, 0.35, 0.1);
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50745_.m_49966_()),
      at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 10, 0.6, 0.5, 0.6, 0);
    level.m_6263_(null, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, ModSounds.get("gallery_god.crash"),
      SoundSource.HOSTILE, 1.8f, 0.92f + f_19796_.m_188501_() * 0.12f);
  }

  // true when this tick should stop: the owner was caught or he is gone
  private boolean caught(ServerLevel level, ServerPlayer pl) {
    level.m_6263_(null, m_20185_(), m_20188_(), m_20189_(),
      ModSounds.get("gallery_god.laugh"), SoundSource.HOSTILE, 1.4f, 0.9f);
    // Only the owner gets the ledger note; the jumpscare runs for any caught player.
    boolean mine = pl.m_20148_().equals(ownerId());
    if (mine) Notes.writeQuietly(pl, LedgerData.of(pl),
      "Subject stood under the balcony. Someone up in the gods had been holding a seat out over them for some time.");
    Jumpscare.caught(pl, this);
    return mine || m_213877_();
  }

  // --- gating and geometry ---

  private boolean below(ServerPlayer p) { return p.m_20186_() < m_20186_() - 2.5; }

  /**
   * Assumes mark is set, which m_8024_ ensures before WATCH runs.
   */
  private double horizontalDistToMark() {
    BlockPos m = mark;
    double dx = m.m_123341_() + 0.5 - m_20185_();
    double dz = m.m_123343_() + 0.5 - m_20189_();
    return Math.sqrt(dx * dx + dz * dz);
  }

  // open air from where the seat is let go all the way down to the player's head
  private boolean columnClear(ServerLevel level, ServerPlayer p) {
    // Checks from the release block down to, but not including, the block holding the player's
    // eye: an eye at y 64.6 gives head 64, so y 65 is the last checked.
    BlockPos top = mark.m_5484_(out, SEAT_OUT).m_7495_();
    int head = Mth.m_14107_(p.m_20188_());
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int y = top.m_123342_(); y > head; y--) {
      m.m_122178_(top.m_123341_(), y, top.m_123343_());
      if (!open(level, m)) return false;
    }
    return true;
  }

  private static boolean catchable(ServerPlayer p) {
    // Requires the player alive and failing both m_7500_ and m_5833_, and not mid-transfer.
    return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
  }

  private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
    // Visual block shapes only with fluids ignored; a MISS means nothing blocked the ray.
    ClipContext ctx = new ClipContext(from, to, ClipContext.Block.VISUAL,
      ClipContext.Fluid.NONE, viewer);
    return level.m_45547_(ctx).m_6662_() == HitResult.Type.MISS;
  }

  // nothing hurts him; the owner's hits only earn a laugh
  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    // Only damage carrying that tag reaches the normal handling; all other damage returns false
    // without effect.
    if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
    if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(ownerId())
        && m_9236_() instanceof ServerLevel sl) {
      // The owner's hits draw a laugh only in PROWL or WATCH, never mid-lean or mid-drop.
      if (actorState() == PROWL || actorState() == WATCH) {
        action("laugh");
        sl.m_6263_(null, m_20185_(), m_20188_(), m_20189_(),
          ModSounds.get("gallery_god.laugh"), SoundSource.HOSTILE, 1.2f, 1.05f);
      }
    }
    return false;
  }

  @Override
  public AABB m_6921_() {
    // The box is grown 3.6 horizontally and 1.6 vertically around the entity's own.
    return m_20191_().m_82377_(3.6, 1.6, 3.6);
  }

  @Override public boolean m_6094_() { return false; }
  @Override public void m_7334_(Entity e) {}
  @Override public boolean m_142535_(float distance, float mult, DamageSource source) { return false; }

  // only the rest timer is saved; the rail is found again after loading

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    // The rest countdown is the only saved field; state, rail and seat are not stored.
    tag.m_128405_("Rest", rest);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // Loaded rest is at least 100, so a missing tag, which reads as 0, still gives 100 ticks.
    rest = Math.max(100, tag.m_128451_("Rest"));
    // Clearing the rail record makes the next tick call refind; if nothing valid is near, the lost
    // counter removes him after 400 ticks.
    out = null;
    mark = null;
    goal = null;
    dropAt = null;
    setActorState(PROWL);
  }
}
