package com.taltanex.entity.birch_woman;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Birch Woman. She stands among the birches as one of them and only moves
 * while nobody is looking at her.
 *
 * <p>This is a {@link UsActor} bound to one owner player: she despawns when the
 * owner leaves, goes too far away, or has not seen her for a long time.
 *
 * <p>The server decides whether she is seen and syncs it as {@link #STILL}; the
 * client slows the model clock to a stop on that (see {@link StillClock}), so
 * she never moves while watched.
 */
public class BirchWomanEntity extends UsActor {

    // --- Render states (synced) ---------------------------------------------

    /** Still among the trees. */
    public static final int HIDE = 0;
    /** Watching the player. */
    public static final int OPEN = 1;
    /** Unfolding before she walks. */
    public static final int UNFOLD = 2;
    /** Walking toward the player. Hurries after a long time unseen. */
    public static final int STEP = 3;
    /** The reach, palm toward you. */
    public static final int REACH = 4;
    /** Arm dropping. Plays once, then steps. */
    public static final int RECOIL = 5;
    /** Folding back into being a tree. */
    public static final int FOLD = 6;

    // Whether she is being watched, synced for the client's animation clock.
    private static final EntityDataAccessor<Boolean> STILL =
            SynchedEntityData.m_135353_(BirchWomanEntity.class, EntityDataSerializers.f_135035_);

    // --- Balance -------------------------------------------------------------

    /** Cosine of the widest angle off a player's view direction that still counts as looking. */
    private static final double CONE = 0.30;
    /** Players farther than this cannot see her. */
    private static final double SIGHT = 56.0;
    /** Owner farther than this: she is gone. */
    private static final double FAR = 80.0;
    /** Seen closer than this while hiding, she opens. */
    private static final double OPEN_RANGE = 14.0;
    /** She only unfolds from watching within this distance. */
    private static final double WAKE = 36.0;
    /** She starts the reach closer than this. */
    private static final double REACH_FROM = 2.7;
    /** The reach hits within this distance. */
    private static final double REACH_HITS = 3.3;
    /** Walking speed, blocks per tick. */
    private static final double STEP_SPEED = 0.0425;

    /** Walking speed after she has been unseen for a while. */
    private static final double HURRY = 0.065;

    /** Blocks per second the step animation covers at normal rate. */
    private static final double STRIDE = 0.85;

    /** Her height for sight checks. */
    private static final double HEIGHT_SEEN = 4.9;

    // State lengths, counted in unseen ticks.
    private static final int UNFOLD_TIME = 70;
    /** When the reach's hand lands. */
    private static final int STRIKE_AT = 34;
    private static final int RECOIL_TIME = 62;
    private static final int FOLD_TIME = 78;
    /** Three minutes unseen and she simply is not here any more. */
    private static final int FORGET = 3600;

    // --- Session state (server) ------------------------------------------------

    private boolean seen;
    private boolean spoiled;
    private boolean struck;

    /** Ticks since she was last seen by anyone. */
    private int unseenFor;

    /** Unseen ticks spent in the current state. */
    private int played;

    private float clockRate = 1f;

    /**
     * The model's animation controller, run on a clock that advances at
     * {@link BirchWomanEntity#clockRate()} times real time.
     *
     * <ul>
     *   <li>The time the rate holds back is added to the tick offset, so a
     *       stopped clock stays stopped and resumes where it left off.</li>
     *   <li>Floored at zero so the clock never reads before its first tick.</li>
     * </ul>
     */
    private static final class StillClock extends AnimationController<UsActor> {
        private final BirchWomanEntity body;
        private double last = -1.0;

        StillClock(BirchWomanEntity body, AnimationStateHandler<UsActor> handler) {
            super(body, "main", 6, handler);
            this.body = body;
        }

        @Override
        protected double adjustTick(double tick) {
            // On a reset, last is set to this tick so that the next frame measures only its own
            // advance, not the time since an earlier animation. A stopped controller keeps its old
            // offset.
            if (shouldResetTick) {
                if (getAnimationState() != State.STOPPED) this.tickOffset = tick;
                this.shouldResetTick = false;
                this.last = tick;
                return 0;
            }
            // The part of each frame the rate holds back goes into the offset. At rate 0.25, a
            // tick advance of 4 adds 3 to the offset, so the clock moves 1. At rate 0 the whole
            // advance is held back, and the clock stands still. A scare puppet always runs at full
            // rate.
            if (last >= 0 && tick > last)
                // Hold back the part of the elapsed time the rate does not let through.
                this.tickOffset += (tick - last) * (1 - (body.scarePuppet ? 1 : body.clockRate()));
            last = tick;
            // Because the offset can grow past the raw tick, the result is floored at zero.
            return Math.max(tick - this.tickOffset, 0);
        }
    }
    private int hopIn = 200;

    private int reachCooldown;
    private int steer;

    public BirchWomanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No collision with blocks and no gravity: she is placed, not moved.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    // --- UsActor contract ---------------------------------------------------------

    /** She shows once. */
    public static int wanted() { return 1; }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    protected void m_8099_() {
        // No goals: she is driven by hand in the server AI step.
    }

    @Override
    public void m_7023_(Vec3 movement) {
        // She is positioned directly, never travels.
    }

    @Override
    protected void m_6138_() {
        // She pushes nothing.
    }

    @Override
    public void m_7334_(Entity pusher) {
        // She is not pushed either.
    }

    /** Only tagged damage goes through; anything else just knocks on her and wakes her. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // The 10 ticks of invulnerability limit the knock sound and particles to once per 10
        // ticks. Untagged damage never hurts her.
        if (m_9236_() instanceof ServerLevel sl && this.f_19802_ <= 0) {
            this.f_19802_ = 10;
            m_5496_(ModSounds.get("birch_woman.knock"), 0.9f, 0.9f + this.f_19796_.m_188501_() * 0.2f);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50001_.m_49966_()), m_20185_(),
                    m_20186_() + 1.6, m_20189_(), 8, 0.25, 0.6, 0.25, 0.04);
            // A knock only wakes her from HIDE. Any other state is left as it is.
            if (actorState() == HIDE) setActorState(OPEN);
        }
        return false;
    }

    // --- Data ------------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(STILL, false);
    }

    /** States whose animation stops while she is watched. */
    private static boolean freezes(int state) {
        // HIDE and OPEN keep animating while watched. Every other state freezes.
        return state != HIDE && state != OPEN;
    }

    @Override
    protected String animPrefix() {
        return "birch_woman";
    }

    @Override
    protected float maxBodyTurn() {
        return 4;
    }

    /** She should still be animating to a player on the far side of the wood. */
    @Override
    protected double renderReach() {
        return 96.0;
    }

    // --- Animation ---------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        var main = new StillClock(this, state -> state.setAndContinue(scareOr(mainAnimation(state))));
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);
    }

    /** Played at her position, unless she is silent. */
    private void keyframeSound(String id) {
        var key = ResourceLocation.m_135820_(id);
        var sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        // If the id does not parse, names no registered sound, or she is silent, nothing plays.
        if (sound == null || m_20145_()) return;
        m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound,
                SoundSource.HOSTILE, 1.0f, 0.95f + this.f_19796_.m_188501_() * 0.1f, false);
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case OPEN -> thenLoop("open", "watch");
            case UNFOLD -> thenLoop("unfold", "step");
            case STEP -> loop("step");
            case REACH -> hold("reach");
            case RECOIL -> thenLoop("recoil", "step");
            case FOLD -> thenLoop("fold", "hide");
            default -> loop("hide");
        };
    }

    /**
     * The rate the model clock advances at this frame. Zero while she is watched
     * in a state that freezes.
     */
    float clockRate() {
        return this.clockRate;
    }

    // --- Tick ---------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().m_5776_()) {
            int s = actorState();
            float want;
            // The model runs at normal rate unless STILL is synced true and the state freezes.
            // While stepping, the rate is the distance moved per tick times 20, divided by STRIDE.
            // At 0.0425 blocks per tick that gives 0.85 / 0.85 = 1.0. At HURRY it gives 1.3 / 0.85
            // ≈ 1.53, which is under the 1.8 cap.
            if (!Boolean.TRUE.equals(this.f_19804_.m_135370_(STILL)) || !freezes(s))
                // While stepping, the clock follows how far she actually moved, in
                // strides, capped at 1.8; every other state plays at normal rate.
                want = s != STEP
                        ? 1f
                        : (float) Mth.m_14008_(Math.sqrt((m_20185_() - this.f_19854_) * (m_20185_() - this.f_19854_)
                        + (m_20189_() - this.f_19856_) * (m_20189_() - this.f_19856_)) * 20.0 / STRIDE, 0.0, 1.8);
            else
                // Watched in a state that freezes: stop.
                want = 0f;

            // Stopping is immediate; any other change eases in.
            this.clockRate = want == 0f
                    ? 0f
                    : Mth.m_14179_(0.25f, this.clockRate, want);
        }

        // Body and head always follow her locked yaw.
        float y = m_146908_();
        this.f_20883_ = y;
        this.f_20885_ = y;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // Any motion is cleared every tick, so only explicit repositioning moves her.
        m_20256_(Vec3.f_82478_);

        if (!(m_9236_() instanceof ServerLevel level)) return;
        var p = ownerPlayer();
        // Squared distances are compared, so FAR is used as 80 * 80 = 6400. If the owner is gone,
        // dead, in another level or too far away, she is removed before any state logic runs.
        if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > FAR * FAR) {
            m_146870_();
            return;
        }

        // Sampled every other tick.
        if (this.f_19797_ % 2 == 0)
            this.seen = watchedAt(level, m_20182_(), HEIGHT_SEEN);

        // Pushed for the client's animation clock.
        this.f_19804_.m_135381_(STILL, this.seen);

        // Unseen too long and she is gone, but never in the middle of a reach.
        this.unseenFor = this.seen ? 0 : this.unseenFor + 1;
        // At 20 ticks a second, 3600 unseen ticks is three minutes. A reach is never cut short, so
        // a strike in progress always resolves first.
        if (this.unseenFor > FORGET && actorState() != REACH) {
            m_146870_();
            return;
        }
        // The state count only advances on unseen ticks. Watching her therefore pauses her state
        // timers as well as her animation, and the two stay in step.
        if (!this.seen) this.played++;
        if (this.reachCooldown > 0) this.reachCooldown--;
        if (this.hopIn > 0) this.hopIn--;

        switch (actorState()) {
            case OPEN -> watching(level, p);
            case UNFOLD -> {
                // Nobody to catch: back to the tree.
                if (!catchable(p)) { fold(); break; }
                // Steps once the unfold has played out.
                if (this.played >= UNFOLD_TIME) setState(STEP);
            }
            case STEP -> stepping(level, p);
            case REACH -> reaching(level, p);
            case RECOIL -> {
                // The 40-tick cooldown keeps her from reaching again right after a recoil.
                if (this.played >= RECOIL_TIME) { this.reachCooldown = 40; setState(STEP); }
            }
            case FOLD -> {
                if (this.played >= FOLD_TIME) setState(HIDE);
            }
            default -> hiding(level, p);
        }
    }

    /** Every state change restarts its count. */
    private void setState(int s) {
        setActorState(s);
        this.played = 0;
    }

    /** Standing as a tree until seen up close. */
    private void hiding(ServerLevel level, ServerPlayer p) {
        double d = horizontal(m_20182_(), p.m_20182_());
        if (this.seen && d < OPEN_RANGE) {
            setState(OPEN);
            var l = LedgerData.of(p);
            if (l.observe("birch_woman", "eyes")) {
                Notes.writeQuietly(p, l, "Subject walked past a birch. The birch watched them go.");
                LedgerData.get(p.f_8924_).m_77762_();
            }
        } else if (!this.seen && this.unseenFor > 200 && this.hopIn <= 0 && d > 26) {
            // The tree down the path, not the one you are standing next to.
            hop(level, p, 14, 22, HIDE);
        }
    }

    /** Watching. She either unfolds toward the player or moves to a closer tree. */
    private void watching(ServerLevel level, ServerPlayer p) {
        double d = horizontal(m_20182_(), p.m_20182_());
        // She unfolds only after 12 straight unseen ticks and 72 ticks in the state, while the
        // player is catchable and within WAKE.
        if (!this.seen && this.unseenFor >= 12
                && (this.stateTicks > 72 || this.played >= 72)
                && catchable(p) && d < WAKE) {
            setState(UNFOLD);
            faceTowards(p.m_20182_(), 30f);
        } else if (!this.seen && this.unseenFor > 120 && this.hopIn <= 0 && d > 24) {
            // Too far to unfold: reappear at a closer tree.
            hop(level, p, Math.max(10, d * 0.45), Math.max(12, d * 0.7), OPEN);
        }
    }

    /** Walking toward the player while unseen. */
    private void stepping(ServerLevel level, ServerPlayer p) {
        if (!catchable(p)) { fold(); return; }
        // Seen: she does not move.
        if (this.seen) return;

        double d = horizontal(m_20182_(), p.m_20182_());
        // Close enough and level with the player: reach.
        if (d < REACH_FROM && Math.abs(p.m_20186_() - m_20186_()) < 2 && this.reachCooldown <= 0) {
            startReach(p);
            return;
        }

        // Far behind after a long time unseen: reappear at a closer tree instead of walking.
        if (d > WAKE - 14 && this.unseenFor > 100 && this.hopIn <= 0
                && hop(level, p, Math.max(10, d * 0.5), Math.max(12, d * 0.75), OPEN))
            return;

        walk(level, p, this.unseenFor > 100 ? HURRY : STEP_SPEED);
    }

    /**
     * Moves her straight toward the player by up to {@code speed}, trying turned
     * headings when the straight step has no footing or no room.
     */
    private void walk(ServerLevel level, ServerPlayer p, double speed) {
        Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0, p.m_20189_() - m_20189_());
        double len = to.m_82553_();
        if (len < 0.001) return;
        // A step never carries her closer than 1.4 blocks to the player.
        double step = Math.min(speed, Math.max(0.0, len - 1.4));
        Vec3 dir = to.m_82490_(1 / len);

        // Straight ahead first, then ever wider turns, starting on the side she last took.
        for (double baseTurn : new double[]{0, 0.45, -0.45, 0.9, -0.9, 1.35, -1.35}) {
            // A negative steer mirrors every turn, so the side she last took is tried first. The
            // straight-ahead heading is never mirrored.
            double t = this.steer < 0 ? -baseTurn : baseTurn;
            Vec3 dv = new Vec3(dir.f_82479_ * Math.cos(t) - dir.f_82481_ * Math.sin(t), 0,
                    dir.f_82479_ * Math.sin(t) + dir.f_82481_ * Math.cos(t));
            Vec3 next = m_20182_().m_82549_(dv.m_82490_(step));
            Double y = footing(level, next);
            if (y == null) continue;
            var box = m_20191_().m_82386_(next.f_82479_ - m_20185_(), y - m_20186_(), next.f_82481_ - m_20189_())
                    .m_82406_(0.02);
            if (!level.m_45756_(this, box)) continue;
            // Which way she finally went is what decides the side she keeps.
            this.steer = t > 0 ? 1 : t < 0 ? -1 : this.steer;
            // Height moves 35% of the way to the new footing each step, so a one-block rise is
            // smoothed over several ticks.
            m_6034_(next.f_82479_, Mth.m_14139_(0.35, m_20186_(), y), next.f_82481_);
            faceTowards(p.m_20182_(), 3f);
            return;
        }
        // When no heading has footing and room, she stays put and the turns are mirrored on the
        // next tick.
        this.steer = -this.steer; // boxed in: try the other hand next tick
    }

    /** The y she should stand at for a horizontal position, if there is one. */
    @Nullable
    private Double footing(ServerLevel level, Vec3 at) {
        // The 0.2 lift keeps a position that sits a hair under a block top from rounding down a
        // block. The current level is tried first, then one up, then one down.
        var base = BlockPos.m_274561_(at.f_82479_, m_20186_() + 0.2, at.f_82481_);
        for (int dy : new int[]{0, 1, -1}) {
            var c = base.m_7918_(0, dy, 0);
            if (Transfer.standable(level, c)) return (double) c.m_123342_();
        }
        return null;
    }

    // --- The reach ----------------------------------------------------------------

    private void startReach(ServerPlayer p) {
        lockYaw(yawTo(m_20182_(), p.m_20182_()));
        setState(REACH);
        this.spoiled = false;
        this.struck = false;
    }

    private void reaching(ServerLevel level, ServerPlayer p) {
        if (this.seen) {
            // Seen before the hand lands: the reach is spoiled and she recoils once unseen.
            if (!this.struck) this.spoiled = true;
            return;
        }
        // A spoiled reach turns into a recoil only once nobody is watching, so the recoil never
        // starts in view.
        if (this.spoiled) { setState(RECOIL); return; }

        // The hand lands once, at a fixed point of the reach.
        if (!this.struck && this.played >= STRIKE_AT) {
            this.struck = true;
            double d = horizontal(m_20182_(), p.m_20182_());
            // The hit is checked again against distance and height at the moment of the strike,
            // because the player may have moved since the reach began.
            if (catchable(p) && d < REACH_HITS
                    && Math.abs(p.m_20186_() - m_20186_()) < 2.5) {
                UsDamage.hurt(p, UsDamage.COUNTED, 6, this);
                if (p.m_6084_()) Jumpscare.caught(p, this);
                return;
            }
        }
        if (this.played > 48) setState(RECOIL);
    }

    private void fold() {
        setState(FOLD);
    }

    // --- Movement ------------------------------------------------------------------

    /**
     * Reappear at another spot between {@code minD} and {@code maxD} from the
     * player, arriving in state {@code arriveAs}. Resets the hop delay either way.
     */
    private boolean hop(ServerLevel level, ServerPlayer p, double minD, double maxD, int arriveAs) {
        // The hop delay is reset before the seen check and the spot search, so a failed hop still
        // waits 160 to 299 ticks before the next try.
        this.hopIn = 160 + this.f_19796_.m_188503_(140);
        if (this.seen) return false;
        Vec3 at = trunkSpot(level, p, minD, maxD, this.f_19796_, 10, false);
        if (at == null) return false;
        float yaw = yawTo(at, p.m_20182_()) + (this.f_19796_.m_188501_() - 0.5f) * 30;
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        lockYaw(yaw);
        setState(arriveAs);
        // Arriving to watch, she is ready to unfold at once.
        if (arriveAs == OPEN) this.played = UNFOLD_TIME + 2;
        return true;
    }

    /** Places her at a trunk near the owner, unless one of theirs is already nearby. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // One per owner within 96 blocks. A spectator owner gets none.
        if (!level.m_6443_(BirchWomanEntity.class, owner.m_20191_().m_82400_(96.0),
                other -> owner.m_20148_().equals(other.ownerId())).isEmpty()) return false;
        Vec3 at = trunkSpot(level, owner, 16, 40, r, 40, true);
        if (at == null) return false;
        var e = ModEntities.BIRCH_WOMAN.get().m_20615_(level);
        if (e == null) return false;
        float yaw = yawTo(at, owner.m_20182_()) + (r.m_188501_() - 0.5f) * 50;
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        e.lockYaw(yaw);
        e.setOwner(owner);
        // The spawn is finalized before the state is forced to HIDE, so she always enters the
        // level hidden.
        e.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.EVENT, null, null);
        e.setActorState(HIDE);
        level.m_7967_(e);
        return true;
    }

    /**
     * A spawn or landing: a valid floor with standing room beside a trunk, not
     * too close to the player and not where anyone can see it. With
     * {@code fallback}, the last quarter of tries drop the trunk requirement.
     */
    @Nullable
    private static Vec3 trunkSpot(ServerLevel level, ServerPlayer p, double minD, double maxD,
                                  RandomSource r, int tries, boolean fallback) {
        for (int i = 0; i < tries; i++) {
            // With fallback, the last quarter of tries take whatever room there is
            // rather than nothing at all.
            boolean needTrunk = !fallback || i < tries * 3 / 4;
            double a = r.m_188500_() * Math.PI * 2;
            double d = minD + r.m_188500_() * (maxD - minD);
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);

            BlockPos at = null;
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                // The height search starts at the block of the player's feet and works outward up
                // to 4 blocks each way, nearer levels first.
                var c = new BlockPos(x, Mth.m_14107_(p.m_20186_()) + dy, z);
                if (Transfer.standable(level, c) && open(level, c, 6)) { at = c; break; }
            }
            if (at == null || (needTrunk && !besideTrunk(level, at))) continue;

            var spot = Vec3.m_82539_(at);
            // The spot is the block centre, which can land slightly nearer than the sampled
            // distance. Only spots more than 10% short of minD are dropped.
            if (horizontal(spot, p.m_20182_()) < minD * 0.9) continue;
            // Never in anyone's view: a spawn in sight is a spawn the player watched happen.
            if (watchedAt(level, spot, HEIGHT_SEEN)) continue;
            return spot;
        }
        return null;
    }

    private static boolean open(ServerLevel level, BlockPos pos, int blocks) {
        for (int i = 0; i < blocks; i++) {
            var up = pos.m_6630_(i);
            // The spot needs six blocks with an empty collision shape, starting at the spot
            // itself, because she stands well over four blocks tall.
            if (!level.m_8055_(up).m_60812_(level, up).m_83281_()) return false;
        }
        return true;
    }

    /** Whether a log column stands next to this spot. */
    private static boolean besideTrunk(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Logs one block up and three above that: a single log at her feet is not a trunk.
                var b = pos.m_7918_(dx, 1, dz);
                if (level.m_8055_(b).m_204336_(BlockTags.f_13106_)
                        && level.m_8055_(b.m_6630_(3)).m_204336_(BlockTags.f_13106_)) return true;
            }
        }
        return false;
    }

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    /**
     * Whether any non-spectator player within sight range looks at one of several
     * points of a body of the given height standing at {@code at}, with a clear line.
     */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height) {
        Vec3[] marks = {
                at.m_82520_(0, height * 0.5, 0),     // the chest
                at.m_82520_(0, height * 0.72, 0),    // the head
                at.m_82520_(0, height * 0.12, 0),    // the feet
                at.m_82520_(0, height * 0.95, 0),    // the real top
                at.m_82520_(0.3, height * 0.4, 0),   // a shoulder
                at.m_82520_(-0.3, height * 0.4, 0),
        };
        for (var pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            var eye = pl.m_146892_();
            if (eye.m_82557_(at) > SIGHT * SIGHT) continue;
            var view = pl.m_20252_(1f);
            for (var m : marks) {
                var to = m.m_82546_(eye);
                double len = to.m_82553_();
                // CONE 0.30 allows up to about 72.5 degrees off the view direction. A point within
                // 0.001 of the eye skips the cone test and counts as looked at if the line is
                // clear.
                if (len > 0.001 && view.m_82526_(to.m_82490_(1 / len)) < CONE) continue;
                // Any visual block hit between the eye and the point blocks sight to that point.
                // Fluids are ignored.
                if (level.m_45547_(new ClipContext(eye, m, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, pl)).m_6662_() != HitResult.Type.MISS) continue;
                return true;
            }
        }
        return false;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 is converted to degrees, then shifted by 90 to the entity yaw convention. A target
        // straight along +z gives atan2(1, 0) = 90 degrees, which becomes a yaw of 0.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90f;
    }

    // --- Persistence ----------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Played", this.played);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.played = tag.m_128451_("Played");
        // Reach, recoil and unfold resume as walking; a fold resumes as hidden.
        int s = actorState();
        // The reach flags and the state timing are not saved. Half-played states therefore resume
        // as STEP, a fold resumes as HIDE, and played carries over as it was.
        if (s == REACH || s == RECOIL || s == UNFOLD) setActorState(STEP);
        else if (s == FOLD) setActorState(HIDE);
    }
}
