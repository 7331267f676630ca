/*
 * Spawns the Traveler and runs it. `schedule` is polled per player and places at most one Traveler
 * per player per night, on open ground outside the player's view. It records the night in the
 * player's ledger so later polls that night stop early. After spawning, the per-tick server step
 * drives a four-state machine toward the owner: WALK, then WAIT while a still lantern is held,
 * GRAB, and finally LEAVE at daybreak or despawn.
 */
package com.taltanex.entity.traveler;

import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Margin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Traveler. Spawns out of sight at night and walks toward its owner. A held still lantern makes it
 * wait; if it gets close enough it grabs the subject and sends them to the hub. At daybreak it walks away.
 */
public class TravelerEntity extends UsActor {

	/**
	 * Actor state codes. The tick step switches on them, and outside the night window any state
	 * but LEAVE or GRAB becomes LEAVE.
	 */
	public static final int WALK = 0, WAIT = 1, GRAB = 2, LEAVE = 3;

	/**
	 * Action names that `action` may play. Only "grab" is played in this file.
	 */
	private static final String[] ACTIONS = {"grab", "set_down"};

	/**
	 * Ticks left in the grab wind-up. It is set to 15 on entering GRAB and counted down only in
	 * that state.
	 */
	private int grabIn = -1;

	public TravelerEntity(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		m_274367_(1.1F);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_()
			.m_22268_(Attributes.f_22276_, 80.0)
			.m_22268_(Attributes.f_22284_, 4.0)
			.m_22268_(Attributes.f_22279_, 0.21)
			.m_22268_(Attributes.f_22277_, 128.0)
			.m_22268_(Attributes.f_22278_, 1.0);
	}

	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
	}

	@Override protected String animPrefix() { return "traveler"; }
	@Override protected String[] actions() { return ACTIONS; }

	@Override protected float maxBodyTurn() { return 3F; }
	@Override protected int headLagTicks() { return 5; }

	@Override protected double strideBlocksPerSecond() { return 3.6; }

	@Override
	protected double renderReach() { return 160.0; }

	@Override
	protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
		if (actorState() == WAIT) return loop("wait");
		if (movingHorizontally()) {
			state.getController().setAnimationSpeed(gaitSpeed());
			return loop("walk");
		}
		return loop("idle");
	}

	/* ======================= spawning ======================= */

	public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
		// Gated to every 40th tick of the player, so the chance roll below happens at most once
		// per 40 ticks.
		if (!UsConfig.TRAVELER.get() || p.f_19797_ % 40 != 0) return;
		if (p.m_7500_() || p.m_5833_()) return;
		ServerLevel level = p.m_284548_();

		long t = level.m_46468_() % 24000L;
		long day = level.m_46468_() / 24000L;
		// Spawning uses 12500–21000, inside the tick's 12000–23200 walk window, so a fresh
		// Traveler does not turn to LEAVE at once.
		if (t < 12500L || t > 21000L) return; // night only
		if (l.hasObserved("traveler", Long.toString(day))) return;

		// Returns if this owner already has a Traveler within 160 blocks.
		if (!level.m_6443_(TravelerEntity.class, p.m_20191_().m_82400_(160),
			e -> p.m_20148_().equals(e.ownerId())).isEmpty()) return;

		// The roll is one in `chance`. Readiness 0 gives 1 in 60, readiness 40 gives 1 in 40, and
		// readiness 100 or more hits the floor of 1 in 10.
		int chance = Math.max(10, 60 - (int) (l.readiness / 2f));
		if (p.m_217043_().m_188503_(chance) != 0) return;

		int range = Math.min(80, Net.sightRange(p));
		for (int i = 0; i < 16; i++) {
			double ang = p.m_217043_().m_188500_() * Math.PI * 2;
			// The ring distance is at least 32. A sight range of 80 gives 64–80 blocks, and a
			// range of 40 gives 32–48.
			double dist = Math.max(32, range - 16) + p.m_217043_().m_188500_() * 16;
			int x = Mth.m_14107_(p.m_20185_() + Math.cos(ang) * dist);
			int z = Mth.m_14107_(p.m_20189_() + Math.sin(ang) * dist);
			if (!level.m_46749_(new BlockPos(x, 0, z))) continue;

			BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
			// Needs a solid block underfoot and no fluid in the spawn cell; otherwise the next of
			// the 16 tries is used.
			if (!level.m_8055_(ground.m_7495_()).m_280296_()) continue;
			if (!level.m_6425_(ground).m_76178_()) continue;

			TravelerEntity e = ModEntities.TRAVELER.get().m_20615_(level);
			if (e == null) return;
			e.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, 0, 0);
			// Positioned before the check so `seenBy` tests the real spawn spot. A visible spot is
			// skipped.
			if (e.seenBy(p, 160, 0.55)) continue;

			e.setOwner(p);
			e.faceTowards(p.m_20182_(), 360);
			e.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
			e.setActorState(WALK);
			level.m_7967_(e);
			// Marking the day makes later calls that night return at the ledger check.
			l.observe("traveler", Long.toString(day));
			Notes.writeQuietly(p, l, "The Traveler set out toward subject. " + Math.round(dist) + " blocks.");
			return;
		}
	}

	/* ======================= the walk ======================= */

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (!(m_9236_() instanceof ServerLevel level)) return;
		ServerPlayer p = ownerPlayer();
		// With no owner in this level, it is discarded once older than 100 ticks.
		if (p == null || p.m_9236_() != level) {
			if (f_19797_ > 100) m_146870_();
			return;
		}
		long t = level.m_46468_() % 24000L;
		int s = actorState();

		// GRAB is exempt so a wind-up already started still resolves.
		if (s != LEAVE && s != GRAB && (t < 12000L || t > 23200L)) {
			setActorState(LEAVE);
			return;
		}
		m_21563_().m_24960_(p, 4.0F, 4.0F);
		double d = m_20270_(p);

		switch (s) {
			case WALK -> {
				// It stops within 10 blocks and only resumes past 14 in WAIT, so small moves
				// around 10 do not flip the state.
				if (StillLanternBlock.held(p) && d < 10) {
					m_21573_().m_26573_();
					setActorState(WAIT);
					return;
				}
				// Repaths every 10 ticks, and at 1.25 speed when the owner sprints within 40
				// blocks.
				if (stateTicks % 10 == 0) {
					double sp = p.m_20142_() && d < 40 ? 1.25 : 1.0;
					m_21573_().m_5624_(p, sp);
				}
				if (stateTicks % 200 == 60)
					level.m_5594_(null, m_20183_(), ModSounds.get("traveler.voices"), SoundSource.HOSTILE, 0.9F, 1.0F);
				// Starts at 2.4 blocks but lands up to 3.2, so a slight step back during the
				// wind-up still gets caught.
				if (d < 2.4 && !p.m_7500_() && !p.m_5833_()) {
					m_21573_().m_26573_();
					setActorState(GRAB);
					grabIn = 15;
					action("grab");
					level.m_5594_(null, m_20183_(), ModSounds.get("traveler.latch"), SoundSource.HOSTILE, 1.4F, 1.0F);
				}
			}
			case WAIT -> {
				m_21573_().m_26573_();
				faceTowards(p.m_20182_(), 2);
				if (!StillLanternBlock.held(p) || d > 14) setActorState(WALK);
			}
			case GRAB -> {
				// Keep facing the player through the wind-up.
				faceTowards(p.m_20182_(), 8);
				// Starting from 15, the counter reaches 0 on the fifteenth GRAB tick, when the
				// grab resolves.
				if (--grabIn > 0) return;
				// The grab only lands if the player is still within reach.
				if (d < 3.2 && !p.m_7500_() && !p.m_5833_()) {
					Director.sting(p);
					level.m_5594_(null, m_20183_(), ModSounds.get("traveler.grab"), SoundSource.HOSTILE, 1.6F, 1.0F);
					UsDamage.hurt(p, UsDamage.PACKED, 4, this);
					PlayerLedger l = LedgerData.of(p);
					Notes.write(p, l, "Subject was packed.");
					// The hurt and note happen before the move to the hub, then the Traveler
					// removes itself.
					Margin.toHub(p);
					m_146870_();
				} else setActorState(WALK);
			}
			case LEAVE -> {
				if (stateTicks % 40 == 0) {
					// Aims 24 blocks horizontally away from the owner, recomputed every 40 ticks.
					Vec3 away = m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(24).m_82549_(m_20182_());
					m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
				}
				// `&&` binds first: it is discarded once unseen after 60 ticks, or after 1200
				// ticks regardless.
				if (!seenBy(p, 128, 0.4) && stateTicks > 60 || stateTicks > 1200) m_146870_();
			}
		}
	}
}
