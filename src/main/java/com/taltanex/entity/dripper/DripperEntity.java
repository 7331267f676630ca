package com.taltanex.entity.dripper;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Dripper. It stalks from puddle to puddle, moving only in short bursts after each drop
 * it lets fall, sinks under to hop to a puddle out of the player's sight, and reaches for
 * players that come close.
 */
public class DripperEntity extends UsActor {

	/** The actor states. */
	public static final int STILL = 0, WALK = 1, SINK = 2, UNDER = 3, RISE = 4, REACH = 5;

	private static final String[] ACTIONS = {"notice", "flinch"};

	// Timing, in ticks.
	private static final int MOVE_TICKS = 40;
	private static final int DRIP_NEAR = 56;
	private static final int DRIP_FAR = 110;
	private static final int SINK_TICKS = 56;
	private static final int RISE_TICKS = 84;
	private static final int UNDER_MIN = 40;
	private static final int UNDER_MAX = 400;
	private static final int REACH_CLOSES = 26;
	private static final int REACH_TICKS = 44;

	// Distances.
	/** Distance at which it starts a reach, and within which the closing hands catch. */
	private static final double REACH_START = 2.2D;
	private static final double REACH_HOLD = 2.7D;
	/** Past this distance it wants to hop closer. */
	private static final double HOP_FAR = 14.0D;

	private boolean noticed;
	private boolean seen;
	private boolean sees;
	private int unseenTicks;
	private int lostTicks;
	private int dripIn = UNDER_MIN;
	private int window;
	private double windowFrom;
	/** Windows in a row that ended no closer. */
	private int stuckWindows;
	private int flinchRest;
	private int reachRest;
	private int hopRest;
	@Nullable
	private BlockPos hopTo;
	@Nullable
	private BlockPos puddleGoal;

	public DripperEntity(EntityType<? extends PathfinderMob> type, Level world) {
		super(type, world);
		// Water is as walkable as land for it.
		this.m_21441_(BlockPathTypes.WATER, 0.0F);
		this.m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
		this.m_274367_(1.0F);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
				.m_22268_(Attributes.f_22276_, 80.0D)
				.m_22268_(Attributes.f_22279_, 0.143D)
				.m_22268_(Attributes.f_22277_, 48.0D)
				.m_22268_(Attributes.f_22278_, 1.0D);
	}

	/** Most Drippers one player may have around at a time. */
	public static int wanted() {
		return 1;
	}

	@Override
	protected void m_8099_() {
		// No goals: it is driven from the server tick.
	}

	@Override
	protected String animPrefix() {
		return "dripper";
	}

	@Override
	protected String[] actions() {
		return ACTIONS;
	}

	@Override
	protected float maxBodyTurn() {
		return 3.0F;
	}

	@Override
	protected double strideBlocksPerSecond() {
		return 1.2D;
	}

	@Override
	protected double renderReach() {
		return 80.0D;
	}

	@Override
	protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
		return switch (this.actorState()) {
			case WALK -> {
				state.getController().setAnimationSpeed(this.gaitSpeed());
				yield loop("walk");
			}
			case SINK, UNDER -> hold("sink");
			case RISE -> hold("rise");
			case REACH -> hold("reach");
			default -> loop("idle");
		};
	}

	protected boolean m_6129_() {
		return false;
	}

	public boolean m_6040_() {
		return true;
	}

	public boolean m_6063_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	public void m_7334_(Entity entity) {
		// Never pushed.
	}

	@Override
	protected void m_6138_() {
		// Pushes nothing.
	}

	/** Cannot be picked while under. */
	@Override
	public boolean m_6087_() {
		return this.actorState() != UNDER && super.m_6087_();
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage tagged this way is passed to the normal handling; all other damage ends in false.
		if (source.m_269533_(DamageTypeTags.f_268738_))
			return super.m_6469_(source, amount);
		if (this.m_9236_().m_5776_() || !(this.m_9236_() instanceof ServerLevel level))
			return false;
		// Other damage never hurts it; a player's hit only makes it flinch, and not while
		// it is going or gone under.
		if (source.m_7639_() instanceof ServerPlayer
				&& this.flinchRest <= 0 && this.actorState() != UNDER && this.actorState() != SINK) {
			// A player's hit flinches it at most once per 120 ticks.
			this.flinchRest = 120;
			this.action("flinch");
			level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.8D, this.m_20189_(),
					ModSounds.get("dripper.splash"), SoundSource.HOSTILE, 1.0F, 0.9F + this.f_19796_.m_188501_() * 0.15F);
			level.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 1.6D,
					this.m_20189_(), 24, 0.35D, 0.5D, 0.35D, 0.1D);
			// A hit early in a reach breaks it off.
			if (this.actorState() == REACH && this.stateTicks < 20) {
				this.reachRest = 80;
				this.setActorState(STILL);
			}
		}
		return false;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_() && !this.m_20145_())
			this.runOff();
	}

	/** Client-side drips, splashes and trickle sounds. */
	private void runOff() {
		var r = this.f_19796_;
		float yaw = this.f_20883_ * 0.017453292F;
		double fx = -Mth.m_14031_(yaw);
		double fz = Mth.m_14089_(yaw);
		// Every third tick a drop from one of a few spots, placed by the body's yaw.
		if (this.f_19797_ % 3 == 0) {
			int pick = r.m_188503_(4);
			double side = pick == 0 ? 0.0D : pick % 2 == 0 ? 0.42D : -0.42D;
			double ahead = pick == 0 ? 0.36D : 0.05D;
			double y = pick == 0 ? 2.25D : pick == 1 ? 1.5D : 0.55D;
			double wx = this.m_20185_() + fx * ahead + fz * side + (r.m_188500_() - 0.5D) * 0.12D;
			double wz = this.m_20189_() + fz * ahead - fx * side + (r.m_188500_() - 0.5D) * 0.12D;
			this.m_9236_().m_7106_(ParticleTypes.f_123804_, wx, this.m_20186_() + y, wz, 0.0D, 0.0D, 0.0D);
		}
		// Splashes while standing in water.
		if (this.f_19797_ % 9 == 0 && this.m_9236_().m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13131_)) {
			this.m_9236_().m_7106_(ParticleTypes.f_123769_, this.m_20185_() + (r.m_188500_() - 0.5D) * 0.6D,
					this.m_20186_() + 0.9D, this.m_20189_() + (r.m_188500_() - 0.5D) * 0.6D, 0.0D, 0.0D, 0.0D);
		}
		// A quiet trickle now and then.
		if (this.f_19797_ % 70 == 0)
			this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_() + 1.6D, this.m_20189_(),
					ModSounds.get("dripper.trickle"), SoundSource.HOSTILE, 0.5F, 0.92F + r.m_188501_() * 0.16F, false);
	}

	/** A loaded water source with no collision, a sturdy floor below and two clear blocks above. */
	public static boolean puddle(ServerLevel level, BlockPos pos) {
		if (!level.m_46749_(pos))
			return false;
		FluidState fluid = level.m_6425_(pos);
		if (!fluid.m_205070_(FluidTags.f_13131_) || !fluid.m_76170_() || !level.m_8055_(pos).m_60812_(level, pos).m_83281_())
			return false;
		BlockPos below = pos.m_7495_();
		if (!level.m_8055_(below).m_60783_(level, below, Direction.UP))
			return false;
		// Room for its body above.
		for (int i = 1; i <= 2; i++) {
			BlockPos above = pos.m_6630_(i);
			if (!level.m_6425_(above).m_76178_() || !level.m_8055_(above).m_60812_(level, above).m_83281_())
				return false;
		}
		return true;
	}

	@Nullable
	private static BlockPos puddleAround(ServerLevel level, BlockPos column, int spread) {
		// Each column is searched from three above down to four below.
		for (int dx = -spread; dx <= spread; dx++) {
			for (int dz = -spread; dz <= spread; dz++) {
				// Top first, so the highest puddle in a column wins.
				for (int dy = 3; dy >= -4; dy--) {
					BlockPos pos = column.m_7918_(dx, dy, dz);
					if (puddle(level, pos))
						return pos;
				}
			}
		}
		return null;
	}

	private static boolean spotSeen(ServerLevel level, ServerPlayer player, Vec3 spot) {
		Vec3 eye = player.m_146892_();
		// A spot more than roughly 70 degrees off the look direction counts as unseen without a
		// ray test.
		if (player.m_20252_(1.0F).m_82526_(spot.m_82546_(eye).m_82541_()) < 0.35D)
			return false;
		return level.m_45547_(new ClipContext(eye, spot, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
				.m_6662_() == HitResult.Type.MISS;
	}

	/** Neither its middle nor its head at this spot would be in the player's view. */
	private static boolean unseen(ServerLevel level, ServerPlayer player, BlockPos at) {
		Vec3 mid = Vec3.m_82539_(at).m_82520_(0.0D, 1.3D, 0.0D);
		return !spotSeen(level, player, mid) && !spotSeen(level, player, mid.m_82520_(0.0D, 1.2D, 0.0D));
	}

	/** A puddle 16 to 40 blocks from the player, out of their sight. */
	@Nullable
	private static BlockPos findSpawn(ServerLevel level, ServerPlayer player, RandomSource r) {
		for (int attempt = 0; attempt < 20; attempt++) {
			double angle = r.m_188500_() * Math.PI * 2.0D;
			// Distance is 16 plus up to 24, so 16 to 40 blocks before the puddle search shifts it
			// by up to 2.
			double dist = 16.0D + r.m_188500_() * 24.0D;
			BlockPos column = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * dist,
					player.m_20186_(), player.m_20189_() + Math.sin(angle) * dist);
			BlockPos spot = puddleAround(level, column, 2);
			if (spot != null && unseen(level, player, spot))
				return spot;
		}
		return null;
	}

	/** Spawns one for the player in a hidden puddle, if the level is a set and the player has none near. */
	public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource r) {
		if (player.m_5833_() || !Sets.isSet(level))
			return false;
		// Counts only this player's Drippers within 96 blocks against wanted().
		if (level.m_6443_(DripperEntity.class, player.m_20191_().m_82400_(96.0D),
				e -> player.m_20148_().equals(e.ownerId())).size() >= wanted())
			return false;
		BlockPos spot = findSpawn(level, player, r);
		if (spot == null)
			return false;
		DripperEntity e = ModEntities.DRIPPER.get().m_20615_(level);
		if (e == null)
			return false;
		e.m_7678_(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D, r.m_188501_() * 360.0F, 0.0F);
		e.lockYaw(e.m_146908_());
		e.setOwner(player);
		e.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
		e.setActorState(STILL);
		// The first drop comes soon after spawning.
		e.dripIn = 20 + r.m_188503_(60);
		level.m_7967_(e);
		return true;
	}

	private static boolean catchable(ServerPlayer player) {
		return !player.m_7500_() && !player.m_5833_();
	}

	private double flatDistance(ServerPlayer player) {
		double dx = player.m_20185_() - this.m_20185_();
		double dz = player.m_20189_() - this.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private boolean inPuddle() {
		return this.m_9236_().m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13131_);
	}

	private float yawTo(Vec3 pos) {
		return (float) (Mth.m_14136_(pos.f_82481_ - this.m_20189_(), pos.f_82479_ - this.m_20185_())
				* 57.2957763671875D) - 90.0F;
	}

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(this.m_9236_() instanceof ServerLevel level))
			return;
		ServerPlayer player = this.ownerPlayer();
		// It belongs to one player and is removed when that player is gone, in another level, or
		// beyond 96 blocks.
		if (player == null || player.m_9236_() != level
				|| this.m_20280_(player) > 96.0D * 96.0D) {
			this.m_146870_();
			return;
		}

		// Sight is only rechecked every fourth tick.
		if (this.f_19797_ % 4 == 0) {
			boolean hidden = this.m_20145_();
			this.seen = !hidden && this.seenBy(player, 48.0D, 0.6D);
			this.sees = !hidden && this.canSeePlayer(player, 28.0D);
			// Counted in steps of 4 because it is only updated every fourth tick.
			this.unseenTicks = this.seen ? 0 : this.unseenTicks + 4;
		}

		// Leaves after three minutes unseen and away, or once old and unseen.
		if ((this.unseenTicks > 3600 && this.flatDistance(player) > 20.0D && this.actorState() != UNDER)
				|| (this.f_19797_ > 24000 && !this.seen)) {
			this.m_146870_();
			return;
		}

		if (this.flinchRest > 0) this.flinchRest--;
		if (this.reachRest > 0) this.reachRest--;
		if (this.hopRest > 0) this.hopRest--;

		// The drop timer runs in every state, so the same drop that buys a move while stalking
		// also decides when it rises from under.
		boolean drip = --this.dripIn <= 0;
		if (drip) {
			this.dripIn = this.dripPeriod(player);
			this.drip(level);
		}

		switch (this.actorState()) {
			case SINK -> this.sinking(level, player);
			case UNDER -> this.under(level, player, drip);
			case RISE -> this.rising();
			case REACH -> this.reaching(level, player);
			default -> this.stalk(level, player, drip);
		}
	}

	/** Drops come faster the closer it is, once it has noticed the player. */
	private int dripPeriod(ServerPlayer player) {
		double k = this.noticed
				? Mth.m_14008_((this.flatDistance(player) - 4.0D) / 20.0D, 0.0D, 1.0D)
				: 1.0D;
		// Period blends from DRIP_NEAR at 4 blocks or less to DRIP_FAR at 24 or more, then jitters
		// by -7 to +6; at 14 blocks k is 0.5, about 83 ticks. Unnoticed it always uses DRIP_FAR.
		return (int) Mth.m_14139_(k, DRIP_NEAR, DRIP_FAR) + this.f_19796_.m_188503_(14) - 7;
	}

	private void drip(ServerLevel level) {
		// Every drop is heard, hidden or not.
		level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.2D, this.m_20189_(),
				ModSounds.get("dripper.drip"), SoundSource.HOSTILE, 1.4F,
				0.94F + this.f_19796_.m_188501_() * 0.12F);
		if (this.m_20145_()) {
			// While under, only a splash shows.
			level.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 0.92D,
					this.m_20189_(), 10, 0.3D, 0.0D, 0.3D, 0.05D);
			return;
		}
		float yaw = this.f_20883_ * 0.017453292F;
		level.m_8767_(ParticleTypes.f_175824_,
				this.m_20185_() - Mth.m_14031_(yaw) * 0.36D, this.m_20186_() + 2.25D,
				this.m_20189_() + Mth.m_14089_(yaw) * 0.36D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		if (this.inPuddle())
			level.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 0.92D,
					this.m_20189_(), 8, 0.4D, 0.0D, 0.4D, 0.05D);
	}

	/** Noticed and off its hop rest, and either far off or getting no closer. */
	private boolean wantsHop(ServerPlayer player) {
		return this.noticed && this.hopRest <= 0
				&& (this.flatDistance(player) > HOP_FAR || this.stuckWindows >= 2);
	}

	private void stalk(ServerLevel level, ServerPlayer player, boolean drip) {
		if (this.noticed) {
			// lostTicks grows each tick, 45 * 20 being 900 ticks, reset whenever it sees the
			// player.
			this.lostTicks = this.sees ? 0 : this.lostTicks + 1;
			// Forgets the player after 45 seconds out of sight.
			if (this.lostTicks > 45 * 20) {
				this.noticed = false;
				this.stuckWindows = 0;
			}
		}

		if (drip) {
			// Each drop buys one short move. Between drops it stands.
			if (!this.noticed && this.sees) {
				// First sight: notice the player and leave a note.
				this.noticed = true;
				this.lostTicks = 0;
				this.action("notice");
				Notes.writeQuietly(player, LedgerData.of(player),
						"Something in the water moved when the drop fell, and not after.");
				// The noticing drop does not open a move window, so the first move after noticing
				// waits for the next drop.
				return;
			}

			if (this.wantsHop(player) && this.inPuddle()) {
				BlockPos unwatched = this.hopTarget(level, player);
				if (unwatched != null) {
					// Sinks here, and comes up at the target.
					this.hopTo = unwatched;
					this.window = 0;
					this.m_21573_().m_26573_();
					this.setActorState(SINK);
					return;
				}
				// No puddle found; wait before trying again.
				this.hopRest = 100;
			}

			// Out of water it first walks to a nearby puddle, reusing the last goal while that
			// spot still counts as a puddle.
			if (this.wantsHop(player) && !this.inPuddle()
					&& (this.puddleGoal == null || !puddle(level, this.puddleGoal)))
				this.puddleGoal = puddleAround(level, this.m_20183_(), 4);

			// Every drop opens a move window of MOVE_TICKS, even when a hop was refused or the
			// puddle search failed.
			this.window = MOVE_TICKS;
			this.windowFrom = this.flatDistance(player);
			// Unnoticed, it sometimes wanders to another puddle.
			if (!this.noticed && this.f_19796_.m_188503_(3) == 0)
				this.wander(level);
		}

		// Between windows horizontal motion is zeroed each tick, so it stands still however the
		// navigator was left.
		if (this.window <= 0) {
			this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
			return;
		}
		this.window--;
		// The move ends on the tick the window reaches zero: path stopped, motion zeroed, state
		// set back to STILL.
		if (this.window <= 0) {
			this.m_21573_().m_26573_();
			this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
			this.setActorState(STILL);
			// Within 3 blocks the stuck count is left as is, so standing close never triggers a
			// hop by itself.
			if (this.noticed && this.flatDistance(player) > 3.0D)
				this.stuckWindows = this.windowFrom - this.flatDistance(player) < 0.6D
						? this.stuckWindows + 1 : 0;
			return;
		}

		if (this.noticed) {
			double dist = this.flatDistance(player);
			// Close, level and in clear line: start a reach.
			if (catchable(player) && this.reachRest <= 0
					&& dist < REACH_START && Math.abs(player.m_20186_() - this.m_20186_()) < 2.0D
					&& hasClearLine(this.m_146892_(), player.m_146892_())) {
				this.m_21573_().m_26573_();
				this.window = 0;
				this.setActorState(REACH);
				return;
			}

			// Repaths only every tenth tick or once the current path is done, not every tick.
			if (this.f_19797_ % 10 == 0 || this.m_21573_().m_26571_()) {
				if (this.puddleGoal != null && this.wantsHop(player) && !this.inPuddle())
					this.m_21573_().m_26519_(this.puddleGoal.m_123341_() + 0.5D, this.puddleGoal.m_123342_(),
							this.puddleGoal.m_123343_() + 0.5D, 1.0D);
				else if (dist > 1.4D)
					this.m_21573_().m_5624_(player, 1.0D);
			}
		}
		// Set every tick of a window from the navigator, so it shows WALK only while a path is in
		// progress.
		this.setActorState(this.m_21573_().m_26571_() ? STILL : WALK);
	}

	private void wander(ServerLevel level) {
		BlockPos spot = puddleAround(level, BlockPos.m_274561_(this.m_20185_()
						+ (this.f_19796_.m_188500_() - 0.5D) * 16.0D, this.m_20186_(),
				this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 16.0D), 1);
		if (spot != null)
			this.m_21573_().m_26519_(spot.m_123341_() + 0.5D, spot.m_123342_(),
					spot.m_123343_() + 0.5D, 0.75D);
	}

	/** A puddle 6 to 12 blocks from the player, not too close to either of them; unseen if possible. */
	@Nullable
	private BlockPos hopTarget(ServerLevel level, ServerPlayer player) {
		BlockPos fallback = null;
		for (int attempt = 0; attempt < 14; attempt++) {
			double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
			double dist = 6.0D + this.f_19796_.m_188500_() * 6.0D;
			BlockPos spot = puddleAround(level, BlockPos.m_274561_(player.m_20185_()
							+ Math.cos(angle) * dist, player.m_20186_(),
					player.m_20189_() + Math.sin(angle) * dist), 1);
			// Spots within 5 blocks of the player or 6 of itself are skipped, so a hop always
			// lands somewhere away from its start.
			if (spot == null || spot.m_203195_(player.m_20182_(), 5.0D)
					|| spot.m_203195_(this.m_20182_(), 6.0D))
				continue;
			if (unseen(level, player, spot))
				return spot;
			if (fallback == null)
				fallback = spot;
		}
		// No unseen one: the first seen one found, if any.
		return fallback;
	}

	private void sinking(ServerLevel level, ServerPlayer player) {
		this.m_21573_().m_26573_();
		this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
		if (this.stateTicks % 8 == 4)
			level.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 0.92D,
					this.m_20189_(), 6, 0.35D, 0.0D, 0.35D, 0.08D);
		// Only after SINK_TICKS does it move; a target that stopped being a puddle leaves it sunk
		// in place.
		if (this.stateTicks < SINK_TICKS)
			return;
		// Fully sunk: move to the hop target if it is still a puddle.
		if (this.hopTo != null && puddle(level, this.hopTo))
			this.m_7678_(this.hopTo.m_123341_() + 0.5D, this.hopTo.m_123342_(),
					this.hopTo.m_123343_() + 0.5D, this.m_146908_(), 0.0F);
		this.hopTo = null;
		this.puddleGoal = null;
		// It goes hidden here, which also stops player hits from registering and turns its drops
		// into splashes only.
		this.m_6842_(true);
		this.setActorState(UNDER);
	}

	private void under(ServerLevel level, ServerPlayer player, boolean drip) {
		this.m_21573_().m_26573_();
		this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
		if (this.stateTicks % 5 == 0) {
			// Bubbles while under.
			level.m_8767_(ParticleTypes.f_123772_, this.m_20185_(), this.m_20186_() + 0.9D,
					this.m_20189_(), 3, 0.3D, 0.0D, 0.3D, 0.0D);
			level.m_8767_(ParticleTypes.f_123816_, this.m_20185_(), this.m_20186_() + 0.9D,
					this.m_20189_(), 2, 0.25D, 0.0D, 0.25D, 0.0D);
		}
		if (this.stateTicks % 30 == 10)
			level.m_6263_(null, this.m_20185_(), this.m_20186_() + 0.9D, this.m_20189_(),
					ModSounds.get("dripper.bubble"), SoundSource.HOSTILE, 0.9F, 0.85F + this.f_19796_.m_188501_() * 0.2F);

		if (this.stateTicks < UNDER_MIN)
			return;
		// Rises on a drop once the player is not right on top of it, or after waiting long enough.
		boolean clear = this.flatDistance(player) > 2.5D || this.stateTicks > UNDER_MAX;
		if (drip && clear) {
			this.lockYaw(this.yawTo(player.m_20182_()));
			this.m_6842_(false);
			this.setActorState(RISE);
			this.stuckWindows = 0;
			// Setting hopRest to UNDER_MAX keeps it from sinking again for that many ticks after
			// surfacing.
			this.hopRest = UNDER_MAX;
		}
	}

	private void rising() {
		this.m_21573_().m_26573_();
		this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
		if (this.stateTicks < RISE_TICKS)
			return;
		this.setActorState(STILL);
		// Drips again soon after surfacing.
		this.dripIn = Math.min(this.dripIn, 30);
	}

	private void reaching(ServerLevel level, ServerPlayer player) {
		this.m_21573_().m_26573_();
		this.m_20334_(0.0D, this.m_20184_().f_82480_, 0.0D);
		int t = this.stateTicks;
		// Turns toward the player until the hands close.
		if (t < REACH_CLOSES)
			this.faceTowards(player.m_20182_(), 5.0F);
		// The hands close: catch the player if still in reach, otherwise note the escape.
		if (t == REACH_CLOSES) {
			level.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 1.2D,
					this.m_20189_(), 30, 0.6D, 0.4D, 0.6D, 0.15D);
			// Catch distances are looser than the start test: 2.7 flat and 2.2 high against 2.2
			// and 2.0, so a player who barely moves is still held.
			if (catchable(player) && this.flatDistance(player) < REACH_HOLD
					&& Math.abs(player.m_20186_() - this.m_20186_()) < 2.2D) {
				Jumpscare.caught(player, this);
				return;
			}
			if (catchable(player))
				Notes.writeQuietly(player, LedgerData.of(player),
						"Subject stepped back out of its hands, between one drop and the next.");
		}
		// The reach always runs REACH_TICKS before returning to STILL with a reach rest of 60
		// ticks.
		if (t >= REACH_TICKS) {
			this.reachRest = 60;
			this.setActorState(STILL);
		}
	}

	// Persistence.

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("Noticed", this.noticed);
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		this.noticed = tag.m_128471_("Noticed");
		// Walking and reaching reload standing; sinking or sunk reloads hidden and under.
		int state = this.actorState();
		// Walking and reaching state is not reloaded with its timers, so these restart standing.
		if (state == REACH || state == WALK)
			this.setActorState(STILL);
		else if (state == SINK || state == UNDER) {
			this.m_6842_(true);
			this.setActorState(UNDER);
		}
	}
}
