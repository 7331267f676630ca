package com.taltanex.entity.reacher;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * <h2>THE REACHER</h2>
 *
 * <p>Hides behind a solid column near its owner, peeks out around the column's edge while
 * unseen, withdraws when looked at, and grabs players who come too close to the column.</p>
 */
public class ReacherEntity extends UsActor {
	// ---- Arm states ------------------------------------------------------------------------

	public static final int HIDDEN = 0;
	public static final int PEEK_L = 1;
	public static final int PEEK_R = 2;
	public static final int LETGO = 3; // withdraw from hiding
	public static final int LETGO_L = 4;
	public static final int LETGO_R = 5;
	public static final int TUCKED = 6; // withdrawn behind the column
	public static final int EMERGE = 7;
	public static final int GRAB = 8;
	public static final int RECOIL = 9;

	// ---- Timings (ticks) -------------------------------------------------------------------

	/** How long a peek lasts before a sighting makes it withdraw. */
	private static final int LEAN_T = 68;

	/** How long a withdraw lasts before a new emerge may start. */
	private static final int LETGO_T = 92;

	/** How long an emerge lasts before it counts as settled. */
	private static final int EMERGE_T = 104;

	/** How long a recoil lasts before a new emerge may start. */
	private static final int RECOIL_T = 84;

	private static final double TRIGGER = 2.5; // distance from the column that starts a grab
	private static final double CATCH = 3.4; // distance within which the grab still lands
	private static final int WIND_UP = 13; // ticks from the start of a grab to the catch
	private static final int FORGOTTEN = 4800; // ~4 minutes unseen
	private static final double LEASH = 80.0; // owner distance beyond which we despawn
	private static final int NEAREST = 10, FARTHEST = 30; // ringed spawn distance

	// ---- State -----------------------------------------------------------------------------

	/** The solid column we hide behind. */
	@Nullable
	private BlockPos column;

	private Direction away = Direction.NORTH;
	private int peekSide = 1; // +1 to the left of `away`, -1 to the right
	private float yaw; // = away.opposite.toYaw

	/** Ticks since we were last seen. */
	private int unseen;

	/** Tick count at which we were last seen. */
	private int lastSeen;

	/** Unseen ticks needed before the next move. */
	private int patience = 160;

	// ---- Grab ------------------------------------------------------------------------------

	private int grabIn; // + = wind-up countdown, - = recoil countdown
	@Nullable
	private UUID grabbing;
	private int cooldown; // ticks before another grab may start

	/** Set when a player hits us; counts as being seen. */
	private boolean startled;

	public ReacherEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
			.m_22268_(Attributes.f_22276_, 40.0)
			.m_22268_(Attributes.f_22279_, 0.1)
			.m_22268_(Attributes.f_22277_, 48.0)
			.m_22268_(Attributes.f_22278_, 1.0);
	}

	/** Most Reachers per owner. */
	public static int wanted() {
		return 2;
	}

	@Override
	protected void m_8099_() {
		// No goals: every position is placed by hand.
	}

	// ---- Engine hooks ----------------------------------------------------------------------

	@Override
	protected String animPrefix() {
		return "reacher";
	}

	@Override
	protected float maxBodyTurn() {
		return 360;
	}

	@Override
	protected double renderReach() {
		return 96;
	}

	@Override
	public AABB m_6921_() {
		// Culling box widened to cover the arm.
		return m_20191_().m_82377_(3.2, 0.5, 3.2);
	}

	@Override
	protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
		return switch (actorState()) {
			case PEEK_L -> thenLoop("lean_out_l", "peek_l");
			case PEEK_R -> thenLoop("lean_out_r", "peek_r");
			case LETGO -> thenLoop("withdraw", "withdrawn");
			case LETGO_L -> thenLoop("withdraw_l", "withdrawn");
			case LETGO_R -> thenLoop("withdraw_r", "withdrawn");
			case TUCKED -> loop("withdrawn");
			case EMERGE -> thenLoop("emerge", "hidden");
			case GRAB -> hold("grab");
			case RECOIL -> thenLoop("recoil", "withdrawn");
			default -> loop("hidden");
		};
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Only damage of this tag gets through; a player's hit just startles us.
		if (source.m_269533_(DamageTypeTags.f_268738_)) {
			return super.m_6469_(source, amount);
		}
		// Only a player on the server side startles us. The damage itself is always refused.
		if (!m_9236_().m_5776_() && source.m_7639_() instanceof Player) {
			startled = true;
		}
		return false;
	}

	// ---- The column: everything that makes it a column and not an entity -------------------

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity other) {
	}

	@Override
	public boolean m_142535_(float distance, float mult, DamageSource source) {
		return false;
	}

	@Override
	protected void m_7355_(BlockPos pos, BlockState state) {
	}

	// ---- Spawning and placement ------------------------------------------------------------

	private record Spot(BlockPos column, Direction away, BlockPos stand, int side) {
	}

	/**
	 * Spawns a Reacher behind a column near the owner, preferring the direction they look in
	 * and a spot they cannot see. Returns whether one was spawned.
	 */
	public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
		if (owner.m_5833_()) return false;
		// Only Reachers of this owner within 96 blocks of them count toward the cap.
		if (level.m_6443_(ReacherEntity.class, owner.m_20191_().m_82400_(96),
			e -> owner.m_20148_().equals(e.ownerId())).size() >= wanted()) return false;

		var spot = findSpot(level, owner, random);
		if (spot == null) return false;

		var reacher = ModEntities.REACHER.get().m_20615_(level);
		if (reacher == null) return false;
		reacher.place(spot);
		reacher.setOwner(owner);
		reacher.m_6518_(level, level.m_6436_(spot.stand()), MobSpawnType.EVENT, null, null);
		// Called after finalizing the spawn so the locked facing is the one place computed.
		reacher.lockYaw(reacher.yaw);
		reacher.setActorState(TUCKED);
		// Patience is 60..179 ticks, so a fresh spawn waits a short while before its first emerge.
		reacher.patience = 60 + random.m_188503_(120);
		level.m_7967_(reacher);
		return true;
	}

	@Nullable
	private static Spot findSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
		// Mostly probe ahead of where the player looks, sometimes anywhere around them.
		var motion = player.m_20252_(1f).m_82542_(1, 0, 1);
		// When the player looks straight up or down, the horizontal look is near zero and atan2
		// would be meaningless, so a random heading is used instead.
		double ahead = motion.m_82556_() < 1.0e-4
			? random.m_188500_() * Math.PI * 2
			: Math.atan2(motion.f_82481_, motion.f_82479_);

		for (int probe = 0; probe < 8; probe++) {
			// 70% of probes scatter around the look direction with a Gaussian spread of 0.9
			// radians. The rest pick any direction.
			double angle = random.m_188501_() < .7f
				? ahead + random.m_188583_() * 0.9
				: random.m_188500_() * Math.PI * 2;
			// Probe centres lie 12 to 28 blocks out. With the ±2 patch they can still fall outside
			// the ring, and spotNear rejects those cells.
			double range = 12 + random.m_188500_() * 16;
			int ox = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * range);
			int oz = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * range);

			// Scan a 5x5 patch around the probe, starting from a random offset.
			for (int i = 0, x = random.m_188503_(5), z = random.m_188503_(5); i < 25; i++) {
				// i % 5 steps x and i / 5 steps z. Both are shifted by the random start and
				// wrapped, so each of the 25 cells is visited once, with dx and dz in -2..2.
				int dx = (x + i % 5) % 5 - 2;
				int dz = (z + (i / 5)) % 5 - 2;
				var spot = spotNear(level, player, ox + dx, oz + dz, random);
				if (spot != null) return spot;
			}
		}
		return null;
	}

	/** Looks for a spot in column x,z inside the spawn ring, within three blocks of the
	 * player's height and hidden from them. */
	@Nullable
	private static Spot spotNear(ServerLevel level, ServerPlayer player, int x, int z, RandomSource random) {
		double dx = x + 0.5 - player.m_20185_(), dz = z + 0.5 - player.m_20189_();
		double distance = dx * dx + dz * dz;
		// Compares squared distances, so the ring is 100..900, meaning 10 to 30 blocks from the
		// player.
		if (distance < NEAREST * NEAREST || distance > FARTHEST * FARTHEST) {
			return null;
		}
		var away = awayFrom(dx, dz);
		int py = Mth.m_14107_(player.m_20186_());
		for (int k = 0; k <= 6; k++) {
			// Probes heights in the order 0, -1, +1, -2, +2, -3, +3 from the player's feet, so
			// spots nearest their level win.
			int dy = (k & 1) == 0 ? k / 2 : -(k + 1) / 2;
			var spot = spotAt(level, new BlockPos(x, py + dy, z), away, random);
			if (spot != null && hiddenFrom(level, player, spot.stand())) return spot;
		}
		return null;
	}

	@Nullable
	private static Spot spotAt(ServerLevel level, BlockPos col, Direction away, RandomSource random) {
		if (!level.m_46749_(col)) return null;
		for (int i = 0; i < 4; i++) {
			// Four solid blocks from col upward; a gap at any height rejects the spot.
			if (!full(level, col.m_6630_(i))) return null; // the column must be four solid blocks tall
		}
		var stand = col.m_121945_(away);
		if (!Transfer.standable(level, stand)) return null;
		// The stand spot needs open space two and three blocks up for the body, beyond what
		// standable checks.
		if (!open(level, stand.m_6630_(2)) || !open(level, stand.m_6630_(3))) return null;

		var front = col.m_121945_(away.m_122424_());
		// The block in front of the column must be open at heights 1 and 2, so the arm can reach
		// around toward the player.
		if (!open(level, front.m_7494_()) || !open(level, front.m_6630_(2))) return null;

		// The arm peeks out on whichever side of the column is open.
		var right = leftOf(away);
		boolean left = open(level, col.m_121945_(right).m_7494_())
			&& open(level, col.m_121945_(right).m_6630_(2));
		boolean leftV = open(level, col.m_121945_(right.m_122424_()).m_7494_())
			&& open(level, col.m_121945_(right.m_122424_()).m_6630_(2));
		if (!left && !leftV) return null;
		// If both sides are open, a coin flip picks one. Otherwise the open side is used, +1 for
		// `left` and -1 for `leftV`.
		int side = left && leftV ? (random.m_188499_() ? 1 : -1) : left ? 1 : -1;

		return new Spot(col.m_7949_(), away, stand.m_7949_(), side);
	}

	private static Direction awayFrom(double dx, double dz) {
		return Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
			: (dz > 0 ? Direction.SOUTH : Direction.NORTH);
	}

	/** Our left when facing the player, i.e. facing {@code away}'s opposite. */
	private static Direction leftOf(Direction away) {
		return away.m_122424_().m_122428_();
	}

	private static boolean full(ServerLevel level, BlockPos pos) {
		return level.m_8055_(pos).m_60838_(level, pos);
	}

	/** No collision shape and no fluid. */
	private static boolean open(ServerLevel level, BlockPos pos) {
		return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
			&& level.m_6425_(pos).m_76178_();
	}

	/** True when neither of two points above the stand spot is in the player's line of sight. */
	private static boolean hiddenFrom(ServerLevel level, ServerPlayer player, BlockPos stand) {
		var eye = player.m_146892_();
		var base = Vec3.m_82539_(stand);
		// Hidden only if both sight lines, at 1.5 and 2.7 above the stand block, are blocked.
		return !clear(level, player, eye, base.m_82520_(0, 1.5, 0))
			&& !clear(level, player, eye, base.m_82520_(0, 2.7, 0));
	}

	private static boolean clear(ServerLevel level, Entity from, Vec3 start, Vec3 end) {
		return level.m_45547_(new ClipContext(start, end, ClipContext.Block.VISUAL,
			ClipContext.Fluid.NONE, from)).m_6662_() == HitResult.Type.MISS;
	}

	private void place(Spot spot) {
		column = spot.column();
		away = spot.away();
		peekSide = spot.side();
		yaw = away.m_122424_().m_122435_();
		m_7678_(spot.stand().m_123341_() + 0.5, spot.stand().m_123342_(), spot.stand().m_123343_() + 0.5, yaw, 0);
		lockYaw(yaw);
	}

	// ---- World <-> arm space ---------------------------------------------------------------

	/**
	 * Offset from our feet in 1/16 blocks: to our left, up, and backward (negative is toward
	 * the column and the player).
	 */
	private Vec3 local(double right, double up, double toward) {
		var fwd = away.m_122424_();
		var side = leftOf(away);
		// Offsets are in 1/16 blocks, hence the division by 16.
		return m_20182_().m_82520_(
			(side.m_122429_() * right - fwd.m_122429_() * toward) / 16,
			up / 16,
			(side.m_122431_() * right - fwd.m_122431_() * toward) / 16);
	}

	/** Point just outside the column's player-facing side, at the given height. */
	private Vec3 columnFace(double up) {
		var fwd = away.m_122424_();
		// 0.56 is just past the half-block to the column's face, so the point sits outside the
		// solid block.
		return Vec3.m_82539_(column).m_82520_(fwd.m_122429_() * 0.56, up, fwd.m_122431_() * 0.56);
	}

	private double fromColumnSqr(Entity player) {
		double dx = player.m_20185_() - (column.m_123341_() + 0.5);
		double dz = player.m_20189_() - (column.m_123343_() + 0.5);
		return dx * dx + dz * dz;
	}

	// ---- Sight -----------------------------------------------------------------------------

	/**
	 * Whether any player in range looks at the fingers on the column, the peeking face, or us.
	 */
	private boolean watched(ServerLevel level) {
		var set = Sets.of(level.m_46472_());
		// The sight range follows the set's far value plus 8, clamped to 20..64. With no set it is
		// 48.
		double far = set == null ? 48.0 : Mth.m_14036_(set.far + 8f, 20, 64);
		int state = actorState();
		// The arm tip on the column counts only in states where the arm is out. The face counts
		// only while peeking.
		boolean near = state == HIDDEN || state == EMERGE || state == PEEK_L || state == PEEK_R;
		var armTip = near ? columnFace(1.75) : null;
		var face = state == PEEK_L || state == PEEK_R ? local(peekSide * 10, 45, -6) : null;

		for (var player : level.m_6907_()) {
			if (player.m_5833_() || !player.m_6084_()) continue;
			var eye = player.m_146892_();
			if (eye.m_82557_(m_20182_()) > far * far) continue;

			var look = player.m_20252_(1f);
			// A dot of 0.86 means the point is within about 31 degrees of the look direction. The
			// face check at 0.80 allows about 37 degrees.
			if (armTip != null && toward(eye, look, armTip) > 0.86
				&& hasClearLine(eye, armTip)) return true;
			if (face != null && toward(eye, look, face) > 0.80
				&& hasClearLine(eye, face)) return true;
			if (seenBy(player, far, 0.75)) return true;
		}
		return false;
	}

	private static double toward(Vec3 eye, Vec3 look, Vec3 point) {
		return look.m_82526_(point.m_82546_(eye).m_82541_());
	}

	// ---- Tick ------------------------------------------------------------------------------

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(m_9236_() instanceof ServerLevel level)) return;

		var host = ownerPlayer();
		if (column == null) {
			// Spawned without a column: adopt one next to us.
			if (host != null && f_19797_ < 5) adoptColumn(level, host);
		}
		// Removal also covers a missing or dead owner, an owner in another level, and an owner
		// beyond LEASH (80 blocks).
		if (host == null || host.m_9236_() != level || !host.m_6084_()
			|| host.m_20280_(this) > LEASH * LEASH
			|| column == null) {
			m_146870_();
			return;
		}
		// Re-applied every tick so the body never turns away from the column.
		lockYaw(yaw);

		if (cooldown > 0) cooldown--;

		int state = actorState();
		// While grabbing, sight and movement are ignored until the grab ends in RECOIL.
		if (state == GRAB) {
			grab(level);
			return;
		}

		// The grab check runs every tick, ahead of the four-tick sight throttle, so a close player
		// is caught without delay.
		if (cooldown <= 0) {
			var victim = victim(level);
			if (victim != null) {
				startGrab(level, victim);
				return;
			}
		}

		// Everything below runs on every fourth tick only. This is why unseen grows by 4 per pass.
		if (f_19797_ % 4 != 0) return; // sight checks run every fourth tick

		boolean seen = startled || watched(level);
		startled = false;
		if (seen) {
			unseen = 0;
			lastSeen = f_19797_;
		} else {
			unseen += 4;
		}

		// Despawn once nobody has seen us for FORGOTTEN ticks.
		if (f_19797_ - lastSeen > FORGOTTEN && !seen) {
			m_146870_();
			return;
		}

		switch (state) {
			case HIDDEN, EMERGE -> {
				// Seen: withdraw. Unseen long enough with the owner close: peek out.
				boolean ready = state == HIDDEN || stateTicks >= EMERGE_T;
				if (seen && ready) {
					letGo(LETGO);
				} else if (!seen && ready && unseen >= patience && host.m_20280_(this) < 40 * 40) {
					setActorState(peekSide > 0 ? PEEK_L : PEEK_R);
				} else if (!seen && f_19797_ % 20 == 0) {
					keepBehind(level, host);
				}
			}
			case PEEK_L, PEEK_R -> {
				if (seen && stateTicks >= LEAN_T) {
					letGo(state == PEEK_L ? LETGO_L : LETGO_R);
				} else if (!seen && f_19797_ % 20 == 0 && behindWrongSide(host)) {
					// The owner came around the column: hide again and move to its other side.
					setActorState(HIDDEN);
					patience = 120 + f_19796_.m_188503_(160);
					keepBehind(level, host);
				}
			}
			default -> {
				// TUCKED and the withdrawn states: once unseen long enough, relocate if the
				// owner has passed us, otherwise emerge again here.
				int gate = state == RECOIL ? RECOIL_T : state == TUCKED ? 0 : LETGO_T;
				if (!seen && stateTicks >= gate && unseen >= patience) {
					// Relocating replaces the emerge entirely. If no fresh spot is found, we
					// emerge at the current column.
					if (passed(host) && relocate(level, host)) return;
					keepBehind(level, host);
					setActorState(EMERGE);
					// Restarting unseen and patience means the next peek needs another 140..379
					// unseen ticks.
					unseen = 0;
					patience = 140 + f_19796_.m_188503_(240);
				}
			}
		}
	}

	/** Picks the column next to us that is nearest the owner. */
	private void adoptColumn(ServerLevel level, ServerPlayer host) {
		var feet = m_20183_();
		Spot best = null;
		double bestDistance = Double.MAX_VALUE;
		for (var away : Direction.Plane.HORIZONTAL) {
			var spot = spotAt(level, feet.m_121945_(away.m_122424_()), away, f_19796_);
			if (spot == null) continue;
			double d = Vec3.m_82512_(spot.column()).m_82557_(host.m_20182_());
			if (d < bestDistance) {
				bestDistance = d;
				best = spot;
			}
		}
		if (best != null) {
			place(best);
			setActorState(TUCKED);
		}
	}

	private void letGo(int withdrawal) {
		setActorState(withdrawal);
		unseen = 0;
		patience = 100 + f_19796_.m_188503_(160);
	}

	/** Whether the owner is no longer on the opposite side of the column from us. */
	private boolean behindWrongSide(ServerPlayer host) {
		double dx = column.m_123341_() + 0.5 - host.m_20185_();
		double dz = column.m_123343_() + 0.5 - host.m_20189_();
		return awayFrom(dx, dz) != away;
	}

	/** Moves to the column's side facing away from the owner, if that spot is usable and
	 * hidden from them; a no-op while already there. */
	private void keepBehind(ServerLevel level, ServerPlayer host) {
		double dx = column.m_123341_() + 0.5 - host.m_20185_();
		double dz = column.m_123343_() + 0.5 - host.m_20189_();
		var want = awayFrom(dx, dz);
		if (want == away) return;
		var spot = spotAt(level, column, want, f_19796_);
		// The move happens only if the new side is usable and out of the owner's sight. Otherwise
		// we stay put.
		if (spot != null && hiddenFrom(level, host, spot.stand())) place(spot);
	}

	/** Whether the owner is far from the column, or has walked past it and looks away. */
	private boolean passed(ServerPlayer host) {
		double d2 = fromColumnSqr(host);
		// Beyond 32 blocks from the column, the owner has passed regardless of where they look.
		if (d2 > 32 * 32) return true;
		var toUs = Vec3.m_82512_(column).m_82546_(host.m_20182_()).m_82542_(1, 0, 1).m_82541_();
		// Past 8 blocks, the owner counts as having passed us when their horizontal look points
		// more than about 107 degrees away from the column.
		return d2 > 8 * 8 && host.m_20252_(1f).m_82542_(1, 0, 1).m_82541_().m_82526_(toUs) < -0.3;
	}

	/** Moves to a fresh hidden spot near the owner, tucked. */
	private boolean relocate(ServerLevel level, ServerPlayer host) {
		var spot = findSpot(level, host, f_19796_);
		if (spot == null) return false;
		place(spot);
		setActorState(TUCKED);
		unseen = 0;
		patience = 80 + f_19796_.m_188503_(120);
		return true;
	}

	// ---- Grab ------------------------------------------------------------------------------

	@Nullable
	private ServerPlayer victim(ServerLevel level) {
		ServerPlayer nearest = null;
		// The starting bound is TRIGGER squared (6.25), so only players strictly closer than 2.5
		// blocks to the column's axis qualify. The nearest of them wins.
		double best = TRIGGER * TRIGGER;
		for (var player : level.m_6907_()) {
			// Creative, spectating, dead and transferring players are skipped, and so is anyone
			// more than three blocks off the column's height.
			if (player.m_7500_() || player.m_5833_() || !player.m_6084_()
				|| Transfer.isTransferring(player)
				|| Math.abs(player.m_20186_() - column.m_123342_()) > 3) continue;
			double d = fromColumnSqr(player);
			if (d < best) {
				best = d;
				nearest = player;
			}
		}
		return nearest;
	}

	private void startGrab(ServerLevel level, ServerPlayer player) {
		grabbing = player.m_20148_();
		grabIn = WIND_UP;
		// Turn toward the player when they stand behind our facing.
		var fwd = away.m_122424_();
		double tx = player.m_20185_() - m_20185_(), tz = player.m_20189_() - m_20189_();
		// Dot product of the offset to the player with our facing. Below -0.3 the player is behind
		// us, so yaw is turned toward them before the grab.
		if (tx * fwd.m_122429_() + tz * fwd.m_122431_() < -0.3) {
			// Converts the atan2 result from radians to degrees, then shifts it by 90 into the yaw
			// convention lockYaw receives.
			yaw = (float) (Mth.m_14136_(tz, tx) * 57.2957763671875) - 90;
			lockYaw(yaw);
		}
		setActorState(GRAB);
		level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(),
			ModSounds.get("reacher.tense"), SoundSource.HOSTILE, 1.4f, 1);
	}

	/**
	 * Counts the wind-up down; at zero the player is caught if still within reach, and after
	 * the follow-through we recoil either way.
	 */
	private void grab(ServerLevel level) {
		grabIn--;
		// The catch is decided exactly once, on the tick grabIn hits zero. Whether or not it
		// lands, the player must still be alive, not in creative or spectator mode, in this level,
		// and within CATCH of the column.
		if (grabIn == 0) {
			var player = grabbing == null ? null : level.m_46003_(grabbing);
			if (player instanceof ServerPlayer victim && victim.m_6084_() && !victim.m_7500_()
				&& !victim.m_5833_() && victim.m_9236_() == level && fromColumnSqr(victim) <= CATCH * CATCH) {
				level.m_6263_(null, victim.m_20185_(), victim.m_20188_(), victim.m_20189_(),
					ModSounds.get("reacher.grab"), SoundSource.HOSTILE, 1.6f, 1);
				Jumpscare.caught(victim, this);
				// Return so a removed Reacher does not set its cooldown or go on to the recoil
				// step.
				if (m_213877_()) return; // the catch may have removed us
				// A landed catch waits 120 ticks before the next grab, twice the 60 of a miss.
				cooldown = 120;
			} else {
				cooldown = 60;
			}
		}

		// grabIn passes zero and keeps falling. Starting at WIND_UP = 13, the catch check runs on
		// the 13th tick (grabIn 0), and recoil starts once grabIn reaches -12. That gives 12 more
		// follow-through ticks, 25 ticks in all.
		if (grabIn <= -WIND_UP + 1) {
			grabbing = null;
			setActorState(RECOIL);
			unseen = 0;
			patience = 100 + f_19796_.m_188503_(120);
		}
	}

	// ---- Persistence -----------------------------------------------------------------------

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// The column is written only when set. A load without it leaves column null.
		if (column != null) tag.m_128356_("Column", column.m_121878_());
		tag.m_128405_("Away", away.m_122416_());
		tag.m_128405_("PeekSide", peekSide);
		tag.m_128350_("LockedYaw", yaw);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		if (tag.m_128441_("Column")) column = BlockPos.m_122022_(tag.m_128454_("Column"));
		away = Direction.m_122407_(tag.m_128451_("Away"));
		// Any stored value is reduced to -1 or +1, since peekSide multiplies offsets directly.
		peekSide = tag.m_128451_("PeekSide") < 0 ? -1 : 1;
		yaw = tag.m_128457_("LockedYaw");
		// A grab in progress is not resumed after loading; recoil instead.
		if (actorState() == GRAB) setActorState(RECOIL);
	}
}
