package com.taltanex.entity.dance_captain;

import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsDamage;

import java.util.List;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Dance Captain: counts "five, six, seven, eight" at its owner. A player
 * who moves during the count makes it leap closer, and one who ends up within
 * reach gets caught.
 */
public class DanceCaptainEntity extends com.taltanex.entity.UsActor {

	public static final int DANCE    = 0; // idle, facing its mirror or the owner
	public static final int TRAVEL   = 1; // walking toward the owner
	public static final int PREP     = 2; // the "and" before the count
	public static final int COUNT    = 3; // "five. six. seven. eight." - no moving
	public static final int ADVANCE  = 4; // the leap toward a player who moved
	public static final int RELEASE  = 5; // pause after a held count or a catch
	public static final int CATCH    = 6; // the grab

	/** The tempo: index into {@link #BEAT}. */
	private static final EntityDataAccessor<Integer> TEMPO =
			SynchedEntityData.m_135353_(DanceCaptainEntity.class, EntityDataSerializers.f_135028_);

	private static final String[] ACTIONS = {"snap"};
	private static final String[] NUMBERS = {"five", "six", "seven", "eight"};
	/** Ticks per counted number, by tempo. */
	private static final int[] BEAT = {20, 17, 14, 12, 10, 9};
	/** Vertical offsets tried when looking for floor. */
	private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

	private static final int   PREP_TICKS = 32;
	private static final int   GRACE = 4;           // slack ticks at the start and end of a count
	private static final int   ADVANCE_TICKS = 34;  // leap + settle
	private static final int   LEAP_FROM = 9;       // take-off tick
	private static final int   LEAP_TO   = 23;      // landing tick
	private static final int   RELEASE_TICKS = 52;
	private static final int   CATCH_TICKS = 32;
	private static final int   GRASP_AT = 20;       // tick the grab connects
	private static final double STRIDE = 3.6;       // max leap distance
	private static final double REACH = 2.4;        // range that starts a catch
	private static final double GRASP = 3.1;
	private static final double MOVED = 0.30;       // horizontal slack from the anchor
	private static final double ROSE = 0.55;        // vertical slack from the anchor
	private static final double COUNT_RANGE = 26.0;
	private static final double NEAR = 18.0;
	private static final double FAR = 30.0;
	private static final double TRAVEL_SPEED = 0.75;

	private int nextCount = 140;
	private int said;            // how many numbers have been voiced this count
	@Nullable private net.minecraft.world.phys.Vec3 anchor;   // where the player stood when the count took hold
	@Nullable private net.minecraft.world.phys.Vec3 leapTo;
	@Nullable private Direction mirror; // direction faced while dancing; null = face the owner
	private int lastSeen;
	private boolean grasped;

	public DanceCaptainEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		this.m_274367_(1.0F); // steps up full blocks
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
				.m_22268_(Attributes.f_22276_, 120.0)
				.m_22268_(Attributes.f_22279_, 0.20)
				.m_22268_(Attributes.f_22277_, 48.0)
				.m_22268_(Attributes.f_22278_, 1.0);
	}

	/** Only floats; all other movement is driven from the tick. */
	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(TEMPO, 0);
	}

	/**
	 * Clamped on read too, so a stray synced value can never index past BEAT.
	 */
	private int tempo() { return Mth.m_14045_(this.f_19804_.m_135370_(TEMPO), 0, BEAT.length - 1); }
	private void setTempo(int t) { this.f_19804_.m_135381_(TEMPO, Mth.m_14045_(t, 0, BEAT.length - 1)); }

	@Override protected String animPrefix() { return "dance_captain"; }
	@Override protected String[] actions() { return ACTIONS; }
	@Override protected float maxBodyTurn() { return 5f; }
	@Override protected int headLagTicks() { return 4; }
	@Override protected double strideBlocksPerSecond() { return this.actorState() == TRAVEL ? 1.3 : 0; }
	@Override protected double renderReach() { return 72.0D; }

	@Override
	protected RawAnimation mainAnimation(AnimationState<com.taltanex.entity.UsActor> state) {
		return switch (this.actorState()) {
			case TRAVEL: {
				if (this.movingHorizontally()) {
					state.getController().setAnimationSpeed(gaitSpeed());
					yield loop("travel");
				}
				yield loop("dance");
			}
			case PREP: yield hold("prep");
			case COUNT: {
				// The clip plays at the pace of the beat.
				state.getController().setAnimationSpeed(20.0 / BEAT[tempo()]);
				yield hold("count");
			}
			case ADVANCE: yield hold("advance");
			case RELEASE: yield hold("release");
			case CATCH: yield hold("catch");
			default: yield loop("dance");
		};
	}

	/** How many should exist per player. */
	public static int wanted() { return 1; }

	/**
	 * Spawns one for {@code owner} 16 to 40 blocks away, out of their view,
	 * unless they already have one nearby.
	 */
	public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
		if (owner.m_5833_()) return false;
		List<DanceCaptainEntity> mine = level.m_6443_(DanceCaptainEntity.class,
				owner.m_20191_().m_82400_(96), e -> owner.m_20148_().equals(e.ownerId()));
		if (!mine.isEmpty()) return false; // one per owner
		Spot spot = findSpot(level, owner, r, 16, 40);
		if (spot == null) return false;
		DanceCaptainEntity e = com.taltanex.core.ModEntities.DANCE_CAPTAIN.get().m_20615_(level);
		if (e == null) return false;
		Vec3 c = Vec3.m_82539_(spot.at());
		e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, spot.yaw(), 0f);
		e.lockYaw(spot.yaw());
		e.mirror = spot.mirror();
		e.setOwner(owner);
		e.m_6518_(level, level.m_6436_(spot.at()), MobSpawnType.EVENT, null, null);
		e.setActorState(DANCE);
		e.nextCount = 120 + r.m_188503_(120);
		level.m_7967_(e);
		return true;
	}

	private record Spot(BlockPos at, float yaw, @Nullable Direction mirror) {}

	/** A floor spot out of the owner's view; prefers one beside a mirror,
	 *  then open floor. */
	@Nullable
	private static Spot findSpot(ServerLevel level, ServerPlayer p, RandomSource r,
			double minD, double maxD) {
		Spot best = null;
		int bestScore = -1;
		for (int i = 0; i < 24; i++) {
			double a = r.m_188500_() * Math.PI * 2;
			double d = minD + r.m_188500_() * (maxD - minD);
			BlockPos at = ground(level, Mth.m_14107_(p.m_20185_() + Math.cos(a) * d),
					p.m_146904_(), Mth.m_14107_(p.m_20189_() + Math.sin(a) * d));
			if (at == null || inView(level, p, at)) continue;
			Direction m = mirrorBy(level, at);
			// A mirror outweighs any other factor, since the random part (0 to 3) plus open sides
			// (at most 8) stay below 30. Open sides break ties among plain floor.
			int score = r.m_188503_(4) + (m != null ? 30 : 0) + Math.min(8, openSides(level, at) * 2);
			if (score > bestScore) {
				bestScore = score;
				// Without a mirror it turns its back on the owner.
				float yaw = m != null ? m.m_122435_() : yawTo(Vec3.m_82539_(at), p.m_20182_()) + 180f;
				best = new Spot(at, yaw, m);
			}
		}
		return best;
	}

	/** The side of {@code at} with a mirror block within two blocks,
	 *  reachable through clear space; null if none. */
	@Nullable
	private static Direction mirrorBy(ServerLevel level, BlockPos at) {
		for (Direction d : Direction.Plane.HORIZONTAL)
			for (int k = 1; k <= 2; k++) {
				BlockPos q = at.m_5484_(d, k).m_7494_();
				// Unloaded chunks stop the scan on that side rather than loading them.
				if (!level.m_46749_(q)) break;
				if (level.m_8055_(q).m_60713_(net.minecraft.world.level.block.Blocks.f_152498_))
					return d;
				// The mirror must be reachable through two clear blocks, so the scan stops at the
				// first obstruction along a side.
				if (!clear(level, q) || !clear(level, q.m_7495_())) break;
			}
		return null;
	}

	private static int openSides(ServerLevel level, BlockPos at) {
		int n = 0;
		for (Direction d : Direction.Plane.HORIZONTAL)
			if (clear(level, at.m_121945_(d)) && clear(level, at.m_121945_(d).m_7494_())) n++;
		return n;
	}

	private static boolean clear(ServerLevel level, BlockPos q) {
		return level.m_46749_(q) && level.m_8055_(q).m_60812_(level, q).m_83281_();
	}

	/** The first standable spot around {@code y}, tried in {@link #DY} order,
	 *  with a clear block two above it. */
	@Nullable
	private static BlockPos ground(ServerLevel level, int x, int y, int z) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int dy : DY) {
			m.m_122178_(x, y + dy, z);
			if (com.taltanex.world.Transfer.standable(level, m)
					&& clear(level, m.m_6630_(2)))
				return m.m_7949_();
		}
		return null;
	}

	private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
		Vec3 eye = p.m_146892_();
		Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
		Vec3 top = mid.m_82520_(0, 1.3, 0);
		// A dot product under 0.1 means the spot lies roughly 84 degrees or more off the view
		// direction, treated as unseen without a ray test.
		if (p.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_()) < 0.1) return false; // off to the side
		// Either the body middle or the head height being visible counts as in view.
		return clearLine(level, p, eye, mid) || clearLine(level, p, eye, top);
	}

	private static boolean clearLine(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
		return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
				ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
	}

	private static float yawTo(Vec3 from, Vec3 to) {
		// atan2 gives radians from the +X axis; converting to degrees and subtracting 90 matches
		// the entity yaw convention, where 0 faces +Z.
		return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
				* 57.2957763671875) - 90f;
	}

	// ---- tick ----

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(this.m_9236_() instanceof ServerLevel level)) return;
		// An unowned one, such as a command spawn, adopts the nearest player within 32 blocks
		// during its first ticks only.
		if (this.ownerId() == null && this.f_19797_ < 5) {
			Player near = level.m_45930_(this, 32);
			if (near != null) this.setOwner(near);
		}
		ServerPlayer p = this.ownerPlayer();
		// It exists only for its owner: it is removed when the owner is gone, in another level,
		// spectating or over 96 blocks away.
		if (p == null || p.m_9236_() != level || p.m_5833_() || this.m_20280_(p) > 96 * 96) {
			this.m_146870_();
			return;
		}
		com.taltanex.world.set.SetGenerator g = com.taltanex.world.set.Sets.generator(level);
		if (g != null && this.m_20186_() < g.layout.fallLimit()) {
			this.m_146870_(); // fell below the set
			return;
		}
		// Visibility is sampled every 10 ticks, so lastSeen is accurate to half a second.
		if (this.f_19797_ % 10 == 0 && this.seenBy(p, 48, 0.6)) this.lastSeen = this.f_19797_;
		// Removal for going unseen happens only while dancing, never mid-count or mid-catch.
		if (this.f_19797_ - this.lastSeen > 6000 && this.actorState() == DANCE) {
			this.m_146870_(); // unseen for five minutes
			return;
		}
		switch (this.actorState()) {
			case TRAVEL -> travelTick(level, p);
			case PREP -> prepTick(level, p);
			case COUNT -> countTick(level, p);
			case ADVANCE -> advanceTick(level, p);
			case RELEASE -> {
				this.m_21573_().m_26573_();
				if (this.stateTicks >= RELEASE_TICKS) backToTheMirror();
			}
			case CATCH -> catchTick(level, p);
			default -> danceTick(level, p);
		}
	}

	/** DANCE: stands facing its mirror or the owner, and starts a count when
	 *  the timer runs out and the owner is in range. */
	private void danceTick(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		if (this.mirror != null) faceYaw(this.mirror.m_122435_(), 2f);
		else this.faceTowards(p.m_20182_(), 1.5F);
		double d = this.m_20270_(p);
		if (d <= REACH && catchable(p)) { startCatch(p); return; }
		if (d > FAR) {
			// Too far: jump closer out of sight, or walk.
			if (this.f_19797_ % 20 == 0 && !relocate(level, p)) this.setActorState(TRAVEL);
			return;
		}
		if (--this.nextCount <= 0 && d <= COUNT_RANGE) startPrep(level, p);
	}

	/** TRAVEL: walks toward the owner until near enough to dance again. */
	private void travelTick(ServerLevel level, ServerPlayer p) {
		this.mirror = null;
		double d = this.m_20270_(p);
		if (d <= REACH && catchable(p)) { startCatch(p); return; }
		if (d <= NEAR) {
			// Close enough: count soon.
			this.m_21573_().m_26573_();
			// Arriving near pulls the next count forward to within 30 to 59 ticks, never delaying
			// one already due.
			this.nextCount = Math.min(this.nextCount, 30 + this.f_19796_.m_188503_(30));
			this.setActorState(DANCE);
			return;
		}
		if (this.stateTicks % 20 == 0) {
			// Still far and unseen: jump closer instead of walking.
			if (d > FAR && this.f_19797_ - this.lastSeen > 60 && relocate(level, p)) return;
			this.m_21573_().m_5624_(p, TRAVEL_SPEED);
		}
	}

	/** Jumps to a fresh spot out of the owner's view, 13 to 22 blocks away.
	 *  True once it has. Only while it has gone unseen for three seconds. */
	private boolean relocate(ServerLevel level, ServerPlayer p) {
		// Never teleports within three seconds of being seen, so a jump is not witnessed.
		if (this.f_19797_ - this.lastSeen < 60) return false;
		Spot s = findSpot(level, p, this.f_19796_, 13, 22);
		if (s == null) return false;
		this.m_21573_().m_26573_();
		Vec3 c = Vec3.m_82539_(s.at());
		this.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, s.yaw(), 0f);
		this.lockYaw(s.yaw());
		this.mirror = s.mirror();
		// After a jump the next count is pushed back at least 60 to 119 ticks, never brought
		// forward.
		this.nextCount = Math.max(this.nextCount, 60 + this.f_19796_.m_188503_(60));
		this.setActorState(DANCE);
		return true;
	}

	/** Says "and" before the count. */
	private void startPrep(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.mirror = null;
		this.setActorState(PREP);
		level.m_6263_(null, this.m_20185_(), this.m_20188_(), this.m_20189_(),
				com.taltanex.core.ModSounds.get("dance_captain.and"),
				SoundSource.HOSTILE, 1.3f, 1.0f);
	}

	private void prepTick(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.faceTowards(p.m_20182_(), 6f);
		if (this.m_20270_(p) <= REACH && catchable(p)) { startCatch(p); return; }
		if (this.stateTicks >= PREP_TICKS) startCount(level);
	}

	private void startCount(ServerLevel level) {
		this.setActorState(COUNT);
		this.anchor = null; // taken once the grace ticks have passed
		this.said = 0;
		say(level);
	}

	/** Speak the next number; each tempo step raises the pitch slightly. */
	private void say(ServerLevel level) {
		float pitch = 1.0f + 0.035f * tempo();
		level.m_6263_(null, this.m_20185_(), this.m_20188_(), this.m_20189_(),
				com.taltanex.core.ModSounds.get("dance_captain." + NUMBERS[this.said]),
				SoundSource.HOSTILE, 1.4f, pitch);
		this.said++;
	}

	/** COUNT: "five. six. seven. eight." on the beat. Moving off the anchor
	 *  faults; holding still to the end releases. */
	private void countTick(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.faceTowards(p.m_20182_(), 3f);
		int beat = BEAT[tempo()];
		// Number k is voiced once stateTicks reaches k * beat, so "five" plays at tick 0 and
		// "eight" at 3 * beat; said never passes NUMBERS.length, which keeps the array index in
		// range.
		if (this.said < NUMBERS.length && this.stateTicks >= this.said * beat) say(level);
		// The anchor is taken a few ticks into the count; moving off it after that faults.
		if (this.stateTicks >= GRACE) {
			// The anchor is set only after GRACE ticks, so a player still settling from the "and"
			// is not faulted. moved() reads the anchor, so it must never run before this
			// assignment.
			if (this.anchor == null) this.anchor = p.m_20182_();
			else if (moved(p)) { fault(level, p); return; }
		}
		// The count ends GRACE ticks after the last beat. At tempo 0 that is 4 * 20 + 4 = 84
		// ticks; at tempo 5 it is 4 * 9 + 4 = 40.
		if (this.stateTicks >= NUMBERS.length * beat + GRACE) {
			level.m_6263_(null, this.m_20185_(), this.m_20188_(), this.m_20189_(),
					com.taltanex.core.ModSounds.get("dance_captain.hold"),
					SoundSource.HOSTILE, 1.2f, 1.0f);
			// setTempo clamps, so slowing at tempo 0 stays at 0 and speeding at the top stays at
			// the last BEAT index.
			this.setTempo(tempo() - 1); // a held count slows the next one
			this.setActorState(RELEASE);
		}
	}

	private boolean moved(ServerPlayer p) {
		Vec3 at = p.m_20182_();
		double dx = at.f_82479_ - anchor.f_82479_;
		double dz = at.f_82481_ - anchor.f_82481_;
		// The horizontal test compares squared distance against MOVED squared to avoid a square
		// root; vertical slack is separate, so a jump past ROSE faults even in place.
		return dx * dx + dz * dz > MOVED * MOVED || Math.abs(at.f_82480_ - anchor.f_82480_) > ROSE;
	}

	/** Snaps, speeds up the tempo and leaps toward the player. */
	private void fault(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.action("snap");
		level.m_6263_(null, this.m_20185_(), this.m_20188_(), this.m_20189_(),
				com.taltanex.core.ModSounds.get("dance_captain.snap"),
				SoundSource.HOSTILE, 1.3f, 1.0f);
		this.setTempo(tempo() + 1);
		this.leapTo = landing(level, p);
		this.mirror = null;
		this.setActorState(ADVANCE);
	}

	/** Where the leap can land toward the player: along the bearing, at most
	 *  {@link #STRIDE} blocks, stopping at the last step with floor under it
	 *  and room above. */
	private Vec3 landing(ServerLevel level, ServerPlayer p) {
		Vec3 from = this.m_20182_();
		Vec3 to = p.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
		double dist = to.m_82553_();
		// A player almost directly above or below gives no horizontal bearing, so it lands where
		// it stands instead of dividing by zero.
		if (dist < 0.001) return from;
		Vec3 dir = to.m_82490_(1.0 / dist);
		// Stops about 1.4 blocks short of the player and never exceeds STRIDE. At 10 blocks the
		// leap wants 3.6; at 2 blocks it wants 0.6; inside 1.4 it wants 0 and stays put.
		double want = Math.min(STRIDE, Math.max(0, dist - 1.4));
		Vec3 last = from;
		// Probes every half block along the bearing; the small epsilon lets the final probe land
		// exactly on want despite floating-point drift.
		for (double s = 0.5; s <= want + 0.001; s += 0.5) {
			Vec3 q = from.m_82549_(dir.m_82490_(s));
			BlockPos b = BlockPos.m_274446_(q);
			// A probe passes if the floor is standable at its level or one block up or down,
			// letting the leap follow single steps; the first failing probe ends the search at the
			// last good spot.
			if (!com.taltanex.world.Transfer.standable(level, b)
					&& !com.taltanex.world.Transfer.standable(level, b.m_7494_())
					&& !com.taltanex.world.Transfer.standable(level, b.m_7495_()))
				break;
			if (!clear(level, b.m_6630_(2))) break;
			last = q;
		}
		return last;
	}

	/** ADVANCE: turns to the player, moves to the landing spot over the leap
	 *  ticks, settles, then catches if close enough or goes back to dancing. */
	private void advanceTick(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		// The leap covers the remaining offset in equal shares over ticks LEAP_FROM..LEAP_TO;
		// recomputing from the current position each tick absorbs collisions. With 3 blocks left
		// at tick 20, left is 4, so each step is 0.75 blocks.
		if (this.stateTicks < LEAP_FROM) {
			faceTowards(p.m_20182_(), 8f);
		} else if (this.stateTicks <= LEAP_TO && this.leapTo != null) {
			Vec3 to = this.leapTo.m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
			int left = Math.max(1, LEAP_TO - this.stateTicks + 1);
			Vec3 step = to.m_82553_() > 0.02 ? to.m_82490_(1.0 / left) : Vec3.f_82478_;
			this.m_20334_(step.f_82479_, this.m_20184_().f_82480_, step.f_82481_);
			this.f_19812_ = true;
		} else {
			this.m_20334_(0, this.m_20184_().f_82480_, 0); // settle: no horizontal drift
		}
		if (this.stateTicks >= ADVANCE_TICKS) {
			this.leapTo = null;
			// After landing, the catch range is widened by MOVED to allow for the slack a player
			// may legitimately have drifted.
			if (this.m_20270_(p) <= REACH + MOVED && catchable(p)) { startCatch(p); return; }
			// Faster tempos shorten the wait before the next count, floored at 16 ticks: tempo 0
			// gives 50 to 69, tempo 5 gives 20 to 39.
			this.nextCount = Math.max(16, 50 - 6 * tempo()) + this.f_19796_.m_188503_(20);
			this.setActorState(DANCE);
		}
	}

	/** Starts the grab; the hit is checked once, at {@link #GRASP_AT}. */
	private void startCatch(ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.mirror = null;
		this.grasped = false;
		this.lockYaw(yawTo(this.m_20182_(), p.m_20182_()));
		this.setActorState(CATCH);
	}

	private void catchTick(ServerLevel level, ServerPlayer p) {
		this.m_21573_().m_26573_();
		this.faceTowards(p.m_20182_(), 10f);
		// The hit is tested once; a player out of GRASP range at tick 20 escapes this grab, and
		// the grab then restarts a faster count.
		if (!this.grasped && this.stateTicks >= GRASP_AT) {
			this.grasped = true;
			if (catchable(p) && this.m_20270_(p) <= GRASP) { caught(level, p); return; }
		}
		if (this.stateTicks >= CATCH_TICKS) {
			this.setTempo(tempo() + 1); // the grab missed: count again, faster
			startPrep(level, p);
		}
	}

	private void caught(ServerLevel level, ServerPlayer p) {
		UsDamage.hurt(p, UsDamage.COUNTED_OUT, 6f, this);
		// Follow-up only if the player survived the damage.
		if (!p.m_6084_()) return;
		com.taltanex.director.Notes.writeQuietly(
				p, com.taltanex.ledger.LedgerData.of(p),
				"Subject moved on the count. The Dance Captain took it from the top.");
		Jumpscare.caught(p, this);
		// The jumpscare may have removed or killed it, so state changes only if it is still alive.
		if (this.m_6084_()) {
			// A successful catch resets the tempo to the slowest.
			this.setTempo(0);
			this.setActorState(RELEASE);
		}
	}

	private static boolean catchable(ServerPlayer p) {
		return p.m_6084_() && !p.m_7500_() && !p.m_5833_();
	}

	private void backToTheMirror() {
		if (this.m_9236_() instanceof ServerLevel level) this.mirror = mirrorBy(level, this.m_20183_());
		// Same scaling after a release: tempo 0 waits 150 to 229 ticks, tempo 5 waits 60 to 139,
		// never less than 50 plus the random part.
		this.nextCount = Math.max(50, 150 - 18 * tempo()) + this.f_19796_.m_188503_(80);
		this.setActorState(DANCE);
	}

	private void faceYaw(float yaw, float maxDeg) {
		this.m_146922_(Mth.m_14148_(this.m_146908_(), yaw, maxDeg));
		this.f_20883_ = Mth.m_14148_(this.f_20883_, yaw, maxDeg);
		this.f_20885_ = this.f_20883_;
	}

	/** Only damage that bypasses invulnerability hurts it. A hit from its
	 *  owner outside ADVANCE and CATCH counts as a fault. */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Only damage that bypasses invulnerability reaches the normal path; everything else is
		// absorbed.
		if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_))
			return super.m_6469_(source, amount);
		if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(this.ownerId())
				&& this.m_9236_() instanceof ServerLevel sl) {
			int s = this.actorState();
			// Hitting it during ADVANCE or CATCH does nothing, so a leap or grab is never
			// restarted by an attack.
			if (s == DANCE || s == TRAVEL || s == PREP || s == COUNT || s == RELEASE) fault(sl, sp);
		}
		return false;
	}

	/** Cannot be pushed. */
	@Override public boolean m_6094_() { return false; }

	@Override
	public AABB m_6921_() {
		// The render box is widened so the grab and leap are not culled when the body is off
		// screen.
		return this.m_20191_().m_82377_(2.5, 1.0, 2.5); // room for the animation's reach
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128405_("Tempo", tempo());
		tag.m_128405_("NextCount", this.nextCount);
		if (this.mirror != null) tag.m_128405_("Mirror", this.mirror.m_122416_());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.setTempo(tag.m_128451_("Tempo"));
		// Older saves without a stored delay fall back to the same 140 as a fresh entity.
		this.nextCount = tag.m_128441_("NextCount") ? tag.m_128451_("NextCount") : 140;
		this.mirror = tag.m_128441_("Mirror") ? Direction.m_122407_(tag.m_128451_("Mirror")) : null;
		// Any saved mid-count state is dropped on load, since the anchor, landing and grasp flag
		// are not saved.
		this.setActorState(DANCE);
		// Resetting lastSeen to 0 while f_19797_ also restarts keeps the unseen timer from
		// expiring right after load.
		this.lastSeen = 0;
	}
}
