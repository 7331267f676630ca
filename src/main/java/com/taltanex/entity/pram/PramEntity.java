/*
 * A mob spawned by a scheduler near one owning player at night, then driven tick by tick through
 * numbered states: rolling toward the owner, waiting close by, reaching, dragging, withdrawing and
 * leaving. schedule places it on ground out of the player's view and records the day in the
 * player's ledger, so only one is spawned per day. m_8024_ removes it when the owner is gone, far
 * away or has not seen it for long, and otherwise runs the current state's movement. lookingIn
 * decides when waiting or rolling turns into a reach. Owner hits can also start a reach, or count
 * toward breaking a drag.
 */
package com.taltanex.entity.pram;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Pram. Rolls toward its owner at night and waits near them; when the owner looks down into the
 * basket from close by, a hand reaches out, grabs and drags them, then withdraws.
 */
public class PramEntity extends UsActor {

    /**
     * State ids stored through setActorState; both the animation switch and the tick switch are
     * keyed on them, and LEAVE falls to the default roll/idle animation.
     */
    public static final int ROLL = 0;
    public static final int WAIT = 1;
    public static final int REACH = 2;
    public static final int DRAG = 3;
    public static final int WITHDRAW = 4;
    public static final int LEAVE = 5;

    private static final String[] ACTIONS = {"flinch"};

    /**
     * REACH waits this many ticks before testing the grab; DRAG and WITHDRAW end after their tick
     * counts. BASKET is the height above the feet used as the basket point in look and line tests.
     */
    private static final int LUNGE_AT = 40;
    private static final int DRAG_TICKS = 28;
    private static final int WITHDRAW_TICKS = 56;
    private static final double BASKET = 1.25;

    /**
     * lastSeen is the tick the owner last saw it; cooldown blocks new reaches while positive; hits
     * counts owner hits during a drag; caught sends the post-withdraw state to LEAVE instead of
     * WAIT; dragYaw holds the heading frozen at the grab.
     */
    private int lastSeen;
    private int cooldown;
    private int hits;
    private boolean caught;
    private float dragYaw;

    public PramEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.15D)
                .m_22268_(Attributes.f_22277_, 96.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "pram";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 2.5F;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.34D;
    }

    @Override
    protected double renderReach() {
        return 128.0D;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // The default branch covers ROLL and LEAVE, scaling the roll animation to the gait speed
        // while moving.
        return switch (actorState()) {
            case WAIT -> loop("wait");
            case REACH -> hold("reach");
            case DRAG -> loop("drag");
            case WITHDRAW -> thenLoop("withdraw", "idle");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("roll");
                }
                yield loop("idle");
            }
        };
    }

    /** May spawn one pram near the player at night in the overworld, at most once per day. */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
        // The checks run only every 80 ticks and only for a positive act.
        if (act < 1) return;
        if (player.f_19797_ % 80 != 0) return;
        if (player.m_7500_() || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return;
        // Time of day within the 24000-tick cycle; the day number serves as the ledger key for the
        // once-per-day rule.
        long t = level.m_46468_() % 24000L;
        long day = level.m_46468_() / 24000L;
        if (t < 13500 || t > 21500) return;
        if (ledger.hasObserved("pram", Long.toString(day))) return;
        // Only when the player is near the surface.
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.m_146903_(), player.m_146907_())
                - player.m_146904_() > 6) return;
        // Any pram already owned by this player within 192 blocks prevents another spawn.
        List<PramEntity> nearby = level.m_6443_(PramEntity.class, player.m_20191_().m_82400_(192.0D),
                p -> player.m_20148_().equals(p.ownerId()));
        if (!nearby.isEmpty()) return;
        // Higher readiness raises the chance. Readiness 0 gives 1 in 24 per check, 50 gives 1 in
        // 14, and from 90 upward the floor of 1 in 6 holds.
        int odds = Math.max(6, 24 - (int) (ledger.readiness / 5.0F));
        if (player.m_217043_().m_188503_(odds) != 0) return;
        BlockPos at = findLane(level, player);
        if (at == null) return;
        PramEntity pram = ModEntities.PRAM.get().m_20615_(level);
        if (pram == null) return;
        // The pram is centred on the block.
        pram.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        pram.setOwner(player);
        // Faces the player from the first frame.
        pram.faceTowards(player.m_20182_(), 360.0F);
        pram.lockYaw(pram.m_146908_());
        pram.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        pram.setActorState(ROLL);
        level.m_7967_(pram);
        // The day is recorded only after a successful spawn, so failed attempts simply retry at
        // later checks that same night.
        ledger.observe("pram", Long.toString(day));
        Notes.writeQuietly(player, ledger, "A pram was left out on the lane. No one was pushing it. "
                + Math.round(Math.sqrt(player.m_20183_().m_123331_(at))) + " blocks.");
    }

    @Nullable
    private static BlockPos findLane(ServerLevel level, ServerPlayer player) {
        // Candidates lie in a ring between min and max. Sight range 48 gives a ring of 28 to 48;
        // sight range 20 gives 14 to 20.
        int max = Math.min(64, Net.sightRange(player));
        int min = Math.min(28, max - 6);
        BlockPos fallback = null;
        // Twenty random tries; returns null when none pass.
        for (int i = 0; i < 20; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
            double d = min + player.m_217043_().m_188500_() * (max - min);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * d);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * d);
            if (!level.m_46749_(new BlockPos(x, 0, z))) continue;
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            BlockState under = level.m_8055_(top.m_7495_());
            boolean path = under.m_60713_(Blocks.f_152481_);
            // The block under the spot must be a path block, or pass the state's m_280296_ check.
            if (!path && !under.m_280296_()) continue;
            // Both the spot and the block below must hold no fluid, and the block above must be
            // air.
            if (!level.m_6425_(top).m_76178_() || !level.m_6425_(top.m_7495_()).m_76178_()) continue;
            if (!level.m_8055_(top.m_7494_()).m_60795_()) continue;
            // Spots the player can currently see, one block above the ground, are rejected.
            if (inView(player, Vec3.m_82539_(top).m_82520_(0.0D, 1.0D, 0.0D))) continue;
            // A path block or a spot under open sky is taken at once; anything else is only a fallback.
            if (path || level.m_8802_(top)) return top;
            if (fallback == null) fallback = top;
        }
        return fallback;
    }

    /**
     * A point more than about 75 degrees off the look direction (dot below 0.25) counts as unseen
     * without a ray. Otherwise it is seen only if a visual ray from the eye reaches it unblocked.
     */
    private static boolean inView(ServerPlayer player, Vec3 at) {
        Vec3 eye = player.m_146892_();
        Vec3 to = at.m_82546_(eye).m_82541_();
        if (player.m_20252_(1.0F).m_82526_(to) < 0.25D) return false;
        return player.m_9236_().m_45547_(new ClipContext(eye, at, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = ownerPlayer();
        // Removes itself when the owner is missing, in another level or beyond 160 blocks, but
        // never during its first 40 ticks.
        if (player == null || player.m_9236_() != level || this.m_20280_(player) > 160.0D * 160.0D) {
            if (this.f_19797_ > 40) this.m_146870_();
            return;
        }
        if (cooldown > 0) cooldown--;
        // The sight test runs once a second.
        if (this.f_19797_ % 20 == 0 && seenBy(player, 96.0D, 0.6D)) lastSeen = this.f_19797_;
        int s = actorState();
        long t = level.m_46468_() % 24000L;
        if (s == ROLL || s == WAIT) {
            // ROLL or WAIT turn into LEAVE outside the 12500-23000 window or after 24000 ticks
            // alive. If unseen for 6000 ticks, the pram is removed outright.
            if (t < 12500 || t > 23000 || this.f_19797_ > 24000) {
                setActorState(LEAVE);
                return;
            }
            if (this.f_19797_ - lastSeen > 6000) {
                this.m_146870_();
                return;
            }
        }
        double d = this.m_20270_(player);
        // Creative, spectator and dead players are never grabbed.
        boolean fair = !player.m_7500_() && !player.m_5833_() && player.m_6084_();
        switch (s) {
            case ROLL -> {
                // It stops within 2.4 blocks, and WAIT only resumes rolling beyond 5, so the gap
                // keeps it from flipping between the two states.
                if (d < 2.4D) {
                    m_21573_().m_26573_();
                    setActorState(WAIT);
                    return;
                }
                // It re-paths every 20 state ticks. Beyond 20 blocks it prefers a nearby path
                // block lying toward the player; otherwise it heads straight for the player,
                // slower within 10 blocks.
                if (this.stateTicks % 20 == 0) {
                    BlockPos lane = d > 20.0D ? laneToward(level, player) : null;
                    if (lane != null) {
                        m_21573_().m_26519_(lane.m_123341_() + 0.5D, lane.m_123342_(), lane.m_123343_() + 0.5D, 1.0D);
                    } else {
                        m_21573_().m_5624_(player, d < 10.0D ? 0.8D : 1.0D);
                    }
                }
                // Reaches once the player, close by, looks into the basket.
                if (fair && d < 4.0D && cooldown == 0 && this.f_19797_ % 2 == 0 && lookingIn(player)) {
                    startReach();
                }
            }
            case WAIT -> {
                m_21573_().m_26573_();
                faceTowards(player.m_20182_(), 1.5F);
                if (d > 5.0D) {
                    setActorState(ROLL);
                    return;
                }
                if (fair && cooldown == 0 && this.f_19797_ % 2 == 0 && lookingIn(player)) {
                    startReach();
                }
            }
            case REACH -> {
                m_21573_().m_26573_();
                faceTowards(player.m_20182_(), 5.0F);
                // For the first 40 ticks it only turns toward the player at up to 5 degrees a
                // tick; a single test at tick 40 then decides between a grab and a miss.
                if (this.stateTicks < LUNGE_AT) return;
                Vec3 fwd = Vec3.m_82498_(0.0F, this.m_146908_());
                Vec3 to = player.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                // In reach means under 3 blocks horizontally, under 2 blocks of height difference,
                // and in front: a dot above 0.3 is within about 72 degrees of facing.
                boolean inReach = to.m_82553_() < 3.0D && Math.abs(player.m_20186_() - this.m_20186_()) < 2.0D
                        && fwd.m_82526_(to.m_82541_()) > 0.3D;
                if (!fair || !inReach || !hasClearLine(this.m_20182_().m_82520_(0.0D, BASKET, 0.0D), player.m_146892_())) {
                    // Missed: out of reach, blocked, or not a fair target.
                    setActorState(WITHDRAW);
                    return;
                }
                // A hit plays the sounds, delivers the strike, logs a note, and resets the hit
                // count before dragging.
                Director.sting(player);
                level.m_5594_(null, this.m_20183_(), ModSounds.get("pram.grab"), SoundSource.HOSTILE, 1.4F, 1.0F);
                level.m_5594_(null, this.m_20183_(), ModSounds.get("pram.drag"), SoundSource.HOSTILE, 1.2F, 1.0F);
                Jumpscare.strike(player, this, UsDamage.TUCKED_IN, 5.0F);
                Notes.write(player, LedgerData.of(player), "Subject looked into the pram.");
                caught = true;
                hits = 0;
                // The heading is frozen here so the drag moves in one straight line even if the
                // player circles.
                dragYaw = this.m_146908_();
                setActorState(DRAG);
            }
            case DRAG -> {
                lockYaw(dragYaw);
                m_21573_().m_26573_();
                Vec3 fwd = Vec3.m_82498_(0.0F, dragYaw);
                // Backs away along its locked heading.
                this.m_20334_(-fwd.f_82479_ * 0.13D, this.m_20184_().f_82480_, -fwd.f_82481_ * 0.13D);
                if (fair) {
                    Vec3 grip = this.m_20182_().m_82549_(fwd.m_82490_(1.5D));
                    Vec3 pull = grip.m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    double len = pull.m_82553_();
                    if (len > 0.05D) {
                        // Pulls the player toward the grip point in front of it, at most 0.42 per tick.
                        Vec3 v = pull.m_82490_(Math.min(0.42D, len * 0.5D) / len);
                        player.m_20334_(v.f_82479_, Math.min(player.m_20184_().f_82480_, 0.08D), v.f_82481_);
                        player.f_19864_ = true;
                    }
                    // The effect is refreshed every tick for 20 ticks at amplifier 3, with no
                    // ambient flag and no particles.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 3, false, false));
                }
                // The drag ends after 28 ticks, after two owner hits, for an unfair target, or
                // beyond 5 blocks. Only the two-hit case writes a note, and then only if the
                // player is alive.
                if (this.stateTicks >= DRAG_TICKS || hits >= 2 || !fair || d > 5.0D) {
                    if (hits >= 2 && player.m_6084_()) Notes.writeQuietly(player, LedgerData.of(player), "Subject beat the hand off.");
                    this.m_20256_(Vec3.f_82478_);
                    setActorState(WITHDRAW);
                }
            }
            case WITHDRAW -> {
                m_21573_().m_26573_();
                if (this.stateTicks >= WITHDRAW_TICKS) {
                    // A 120-tick cooldown follows every withdraw. A miss returns to WAIT, which
                    // rolls again if the player is beyond 5 blocks.
                    cooldown = 120;
                    setActorState(caught ? LEAVE : WAIT);
                }
            }
            case LEAVE -> {
                // Every 40 ticks it retargets a point 24 blocks straight away from the player.
                if (this.stateTicks % 40 == 0) {
                    Vec3 away = this.m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_()
                            .m_82490_(24.0D).m_82549_(this.m_20182_());
                    m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0D);
                }
                // Since && binds first, it is removed once past 80 ticks while unseen, or
                // unconditionally past 1200.
                if (this.stateTicks > 80 && !seenBy(player, 128.0D, 0.4D) || this.stateTicks > 1200) this.m_146870_();
            }
            default -> { }
        }
    }

    private void startReach() {
        m_21573_().m_26573_();
        setActorState(REACH);
    }

    // True when the player stands over the basket, looking down into it with a clear line.
    private boolean lookingIn(Player player) {
        // The eye must be above the basket, pitched down at least 14 degrees, within 2.8 blocks
        // horizontally, and aimed within about 35 degrees of the basket (dot 0.82).
        Vec3 eye = player.m_146892_();
        Vec3 basket = this.m_20182_().m_82520_(0.0D, BASKET, 0.0D);
        if (eye.f_82480_ < basket.f_82480_ || player.m_146909_() < 14.0F) return false;
        double h = eye.m_82546_(basket).m_82542_(1.0D, 0.0D, 1.0D).m_82553_();
        if (h > 2.8D) return false;
        Vec3 to = basket.m_82546_(eye).m_82541_();
        if (player.m_20252_(1.0F).m_82526_(to) < 0.82D) return false;
        return hasClearLine(eye, basket);
    }

    /** A path block 5 or 8 blocks away that lies most in the player's direction, or null. */
    @Nullable
    private BlockPos laneToward(ServerLevel level, ServerPlayer player) {
        // Twelve directions 30 degrees apart are tried at radii 5 and 8. Score is the dot with the
        // player's direction plus 0.01 per block, so the far ring wins ties. A path straight
        // toward the player at radius 8 scores 1.08, and anything at or below 0.35 is ignored.
        Vec3 to = player.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        BlockPos best = null;
        double bestScore = 0.35D;
        for (int k = 0; k < 12; k++) {
            double a = Math.PI * 2.0D * k / 12.0D;
            double dx = Math.cos(a);
            double dz = Math.sin(a);
            for (int r = 5; r <= 8; r += 3) {
                BlockPos column = BlockPos.m_274561_(this.m_20185_() + dx * r, 0.0D, this.m_20189_() + dz * r);
                if (!level.m_46749_(column)) continue;
                BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                if (!level.m_8055_(top.m_7495_()).m_60713_(Blocks.f_152481_)) continue;
                double score = dx * to.f_82479_ + dz * to.f_82481_ + r * 0.01D;
                if (score > bestScore) {
                    bestScore = score;
                    best = top;
                }
            }
        }
        return best;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage carrying this tag goes straight to the base handling, skipping the owner
        // reactions.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Only the owner's attacks, and only on the server side, trigger reactions.
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer player && player.m_20148_().equals(ownerId())) {
            int s = actorState();
            if (s == DRAG) {
                // Two hits break the drag.
                hits++;
            } else if ((s == ROLL || s == WAIT) && m_20270_(player) < 3.5D && cooldown == 0 && !player.m_7500_() && !player.m_5833_()) {
                // Hit at close range: it reaches.
                startReach();
            } else if (s == ROLL || s == WAIT || s == LEAVE) {
                // Any other owner hit in ROLL, WAIT or LEAVE just flinches; REACH and WITHDRAW
                // ignore it.
                action("flinch");
            }
        }
        return super.m_6469_(source, amount);
    }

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

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.get("pram.hurt");
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.get("pram.death");
    }
}
