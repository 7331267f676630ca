package com.taltanex.entity.stand_in;

import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.entity.misc.TapeMarkEntity;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A posed likeness that never walks. It has no goals and ignores motion; it only teleports from
 * tape mark to tape mark toward its owner's bed, and in rehearsal it strikes a player who comes
 * too close.
 */
public class StandInEntity extends UsActor {

  public static final String[] POSES = { "stand", "sneak", "mine", "sit", "look_down", "reach", "lie" };

  /**
   * Actor states; schedule advances only POSED, the bed checks only count BEDSIDE, and only
   * REHEARSAL ticks toward a strike.
   */
  public static final int POSED = 0;      // placed, advancing along its marks
  public static final int BEDSIDE = 1;    // at the bed, and waiting there
  public static final int REHEARSAL = 2;  // strikes its owner when close
  public static final int HUB = 3;

  /**
   * Synced so the client picks the matching "pose_" loop; the stored value is always an index into
   * POSES.
   */
  private static final EntityDataAccessor<Integer> POSE_ID =
      SynchedEntityData.m_135353_(StandInEntity.class, EntityDataSerializers.f_135028_);

  private static final String[] ACTIONS = { "strike", "settle" };

  private int markIndex;     // the last tape mark it reached
  private int markCount;     // segments on the line to the bed
  @Nullable
  private BlockPos origin;   // where it was placed: a cut tape sends it back here

  private long lastAdvanceDay = -1L;
  private int strikeIn = -1;
  private boolean struck;

  public StandInEntity(EntityType<? extends PathfinderMob> type, Level level) {
    super(type, level);
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.m_21552_()
        .m_22268_(Attributes.f_22276_, 24.0)
        .m_22268_(Attributes.f_22279_, 0.0)
        .m_22268_(Attributes.f_22278_, 1.0);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    this.f_19804_.m_135372_(POSE_ID, POSED);
  }

  public void setPoseId(int id) {
    // Clamped so a bad saved or passed id can never index past POSES in mainAnimation.
    this.f_19804_.m_135381_(POSE_ID, Mth.m_14045_(id, 0, POSES.length - 1));
  }

  public int poseId() {
    return this.f_19804_.m_135370_(POSE_ID);
  }

  @Override
  protected String animPrefix() {
    return "stand_in";
  }

  @Override
  protected String[] actions() {
    return ACTIONS;
  }

  @Override
  protected float maxBodyTurn() {
    // It does not walk, so the body never turns on its own.
    return 0.0F;
  }

  @Override
  protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
    return loop("pose_" + POSES[poseId()]);
  }

  @Override
  public boolean m_6094_() {
    // Cannot be pushed.
    return false;
  }

  @Override
  protected void m_8099_() {
    // No goals and no targeting.
  }

  @Override
  public void m_7023_(Vec3 motion) {
    // Any motion is replaced by zero, so gravity, knockback and pathing never move it; only
    // teleports do.
    super.m_7023_(Vec3.f_82478_);
  }

  // ----- posing ----------------------------------------------------------------

  /**
   * Picks a pose at random, weighted by what the ledger records of the player's habits.
   */
  public static int poseFor(PlayerLedger ledger, Random rng) {
    // Each weight grows with a recorded habit and is capped, so no pose can crowd out the rest
    // entirely.
    int mining = ledger.tunnelHeight.size();
    int building = ledger.placed / 50;
    int[] weights = {
        3,                        // stand
        2 + ledger.lookBacks / 10,// sneak
        Math.min(8, mining),      // mine
        2,                        // sit
        2 + Math.min(4, building),// look_down
        1,                        // reach
        0                         // lie: never rolled
    };
    // With every weight fixed above zero except lie, the total is at least 8, so lie (weight 0) is
    // never picked here.
    int total = 0;
    for (int w : weights) {
      total += w;
    }
    // The max guards nextInt against a zero bound; e.g. weights 3,2,5,2,4,1,0 give total 17 and
    // roll 0..16.
    int roll = rng.nextInt(Math.max(1, total));
    for (int i = 0; i < weights.length; i++) {
      roll -= weights[i];
      if (roll < 0) {
        return i;
      }
    }
    // Unreachable while roll is below the total; returns index 0, the stand pose.
    return POSED;
  }

  // ----- the schedule ----------------------------------------------------------

  /**
   * Places a stand-in near the player's bed if there is none, otherwise moves each of the player's
   * stand-ins one mark closer to the bed, at most once a day and late at night. It does not walk;
   * it teleports.
   */
  public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
    ServerLevel level = player.m_284548_();
    // Nothing happens without a recorded bed in a loaded chunk.
    if (ledger.bed == null || !level.m_46749_(ledger.bed)) {
      return;
    }
    List<StandInEntity> mine = level.m_6443_(StandInEntity.class,
        new AABB(ledger.bed).m_82400_(96.0),
        s -> player.m_20148_().equals(s.ownerId()));

    // A day is 24000 ticks; t at or above 18000 is the last quarter of it, late night.
    long day = level.m_46468_() / 24000L;
    long t = level.m_46468_() % 24000L;

    if (mine.isEmpty()) {
      // A 1-in-400 chance per call, and at most one placement per three-day span.
      if (ledger.hasObserved("stand_in_placed", Long.toString(day / 3)) == false
          && player.m_217043_().m_188503_(400) == 0
          && place(level, player, ledger)) {
        ledger.observe("stand_in_placed", Long.toString(day / 3));
      }
      return;
    }
    for (StandInEntity s : mine) {
      if (s.actorState() != POSED || t < 18000L || s.lastAdvanceDay == day) {
        continue;
      }
      // Only move while the player is asleep, far away, or not looking at it.
      boolean unseen = player.m_5803_() || player.m_20270_(s) > 32.0F || !s.seenBy(player, 64.0, 0.2);
      if (!unseen) {
        continue;
      }
      // Recorded before advance, so a blocked advance still uses up the day.
      s.lastAdvanceDay = day;
      s.advance(level, player, ledger);
    }
  }

  private static boolean place(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
    // A fresh Random seeded from the level's random, passed on to poseFor.
    Random rng = new Random(level.f_46441_.m_188505_());
    for (int attempt = 0; attempt < 16; attempt++) {
      double angle = rng.nextDouble() * Math.PI * 2.0;
      // Ring of 24 to 40 blocks around the bed, tried up to 16 times.
      double dist = 24.0 + rng.nextDouble() * 16.0;
      int x = Mth.m_14107_(ledger.bed.m_123341_() + Math.cos(angle) * dist);
      int z = Mth.m_14107_(ledger.bed.m_123343_() + Math.sin(angle) * dist);
      BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
      // Needs a loaded, solid floor that the player did not place.
      if (!level.m_46749_(top) || !level.m_8055_(top.m_7495_()).m_280296_()
          || ChunkSafety.isPlayerPlaced(level, top.m_7495_())) {
        continue;
      }
      StandInEntity s = ModEntities.STAND_IN.get().m_20615_(level);
      // Creation failed; further attempts would fail the same way.
      if (s == null) {
        return false;
      }
      s.setOwner(player);
      s.m_7678_(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5, 0, 0);
      s.faceTowards(Vec3.m_82512_(ledger.bed), 360.0F);
      // Only appear where the player cannot see it.
      if (!s.seenBy(player, 128.0, 0.3)) {
        s.m_6518_(level, level.m_6436_(top), MobSpawnType.EVENT, null, null);
        s.setPoseId(poseFor(ledger, rng));
        s.origin = top;
        s.setActorState(POSED);
        level.m_7967_(s);
        // Marks are laid after the entity is added, so their standIn id points to a live entity.
        s.layMarks(level, top, ledger.bed);
        Notes.writeQuietly(player, ledger,
            "Placed a likeness " + Math.round(dist) + " blocks from the bed. Marks laid.");
        return true;
      }
    }
    return false;
  }

  /**
   * Lays tape marks about every four blocks along the straight line to the bed, each on the
   * nearest standing spot in its column.
   */
  private void layMarks(ServerLevel level, BlockPos from, BlockPos bed) {
    Vec3 start = Vec3.m_82539_(from);
    Vec3 end = Vec3.m_82539_(bed);
    double len = start.m_82554_(end);
    // At least 2 segments, so a short line still has one mark; e.g. 34 blocks gives n=8 and marks
    // 1 to 7.
    int n = Math.max(2, (int) (len / 4.0));
    this.markCount = n;
    this.markIndex = 0;
    // Index 0 is the start and n the bed itself; neither gets a mark.
    for (int i = 1; i < n; i++) {
      Vec3 at = start.m_165921_(end, (double) i / n);
      BlockPos column = BlockPos.m_274446_(at);
      BlockPos floor = groundNear(level, column);
      if (floor == null) {
        continue; // a gap in the line is acceptable; a floating mark is not
      }
      TapeMarkEntity m = ModEntities.TAPE_MARK.get().m_20615_(level);
      if (m != null) {
        m.standIn = this.m_20148_();
        m.index = i;
        m.m_7678_(floor.m_123341_() + 0.5, floor.m_123342_() + 0.01, floor.m_123343_() + 0.5,
            this.f_19796_.m_188501_() * 360.0F, 0.0F);
        level.m_7967_(m);
      }
    }
  }

  @Nullable
  private static BlockPos groundNear(ServerLevel level, BlockPos pos) {
    // Searches 3 above to 6 below, top first, for two free blocks over a solid one.
    for (int dy = 3; dy >= -6; dy--) {
      BlockPos at = pos.m_6630_(dy);
      if (level.m_8055_(at).m_60795_() && level.m_8055_(at.m_7494_()).m_60795_()
          && level.m_8055_(at.m_7495_()).m_280296_()) {
        return at;
      }
    }
    return null;
  }

  /**
   * One mark's worth of movement. Teleports to the next mark; if no mark remains, to a spot beside
   * the bed, where it waits. Stays put if the target is protected by a lantern.
   */
  private void advance(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
    List<TapeMarkEntity> marks = level.m_6443_(TapeMarkEntity.class,
        m_20191_().m_82400_(80.0),
        mark -> this.m_20148_().equals(mark.standIn));
    // Sorted so the first index past markIndex is the nearest mark still ahead; skipped indices
    // from gaps are fine.
    marks.sort(Comparator.comparingInt(mark -> mark.index));
    TapeMarkEntity next = null;
    for (TapeMarkEntity m : marks) {
      if (m.index > markIndex) {
        next = m;
        break;
      }
    }
    boolean bedside = false;
    Vec3 target;
    // No mark left ahead, so the next step is beside the bed.
    if (next == null) {
      BlockPos side = bedside(level, ledger.bed);
      if (side == null) {
        return; // no bed there, or no free spot beside it
      }
      target = Vec3.m_82539_(side);
      bedside = true;
    } else {
      target = next.m_20182_();
    }
    BlockPos tp = BlockPos.m_274446_(target);
    // A lantern at the target halts movement entirely; it will retry on a later night.
    if (StillLanternBlock.protectedHere(level, tp)) {
      return;
    }
    this.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, this.m_146908_(), 0.0F);
    if (next != null) {
      markIndex = next.index;
      // Discarding the reached mark means only marks ahead remain for later searches.
      next.m_146870_(); // the road behind it is gone
    }
    faceTowards(Vec3.m_82512_(ledger.bed), 360.0F);
    // Index 4 is look_down in POSES.
    setPoseId(bedside ? 4 : poseFor(ledger, new Random(this.f_19796_.m_188505_()))); // look_down
    if (player.m_20270_(this) < 24.0F) {
      level.m_5594_(null, m_20183_(), ModSounds.get("stand_in.creak"), SoundSource.HOSTILE,
          0.9F, 0.8F + this.f_19796_.m_188501_() * 0.2F);
    }
    if (bedside) {
      setActorState(BEDSIDE);
      Notes.write(player, ledger, "Stand-In: at the bed. Tonight it takes your place.");
    }
  }

  /** A free spot beside or past the head of the bed, or null if it is no bed or nothing is free. */
  @Nullable
  private static BlockPos bedside(ServerLevel level, BlockPos bed) {
    BlockState state = level.m_8055_(bed);
    if (!(state.m_60734_() instanceof BedBlock)) {
      return null;
    }
    Direction facing = state.m_61143_(BedBlock.f_54117_);
    // The foot half is turned into the head by stepping toward the facing direction.
    BlockPos head = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? bed : bed.m_121945_(facing);
    // Tries both sides of the head first, then the block past it; the spot needs two free blocks.
    for (Direction dir : new Direction[] { facing.m_122427_(), facing.m_122428_(), facing }) {
      if (level.m_8055_(head.m_121945_(dir)).m_60795_()
          && level.m_8055_(head.m_121945_(dir).m_7494_()).m_60795_()) {
        return head.m_121945_(dir);
      }
    }
    return null;
  }

  // ----- strike ----------------------------------------------------------------

  /** A cut mark sends its stand-in back to where it was placed, unless it already waits at the bed. */
  public static void onMarkCut(TapeMarkEntity mark) {
    if (!(mark.m_9236_() instanceof ServerLevel level) || mark.standIn == null) {
      return;
    }
    if (level.m_8791_(mark.standIn) instanceof StandInEntity s && s.origin != null
        && s.actorState() != BEDSIDE) {
      s.m_7678_(s.origin.m_123341_() + 0.5, s.origin.m_123342_(), s.origin.m_123343_() + 0.5,
          s.m_146908_(), 0.0F);
      s.markIndex = 0;
    }
  }

  // ----- director seam ---------------------------------------------------------

  /** True if one of the owner's stand-ins is waiting beside this bed. */
  public static boolean watchingBed(ServerLevel level, BlockPos bed, UUID owner) {
    return !level.m_6443_(StandInEntity.class, new AABB(bed).m_82400_(3.0),
        s -> s.actorState() == BEDSIDE && owner.equals(s.ownerId())).isEmpty();
  }

  /** Moves it to a spot with a fresh pose and resets its strike. */
  public void stepTo(Vec3 at, PlayerLedger ledger) {
    this.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, this.m_146908_(), 0.0F);
    setPoseId(poseFor(ledger, new Random(this.f_19796_.m_188505_())));
    // Clears both so the next approach can wind up a fresh strike.
    this.struck = false;
    this.strikeIn = -1;
  }

  @Override
  protected void m_8024_() {
    super.m_8024_();
    if (!(this.m_9236_() instanceof ServerLevel level) || actorState() != REHEARSAL) {
      return;
    }
    ServerPlayer player = ownerPlayer();
    if (player == null || player.m_9236_() != level) {
      return;
    }
    // Strike lands 30 ticks after wind-up and only if the owner is still within 2.6 blocks; struck
    // is set either way.
    if (strikeIn > 0 && --strikeIn == 0) {
      if (m_20270_(player) < 2.6) {
        action("strike");
        level.m_5594_(null, m_20183_(), ModSounds.get("stand_in.strike"), SoundSource.HOSTILE, 1.3F, 1.0F);
        UsDamage.hurt(player, UsDamage.STAND_IN, 6.0F, this);
      }
      this.struck = true;
    }
    // struck stops further strikes until stepTo resets it.
    if (!struck && strikeIn < 0 && m_20270_(player) < 2.0) {
      // Wind up a strike 30 ticks out; a director sting adds a click.
      strikeIn = 30;
      faceTowards(player.m_20182_(), 360.0F);
      level.m_5594_(null, m_20183_(), ModSounds.get("stand_in.creak"), SoundSource.HOSTILE, 1.2F, 0.7F);
      if (Director.sting(player)) {
        level.m_5594_(null, m_20183_(), ModSounds.get("stand_in.click"), SoundSource.HOSTILE, 1.0F, 0.6F);
      }
    }
  }

  // ----- persistence -----------------------------------------------------------

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("Pose", poseId());
    tag.m_128405_("Mark", markIndex);
    tag.m_128405_("MarkCount", markCount);
    // Saved so a reload cannot let it advance twice the same day.
    tag.m_128356_("LastAdvance", lastAdvanceDay);
    if (origin != null) {
      tag.m_128356_("Origin", origin.m_121878_());
    }
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    setPoseId(tag.m_128451_("Pose"));
    markIndex = tag.m_128451_("Mark");
    markCount = tag.m_128451_("MarkCount");
    lastAdvanceDay = tag.m_128454_("LastAdvance");
    if (tag.m_128441_("Origin")) {
      // Origin is optional; without it a cut mark has no effect.
      origin = BlockPos.m_122022_(tag.m_128454_("Origin"));
    }
  }

  /** Spawns a posed stand-in owned by the player at a spot, in the given actor state. */
  public static StandInEntity spawnPosed(ServerLevel level, ServerPlayer owner, Vec3 at, int state) {
    // Unlike place, no null check on creation and no marks are laid, so it has no line to follow.
    StandInEntity s = ModEntities.STAND_IN.get().m_20615_(level);
    s.setOwner(owner);
    s.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner.m_217043_().m_188501_() * 360.0F, 0.0F);
    s.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.EVENT, null, null);
    s.setPoseId(poseFor(LedgerData.of(owner), new Random(level.f_46441_.m_188505_())));
    s.setActorState(state);
    level.m_7967_(s);
    return s;
  }
}
