/*
 * Runs one owner-bound actor as a tick-driven state machine. The server-side AI tick first checks
 * whether she should vanish, then dispatches on the synced actor state to one handler per phase.
 * Strikes pile up in sitting and strike() each time she notices the owner. The third strike leads
 * through RISE, an interpolated STEP_DOWN and HUNT. A hunt ends in a REACH grab, a LOOM over a
 * seated owner, or a RETURN that interpolates her back into the chair through STEP_UP and SETTLE.
 * trySpawn places her by scanning for a stair chair with a slab table. Of her fields only chair,
 * step, back and strikes are saved, and loading restarts her in SIT or RETURN.
 */
package com.taltanex.entity.grandmother;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;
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

/**
 * The grandmother. She sits in a chair at a table. Each time the owner comes
 * near without sitting down she insists; the third time she gets up and hunts
 * them until they are caught, sit down, or get away, and then she goes back to
 * her chair.
 */
public class GrandmotherEntity extends UsActor {

	/**
	 * These are the actor-state values; mainAnimation, maxBodyTurn, seatedState and the
	 * server-tick switch each dispatch on them, so a new state needs a case in each.
	 */
	public static final int SIT = 0, WATCH = 1, INSIST = 2, INSIST_HARD = 3, RISE = 4, STEP_DOWN = 5, HUNT = 6,
			REACH = 7, LOOM = 8, RETURN = 9, STEP_UP = 10, SETTLE = 11;

	/**
	 * A synced flag so the client-side animation can choose walk_low; only updateHeadroom writes
	 * it.
	 */
	private static final EntityDataAccessor<Boolean> LOW = SynchedEntityData.m_135353_(GrandmotherEntity.class,
			EntityDataSerializers.f_135035_);

	/**
	 * Navigation speed multipliers. UNSEEN (0.99) is faster than SEEN (0.81), so she closes in
	 * quicker while the owner is not looking; HOME is used when the player is seated and on the
	 * way back.
	 */
	private static final double SEEN_MOD = 0.81;
	private static final double UNSEEN_MOD = 0.99;
	private static final double HOME_MOD = 0.66;
	/**
	 * NOTICE is a horizontal radius in blocks; REACH_START is the hunt distance that starts a
	 * lunge, and REACH_HOLD is the widest distance at which a grab still lands.
	 */
	private static final double NOTICE = 6.5;
	private static final double REACH_START = 2.6;
	private static final double REACH_HOLD = 3.0;

	/**
	 * State lengths and cue points in ticks, compared with stateTicks. REACH_FROM..REACH_TO is the
	 * grab window, ticks 16 to 19 inclusive.
	 */
	private static final int INSIST_LEN = 52;
	private static final int HARD_LEN = 68;
	private static final int RISE_LEN = 100;
	private static final int STEP_LEN = 22;
	private static final int REACH_LEN = 34;
	private static final int SETTLE_LEN = 84;
	private static final int VOICE_AT = 18;
	private static final int HARD_VOICE_AT = 20;
	private static final int REACH_FROM = 16;
	private static final int REACH_TO = 19;

	/** Ticks after a strike before she will strike again. */
	private static final int AGAIN = 160;
	/** Shorter wait when the player had gone away and came back. */
	private static final int RETURNED = 60;
	/** The slow forgiving: ticks away before one strike is dropped. */
	private static final int FORGIVE = 1200;
	/** Distance walked between footstep sounds. */
	private static final double STEP_LEN_BLOCKS = 1.3;

	/**
	 * When null, the server tick removes her, and seatPos falls back to her own block.
	 */
	@Nullable
	private BlockPos chair;
	/** Where she stands when she steps down from the chair. */
	@Nullable
	private BlockPos step;
	/**
	 * The stair's facing, taken as the chair's back; only horizontal values are kept on load.
	 */
	private Direction back = Direction.NORTH;
	/**
	 * Always derived from back: the yaw of its opposite direction.
	 */
	private float seatYaw;

	/**
	 * Counts toward the rise on the third; loading clamps it to 0..2, so a loaded entity never
	 * rises without a fresh strike.
	 */
	private int strikes;
	/**
	 * Starts far in the past, so the first notice strikes at once: at tick 0, since = 10000, which
	 * is at least AGAIN.
	 */
	private int lastStrike = -10_000;
	/**
	 * Consecutive sitting ticks without notice; reset on notice and after each forgiven strike.
	 */
	private int awayTicks;
	/** How long nobody has been looking at her. */
	private int unseen;
	/**
	 * Grows by 5 at each fifth-tick check that finds no clear line to the player; more than 400
	 * ends the hunt.
	 */
	private int lostTicks;
	/**
	 * Consecutive path failures while hunting, or total failures on a return; more than 6 ends the
	 * hunt or lets her snap home.
	 */
	private int failedPaths;
	/**
	 * Countdown for LOOM, set just before entering it.
	 */
	private int loomFor;
	/**
	 * Keeps the walk animation on for 5 ticks after she stops moving, so it does not flicker
	 * between steps.
	 */
	private int walkHold;
	/**
	 * Starts low so the first hit counts; hits within 20 ticks of a counted one are ignored.
	 */
	private int lastHit = -100;
	/**
	 * Starts true so a first meeting after a strike can use the shorter RETURNED wait.
	 */
	private boolean wasAway = true;
	/**
	 * Cached result of notices, refreshed every fifth tick in sitting and at the end of insisting.
	 */
	private boolean inZone;
	/** Whether the owner could see her at the last check. */
	private boolean seenNow;
	/**
	 * The start point for the step interpolation; set before STEP_DOWN and STEP_UP.
	 */
	private Vec3 stepFrom = Vec3.f_82478_;
	/**
	 * Horizontal distance since the last footstep sound.
	 */
	private double walked;

	public GrandmotherEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		this.m_274367_(1.0F);
		// The look control's per-tick method is emptied so the head angles set by aim, rest and
		// faceTowards are not overwritten.
		this.f_21365_ = new LookControl(this) {
			@Override
			public void m_8128_() {
			}
		};
		// Lets ground paths pass through doors, which the OpenDoorGoal then opens.
		if (this.m_21573_() instanceof GroundPathNavigation ground) {
			ground.m_26477_(true);
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		// The 0.25 base movement speed is what the SEEN, UNSEEN and HOME multipliers scale.
		return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 80.0D).m_22268_(Attributes.f_22279_, 0.25D)
				.m_22268_(Attributes.f_22277_, 64.0D).m_22268_(Attributes.f_22278_, 1.0D);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(LOW, false);
	}

	@Override
	protected void m_8099_() {
		// Only floating and door goals are registered; all other behaviour comes from the state
		// machine in the server tick.
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(1, new OpenDoorGoal(this, false));
	}

	@Override
	protected BodyRotationControl m_7560_() {
		// Body yaw is pinned to the entity's yaw every tick instead of easing toward the head, so
		// only code that sets yaw turns her body.
		return new BodyRotationControl(this) {
			@Override
			public void m_8121_() {
				GrandmotherEntity.this.f_20883_ = GrandmotherEntity.this.m_146908_();
			}
		};
	}

	@Override
	protected String animPrefix() {
		return "grandmother";
	}

	@Override
	protected float maxBodyTurn() {
		int s = actorState();
		// She turns her body twice as fast while moving as while seated or looming.
		return s == HUNT || s == REACH || s == STEP_DOWN || s == STEP_UP ? 8.0F : 4.0F;
	}

	@Override
	protected double strideBlocksPerSecond() {
		return 2.6D;
	}

	@Override
	protected double renderReach() {
		return 80.0D;
	}

	/** States in which she is on the chair. */
	public static boolean seatedState(int s) {
		// RISE and SETTLE count as seated because she is still on the chair; eye() and loading
		// depend on this grouping.
		return s == SIT || s == WATCH || s == INSIST || s == INSIST_HARD || s == RISE || s == SETTLE;
	}

	// ---------- animation ----------

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		AnimationController<UsActor> main = new AnimationController<>(this, "main", 10, state -> {
			// Speed is reset every frame because the walk branch of mainAnimation scales it by
			// gait; without the reset a walk speed would carry over into other animations.
			state.getController().setAnimationSpeed(1.0D);
			return state.setAndContinue(animation(state));
		});
		main.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
		controllers.add(main);
		// Its predicate always stops, so it plays nothing on its own; it shares the same keyframe
		// sound handler.
		AnimationController<UsActor> action = new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
		action.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
		controllers.add(action);
	}

	/**
	 * An id that does not parse or is not a registered sound plays nothing; nothing plays while
	 * she is silent. Pitch varies from 0.97 to 1.03, and the sound plays one block above her feet.
	 */
	private void keyframeSound(String id) {
		ResourceLocation key = ResourceLocation.m_135820_(id);
		SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
		if (sound != null && !this.m_20145_()) {
			this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(), sound, SoundSource.HOSTILE,
					1.0F, 0.97F + this.f_19796_.m_188501_() * 0.06F, false);
		}
	}

	@Override
	protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
		// Insist variants play once, then loop sit_watch; rise and reach hold their last frame.
		// The default branch covers STEP_DOWN, HUNT, RETURN and STEP_UP, where walkHold picks walk
		// or stand.
		switch (actorState()) {
			case SIT:
				return loop("sit_idle");
			case WATCH:
				return loop("sit_watch");
			case INSIST:
				return thenLoop("insist", "sit_watch");
			case INSIST_HARD:
				return thenLoop("insist_hard", "sit_watch");
			case RISE:
				return hold("rise");
			case REACH:
				return hold("reach");
			case LOOM:
				return loop("loom");
			case SETTLE:
				return thenLoop("settle", "sit_idle");
			default:
				if (this.walkHold > 0) {
					state.getController().setAnimationSpeed(gaitSpeed());
					return loop(this.f_19804_.m_135370_(LOW) ? "walk_low" : "walk");
				}
				return loop("stand");
		}
	}

	// ---------- movement ----------

	@Override
	public void m_8119_() {
		super.m_8119_();
		// While she moves horizontally walkHold stays at 5; it then drops by one per still tick.
		if (movingHorizontally()) {
			this.walkHold = 5;
		} else if (this.walkHold > 0) {
			this.walkHold--;
		}
	}

	@Override
	public boolean m_6094_() {
		// She cannot be pushed, and the two empty overrides below mean she pushes nothing, so no
		// other entity shifts her off the seat.
		return false;
	}

	@Override
	public void m_7334_(Entity other) {
	}

	@Override
	protected void m_6138_() {
	}

	@Override
	public boolean m_142535_(float distance, float mult, DamageSource source) {
		// Falls never hurt her.
		return false;
	}

	@Override
	public void m_7023_(Vec3 travel) {
		// While this flag is on (seated and stepping phases) her velocity is zeroed and the normal
		// movement step is skipped.
		if (this.f_19794_) {
			this.m_20256_(Vec3.f_82478_);
			return;
		}
		super.m_7023_(travel);
	}

	/** Only damage carrying the tag can get through to her. */
	@Override
	public boolean m_6673_(DamageSource source) {
		// She is invulnerable to any damage that lacks the tag; tagged damage falls back to the
		// normal check.
		return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
	}

	/** Hits never hurt her; from the owner while she sits they count as a strike. */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_269533_(DamageTypeTags.f_268738_)) {
			// Tagged damage is handled normally; every other source returns false and deals
			// nothing.
			return super.m_6469_(source, amount);
		}
		// Only the owner's hits, only while SIT or WATCH, and only more than 20 ticks after the
		// last counted hit add a strike. For example, hits at ticks 100 and 115 count once; hits
		// at 100 and 121 count twice.
		if (!m_9236_().m_5776_() && m_9236_() instanceof ServerLevel level && source.m_7639_() instanceof ServerPlayer attacker
				&& attacker.m_20148_().equals(ownerId())
				&& (actorState() == SIT || actorState() == WATCH)
				&& this.f_19797_ - this.lastHit > 20) {
			this.lastHit = this.f_19797_;
			strike(level, attacker);
		}
		return false;
	}

	public static int wanted() {
		return 1;
	}

	/** Her chair, which way its back faces, and where she steps down. */
	private record Place(BlockPos chair, Direction back, BlockPos step) {
	}

	// ---------- spawning ----------

	public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
		// No spawn for a spectator owner or outside a set level.
		if (owner.m_5833_() || !Sets.isSet(level)) {
			return false;
		}
		// At most one per owner inside a box 96 blocks out from the owner.
		if (!level.m_6443_(GrandmotherEntity.class, owner.m_20191_().m_82400_(96.0D),
				e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
			return false;
		}
		// Up to 14 tries. Each picks a random angle and a radius from 18 to 36 blocks, then scans
		// around that point. The chair itself must still be 16 to 40 blocks away, so a point at 18
		// can yield a chair about 12 blocks away that gets rejected.
		for (int attempt = 0; attempt < 14; attempt++) {
			double a = random.m_188500_() * Math.PI * 2.0D;
			double d = 18.0D + random.m_188500_() * 18.0D;
			int cx = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
			int cz = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
			Place place = findChair(level, owner, cx, owner.m_146904_(), cz);
			if (place == null) {
				continue;
			}
			GrandmotherEntity grandmother = ModEntities.GRANDMOTHER.get().m_20615_(level);
			// A failed creation ends the attempt at once, without further tries.
			if (grandmother == null) {
				return false;
			}
			grandmother.chair = place.chair;
			grandmother.back = place.back;
			grandmother.step = place.step;
			// She faces away from the chair's back.
			grandmother.seatYaw = place.back.m_122424_().m_122435_();
			Vec3 seat = grandmother.seatPos();
			grandmother.m_7678_(seat.f_82479_, seat.f_82480_, seat.f_82481_, grandmother.seatYaw, 0.0F);
			// Position, yaw and the physics flags are set before she is added, so she appears
			// already seated.
			grandmother.lockYaw(grandmother.seatYaw);
			grandmother.f_19794_ = true;
			grandmother.m_20242_(true);
			grandmother.setOwner(owner);
			// Initialised with the difficulty at the chair as an event spawn; the state is set to
			// SIT after that.
			grandmother.m_6518_(level, level.m_6436_(place.chair), MobSpawnType.EVENT, null, null);
			grandmother.setActorState(SIT);
			level.m_7967_(grandmother);
			return true;
		}
		return false;
	}

	/**
	 * A stair chair 16 to 40 blocks from the owner, with a top slab in front of
	 * it for a table, headroom above, and a free block to step down to.
	 */
	@Nullable
	private static Place findChair(ServerLevel level, ServerPlayer owner, int cx, int cy, int cz) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// The scan covers a 9x9 area on the rows at the same height, one below, then one above.
		// The first chair in scan order wins, not the nearest.
		for (int dy : new int[] { 0, -1, 1 }) {
			for (int dx = -4; dx <= 4; dx++) {
				for (int dz = -4; dz <= 4; dz++) {
					cursor.m_122178_(cx + dx, cy + dy, cz + dz);
					// Positions in unloaded chunks are skipped.
					if (!level.m_46749_(cursor)) {
						continue;
					}
					BlockState state = level.m_8055_(cursor);
					// Only a stair reads as a chair.
					if (!isChair(state)) {
						continue;
					}
					// An immutable copy, because the cursor keeps mutating.
					BlockPos c = cursor.m_7949_();
					double distance = Math.sqrt(owner.m_20238_(Vec3.m_82512_(c)));
					if (distance < 16.0D || distance > 40.0D) {
						continue;
					}
					// The table must be a top slab one block out from the chair's front.
					Direction back = state.m_61143_(StairBlock.f_56841_);
					BlockPos table = c.m_121945_(back.m_122424_());
					BlockState tableState = level.m_8055_(table);
					if (!(tableState.m_60734_() instanceof SlabBlock)
							|| tableState.m_61143_(SlabBlock.f_56353_) != SlabType.TOP) {
						continue;
					}
					// The three blocks above the chair must have empty collision shapes.
					if (!clear(level, c.m_7494_()) || !clear(level, c.m_6630_(2)) || !clear(level, c.m_6630_(3))) {
						continue;
					}
					// The same seat point as seatPos, which needs an entity.
					Vec3 seat = Vec3.m_82539_(c).m_82520_(-back.m_122429_() * 0.25D, 0.5D, -back.m_122431_() * 0.25D);
					// Nobody is in it, and she would not appear where somebody is looking.
					if (!level.m_6443_(UsActor.class, new AABB(c).m_82400_(0.4D), e -> true).isEmpty()) {
						continue;
					}
					// A chair in the owner's view is skipped, so she never appears where the owner
					// is looking.
					if (inView(level, owner, seat)) {
						continue;
					}
					BlockPos stepTo = stepFor(level, c, back);
					if (stepTo == null) {
						continue;
					}
					return new Place(c, back, stepTo);
				}
			}
		}
		return null;
	}

	private static boolean isChair(BlockState state) {
		// Only bottom-half, straight stairs count; upside-down and corner stairs are rejected.
		return state.m_60734_() instanceof StairBlock
				&& state.m_61143_(StairBlock.f_56842_) == Half.BOTTOM
				&& state.m_61143_(StairBlock.f_56843_) == StairsShape.STRAIGHT;
	}

	/** The first standable block behind or beside the chair. */
	@Nullable
	private static BlockPos stepFor(ServerLevel level, BlockPos c, Direction back) {
		Direction cw = back.m_122427_();
		Direction ccw = back.m_122428_();
		// Tried in order: behind, clockwise side, counter-clockwise side, then the two back
		// diagonals. The first that is standable and clear two blocks up wins.
		BlockPos[] tries = { c.m_121945_(back), c.m_121945_(cw), c.m_121945_(ccw), c.m_121945_(back).m_121945_(cw),
				c.m_121945_(back).m_121945_(ccw) };
		for (BlockPos t : tries) {
			if (Transfer.standable(level, t) && clear(level, t.m_6630_(2))) {
				return t;
			}
		}
		return null;
	}

	private static boolean clear(ServerLevel level, BlockPos pos) {
		// A block with an empty collision shape counts as clear.
		return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
	}

	/**
	 * Any block between the owner's eye and a point 0.8 above the seat means not in view.
	 * Otherwise she is in view if the look direction is within about 107 degrees of the seat (dot
	 * above -0.3), or the seat is closer than 24 blocks.
	 */
	private static boolean inView(ServerLevel level, ServerPlayer player, Vec3 seat) {
		Vec3 eye = player.m_146892_();
		Vec3 mid = seat.m_82520_(0.0D, 0.8D, 0.0D);
		if (level.m_45547_(new ClipContext(eye, mid, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
				.m_6662_() != HitResult.Type.MISS) {
			return false;
		}
		return player.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.3D || eye.m_82554_(mid) < 24.0D;
	}

	// ---------- her seat ----------

	/** The seat point on the chair, a little forward of its back. */
	private Vec3 seatPos() {
		// From the bottom centre of the block, half a block up to the seat, then a quarter block
		// away from the back. With back NORTH (normal z = -1) that is z + 0.25.
		BlockPos c = this.chair == null ? m_20183_() : this.chair;
		return Vec3.m_82539_(c).m_82520_(-this.back.m_122429_() * 0.25D, 0.5D, -this.back.m_122431_() * 0.25D);
	}

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(m_9236_() instanceof ServerLevel level)) {
			return;
		}
		ServerPlayer player = ownerPlayer();
		// She is removed at once if the owner is gone, on another level, more than 96 blocks away,
		// or the level is no longer a set, or if she has no chair.
		if (player == null || player.m_9236_() != level || !Sets.isSet(level) || this.m_20280_(player) > 96.0D * 96.0D
				|| this.chair == null) {
			m_146870_();
			return;
		}
		int s = actorState();
		// If nobody looks at her for long enough, or her chair is gone, she leaves.
		if (this.f_19797_ % 5 == 0) {
			this.seenNow = !player.m_5833_() && seenBy(player, 48.0D, 0.55D);
			this.unseen = this.seenNow ? 0 : this.unseen + 5;
			boolean idle = (s == SIT || s == WATCH) && this.strikes == 0;
			if ((idle && (this.unseen > 6_000 || (this.m_20280_(player) > 64.0D * 64.0D && this.unseen > 400)
					|| (this.f_19797_ > 36_000 && this.unseen > 400)))
					|| (!isChair(level.m_8055_(this.chair)) && this.unseen > 100)) {
				this.m_146870_();
				return;
			}
		}
		switch (s) {
			case SIT, WATCH -> sitting(level, player);
			case INSIST -> insisting(level, player, false);
			case INSIST_HARD -> insisting(level, player, true);
			case RISE -> rising(player);
			case STEP_DOWN -> stepping(true);
			case HUNT -> hunting(level, player);
			case REACH -> reaching(level, player);
			case LOOM -> looming(level, player);
			case RETURN -> returning(level, player);
			case STEP_UP -> stepping(false);
			case SETTLE -> settling();
			default -> {
			}
		}
	}

	// ---------- sitting ----------

	/** Pins her to the seat, facing the way the chair faces. */
	private void holdSeat() {
		// Stops any path, snaps only when off the seat by more than 0.01 block, and zeroes
		// velocity so nothing drifts.
		this.m_21573_().m_26573_();
		Vec3 seat = seatPos();
		if (this.m_20182_().m_82557_(seat) > 1.0E-4D) {
			this.m_6034_(seat.f_82479_, seat.f_82480_, seat.f_82481_);
		}
		this.m_20256_(Vec3.f_82478_);
		this.m_146922_(this.seatYaw);
		this.f_20883_ = this.seatYaw;
	}

	/** The grandmother's own notice of you: close, on her level, and nothing in the way. So a wall saves you. */
	private boolean notices(ServerPlayer player) {
		// A seated or uncatchable player is never noticed. The limit is 6.5 blocks horizontally
		// and 2.5 vertically: dx 5, dz 4 gives 41 < 42.25 and is noticed; dz 4.5 gives 45.25 and
		// is not.
		if (!catchable(player) || GrandmotherSeat.seated(player)) {
			return false;
		}
		double dx = player.m_20185_() - this.m_20185_();
		double dz = player.m_20189_() - this.m_20189_();
		if (dx * dx + dz * dz > NOTICE * NOTICE || Math.abs(player.m_20186_() - this.m_20186_()) > 2.5D) {
			return false;
		}
		return hasClearLine(eye(), player.m_146892_());
	}

	private void sitting(ServerLevel level, ServerPlayer player) {
		holdSeat();
		if (this.f_19797_ % 5 == 0) {
			this.inZone = notices(player);
		}
		// Runs before the zone logic, so sitting down can clear strikes even while she notices the
		// player.
		satDown(level, player);
		if (this.inZone) {
			this.awayTicks = 0;
			int since = this.f_19797_ - this.lastStrike;
			// Too soon after the last strike she only watches.
			if (since >= AGAIN || (this.wasAway && since >= RETURNED)) {
				strike(level, player);
				return;
			}
			if (actorState() == SIT) {
				setActorState(WATCH);
			}
			aim(player.m_146892_(), 3.0F);
		} else {
			// After 40 ticks away the player counts as away; after 60 she stops watching; after
			// each 1200 ticks one strike is dropped and the count restarts, so two strikes take
			// 2400 away ticks to clear.
			this.awayTicks++;
			if (this.awayTicks > 40) {
				this.wasAway = true;
			}
			if (this.awayTicks > 60 && actorState() == WATCH) {
				setActorState(SIT);
			}
			if (this.strikes > 0 && this.awayTicks > FORGIVE) {
				this.strikes--;
				this.awayTicks = 0;
			}
			if (actorState() == WATCH) {
				aim(player.m_146892_(), 2.0F);
			} else {
				rest(1.5F);
			}
		}
	}

	/** Sitting down close by while she can see the player clears the strikes. */
	private void satDown(ServerLevel level, ServerPlayer player) {
		// Checked every tenth tick, and only with strikes pending, the player seated within 12
		// blocks, and the owner seeing her at the last check.
		if (this.strikes == 0 || this.f_19797_ % 10 != 0 || !GrandmotherSeat.seated(player)
				|| this.m_20280_(player) > 12.0D * 12.0D || !this.seenNow) {
			return;
		}
		this.strikes = 0;
		this.wasAway = false;
		// Resetting lastStrike and wasAway makes the full AGAIN wait apply before she can strike
		// again.
		this.lastStrike = this.f_19797_;
		level.m_6263_(null, m_20185_(), m_20186_() + 1.0D, m_20189_(), ModSounds.get("grandmother.there"), SoundSource.HOSTILE,
				1.2F, 1.0F);
	}

	private void strike(ServerLevel level, ServerPlayer player) {
		// Strike 1 leads to INSIST, strike 2 to INSIST_HARD, and strike 3 or more to RISE and a
		// ledger note.
		this.strikes++;
		this.lastStrike = this.f_19797_;
		this.wasAway = false;
		if (this.strikes >= 3) {
			// The third time she gets up.
			setActorState(RISE);
			level.m_6263_(null, m_20185_(), m_20186_() + 1.0D, m_20189_(), ModSounds.get("grandmother.rise"), SoundSource.HOSTILE,
					2.5F, 1.0F);
			Notes.writeQuietly(player, LedgerData.of(player), "Subject would not sit down for dinner. She got up.");
			return;
		}
		int insist = this.strikes == 2 ? INSIST_HARD : INSIST;
		setActorState(insist);
	}

	// ---------- insisting ----------

	/** She tells the player to sit down, louder the second time. */
	private void insisting(ServerLevel level, ServerPlayer player, boolean hard) {
		holdSeat();
		aim(player.m_146892_(), hard ? 5.0F : 3.5F);
		// The voice plays once, on its exact tick.
		if (this.stateTicks == (hard ? HARD_VOICE_AT : VOICE_AT)) {
			level.m_6263_(null, m_20185_(), m_20186_() + 1.0D, m_20189_(),
					ModSounds.get(hard ? "grandmother.sit_down_hard" : "grandmother.sit_down"), SoundSource.HOSTILE,
					hard ? 2.6F : 2.0F, 0.97F + this.f_19796_.m_188501_() * 0.06F);
		}
		int len = hard ? HARD_LEN : INSIST_LEN;
		// At the end she re-checks notice and settles into WATCH or SIT; strikes are unchanged.
		if (this.stateTicks >= len) {
			this.inZone = notices(player);
			setActorState(this.inZone ? WATCH : SIT);
		}
	}

	// ---------- getting up ----------

	private void rising(ServerPlayer player) {
		holdSeat();
		aim(player.m_146892_(), 2.0F);
		if (this.stateTicks >= RISE_LEN) {
			// Records where she sits as the start point for the step-down interpolation.
			this.stepFrom = this.m_20182_();
			setActorState(STEP_DOWN);
		}
	}

	/** Down from her chair to the step, or back up. The same movement, run backwards. */
	private void stepping(boolean down) {
		// With no step, she cannot move off the chair, so she is removed.
		this.m_21573_().m_26573_();
		if (this.step == null) {
			m_146870_();
			return;
		}
		Vec3 a = this.stepFrom;
		Vec3 b = down ? Vec3.m_82539_(this.step) : seatPos();
		// Smoothstep easing over 22 ticks with an arc lift. At tick 11, u = 0.5, e = 0.5 and lift
		// is the full 0.35; at tick 22, e = 1 and lift is about zero.
		float u = Math.min(1.0F, this.stateTicks / (float) STEP_LEN);
		float e = u * u * (3.0F - 2.0F * u);
		double lift = Math.sin(Math.PI * u) * 0.35D;
		this.m_6034_(Mth.m_14139_(e, a.f_82479_, b.f_82479_), Mth.m_14139_(e, a.f_82480_, b.f_82480_) + lift,
				Mth.m_14139_(e, a.f_82481_, b.f_82481_));
		this.m_20256_(Vec3.f_82478_);
		if (down) {
			faceTowards(b, 9.0F);
		} else {
			this.m_146922_(Mth.m_14148_(this.m_146908_(), this.seatYaw, 9.0F));
			this.f_20883_ = this.m_146908_();
		}
		this.f_20885_ = this.f_20883_;
		// The move continues until u reaches 1, that is stateTicks >= 22.
		if (u < 1.0F) {
			return;
		}
		if (down) {
			// On the ground: physics back on, and the hunt counters start fresh.
			this.f_19794_ = false;
			this.m_20242_(false);
			this.failedPaths = 0;
			this.lostTicks = 0;
			this.walked = 0.0D;
			setActorState(HUNT);
		} else {
			Vec3 seat = seatPos();
			// A final snap onto the exact seat, since the last interpolated point can still carry
			// a sliver of lift.
			this.m_6034_(seat.f_82479_, seat.f_82480_, seat.f_82481_);
			lockYaw(this.seatYaw);
			setActorState(SETTLE);
		}
	}

	private void settling() {
		holdSeat();
		rest(2.0F);
		if (this.stateTicks >= SETTLE_LEN) {
			// Back in the chair she still holds one strike.
			this.strikes = 1;
			// With one strike held and the full wait restarting, two more strikes are needed
			// before she rises again.
			this.lastStrike = this.f_19797_;
			this.wasAway = false;
			setActorState(SIT);
		}
	}

	// ---------- hunting ----------

	private void hunting(ServerLevel level, ServerPlayer player) {
		// A seated player is still approached; only a player who is neither seated nor catchable
		// ends the hunt.
		boolean sat = GrandmotherSeat.seated(player);
		if (!sat && !catchable(player)) {
			toReturn();
			return;
		}
		double d = m_20270_(player);
		if (this.f_19797_ % 5 == 0) {
			// After more than 400 ticks without a clear line, that is 80 failed checks, she gives
			// up below.
			this.lostTicks = hasClearLine(eye(), player.m_146892_()) ? 0 : this.lostTicks + 5;
		}
		if (sat) {
			// A seated player close by is only loomed over.
			if (d < 2.4D) {
				this.m_21573_().m_26573_();
				this.loomFor = 120 + this.f_19796_.m_188503_(80);
				setActorState(LOOM);
				level.m_6263_(null, m_20185_(), m_20186_() + 2.4D, m_20189_(), ModSounds.get("grandmother.there"), SoundSource.HOSTILE,
						1.4F, 0.95F);
				return;
			}
		} else if (d < REACH_START && Math.abs(player.m_20186_() - m_20186_()) < 2.5D && this.lostTicks == 0) {
			startReach(level);
			return;
		}
		double mod = sat ? HOME_MOD : this.seenNow ? SEEN_MOD : UNSEEN_MOD;
		// She re-paths every 10 ticks or when the path is done. A success resets the failure
		// count; the seventh failure in a row sends her back.
		if (this.stateTicks % 10 == 0 || this.m_21573_().m_26571_()) {
			if (this.m_21573_().m_5624_(player, mod)) {
				this.failedPaths = 0;
			} else if (++this.failedPaths > 6) {
				// No path to the player; she gives up and goes back.
				toReturn();
				return;
			}
		}
		// The speed is applied every tick, so a change in seenNow takes effect between re-paths.
		this.m_21573_().m_26517_(mod);
		// The hunt also ends after 2400 ticks, however it is going.
		if (this.lostTicks > 400 || this.stateTicks > 2400) {
			toReturn();
			return;
		}
		aim(player.m_146892_(), 6.0F);
		walking(level);
	}

	private void startReach(ServerLevel level) {
		this.m_21573_().m_26573_();
		setActorState(REACH);
		level.m_6263_(null, m_20185_(), m_20186_() + 2.4D, m_20189_(), ModSounds.get("grandmother.reach"), SoundSource.HOSTILE, 2.0F,
				0.95F + this.f_19796_.m_188501_() * 0.1F);
	}

	/** She lunges and grabs; a grab in reach ends the hunt. */
	private void reaching(ServerLevel level, ServerPlayer player) {
		this.m_21573_().m_26573_();
		// Turns slowly for the first 14 ticks, then snaps round at 10 degrees per tick.
		faceTowards(player.m_20182_(), this.stateTicks < 14 ? 3.0F : 10.0F);
		this.f_20885_ = this.f_20883_;
		double d = m_20270_(player);
		// From tick 15 to 19 she lunges horizontally at 0.22 per tick, keeping her vertical speed,
		// unless already within 1.3 blocks.
		if (this.stateTicks >= 15 && this.stateTicks <= REACH_TO && d > 1.3D) {
			Vec3 to = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
			if (to.m_82556_() > 1.0E-4D) {
				to = to.m_82541_().m_82490_(0.22D);
				m_20334_(to.f_82479_, m_20184_().f_82480_, to.f_82481_);
			}
		}
		// Inside the grab window a catchable, standing player within 3 blocks and in clear line is
		// caught; she then removes herself unless already removed.
		if (this.stateTicks >= REACH_FROM && this.stateTicks <= REACH_TO && catchable(player)
				&& !GrandmotherSeat.seated(player) && d < REACH_HOLD && hasClearLine(eye(), player.m_146892_())) {
			Jumpscare.caught(player, this);
			if (!m_213877_()) {
				m_146870_();
			}
			return;
		}
		// A missed reach returns to the hunt at tick 34 with a fresh failure count.
		if (this.stateTicks >= REACH_LEN) {
			this.failedPaths = 0;
			setActorState(HUNT);
		}
	}

	private void looming(ServerLevel level, ServerPlayer player) {
		this.m_21573_().m_26573_();
		faceTowards(player.m_20182_(), 3.0F);
		aim(player.m_146892_(), 3.0F);
		// If the player stands up, a reach within 3.2 blocks, otherwise a hunt.
		if (!GrandmotherSeat.seated(player)) {
			if (catchable(player) && m_20270_(player) < 3.2D) {
				startReach(level);
			} else {
				setActorState(HUNT);
			}
			return;
		}
		// From a hunt, loomFor starts at 120 to 199 ticks; from an occupied chair on return, at
		// AGAIN.
		if (--this.loomFor <= 0) {
			// She goes back, still holding one strike.
			this.strikes = 1;
			toReturn();
		}
	}

	// ---------- going back to the chair ----------

	private void toReturn() {
		// Clears the path and failure count, so the return starts its own count.
		this.m_21573_().m_26573_();
		this.failedPaths = 0;
		setActorState(RETURN);
	}

	private void returning(ServerLevel level, ServerPlayer player) {
		if (this.step == null) {
			m_146870_();
			return;
		}
		Vec3 home = Vec3.m_82539_(this.step);
		double dx = home.f_82479_ - m_20185_();
		double dz = home.f_82481_ - m_20189_();
		// Arrival means horizontally within about 0.71 blocks (squared 0.5) and within 1.2
		// vertically of the step.
		if (dx * dx + dz * dz < 0.5D && Math.abs(home.f_82480_ - m_20186_()) < 1.2D) {
			if (occupied(level)) {
				// Somebody is in her chair; she stands over it.
				this.loomFor = AGAIN;
				setActorState(LOOM);
			} else {
				startStepUp();
			}
			return;
		}
		// She still grabs a player who comes too close on the way.
		if (catchable(player) && !GrandmotherSeat.seated(player) && m_20270_(player) < 2.2D && hasClearLine(eye(), player.m_146892_())) {
			startReach(level);
			return;
		}
		// Re-paths every 20 ticks or when the path is done; on a return failures only accumulate.
		if (this.stateTicks % 20 == 0 || this.m_21573_().m_26571_()) {
			if (!this.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, HOME_MOD)) {
				this.failedPaths++;
			}
		}
		// She walks while under FORGIVE ticks with at most 6 failures, or whenever seen. For
		// example, 1300 ticks into a return and unseen, she is placed at the step.
		if ((this.stateTicks <= FORGIVE && this.failedPaths <= 6) || this.seenNow) {
			rest(4.0F);
			walking(level);
			return;
		}
		// Too long or lost, and nobody watching: she puts herself back at the step.
		this.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
		startStepUp();
	}

	private boolean occupied(ServerLevel level) {
		// Any entity tagged taltanex.seat inside the chair block, grown by 0.1, counts as someone
		// in the chair.
		return this.chair != null && !level.m_6443_(Entity.class, new AABB(this.chair).m_82400_(0.1D),
				e -> e.m_19880_().contains("taltanex.seat")).isEmpty();
	}

	private void startStepUp() {
		this.m_21573_().m_26573_();
		// Physics goes off before STEP_UP, because stepping sets her position directly each tick.
		this.f_19794_ = true;
		this.m_20242_(true);
		this.stepFrom = this.m_20182_();
		setActorState(STEP_UP);
	}

	private void walking(ServerLevel level) {
		// Distance from last tick's position; at 1.3 blocks a footstep plays and the tally
		// restarts from zero.
		double dx = m_20185_() - this.f_19854_;
		double dz = m_20189_() - this.f_19856_;
		this.walked += Math.sqrt(dx * dx + dz * dz);
		if (this.walked >= STEP_LEN_BLOCKS) {
			this.walked = 0.0D;
			level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("grandmother.step"), SoundSource.HOSTILE, 1.1F,
					0.92F + this.f_19796_.m_188501_() * 0.1F);
		}
		if (this.f_19797_ % 2 == 0) {
			updateHeadroom(level);
		}
	}

	/** Flags low headroom here or just ahead, so she walks hunched under low ceilings. */
	private void updateHeadroom(ServerLevel level) {
		// Low if the block 2.1 above her feet is not clear, or, while moving, the same height 0.9
		// blocks ahead.
		BlockPos here = BlockPos.m_274561_(m_20185_(), m_20186_() + 2.1D, m_20189_());
		boolean low = !clear(level, here);
		Vec3 v = this.m_20184_().m_82542_(1.0D, 0.0D, 1.0D);
		if (!low && v.m_82556_() > 1.0E-4D) {
			Vec3 ahead = m_20182_().m_82549_(v.m_82541_().m_82490_(0.9D));
			low = !clear(level, BlockPos.m_274561_(ahead.f_82479_, m_20186_() + 2.1D, ahead.f_82481_));
		}
		// The flag is written only on change, so it is not resent every check.
		if (this.f_19804_.m_135370_(LOW) != low) {
			this.f_19804_.m_135381_(LOW, low);
		}
	}

	// ---------- shared ----------

	private Vec3 eye() {
		// Eye height is 1.0 while seated and 2.5 standing; the line-of-sight checks and aim use
		// it.
		return m_20182_().m_82520_(0.0D, seatedState(actorState()) ? 1.0D : 2.5D, 0.0D);
	}

	private void aim(Vec3 at, float maxDeg) {
		Vec3 eye = eye();
		double dx = at.f_82479_ - eye.f_82479_;
		double dy = at.f_82480_ - eye.f_82480_;
		double dz = at.f_82481_ - eye.f_82481_;
		// atan2 in degrees minus 90 matches the game's yaw, where +z is 0: a target straight along
		// +z gives 90 - 90 = 0. The head stays within 150 degrees of the body and turns at most
		// maxDeg per call; pitch is kept within 35 degrees at 60 percent of that rate.
		float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
		float rel = Mth.m_14036_(Mth.m_14177_(yaw - this.f_20883_), -150.0F, 150.0F);
		this.f_20885_ = Mth.m_14148_(this.f_20885_, this.f_20883_ + rel, maxDeg);
		float pitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875D);
		this.m_146926_(Mth.m_14121_(this.m_146909_(), Mth.m_14036_(pitch, -35.0F, 35.0F), maxDeg * 0.6F));
	}

	private void rest(float maxDeg) {
		// Eases the head back to the body yaw and the pitch to level.
		this.f_20885_ = Mth.m_14148_(this.f_20885_, this.f_20883_, maxDeg);
		this.m_146926_(Mth.m_14121_(this.m_146909_(), 0.0F, maxDeg * 0.6F));
	}

	private static boolean catchable(ServerPlayer player) {
		// A dead, creative, spectator or transferring player cannot be noticed, reached or caught.
		return player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !Transfer.isTransferring(player);
	}

	// ---------- persistence ----------

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		if (this.chair != null) {
			// Positions are stored packed into longs; a missing key loads back as null.
			tag.m_128356_("Chair", this.chair.m_121878_());
		}
		if (this.step != null) {
			tag.m_128356_("Step", this.step.m_121878_());
		}
		tag.m_128405_("Back", this.back.m_122411_());
		tag.m_128405_("Strikes", this.strikes);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.chair = tag.m_128441_("Chair") ? BlockPos.m_122022_(tag.m_128454_("Chair")) : null;
		this.step = tag.m_128441_("Step") ? BlockPos.m_122022_(tag.m_128454_("Step")) : null;
		// An out-of-range or vertical stored value falls back to NORTH, and seatYaw is recomputed
		// from it.
		this.back = Direction.m_122376_(tag.m_128451_("Back"));
		if (this.back.m_122434_().m_122478_()) {
			this.back = Direction.NORTH;
		}
		this.seatYaw = this.back.m_122424_().m_122435_();
		this.strikes = Mth.m_14045_(tag.m_128451_("Strikes"), 0, 2);
		// Seated states resume as SIT with physics off; any other state, even mid-hunt, resumes as
		// RETURN with physics on, so a loaded hunt becomes a walk home.
		if (seatedState(actorState())) {
			this.f_19794_ = true;
			this.m_20242_(true);
			setActorState(SIT);
		} else {
			this.f_19794_ = false;
			this.m_20242_(false);
			setActorState(RETURN);
		}
	}
}
