package com.taltanex.entity.makeup_artist;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Makeup Artist: sits beside a mirror in the Green Room. Staring into a
 * mirror or standing too near makes the bulbs around it flicker; then the
 * lights go out and he appears behind the player, winds up and throws a puff
 * of powder that blinds. A powdered player is followed and, once in reach,
 * caught. Otherwise he stalks, tries again, and finally retires to a new seat.
 *
 * <ul>
 *   <li>{@code SEATED} — in the chair, with a rare glance.</li>
 *   <li>{@code FLICKER} — the bulbs sputter; looking away (or stepping back)
 *       calls it off.</li>
 *   <li>{@code LOOM} — behind the player, out of their view.</li>
 *   <li>{@code WINDUP → PUFF} — the powder; a hit blinds and hurts.</li>
 *   <li>{@code ADMIRE → FOLLOW → REACH} — follows the powdered player and
 *       reaches for them.</li>
 *   <li>{@code CAUGHT} — the jumpscare and a ledger note.</li>
 *   <li>{@code STALK}, {@code RETIRE} — walk after the player, or find a new
 *       seat out of sight.</li>
 * </ul>
 *
 * <p>Never melees. Only damage that bypasses invulnerability hurts him; the
 * owner striking him while he's out sends him off to retire.
 */
public class MakeupArtistEntity extends UsActor {

	public static final int SEATED = 0;
	public static final int FLICKER = 1;
	public static final int LOOM = 2;
	public static final int WINDUP = 3;
	public static final int PUFF = 4;
	public static final int ADMIRE = 5;
	public static final int FOLLOW = 6;
	public static final int REACH = 7;
	public static final int STALK = 8;
	public static final int CAUGHT = 9;
	public static final int RETIRE = 10;

	private static final String[] ACTIONS = {"glance"};
	/** Vertical offsets tried, nearest first, when scanning for a seat. */
	private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

	private static final int GAZE_NEEDED = 24;   // ticks of staring at a glass
	private static final int NEAR_NEEDED = 40;   // ticks standing too close
	private static final int FLICKER_T = 56;     // "the house dims" — visible warning
	private static final int BLACKOUT = 10;
	private static final int LOOM_T = 32;
	private static final int WINDUP_T = 40;
	private static final int PUFF_HIT = 5;
	private static final int PUFF_T = 32;
	private static final int ADMIRE_T = 26;
	private static final int REACH_SHUT = 26;
	private static final int REACH_T = 36;
	private static final int BLIND_T = 100;      // 5s

	private static final double PUFF_REACH = 2.9;
	private static final double GRAB = 1.9;
	private static final double WALK_BPS = 1.3;

	private static final DustParticleOptions POWDER =
			new DustParticleOptions(new Vector3f(0.97f, 0.95f, 0.93f), 4.0f);
	private static final DustParticleOptions DUST =
			new DustParticleOptions(new Vector3f(0.92f, 0.88f, 0.86f), 1.2f);

	@Nullable private BlockPos seat;
	private Direction facing = Direction.NORTH;
	private final List<BlockPos> bulbs = new ArrayList<>();
	/** Every bulb we've turned out, by position — the authority on what to restore. */
	private final Set<BlockPos> dark = new HashSet<>();
	/** Dark bulbs adopted from a loaded save, restored once the level ticks. */
	private final List<BlockPos> pendingRestore = new ArrayList<>();

	private int gaze, near, lookedAway, held;
	private boolean byGaze;
	@Nullable private BlockPos glass;
	private int rest = 200;
	private int nextGlance = 200;
	/** Tick he was last seen by his owner. */
	private int lastSeen;
	/** Puffs thrown since the last loom; after two he retires. */
	private int attempts;
	/** Game time the powder wears off. */
	private long powderedUntil;

	public MakeupArtistEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
				.m_22268_(Attributes.f_22276_, 40.0)
				.m_22268_(Attributes.f_22279_, 0.15)
				.m_22268_(Attributes.f_22277_, 48.0)
				.m_22268_(Attributes.f_22278_, 1.0);
	}

	@Override
	protected void m_8099_() {
		// No goals: the state machine drives him.
	}

	@Override
	protected String animPrefix() {
		return "makeup_artist";
	}

	@Override
	protected String[] actions() {
		return ACTIONS;
	}

	@Override
	protected float maxBodyTurn() {
		return 5f;
	}

	@Override
	protected int headLagTicks() {
		return 6;
	}

	@Override
	protected double strideBlocksPerSecond() {
		return WALK_BPS;
	}

	@Override
	protected RawAnimation mainAnimation(AnimationState<UsActor> event) {
		switch (actorState()) {
			case SEATED, FLICKER:
				return loop("sit");
			case LOOM:
				return loop("loom");
			case WINDUP:
				return hold("windup");
			case PUFF:
				return thenLoop("puff", "loom");
			case ADMIRE:
				return loop("admire");
			case REACH, CAUGHT:
				return hold("reach");
			default:
				if (movingHorizontally()) {
					event.getController().setAnimationSpeed(gaitSpeed());
					return loop("walk");
				}
				return loop("idle");
		}
	}

	// --- population --------------------------------------------------------

	/** One Artist per subject — a cast, not a crowd. */
	public static int wanted() {
		return 1;
	}

	/** Seats him out of the player's sight, only in the Green Room, and only
	 * if the player has no Artist of their own nearby already. */
	public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource rng) {
		if (player.m_5833_()) return false;
		Sets.Info info = Sets.of(level.m_46472_());
		if (info == null || !"green_room".equals(info.id)) return false;

		// Only this player's own Artists within 96 blocks block the spawn; others' Artists do not.
		if (!level.m_6443_(MakeupArtistEntity.class,
				player.m_20191_().m_82400_(96), other -> player.m_20148_().equals(other.ownerId())).isEmpty()) {
			return false;
		}
		Seat spot = findSeat(level, player, rng, 16, 40);
		if (spot == null) return false;
		MakeupArtistEntity artist = ModEntities.MAKEUP_ARTIST.get().m_20615_(level);
		if (artist == null) return false;
		artist.sitAt(spot);
		artist.setOwner(player);
		artist.m_6518_(level, level.m_6436_(spot.pos()),
				MobSpawnType.EVENT, null, null);
		artist.setActorState(SEATED);
		level.m_7967_(artist);
		return true;
	}

	/** Where he sits and which way he faces. */
	private record Seat(BlockPos pos, Direction facing) {}

	/**
	 * A standing spot beside a mirror pane, between the given distances from
	 * the player and not in their view at the moment it's chosen.
	 */
	@Nullable
	private static Seat findSeat(ServerLevel level, ServerPlayer player, RandomSource rng,
								 double minWalk, double maxWalk) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20252_(1f);
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int i = 0; i < 20; i++) {
			double ang = rng.m_188500_() * Math.PI * 2;
			double r = minWalk + rng.m_188500_() * (maxWalk - minWalk);
			int cx = Mth.m_14107_(player.m_20185_() + Math.cos(ang) * r);
			int cz = Mth.m_14107_(player.m_20189_() + Math.sin(ang) * r);
			for (int dy : DY)
				for (int dx = -2; dx <= 2; dx++)
					for (int dz = -2; dz <= 2; dz++) {
						m.m_122178_(cx + dx, player.m_146904_() + dy, cz + dz);
						if (!level.m_46749_(m) || !pane(level, m)) continue;
						for (Direction f : Direction.Plane.HORIZONTAL) {
							BlockPos on = m.m_7495_().m_121945_(f);
							if (!roomy(level, on)) continue;
							Vec3 c = Vec3.m_82539_(on);
							double walk = c.m_82554_(player.m_20182_());
							// The walk check allows 3 blocks beyond maxWalk because the pane scan
							// spreads ±2 around the random ring point.
							if (walk < minWalk || walk > maxWalk + 3) continue;
							Vec3 face = c.m_82520_(0, 1.4, 0);
							Vec3 to = face.m_82546_(eye).m_82541_();
							// A seat is rejected only if it is both within the player's forward
							// cone, about 72 degrees either side, and in clear line of sight. A
							// blocked view inside the cone is still accepted.
							if (look.m_82526_(to) > 0.3
									&& level.m_45547_(new ClipContext(eye, face, ClipContext.Block.COLLIDER,
									ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS) continue;
							// He faces away from the pane, with his back to the mirror.
							return new Seat(on.m_7949_(), f.m_122424_());
						}
					}
		}
		return null;
	}

	private static boolean pane(ServerLevel level, BlockPos p) {
		return level.m_8055_(p).m_60713_(Blocks.f_152498_)
				&& level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50505_);
	}

	private static boolean roomy(ServerLevel level, BlockPos p) {
		return Transfer.standable(level, p)
				&& level.m_8055_(p.m_6630_(2)).m_60812_(level, p.m_6630_(2)).m_83281_();
	}

	private void sitAt(Seat spot) {
		seat = spot.pos();
		facing = spot.facing();
		Vec3 c = Vec3.m_82539_(spot.pos());
		float yaw = spot.facing().m_122435_();
		m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0);
		lockYaw(yaw);
		m_20256_(Vec3.f_82478_);
		m_21573_().m_26573_();
	}

	// --- the tick ----------------------------------------------------------

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(m_9236_() instanceof ServerLevel server)) return;

		// Relight bulbs left dark in a save before anything re-tests them.
		if (!pendingRestore.isEmpty()) {
			dark.addAll(pendingRestore);
			pendingRestore.clear();
			restore(server);
		}
		// Placed without an owner: adopt the nearest player.
		if (ownerId() == null && f_19797_ < 5) {
			Player near = server.m_45930_(this, 40);
			if (near != null) setOwner(near);
		}
		ServerPlayer player = ownerPlayer();
		SetGenerator gen = Sets.generator(server);
		// A distance squared of 6400 is 80 blocks. Losing the owner, changing dimension,
		// spectating, having no set generator, or falling below the layout's fall limit all remove
		// him.
		if (player == null || player.m_9236_() != server || player.m_5833_()
				|| gen == null || m_20280_(player) > 6400
				|| m_20186_() < gen.layout.fallLimit()) {
			m_146870_();
			return;
		}
		// Leave if, while seated, the owner hasn't seen him for five minutes,
		// or for twenty seconds once he's been around for half an hour.
		if (f_19797_ % 10 == 0) {
			if (seenBy(player, 48, 0.5)) lastSeen = f_19797_;
			int out = f_19797_ - lastSeen;
			if (actorState() == SEATED && (out > 6000 || (f_19797_ > 36000 && out > 400))) {
				m_146870_();
				return;
			}
		}
		if (rest > 0) rest--;
		// The cloud is redrawn every third tick, but only during the first 50 of the 100 blind
		// ticks, so it stops before the blindness ends.
		if (powderedUntil > 0 && f_19797_ % 3 == 0 && server.m_46467_() < powderedUntil - 50) {
			chalk(server, player, 4); // lingering cloud, fading out
		}

		switch (actorState()) {
			case SEATED -> seatedTick(server, player);
			case FLICKER -> flickerTick(server, player);
			case LOOM -> loomTick(server, player);
			case WINDUP -> windupTick(server, player);
			case PUFF -> puffTick(server, player);
			case ADMIRE -> admireTick(server, player);
			case FOLLOW -> followTick(server, player);
			case REACH -> reachTick(server, player);
			case STALK -> stalkTick(server, player);
			case CAUGHT -> caughtTick(server, player);
			case RETIRE -> retireTick(server, player);
			default -> setActorState(RETIRE);
		}
	}

	// -- SEATED: dust on his shoulder, gaze and crowd meters ----------------

	private void seatedTick(ServerLevel level, ServerPlayer player) {
		hold();
		float yaw = facing.m_122435_();
		lockYaw(yaw);
		// now and then, a little dust off his shoulder
		if (f_19797_ % 40 == 0 && f_19796_.m_188503_(3) == 0) {
			level.m_8767_(DUST,
					m_20185_() - Mth.m_14031_(yaw * 0.017453292F) * 0.35, m_20186_() + 1.95,
					m_20189_() + Mth.m_14089_(yaw * 0.017453292F) * 0.35,
					2, 0.15, 0.1, 0.15, 0);
		}
		// the rare glance
		if (--nextGlance <= 0 && f_19797_ % 10 == 0
				&& m_20280_(player) < 196 && seenBy(player, 16, 0.6)) {
			action("glance");
			nextGlance = 300 + f_19796_.m_188503_(300);
		}
		// The meters move only every fourth tick, and never during rest, for creative or
		// spectating players.
		if (rest > 0 || !fair(player) || f_19797_ % 4 != 0) return;

		BlockPos looked = mirrorLooked(level, player);
		if (looked != null) {
			glass = looked;
			// At 4 per check, every 4 ticks, gaze reaches GAZE_NEEDED of 24 after 24 ticks of
			// steady staring. Looking away drains it at half that rate.
			gaze += 4;
		} else {
			gaze = Math.max(0, gaze - 2);
		}
		// 12.25 is 3.5 blocks squared. Near rises by 4 per check, so it reaches NEAR_NEEDED of 40
		// after 40 ticks close by.
		near = m_20280_(player) < 12.25 ? near + 4 : Math.max(0, near - 4);
		if (gaze >= GAZE_NEEDED || near >= NEAR_NEEDED) {
			byGaze = gaze >= GAZE_NEEDED;
			// A nearness trigger forgets the last glass, so bulbs are gathered only around the
			// player and the seat, and the flicker sound plays at the player's eyes.
			if (!byGaze) glass = null;
			gatherBulbs(level, player);
			lookedAway = held = 0;
			setActorState(FLICKER);
		}
	}

	// -- FLICKER: the house dims --------------------------------------------

	private void flickerTick(ServerLevel level, ServerPlayer player) {
		hold();
		lockYaw(facing.m_122435_());
		int t = stateTicks;

		boolean gaveUp;
		if (byGaze) {
			// looking away from the mirror long enough calls it off
			if (f_19797_ % 2 == 0) {
				// Counted every other tick in steps of 2, so lookedAway roughly tracks ticks.
				// Reaching 16 means about 16 ticks of looking away. Any glance back resets it.
				if (mirrorLooked(level, player) == null) lookedAway += 2; else lookedAway = 0;
			}
			gaveUp = lookedAway >= 16;
		} else {
			// triggered by nearness: stepping away calls it off
			gaveUp = m_20280_(player) > 36;
		}
		if (gaveUp || !fair(player)) {
			restore(level);
			rest = 160;
			near = gaze = 0;
			setActorState(SEATED);
			return;
		}

		if (t < FLICKER_T) {
			// bulbs sputter at random, more of them as it builds, with louder clicks
			if (t % 2 == 0) flicker(level, 0.12f + 0.62f * t / FLICKER_T);
			if (t % 14 == 0) {
				Vec3 at = glass != null ? Vec3.m_82512_(glass) : player.m_146892_();
				level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.get("makeup_artist.flicker"),
						SoundSource.HOSTILE, 0.6f + 0.4f * t / FLICKER_T, 0.9f + f_19796_.m_188501_() * 0.2f);
			}
			return;
		}
		// the lights hold while the player still has him in sight, up to 40 ticks
		if (seenBy(player, 64, 0.35) && held < 40) {
			held++;
			if (t % 2 == 0) flicker(level, 0.5f);
			return;
		}
		// blackout: he reappears behind the player, out of their view
		Vec3 behind = behind(level, player);
		// He must be unseen and have a valid spot behind the player. The bulbs go out only in this
		// branch, so a failed teleport never leaves them dark.
		if (behind != null && !seenBy(player, 64, 0.35)) {
			for (BlockPos b : bulbs) setDark(level, b, true);
			level.m_8767_(DUST, m_20185_(), m_20186_() + 1.4, m_20189_(), 12, 0.3, 0.6, 0.3, 0.01);
			m_7678_(behind.f_82479_, behind.f_82480_, behind.f_82481_, yawTo(behind, player.m_20182_()), 0f);
			lockYaw(yawTo(behind, player.m_20182_()));
			m_21573_().m_26573_();
			m_20256_(Vec3.f_82478_);
			level.m_6263_(null, behind.f_82479_, behind.f_82480_ + 1.7, behind.f_82481_,
					ModSounds.get("makeup_artist.breath"), SoundSource.HOSTILE, 1f, 0.95f);
			// Each loom starts a fresh count of two puffs.
			attempts = 0;
			setActorState(LOOM);
		} else {
			// nowhere unseen to appear: back to the chair, try again later
			restore(level);
			near = gaze = 0;
			rest = 200;
			setActorState(SEATED);
		}
	}

	// -- LOOM: behind you ----------------------------------------------------

	private void loomTick(ServerLevel level, ServerPlayer player) {
		hold();
		faceTowards(player.m_20182_(), 6);
		f_20885_ = f_20883_;
		// The blackout lasts BLACKOUT ticks, which is 10, and then the bulbs relight while he
		// still looms.
		if (stateTicks == BLACKOUT) restore(level); // the lights come back on
		if (horizontalTo(player) > 6) {
			// the player got away: relight and go after them
			restore(level);
			setActorState(STALK);
			return;
		}
		// the player turning to face him ends the loom early
		boolean hunger = stateTicks >= 8 && f_19797_ % 2 == 0 && seenBy(player, 8, 0.6);
		if (stateTicks >= LOOM_T || hunger) {
			restore(level);
			setActorState(WINDUP);
		}
	}

	// -- WINDUP → PUFF ----------------------------------------------------------

	private void windupTick(ServerLevel level, ServerPlayer player) {
		hold();
		faceTowards(player.m_20182_(), 5);
		f_20885_ = f_20883_;
		if (stateTicks >= WINDUP_T) {
			attempts++;
			setActorState(PUFF);
		}
	}

	private void puffTick(ServerLevel level, ServerPlayer player) {
		hold();
		// He tracks the player only until the throw at PUFF_HIT. After that the cloud keeps the
		// direction it was thrown in.
		if (stateTicks < PUFF_HIT) faceTowards(player.m_20182_(), 8);
		if (stateTicks == PUFF_HIT) {
			// The hit point is 1.6 blocks ahead of his body yaw at face height. inFront decides
			// whether the player is actually hit.
			Vec3 front = Vec3.m_82498_(0, f_20883_);
			Vec3 at = m_20182_().m_82549_(front.m_82490_(1.6)).m_82520_(0, 1.6, 0);
			level.m_8767_(ParticleTypes.f_123790_, at.f_82479_, at.f_82480_, at.f_82481_, 60, 0.6, 0.5, 0.6, 0.02);
			level.m_8767_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_, at.f_82481_, 14, 0.4, 0.3, 0.4, 0.02);
			level.m_8767_(DUST, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.7, 0.5, 0.7, 0);
			if (inFront(player, PUFF_REACH)) {
				powder(level, player);
			} else {
				level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.get("makeup_artist.puff"),
						SoundSource.HOSTILE, 0.8f, 1.1f);
			}
		}
		if (stateTicks >= PUFF_T) {
			// powderedUntil is only pushed into the future by a hit, so this tells whether this
			// throw or an earlier one landed.
			if (level.m_46467_() < powderedUntil) {
				setActorState(ADMIRE); // the powder landed
			} else {
				setActorState(attempts >= 2 ? RETIRE : STALK);
			}
		}
	}

	// -- ADMIRE → FOLLOW: "you're the first that's loved me" ------------------

	private void admireTick(ServerLevel level, ServerPlayer player) {
		hold();
		faceTowards(player.m_20182_(), 4);
		f_20885_ = f_20883_;
		if (stateTicks >= ADMIRE_T) setActorState(FOLLOW);
	}

	private void followTick(ServerLevel level, ServerPlayer player) {
		// patient pursuit with a whisper of brushes
		if (stateTicks % 10 == 0) m_21573_().m_5624_(player, 1.15);
		if (stateTicks % 30 == 0) {
			level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(),
					ModSounds.get("makeup_artist.brush"), SoundSource.HOSTILE,
					0.9f, 0.9f + f_19796_.m_188501_() * 0.15f);
		}
		// 1.8 blocks horizontally and within 1.6 vertically; creative and spectating players are
		// never reached for.
		if (fair(player) && horizontalTo(player) < 1.8
				&& Math.abs(player.m_20186_() - m_20186_()) < 1.6) {
			m_21573_().m_26573_();
			setActorState(REACH);
			return;
		}
		// the powder wore off, or he followed too long → retire
		if (level.m_46467_() > powderedUntil + 20 || stateTicks > 160) setActorState(RETIRE);
	}

	// -- REACH: the kiss ------------------------------------------------------

	private void reachTick(ServerLevel level, ServerPlayer player) {
		hold();
		if (stateTicks < 22) faceTowards(player.m_20182_(), 4);
		// The grab is tested only on the one tick REACH_SHUT. Stepping out of GRAB range or out of
		// the front cone at that tick means a miss.
		if (stateTicks == REACH_SHUT && fair(player) && inFront(player, GRAB)) {
			setActorState(CAUGHT);
			return;
		}
		if (stateTicks >= REACH_T) {
			// missed: keep following while the powder lasts, else retire
			setActorState(level.m_46467_() < powderedUntil ? FOLLOW : RETIRE);
		}
	}

	// -- STALK: walk after the player and try the puff again -------------------

	private void stalkTick(ServerLevel level, ServerPlayer player) {
		if (stateTicks % 10 == 0) m_21573_().m_5624_(player, 1.0);
		double d = horizontalTo(player);
		if (fair(player) && d < 2.4 && Math.abs(player.m_20186_() - m_20186_()) < 1.6) {
			m_21573_().m_26573_();
			setActorState(WINDUP);
			return;
		}
		if (stateTicks > 200 || d > 24 || !fair(player)) {
			setActorState(RETIRE);
		}
	}

	// -- CAUGHT: you see yourself ------------------------------------------------

	private void caughtTick(ServerLevel level, ServerPlayer player) {
		hold();
		if (stateTicks < 4) return; // a beat of him looking back at you
		restore(level);
		// The ledger note is written even for a player who is no longer fair, but the jumpscare
		// only for one who is.
		Notes.writeQuietly(player, LedgerData.of(player),
				"Subject looked into the mirrors in the Green Room. Their makeup was done for them.");
		if (fair(player)) Jumpscare.caught(player, this);
		// The entity is removed after the catch, so the whole encounter happens once per spawn.
		if (m_6084_()) m_146870_();
	}

	// -- RETIRE: back to a chair, somewhere we can't see -------------------------

	private void retireTick(ServerLevel level, ServerPlayer player) {
		if (stateTicks == 0) m_21573_().m_26573_();
		hold();
		faceTowards(player.m_20182_(), 3);
		f_20885_ = f_20883_;
		if (f_19797_ % 5 != 0) return;
		// re-seat only after going unseen for a second
		unseenFor = seenBy(player, 64, 0.35) ? 0 : unseenFor + 5;
		if (unseenFor < 20) return;
		Seat spot = findSeat(level, player, f_19796_, 10, 36);
		if (spot != null) {
			restore(level);
			sitAt(spot);
			// 600 to 999 ticks of rest after re-seating, so he does not trigger again at once.
			rest = 600 + f_19796_.m_188503_(400);
			near = gaze = unseenFor = 0;
			setActorState(SEATED);
		} else if (stateTicks > 400) {
			m_146870_(); // nowhere to sit: leave
		}
	}

	private int unseenFor;

	// -- powder -----------------------------------------------------------------

	private void powder(ServerLevel level, ServerPlayer player) {
		// Blindness and powderedUntil both last BLIND_T, 100 ticks, so the follow logic ends with
		// the effect.
		powderedUntil = level.m_46467_() + BLIND_T;
		player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND_T, 0, false, false, true));
		UsDamage.hurt(player, UsDamage.POWDERED, 3f, this);
		chalk(level, player, 40);
		level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
				ModSounds.get("makeup_artist.puff"), SoundSource.HOSTILE, 1.2f, 0.95f);
	}

	private void chalk(ServerLevel level, ServerPlayer player, int count) {
		// sent to the player only — each sees the white out of THEIR face
		Vec3 at = player.m_146892_().m_82549_(player.m_20252_(1f).m_82490_(0.35));
		// This is sent to one player only, so other players do not see this cloud.
		level.m_8624_(player, POWDER, true, at.f_82479_, at.f_82480_, at.f_82481_, count, 0.25, 0.2, 0.25, 0);
	}

	// --- mirrors and lights ------------------------------------------------

	/** The mirror pane the player is looking at, within six blocks. */
	@Nullable
	private BlockPos mirrorLooked(ServerLevel level, ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 end = eye.m_82549_(player.m_20252_(1f).m_82490_(6));
		BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if (hit.m_6662_() != HitResult.Type.BLOCK) return null;
		BlockPos b = hit.m_82425_();
		// The position is copied because the hit position is stored in glass.
		return level.m_8055_(b).m_60713_(Blocks.f_152498_) ? b.m_7949_() : null;
	}

	private void gatherBulbs(ServerLevel level, ServerPlayer player) {
		bulbs.clear();
		collect(level, player.m_20183_(), 7);
		if (glass != null) collect(level, glass, 4);
		if (seat != null) collect(level, seat, 3);
	}

	private void collect(ServerLevel level, BlockPos center, int r) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r && bulbs.size() < 32; dx++)
			for (int dz = -r; dz <= r; dz++)
				for (int dy = -1; dy <= 4; dy++) {
					m.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
					if (!level.m_46749_(m)) continue;
					BlockState st = level.m_8055_(m);
					// Bulbs he has already darkened are gathered as well, so a second flicker
					// finds them again.
					if (!(st.m_60713_(Blocks.f_50141_) || dark.contains(m))) continue;
					// Only bulbs sitting directly on a mirror pane count.
					if (!level.m_8055_(m.m_7495_()).m_60713_(Blocks.f_152498_)) continue;
					// The mutable cursor is copied before it is stored, otherwise every entry
					// would change as the loop moves on.
					BlockPos b = m.m_7949_();
					if (!bulbs.contains(b)) bulbs.add(b);
				}
	}

	/** The crescendo: each bulb either holds its nerve or dies for a beat. */
	private void flicker(ServerLevel level, float darkness) {
		for (BlockPos b : bulbs) {
			if (f_19796_.m_188501_() < 0.5f) setDark(level, b, f_19796_.m_188501_() < darkness);
		}
	}

	private void setDark(ServerLevel level, BlockPos b, boolean out) {
		if (!level.m_46749_(b)) return;
		BlockState s = level.m_8055_(b);
		if (out && s.m_60713_(Blocks.f_50141_)) {
			// Every bulb put out is recorded in dark. Only recorded positions are ever relit, so
			// bulbs placed dark by the level are left alone.
			level.m_7731_(b, Blocks.f_50261_.m_49966_(), 2);
			dark.add(b);
		} else if (!out && dark.contains(b)) {
			// If someone replaced the block meanwhile, it is not overwritten; the record is still
			// dropped.
			if (s.m_60713_(Blocks.f_50261_)) level.m_7731_(b, Blocks.f_50141_.m_49966_(), 2);
			dark.remove(b);
		}
	}

	/** Relight every bulb he turned out. */
	private void restore(ServerLevel level) {
		// This iterates over a copy because entries are removed along the way.
		for (BlockPos b : new ArrayList<>(dark)) {
			// Entries in unloaded chunks stay in dark and are saved, so a later restore can
			// relight them.
			if (!level.m_46749_(b)) continue; // revisited later when it loads
			if (level.m_8055_(b).m_60713_(Blocks.f_50261_))
				level.m_7731_(b, Blocks.f_50141_.m_49966_(), 2);
			// Entries are dropped once loaded, whether or not the block was still dark.
			dark.remove(b);
		}
	}

	/** A standing spot just behind the player, outside their view, with a clear line to their eyes. */
	@Nullable
	private Vec3 behind(ServerLevel level, ServerPlayer player) {
		Vec3 look = player.m_20252_(1f);
		Vec3 back = new Vec3(-look.f_82479_, 0, -look.f_82481_);
		// When the player looks straight up or down, the horizontal look is nearly zero, so the
		// facing yaw turned half round is used instead.
		if (back.m_82556_() < 1.0E-4) back = Vec3.m_82498_(0, player.m_146908_() + 180);
		back = back.m_82541_();
		Vec3 eye = player.m_146892_();
		// distances and angles tried in order, straight behind first
		for (double reach : new double[]{1.8, 2.2, 1.5})
			for (int ang : new int[]{0, 25, -25, 50, -50}) {
				Vec3 dir = back.m_82524_(ang * 0.017453292F);
				Vec3 c = player.m_20182_().m_82549_(dir.m_82490_(reach));
				for (int dy : new int[]{0, 1, -1}) {
					BlockPos b = BlockPos.m_274561_(c.f_82479_, player.m_20186_() + dy, c.f_82481_);
					if (!roomy(level, b)) continue;
					Vec3 at = new Vec3(c.f_82479_, b.m_123342_(), c.f_82481_);
					Vec3 face = at.m_82520_(0, 1.4, 0);
					// A non-positive dot product with the look direction puts the face at or
					// behind 90 degrees from where the player looks.
					if (look.m_82526_(face.m_82546_(eye).m_82541_()) > 0) continue; // inside the view
					if (level.m_45547_(new ClipContext(eye, face, ClipContext.Block.COLLIDER,
							ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) continue;
					return at;
				}
			}
		return null;
	}

	// --- shared predicates ---------------------------------------------------

	/** Only players who are neither in creative nor spectating count. */
	private static boolean fair(ServerPlayer player) {
		return !player.m_7500_() && !player.m_5833_();
	}

	private boolean inFront(ServerPlayer player, double reach) {
		if (horizontalTo(player) > reach || Math.abs(player.m_20186_() - m_20186_()) > 1.8) return false;
		Vec3 front = Vec3.m_82498_(0, f_20883_);
		Vec3 to = player.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
		// A front cone of about 78 degrees either side. A player almost exactly on top of him
		// (under 0.2 blocks) skips the angle test.
		if (to.m_82556_() > 0.04 && front.m_82526_(to.m_82541_()) < 0.2) return false;
		return hasClearLine(m_146892_(), player.m_146892_());
	}

	private double horizontalTo(Entity other) {
		return other.m_20182_().m_82546_(m_20182_()).m_165924_();
	}

	private void hold() {
		m_21573_().m_26573_();
		m_20334_(0.0, m_20184_().f_82480_, 0.0);
	}

	/** Yaw for a mob standing at {@code from} looking at {@code to}, y ignored. */
	private static float yawTo(Vec3 from, Vec3 to) {
		// atan2 in degrees minus 90 converts to Minecraft yaw. For example, a target due south
		// (+z) gives 90 − 90 = 0.
		return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90;
	}

	// --- immunity and lifecycle -----------------------------------------------

	/** Only damage that bypasses invulnerability hurts him. */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage that bypasses invulnerability goes through normally. Every other hit is cancelled
		// below, although it may still send him to retire.
		if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
		// The owner striking him while he's out (LOOM, WINDUP, STALK or
		// FOLLOW) sends him off in a puff to retire.
		int s = actorState();
		// Only the owner's strike counts, and only in these four states. Strikes in other states,
		// or by other players, do nothing.
		if ((s == LOOM || s == WINDUP || s == STALK || s == FOLLOW)
				&& source.m_7639_() instanceof ServerPlayer p
				&& p.m_20148_().equals(ownerId()) && m_9236_() instanceof ServerLevel sl) {
			sl.m_8767_(ParticleTypes.f_123790_, m_20185_(), m_20186_() + 1.4, m_20189_(), 40, 0.4, 0.5, 0.4, 0.02);
			sl.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(),
					ModSounds.get("makeup_artist.puff"), SoundSource.HOSTILE, 0.6f, 1.3f);
			restore(sl);
			setActorState(RETIRE);
		}
		return false;
	}

	@Override
	public boolean m_142535_(float distance, float mult, DamageSource source) {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	protected void m_7324_(Entity e) {
		// pushes nothing
	}

	@Override
	public void m_142687_(RemovalReason reason) {
		// All darkened bulbs are relit before removal, whatever the reason, so no bulb is left
		// dark once he is gone.
		if (m_9236_() instanceof ServerLevel server) restore(server);
		super.m_142687_(reason);
	}

	// --- persistence ------------------------------------------------------------

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		if (seat != null) {
			tag.m_128356_("Seat", seat.m_121878_());
			tag.m_128405_("Facing", facing.m_122416_());
		}
		tag.m_128405_("Rest", rest);
		if (!dark.isEmpty()) {
			tag.m_128365_("Dark", new LongArrayTag(dark.stream().mapToLong(BlockPos::m_121878_).toArray()));
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Tag type 4 is a long, so a save without a seat, or one with a differently typed "Seat",
		// skips this branch and the entity retires instead of sitting.
		if (tag.m_128425_("Seat", 4)) { // 4: long tag
			seat = BlockPos.m_122022_(tag.m_128454_("Seat"));
			facing = Direction.m_122407_(tag.m_128451_("Facing"));
		}
		// At least 200 ticks of rest after loading, so a player who logs in beside the mirror does
		// not set him off at once.
		rest = Math.max(200, tag.m_128451_("Rest")); // no instant re-transform on login
		pendingRestore.clear();
		// Reading a save only queues these bulbs; they are relit on the first server tick, when
		// the level can be written.
		for (long v : tag.m_128467_("Dark")) pendingRestore.add(BlockPos.m_122022_(v));
		powderedUntil = 0;
		// Seen-time and powder are not saved, so both start again from zero after every load.
		lastSeen = 0; // the clock starts fresh every time the level is read back in
		if (seat != null) {
			sitAt(new Seat(seat, facing));
			setActorState(SEATED);
		} else {
			setActorState(RETIRE);
		}
	}
}
