/*
 * Runs a door visitor as a five-state machine that advances once per server step using the
 * stateTicks counter from UsActor. It starts in STAND, or in FLEE if the player holds a still
 * lantern. From STAND it may wind up (WIND) and wrap the player (WRAP), and every path ends in
 * LEAVE or FLEE, which drift away and remove the entity. While wrapped, player hits are counted in
 * hitsTaken by the damage override, and the wrap loop reads that count. A lantern flee also writes
 * a return day into the player's ledger, which the knock scheduler checks.
 */
package com.taltanex.entity.visitor;

import com.taltanex.block.GhostLightBlockEntity;
import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Visitor. It floats at the door facing the player; a held still lantern sends it away.
 * Otherwise, if the player comes close, it winds up and wraps them, smothering them until
 * three hits, a Ghost Light or death ends it, and then it drifts off.
 */
public class VisitorEntity extends UsActor {

    /**
     * Values passed to setActorState; only WIND and WRAP get their own animation, and LEAVE and
     * FLEE share the drift-and-remove branch.
     */
    public static final int STAND = 0, WIND = 1, WRAP = 2, LEAVE = 3, FLEE = 4;

    private static final String[] ACTIONS = {"knock", "flee", "turn_leave"};

    /**
     * Player hits taken during the current wrap; reset to 0 when WRAP begins, and three of them
     * end it.
     */
    private int hitsTaken;

    public VisitorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 30D)
                .m_22268_(Attributes.f_22279_, 0.15D).m_22268_(Attributes.f_22278_, 1D);
    }

    @Override
    protected void m_8099_() {
        // AI lives in the state machine in customServerAiStep.
    }

    @Override
    protected String animPrefix() {
        return "visitor";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 2.5f;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case WIND -> hold("open");
            case WRAP -> loop("wrap");
            default -> loop("float_idle");
        };
    }

    @Override
    public boolean m_142535_(float fall, float mult, DamageSource src) {
        return false;
    }

    /** Greets the player at the door; a held still lantern sends it away instead. */
    public void meet(ServerPlayer p) {
        // The lantern is checked on arrival as well as in STAND, so a player already holding one
        // never sees the visitor stand.
        if (StillLanternBlock.held(p)) {
            flee(p, true);
            return;
        }
        setActorState(STAND);
        m_9236_().m_5594_(null, m_20183_(), ModSounds.get("visitor.hanger"), SoundSource.HOSTILE,
                1f, 0.8f);
    }

    private void flee(ServerPlayer p, boolean lantern) {
        setActorState(FLEE);
        action("flee");
        PlayerLedger l = LedgerData.of(p);
        if (lantern) {
            // Day index plus seven; for example, at day time 50000 the day is 2, so knocks stay
            // blocked until day 9 because VisitorKnocks.schedule returns while the day is below
            // this value.
            l.visitorAwayUntil = p.m_284548_().m_46468_() / 24000L + 7;
            Notes.write(p, l, "Subject came to the door with a still flame. Visit postponed.");
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // The visitor is removed once its owner is gone or in another level, so it never acts
        // without a player.
        if (p == null || p.m_9236_() != level) {
            m_146870_();
            return;
        }
        // Velocity is zeroed every step, so the visitor moves only through the explicit position
        // sets below.
        m_20256_(Vec3.f_82478_);
        int state = actorState();
        switch (state) {
            case STAND -> {
                faceTowards(p.m_20182_(), 3f);
                // Checked every STAND step, so raising a lantern later still sends it off;
                // otherwise it winds up after 30 ticks if the player is within 4 blocks and passes
                // the config and two player checks, and gives up after 160 ticks.
                if (StillLanternBlock.held(p)) {
                    flee(p, true);
                } else if (stateTicks > 30 && UsConfig.VISITOR_WRAP.get() && !p.m_7500_()
                        && !p.m_5833_() && m_20270_(p) < 4f) {
                    setActorState(WIND);
                    level.m_5594_(null, m_20183_(), ModSounds.get("visitor.cloth"),
                            SoundSource.HOSTILE, 1.3f, 0.8f);
                } else if (stateTicks > 160) {
                    setActorState(LEAVE);
                    action("turn_leave");
                }
            }
            case WIND -> {
                faceTowards(p.m_20182_(), 6f);
                if (stateTicks >= 20) {
                    // The reach here is 4.5, wider than the 4 that started the wind-up, so a small
                    // step back during the 20 ticks still gets the player wrapped.
                    if (m_20270_(p) < 4.5) {
                        setActorState(WRAP);
                        hitsTaken = 0;
                        Director.sting(p);
                    } else {
                        setActorState(LEAVE);
                        action("turn_leave");
                    }
                }
            }
            case WRAP -> wrap(level, p);
            case LEAVE, FLEE -> {
                // Drift away from the player, faster and rising when fleeing.
                Vec3 away = m_20182_().m_82546_(p.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_()
                        .m_82490_(state == FLEE ? 0.25 : 0.06);
                // FLEE moves 0.25 sideways and 0.02 up per step for about 30 steps, roughly 7.5
                // blocks out; LEAVE moves 0.06 for about 70 steps, roughly 4.2 blocks.
                m_6034_(m_20185_() + away.f_82479_, m_20186_() + (state == FLEE ? 0.02 : 0), m_20189_() + away.f_82481_);
                if (stateTicks > (state == FLEE ? 30 : 70)) m_146870_();
            }
            default -> {
            }
        }
    }

    /** Holds the player in the coat, smothering them until three hits, a Ghost Light or death ends it. */
    private void wrap(ServerLevel level, ServerPlayer p) {
        // The visitor is pinned 0.25 blocks along the player's flattened direction, 0.1 above
        // their feet, and its yaw is locked to the player's yaw plus 180 so it faces back at them.
        Vec3 over = p.m_20182_().m_82549_(p.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.25));
        m_6034_(over.f_82479_, p.m_20186_() + 0.1, over.f_82481_);
        lockYaw(p.m_146908_() + 180);
        // This is reapplied every step with a 30-tick length, so it lasts through the wrap and
        // fades shortly after.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3, false, false));
        // One smother every 20 ticks, first at tick 10: for example, ticks 10, 30 and 50 each deal
        // 2 damage.
        if (stateTicks % 20 == 10) {
            level.m_5594_(null, p.m_20183_(), ModSounds.get("visitor.smother"),
                    SoundSource.HOSTILE, 1.2f, 0.9f + f_19796_.m_188501_() * 0.15f);
            UsDamage.hurt(p, UsDamage.SMOTHERED, 2f, this);
        }
        boolean safe = GhostLightBlockEntity.isSafe(level, p.m_20183_());
        // The exit is checked after any damage this step, so a killing smother also ends the wrap.
        if (hitsTaken >= 3 || safe || !p.m_6084_()) {
            setActorState(LEAVE);
            action("turn_leave");
            if (p.m_6084_()) {
                Notes.writeQuietly(p, LedgerData.of(p), "Subject fought its way out of the coat.");
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A hit is counted before it is passed to super, whatever super returns.
        if (actorState() == WRAP && source.m_7639_() instanceof ServerPlayer) {
            hitsTaken++;
        }
        return super.m_6469_(source, amount);
    }
}
