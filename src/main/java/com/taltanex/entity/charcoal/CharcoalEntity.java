/*
 * Drives a hostile figure bound to one owner player that creeps between tree trunks only while no
 * player is looking. On the server, each tick checks the owner and, every other tick, whether any
 * player can see him. It then dispatches on the actor state: waiting beside a trunk, stalking,
 * embracing or crumbling. Moves go through trunkSpot and place, and state changes go through
 * startStalk, startEmbrace, settle and startCrumble. The synced STILL flag drives StillClock on
 * clients, which freezes the main animation while he is watched. Footprints are kept in a bounded
 * queue and shown as ash near the owner.
 */
package com.taltanex.entity.charcoal;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.world.Transfer;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import software.bernie.geckolib.core.object.PlayState;

/**
 * Charcoal: a charred figure that hides beside tree trunks and only moves while unwatched. He shifts
 * from trunk to trunk toward his owner, stalks the last stretch, and embraces; a look or a player's
 * blow during the embrace makes him crumble.
 */
public class CharcoalEntity extends UsActor {

    /** Actor states. */
    public static final int STAND = 0;
    /**
     * trunkSpot picks LEAN_LEFT or LEAN_RIGHT from which side of the trunk the player can see at
     * head height; waiting handles STAND and both leans alike.
     */
    public static final int LEAN_LEFT = 1;
    public static final int LEAN_RIGHT = 2;
    /**
     * Only in STALK do body and head yaw follow his movement; every other state keeps the locked
     * yaw.
     */
    public static final int STALK = 3;
    public static final int EMBRACE = 4;
    /**
     * Entered at most once per embrace cycle, because startCrumble returns early when already
     * crumbling.
     */
    public static final int CRUMBLE = 5;

    /** Synced freeze flag: watched while stalking or embracing. */
    private static final EntityDataAccessor<Boolean> STILL =
            SynchedEntityData.m_135353_(CharcoalEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Height of the watched box when scoring a candidate spot, where no entity stands yet; the
     * live check in the server tick uses the entity's own height instead.
     */
    private static final float HEIGHT = 2.55f;
    private static final double HALF = 0.32;   // half width of the watched box
    /**
     * A mark counts as in view only when the dot product of the look vector and the unit direction
     * to it is at least 0.3, that is, within about 72.5 degrees of where the player faces.
     */
    private static final double CONE = 0.3;    // view cone, as a dot product
    /**
     * Compared as a square against the squared distance from a player's eye to his feet.
     */
    private static final double SIGHT = 64;
    /**
     * Compared squared with m_20280_, so the owner must stay within 80 blocks or he is removed.
     */
    private static final double FAR = 80;      // despawn beyond this distance from the owner
    /**
     * trySpawn aims its search centres 18 to 38 blocks out, then trunkSpot keeps only spots
     * between these two radii, because the ±2 block search around a centre can land slightly
     * inside or outside that ring.
     */
    private static final double NEAREST = 16;  // spawn ring inner radius
    private static final double FARTHEST = 40; // spawn ring outer radius
    /**
     * Moving closer aims 4 to 8 blocks nearer than now. For example, at 20 blocks the target ring
     * is 12 to 16 blocks, and it never drops below 5.
     */
    private static final double STEP_MIN = 4;
    private static final double STEP_MAX = 8;
    /**
     * Retreating after a crumble aims at a random ring 18 to 28 blocks from the owner.
     */
    private static final double RETREAT_MIN = 18;
    private static final double RETREAT_MAX = 28;
    /**
     * Stalking starts from this range only when the height difference is under 3 and the
     * eye-to-eye line is clear.
     */
    private static final double STALK_FROM = 6.5;
    /**
     * The embrace also needs the height difference to be under 2.
     */
    private static final double EMBRACE_FROM = 2.3;
    private static final double EMBRACE_HITS = 3;
    /**
     * Speed passed to navigation each time the path toward the owner is rebuilt.
     */
    private static final double SPEED = 0.7;
    private static final double STRIDE = 1.27;
    /**
     * place adds 0 to 17 to this, so each new spot waits 26 to 43 unwatched ticks.
     */
    private static final int MOVE_AFTER = 26;
    /**
     * Unwatched ticks he waits at a spot nobody has seen yet, 11 seconds at 20 ticks per second.
     */
    private static final int IDLE_CREEP = 220;
    private static final int STRIKE_AT = 30;    // ticks into the embrace before it lands
    private static final int GIVE_UP = 240;     // ticks a stalk may last before he settles
    /**
     * 4800 ticks; the count restarts whenever he is seen.
     */
    private static final int FORGET = 4 * 60 * 20; // unwatched this long → he leaves
    private static final int PRINT_LIFE = 60 * 20;  // lifetime of a footprint, ticks
    /** Vertical offsets searched around a reference height. */
    private static final int[] LEVELS = {0, 1, -1};

    /** Watched right now. */
    private boolean seen;
    /** We have been watched since the last move. */
    private boolean seenSinceMove;
    /** The notice action has been considered since the last move. */
    private boolean noticed;
    /** The owner looked during the embrace. */
    private boolean spoiled;
    /** The embrace has been attempted. */
    private boolean struck;
    /** Ticks since he was last watched. */
    private int unseenFor;
    /** Ticks unwatched needed before he moves. */
    private int moveAfter = MOVE_AFTER;
    /** Countdown to the next ambient crackle. */
    private int crackleIn = 200;
    /** Ticks watched during an embrace. */
    private int watchedFor;
    /** Client-side animation clock rate, read by the still clock. */
    private float rate = 1f;
    /**
     * Footprints, oldest first; addPrint caps the queue at 96 and tickPrints drops expired ones.
     * It exists only on the server side.
     */
    private final ArrayDeque<Print> prints = new ArrayDeque<>();

    /**
     * until is the game time at which the print expires, PRINT_LIFE ticks after it was laid.
     */
    private record Print(double x, double y, double z, long until) {}

    /**
     * score is 0, 2 or 4: 2 for being hidden from the player and 2 more for a visible lean.
     */
    private record Spot(Vec3 at, float yaw, int pose, int score) {}

    public CharcoalEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48)
                .m_22268_(Attributes.f_22278_, 1);
    }

    public static int wanted() { return 1; }

    /**
     * STILL starts false, so a new entity's animation clock runs until the server first reports
     * him watched while stalking or embracing.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(STILL, false);
    }

    /** No goals: all behaviour runs in the server tick. */
    @Override
    protected void m_8099_() {
    }

    @Override
    protected String animPrefix() {
        return "charcoal";
    }

    /**
     * Every name here is registered as a triggerable one-shot on the action controller; firstLook
     * triggers "notice".
     */
    @Override
    protected String[] actions() {
        return new String[]{"notice"};
    }

    @Override
    protected float maxBodyTurn() {
        return 6f;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return STRIDE;
    }

    @Override
    protected double renderReach() {
        return 96;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Only the main controller uses StillClock, so freezing stops the pose animation while
        // triggered actions keep normal time.
        StillClock main = new StillClock(this, state -> state.setAndContinue(animation(state)));
        main.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
        controllers.add(main);
        // The handler always returns STOP, so this controller plays only when an animation is
        // triggered by name.
        AnimationController<UsActor> action =
                new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
        for (String name : actions()) {
            action.triggerableAnim(name, once(name));
        }
        action.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
        controllers.add(action);
    }

    /** Plays a sound named by an animation keyframe, with slight pitch variation. */
    private void keyframeSound(String id) {
        // Nothing plays when the id does not parse, names no registered sound, or m_20145_() is
        // true. Pitch ranges from 0.94 to 1.04.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        SoundEvent sound = rl == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(rl);
        if (sound == null || m_20145_()) return;
        m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound, SoundSource.HOSTILE,
                1f, 0.94f + this.f_19796_.m_188501_() * 0.1f, false);
    }

    /**
     * EMBRACE and CRUMBLE hold their final frame; every other state loops.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        RawAnimation anim;
        switch (actorState()) {
            case LEAN_LEFT -> anim = loop("lean_left");
            case LEAN_RIGHT -> anim = loop("lean_right");
            case STALK -> anim = loop("stalk");
            case EMBRACE -> anim = hold("embrace");
            case CRUMBLE -> anim = hold("crumble");
            default -> anim = loop("stand");
        }
        return anim;
    }

    /**
     * Read by StillClock on each animation update; set only by the client branch of the tick.
     */
    float clockRate() {
        return this.rate;
    }

    /**
     * Main animation controller whose clock advances at the entity's clock rate: at 0 the animation
     * holds its current frame, at 1 it runs normally.
     */
    private static final class StillClock extends AnimationController<UsActor> {
        /**
         * Kept as the concrete type so the clock can read clockRate and scarePuppet.
         */
        private final CharcoalEntity body;
        /**
         * A negative value means no previous tick has been seen yet, so the first call after
         * construction adds no offset.
         */
        private double last = -1;

        StillClock(CharcoalEntity body, AnimationStateHandler<UsActor> handler) {
            super(body, "main", 8, handler);
            this.body = body;
        }

        /**
         * Slows the animation by pushing tickOffset forward by dt × (1 − rate). At rate 0, the
         * offset grows as fast as tick, so the returned time stays put. At rate 0.25, over a jump
         * from 100 to 110 the offset grows by 7.5, so the animation advances 2.5 ticks.
         */
        @Override
        protected double adjustTick(double tick) {
            // On a reset, timing restarts at this tick and last is recorded, so the next call
            // measures dt from here rather than from before the reset.
            if (this.shouldResetTick) {
                if (this.getAnimationState() != State.STOPPED) {
                    this.tickOffset = tick;
                }
                this.shouldResetTick = false;
                this.last = tick;
                return 0.0D;
            }
            if (this.last >= 0.0D && tick > this.last) {
                double dt = tick - this.last;
                // While scarePuppet is set, the clock always runs at full rate, whatever the
                // entity's own rate.
                float rate = this.body.scarePuppet ? 1f : this.body.clockRate();
                this.tickOffset += dt * (1.0D - rate);
            }
            this.last = tick;
            // Clamped so a large offset never yields a negative animation time.
            return Math.max(tick - this.tickOffset, 0.0D);
        }
    }

    /**
     * The client side derives the animation rate from STILL and movement. On both sides, outside
     * the stalk, body and head yaw are forced to the locked yaw each tick.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        int st = actorState();
        if (m_9236_().m_5776_()) {
            float target;
            if (f_19804_.m_135370_(STILL)) {
                target = 0f;
            } else if (st == STALK) {
                // While stalking, the rate follows gait speed when moving and drops to 0.35 when
                // he stands between steps.
                target = this.movingHorizontally() ? (float) this.gaitSpeed() : 0.35f;
            } else {
                target = 1f;
            }
            // Zero is applied at once so a watched figure stops on the current frame. Other
            // targets ease in by a quarter each tick: from 1 toward 0.35, the next rate is 0.8375.
            this.rate = target == 0f ? 0f : net.minecraft.util.Mth.m_14179_(0.25f, this.rate, target);
            this.smoulder(st);
        }
        // Outside the stalk, body and head keep the locked yaw.
        if (st != STALK) {
            float yaw = this.m_146908_();
            this.f_20883_ = yaw;
            this.f_20885_ = yaw;
        }
    }

    /** Client-side ember, smoke and ash particles. */
    private void smoulder(int st) {
        net.minecraft.util.RandomSource r = this.f_19796_;
        double h = this.m_20206_();
        if (st == CRUMBLE) {
            for (int i = 0; i < 3; i++) {
                m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                        m_20185_() + (r.m_188500_() - 0.5) * 0.9,
                        m_20186_() + r.m_188500_() * h * 0.6,
                        m_20189_() + (r.m_188500_() - 0.5) * 0.9, 0, 0.03, 0);
            }
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123783_,
                    m_20185_() + (r.m_188500_() - 0.5),
                    m_20186_() + r.m_188500_() * h,
                    m_20189_() + (r.m_188500_() - 0.5), 0, 0, 0);
            return;
        }
        if (r.m_188503_(3) == 0) {
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                    m_20185_() + (r.m_188500_() - 0.5) * 0.5,
                    m_20186_() + h * (0.45 + r.m_188500_() * 0.5),
                    m_20189_() + (r.m_188500_() - 0.5) * 0.5, 0, 0.015, 0);
        }
        if (r.m_188503_(9) == 0) {
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                    m_20185_() + (r.m_188500_() - 0.5) * 0.4,
                    m_20186_() + h * 0.85,
                    m_20189_() + (r.m_188500_() - 0.5) * 0.4, 0, 0.012, 0);
        }
        if (r.m_188503_(2) == 0) {
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123783_,
                    m_20185_() + (r.m_188500_() - 0.5) * 0.8,
                    m_20186_() + r.m_188500_() * h,
                    m_20189_() + (r.m_188500_() - 0.5) * 0.8, 0, 0, 0);
        }
        if (r.m_188503_(st == EMBRACE ? 3 : 40) == 0) {
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_123756_,
                    m_20185_(), m_20186_() + h * 0.68, m_20189_(), 0, 0, 0);
        }
        if (r.m_188503_(st == EMBRACE ? 2 : 25) == 0) {
            m_9236_().m_7106_(net.minecraft.core.particles.ParticleTypes.f_175834_,
                    m_20185_() + (r.m_188500_() - 0.5) * 0.35,
                    m_20186_() + h * (0.3 + r.m_188500_() * 0.45),
                    m_20189_() + (r.m_188500_() - 0.5) * 0.35, 0, 0.004, 0);
        }
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    public boolean m_5825_() {
        return true;
    }

    /**
     * Only damage that bypasses invulnerability hurts him. Anything else throws soot; a player's blow
     * during the embrace, before it lands, makes him crumble.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Every other path below returns false, so only this branch can change his health.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Hits on the client, or within the cooldown, give no particles and no reaction.
        if (!(m_9236_() instanceof ServerLevel level) || this.f_19802_ > 0) return false;
        // Sets the cooldown to 10; while it is above zero, later hits are ignored by the check
        // above.
        this.f_19802_ = 10;
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.f_123814_,
                        Blocks.f_50574_.m_49966_()),
                m_20185_(), m_20186_() + 1.4, m_20189_(), 14, 0.3, 0.5, 0.3, 0.02);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123756_,
                m_20185_(), m_20186_() + 1.6, m_20189_(), 3, 0.2, 0.2, 0.2, 0);
        // Tears free only before the embrace has been attempted, and only when the source's
        // m_7639_() is a server player; other hits just crackle.
        boolean catchTorn = actorState() == EMBRACE && !struck
                && source.m_7639_() instanceof net.minecraft.server.level.ServerPlayer;
        if (catchTorn) {
            startCrumble(level);
        } else {
            m_5496_(com.taltanex.core.ModSounds.get("charcoal.crackle"), 0.9f, 0.8f + this.f_19796_.m_188501_() * 0.2f);
        }
        return false;
    }

    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    /**
     * Spawns a charcoal for the owner beside a tree trunk in a ring around them, unless the owner is a
     * spectator or already has one nearby.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        // No spawn when any charcoal in a 96-block box around the owner already carries the
        // owner's id.
        if (owner.m_5833_()) return false;
        if (!level.m_6443_(com.taltanex.entity.charcoal.CharcoalEntity.class, owner.m_20191_().m_82400_(96),
                c -> owner.m_20148_().equals(c.ownerId())).isEmpty()) return false;
        // The owner's floored height is the reference for trunk search, which also checks one
        // block above and below.
        int y0 = net.minecraft.util.Mth.m_14107_(owner.m_20186_());
        for (int attempts = 0; attempts < 10; attempts++) {
            double a = r.m_188500_() * Math.PI * 2;
            // Up to 10 random centres 18 to 38 blocks away are tried; the first that yields any
            // qualifying trunk spot is used, whatever its score.
            double dist = 18 + r.m_188500_() * 20;
            int cx = net.minecraft.util.Mth.m_14107_(owner.m_20185_() + Math.cos(a) * dist);
            int cz = net.minecraft.util.Mth.m_14107_(owner.m_20189_() + Math.sin(a) * dist);
            Spot t = trunkSpot(level, owner, cx, cz, y0, 2, NEAREST, FARTHEST, r);
            if (t == null) continue;
            CharcoalEntity c = ModEntities.CHARCOAL.get().m_20615_(level);
            // A failed entity creation ends the attempt rather than trying another centre.
            if (c == null) return false;
            // Position, locked yaw and owner are set before m_6518_. The pose is set after it and
            // before the entity joins the level, so it is added already in the chosen pose.
            c.m_7678_(t.at().f_82479_, t.at().f_82480_, t.at().f_82481_, t.yaw(), 0);
            c.lockYaw(t.yaw());
            c.setOwner(owner);
            c.m_6518_(level, level.m_6436_(BlockPos.m_274446_(t.at())), MobSpawnType.EVENT, null, null);
            c.setActorState(t.pose());
            level.m_7967_(c);
            return true;
        }
        return false;
    }

    /**
     * Finds the best standing spot beside a trunk near (cx, cz), on the player's side of the trunk and
     * within [minD, maxD] of the player. Spots hidden from the player score higher, and more again if
     * a lean around the trunk would be visible.
     *
     * @return null when no spot qualifies
     */
    @Nullable
    private static Spot trunkSpot(ServerLevel level, ServerPlayer p, int cx, int cz, int y0,
                                  int radius, double minD, double maxD, RandomSource r) {
        // Scans a (2·radius+1)² column grid at three heights. With radius 2 that is up to 75 trunk
        // checks, each with four sides, keeping the highest-scoring spot.
        Spot best = null;
        Vec3 eye = p.m_146892_();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy : LEVELS) {
                    BlockPos log = new BlockPos(cx + dx, y0 + dy, cz + dz);
                    if (!trunk(level, log)) continue;
                    // The vector from the player to the trunk centre, used to pick the trunk's far
                    // side.
                    double tx = log.m_123341_() + 0.5 - p.m_20185_(), tz = log.m_123343_() + 0.5 - p.m_20189_();
                    double tl = Math.sqrt(tx * tx + tz * tz);
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        // Only the sides of the trunk facing away from the player.
                        if (dir.m_122429_() * tx + dir.m_122431_() * tz < 0.35 * tl) continue;
                        BlockPos feet = log.m_121945_(dir);
                        // The feet block must be standable and the block two above it must have an
                        // empty collision shape.
                        if (!Transfer.standable(level, feet)
                                || !open(level, feet.m_6630_(2))) continue;
                        // Pulled 0.12 toward the trunk so he stands tight against it.
                        Vec3 at = Vec3.m_82539_(feet)
                                .m_82520_(-dir.m_122429_() * 0.12, 0, -dir.m_122431_() * 0.12);
                        double hd = horizontal(at, p.m_20182_());
                        if (hd < minD || hd > maxD) continue;
                        // Hidden means the ray from the player's eye to a point 1.53 above the
                        // spot is blocked.
                        boolean hidden = !clear(level, eye, at.m_82520_(0, 1.53f, 0), p);
                        int score = hidden ? 2 : 0;
                        // Skips the spot when even a lean bonus could not beat the current best,
                        // or when any player is watching it now, so he never appears in view.
                        if (best != null && score + 2 <= best.score() || watchedAt(level, at, HEIGHT, HALF)) continue;
                        // Yaw faces the player using the same degree conversion and −90 offset
                        // that startEmbrace uses.
                        float yaw = (float) (net.minecraft.util.Mth.m_14136_(
                                p.m_20189_() - at.f_82481_, p.m_20185_() - at.f_82479_) * 57.295776f) - 90f;
                        double yr = yaw * 0.017453292f;
                        // A horizontal unit vector at right angles to the facing; ±0.5 along it
                        // probes each side of the trunk.
                        Vec3 left = new Vec3(Math.cos(yr), 0, Math.sin(yr));
                        int pose = STAND;
                        if (hidden) {
                            // Lean toward a side whose head height the player can see.
                            boolean leftClear = clear(level, eye,
                                    at.m_82549_(left.m_82490_(+0.5)).m_82520_(0, 2.193f, 0), p);
                            boolean rightClear = clear(level, eye,
                                    at.m_82549_(left.m_82490_(-0.5)).m_82520_(0, 2.193f, 0), p);
                            // If exactly one side is visible he leans that way; if both are, a
                            // coin flip decides; if neither is, he stands with no bonus.
                            if (leftClear != rightClear) {
                                pose = leftClear ? LEAN_LEFT : LEAN_RIGHT;
                                score += 2;
                            } else if (leftClear) {
                                pose = r.m_188499_() ? LEAN_LEFT : LEAN_RIGHT;
                                score += 2;
                            }
                        }
                        if (best == null || score > best.score()) {
                            best = new Spot(at, yaw, pose, score);
                        }
                        // 4 is the highest possible score, so no later spot can beat it.
                        if (score >= 4) return best;
                    }
                }
            }
        }
        return best;
    }

    /** Three logs stacked from {@code p} up. */
    private static boolean trunk(ServerLevel level, BlockPos p) {
        // Requires a loaded chunk, so the checks never load terrain, and three stacked blocks in
        // the BlockTags.f_13106_ tag.
        return level.m_46749_(p)
                && level.m_8055_(p).m_204336_(BlockTags.f_13106_)
                && level.m_8055_(p.m_7494_()).m_204336_(BlockTags.f_13106_)
                && level.m_8055_(p.m_6630_(2)).m_204336_(BlockTags.f_13106_);
    }

    /**
     * True when the block's collision shape is empty.
     */
    private static boolean open(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /**
     * Casts a ray against visual block shapes only, ignoring fluids; a MISS means nothing blocks
     * the line.
     */
    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity by) {
        return level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, by)).m_6662_() == HitResult.Type.MISS;
    }

    /** Moves to a spot and takes up its pose. */
    private void place(ServerLevel level, Spot t) {
        // Stops any path and zeroes motion so he does not drift off the spot. The per-spot flags
        // are reset, so a look at the new spot counts as the first one.
        this.m_21573_().m_26573_();
        this.m_7678_(t.at().f_82479_, t.at().f_82480_, t.at().f_82481_, t.yaw(), 0);
        lockYaw(t.yaw());
        m_20256_(Vec3.f_82478_);
        setActorState(t.pose());
        this.seenSinceMove = false;
        this.noticed = false;
        this.unseenFor = 0;
        // 26 to 43 ticks.
        this.moveAfter = MOVE_AFTER + this.f_19796_.m_188503_(18);
        level.m_6263_(null, t.at().f_82479_, t.at().f_82480_ + 1.2, t.at().f_82481_,
                com.taltanex.core.ModSounds.get("charcoal.shift"), SoundSource.HOSTILE, 0.75f, 0.9f + this.f_19796_.m_188501_() * 0.15f);
    }

    /**
     * He is removed when the owner is gone, removed, in another level or beyond FAR. Otherwise the
     * watched state is refreshed every other tick, and the action for the current state runs each
     * tick.
     */
    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > FAR * FAR) { m_146870_(); return; }
        int st = actorState();
        if (this.f_19797_ % 2 == 0) {
            this.seen = watchedAt(level, m_20182_(), m_20206_(), HALF);
            // Clients freeze his animation only while he is watched during a stalk or embrace;
            // standing and leaning poses keep moving.
            f_19804_.m_135381_(STILL, this.seen && (st == STALK || st == EMBRACE));
        }
        if (this.seen) {
            if (!this.seenSinceMove) {
                firstLook(p);
            }
            this.seenSinceMove = true;
            this.unseenFor = 0;
        } else if (++this.unseenFor > FORGET && st != EMBRACE) {
            m_146870_();
            return;
        }
        // Footprint ash is refreshed every 10 ticks.
        if (this.f_19797_ % 10 == 0) tickPrints(level, p);
        switch (st) {
            case STALK -> stalking(level, p);
            case EMBRACE -> embracing(level, p);
            case CRUMBLE -> crumbling(level, p);
            default -> waiting(level, p);
        }
    }

    /** On the first look after a move, sometimes plays the notice action when the owner is close. */
    private void firstLook(ServerPlayer p) {
        // Runs at most once per spot: noticed is set here and cleared only by place. In other
        // states it returns before setting the flag.
        int st = actorState();
        if (this.noticed) return;
        if (st != STAND && st != LEAN_LEFT && st != LEAN_RIGHT) return;
        this.noticed = true;
        // Within 15 blocks there is a 35 percent chance of the notice animation.
        if (horizontal(m_20182_(), p.m_20182_()) < 15 && this.f_19796_.m_188501_() < 0.35f) {
            action("notice");
        }
    }

    /** Standing at a trunk: crackles now and then, and once unwatched long enough moves closer or starts stalking. */
    private void waiting(ServerLevel level, ServerPlayer p) {
        // The crackle timer counts down only while unwatched. It is reset to 220 to 539 ticks even
        // when the owner is too far to hear.
        double d = horizontal(m_20182_(), p.m_20182_());
        if (!this.seen && --this.crackleIn <= 0) {
            this.crackleIn = 220 + this.f_19796_.m_188503_(320);
            if (d < 32) {
                level.m_6263_(null, m_20185_(), m_20186_() + 1.5, m_20189_(),
                        com.taltanex.core.ModSounds.get("charcoal.crackle"), SoundSource.HOSTILE,
                        0.6f, 0.85f + this.f_19796_.m_188501_() * 0.2f);
            }
        }
        // Movement needs him unwatched, the owner catchable and at least moveAfter unwatched
        // ticks.
        if (this.seen || !catchable(p) || this.unseenFor < this.moveAfter) return;
        // Not yet seen at this spot: wait longer before moving on.
        if (!this.seenSinceMove && this.unseenFor < IDLE_CREEP) return;
        // Tries to move only on every fifth tick.
        if (this.f_19797_ % 5 != 0) return;
        // hasClearLine is tested from his eyes to the owner's eyes.
        if (d <= STALK_FROM && Math.abs(p.m_20186_() - m_20186_()) < 3 && hasClearLine(m_146892_(), p.m_146892_())) {
            startStalk(level);
            return;
        }
        // If no closer trunk is found, he stalks from up to 8.5 blocks away; otherwise he tries
        // again 20 unwatched ticks later.
        if (!relocate(level, p, true)) {
            if (d <= 8.5) {
                startStalk(level);
            } else {
                this.moveAfter = this.unseenFor + 20;
            }
        }
    }

    /**
     * Moves to another trunk: closer to the owner, or to a random one farther away.
     *
     * @return whether a spot was found and taken
     */
    private boolean relocate(ServerLevel level, ServerPlayer p, boolean closer) {
        // For a move closer, the search centres scatter around his current bearing from the owner,
        // with a Gaussian spread of 0.5 radians, at the wanted distance. Spots must lie between
        // 3.5 blocks and d0 − 1.5, so each move gains at least 1.5 blocks. A retreat uses random
        // bearings and keeps spots 14 to 34 blocks out. Up to six centres are tried, stopping
        // early at a score of 4.
        Vec3 tp = p.m_20182_();
        double d0 = horizontal(m_20182_(), tp);
        double want = closer ? Math.max(5, d0 - (STEP_MIN + this.f_19796_.m_188500_() * (STEP_MAX - STEP_MIN)))
                             : RETREAT_MIN + this.f_19796_.m_188500_() * (RETREAT_MAX - RETREAT_MIN);
        double base = Math.atan2(m_20189_() - tp.f_82481_, m_20185_() - tp.f_82479_);
        // Moving closer searches around his own height; retreating searches around the owner's.
        int y0 = net.minecraft.util.Mth.m_14107_(closer ? m_20186_() : p.m_20186_());
        Spot best = null;
        for (int i = 0; i < 6 && !(best != null && best.score() >= 4); i++) {
            double a = closer ? base + this.f_19796_.m_188583_() * 0.5
                              : this.f_19796_.m_188500_() * Math.PI * 2;
            int cx = net.minecraft.util.Mth.m_14107_(tp.f_82479_ + Math.cos(a) * want);
            int cz = net.minecraft.util.Mth.m_14107_(tp.f_82481_ + Math.sin(a) * want);
            Spot t = trunkSpot(level, p, cx, cz, y0, 2,
                    closer ? 3.5 : 14, closer ? d0 - 1.5 : 34, this.f_19796_);
            if (t != null && (best == null || t.score() > best.score())) best = t;
        }
        if (best == null) return false;
        // Only moves toward the owner leave a footprint trail.
        if (closer) leavePrints(level, m_20182_(), best.at());
        place(level, best);
        return true;
    }

    private void startStalk(ServerLevel level) {
        setActorState(STALK);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                com.taltanex.core.ModSounds.get("charcoal.shift"), SoundSource.HOSTILE, 1.1f, 0.8f);
    }

    /** Walks at the owner while unwatched, freezes while watched, embraces when close. */
    private void stalking(ServerLevel level, ServerPlayer p) {
        // Gives up when the owner is no longer catchable.
        if (!catchable(p)) {
            settle();
            return;
        }
        // While watched he stops dead; only downward vertical motion is kept, so he can still fall
        // but never hops or slides.
        if (this.seen) {
            m_21573_().m_26573_();
            m_21564_(0f);
            m_7910_(0f);
            Vec3 v = m_20184_();
            m_20334_(0, Math.min(0, v.f_82480_), 0);
            return;
        }
        double d = horizontal(m_20182_(), p.m_20182_());
        if (d < EMBRACE_FROM && Math.abs(p.m_20186_() - m_20186_()) < 2) {
            startEmbrace(level, p);
            return;
        }
        // Also gives up when the owner is beyond 12.5 blocks or the stalk has lasted more than 240
        // ticks.
        if (d > 12.5 || this.stateTicks > GIVE_UP) {
            settle();
            return;
        }
        // The path to the owner is rebuilt every 10 ticks, or sooner when navigation has finished.
        if (this.f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
            m_21573_().m_5624_(p, SPEED);
        }
        // While moving, a footprint is laid every 8 ticks.
        if (this.f_19797_ % 8 == 0 && movingHorizontally()) {
            addPrint(level, m_20182_());
        }
    }

    /** Stops where he is and goes back to standing. */
    private void settle() {
        // seenSinceMove is set so the next move waits only the normal moveAfter, not the longer
        // IDLE_CREEP.
        this.m_21573_().m_26573_();
        lockYaw(this.m_146908_());
        setActorState(STAND);
        this.seenSinceMove = true;
        this.moveAfter = MOVE_AFTER;
    }

    /**
     * Locks his yaw on the owner and clears the embrace flags, which embracing then reads.
     */
    private void startEmbrace(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        float yaw = (float) (Mth.m_14136_(p.m_20189_() - m_20189_(), p.m_20185_() - m_20185_()) * 57.295776f) - 90f;
        lockYaw(yaw);
        setActorState(EMBRACE);
        this.spoiled = false;
        this.struck = false;
        this.watchedFor = 0;
        level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(), ModSounds.get("charcoal.flare"),
                SoundSource.HOSTILE, 1.5f, 0.95f + this.f_19796_.m_188501_() * 0.1f);
        level.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 1.7, m_20189_(), 8, 0.25, 0.2, 0.25, 0);
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 1.7, m_20189_(), 12, 0.3, 0.3, 0.3, 0.02);
    }

    /** Holds the embrace; being watched spoils it, otherwise it lands after STRIKE_AT ticks. */
    private void embracing(ServerLevel level, ServerPlayer p) {
        // Horizontal motion is cancelled every tick, so the embrace stays in place.
        m_20334_(0, Math.min(0, m_20184_().f_82480_), 0);
        // Any look before the embrace lands spoils it. After 70 watched ticks he crumbles even
        // under the gaze; otherwise he crumbles on the first unwatched tick. For example, a
        // 10-tick look followed by a glance away ends it at once.
        if (!this.struck && this.seen) {
            this.spoiled = true;
            if (++this.watchedFor >= 70) {
                startCrumble(level);
            }
            return;
        }
        if (this.spoiled) {
            startCrumble(level);
            return;
        }
        // Exactly one strike attempt, at tick 30. It lands only on a catchable owner under 3
        // blocks away with less than 2.2 height difference.
        if (!this.struck && this.stateTicks >= STRIKE_AT) {
            this.struck = true;
            double d = horizontal(m_20182_(), p.m_20182_());
            if (catchable(p) && d < 3 && Math.abs(p.m_20186_() - m_20186_()) < 2.2) {
                caught(level, p);
                return;
            }
        }
        // After a missed strike he holds until tick 55, then crumbles.
        if (this.struck && this.stateTicks > 54) {
            startCrumble(level);
        }
    }

    /** The embrace lands: soot, fire, damage and the jumpscare, then he crumbles. */
    private void caught(ServerLevel level, ServerPlayer p) {
        level.m_6263_(null, p.m_20185_(), p.m_20188_(), p.m_20189_(), ModSounds.get("charcoal.embrace"),
                SoundSource.HOSTILE, 1.3f, 1f);
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        level.m_8624_(p, ParticleTypes.f_123744_, true, eye.f_82479_ + look.f_82479_ * 0.5,
                eye.f_82480_ + look.f_82480_ * 0.5 - 0.1, eye.f_82481_ + look.f_82481_ * 0.5, 40, 0.35, 0.3, 0.35, 0.01);
        level.m_8767_(ParticleTypes.f_123756_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 10, 0.3, 0.4, 0.3, 0);
        // m_7311_ receives the larger of the current m_20094_() value and 16, so an existing
        // higher value is never lowered.
        p.m_7311_(Math.max(p.m_20094_(), 16));
        Net.soot(p, 60);
        UsDamage.hurt(p, UsDamage.EMBRACED, 5f, this);
        // The jumpscare runs only if p.m_6084_() still holds after the damage.
        if (p.m_6084_()) {
            Jumpscare.caught(p, this);
        }
        if (!m_213877_()) {
            startCrumble(level);
        }
    }

    /**
     * Returns early when already crumbling, so effects and prints never repeat. STILL is cleared
     * so clients play the crumble even if he is being watched.
     */
    private void startCrumble(ServerLevel level) {
        if (actorState() == CRUMBLE) return;
        m_21573_().m_26573_();
        setActorState(CRUMBLE);
        f_19804_.m_135381_(STILL, false);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(), ModSounds.get("charcoal.crumble"),
                SoundSource.HOSTILE, 1.2f, 0.9f + this.f_19796_.m_188501_() * 0.15f);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50574_.m_49966_()),
                m_20185_(), m_20186_() + 1.2, m_20189_(), 40, 0.4, 0.7, 0.4, 0.02);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.0, m_20189_(), 16, 0.3, 0.6, 0.3, 0.02);
        for (int i = 0; i < 6; i++) {
            // Six prints scattered within ±0.45 blocks mark where he fell.
            addPrint(level, m_20182_().m_82520_((this.f_19796_.m_188500_() - 0.5) * 0.9, 0,
                    (this.f_19796_.m_188500_() - 0.5) * 0.9));
        }
    }

    /** After the crumble he retreats to a farther trunk, or disappears if none is found. */
    private void crumbling(ServerLevel level, ServerPlayer p) {
        // Holds in place for 52 ticks of crumbling before deciding where to go.
        m_20334_(0, Math.min(0, m_20184_().f_82480_), 0);
        if (this.stateTicks < 52) return;
        if (catchable(p) && relocate(level, p, false)) {
            this.seenSinceMove = false;
            this.unseenFor = 0;
            return;
        }
        // With no retreat spot or no catchable owner, he is removed.
        m_146870_();
    }

    private static boolean catchable(ServerPlayer p) {
        // The owner must pass m_6084_, must not pass m_7500_, must not be a spectator and must not
        // be mid-transfer.
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && !Transfer.isTransferring(p);
    }

    /** Lays a trail of alternating footprints from one point to another. */
    private void leavePrints(ServerLevel level, Vec3 from, Vec3 to) {
        // Uses only the horizontal offset; trails shorter than 0.5 blocks are skipped.
        Vec3 d = to.m_82546_(from).m_82542_(1, 0, 1);
        double len = d.m_82553_();
        if (len < 0.5) return;
        Vec3 dir = d.m_82490_(1.0 / len);
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // Prints are 0.85 blocks apart, alternating 0.17 to each side, with at most 40. A 10-block
        // move gives 11 prints.
        int n = Math.min(40, (int) (len / 0.85));
        for (int i = 1; i <= n; i++) {
            Vec3 at = from.m_82549_(dir.m_82490_(i * 0.85)).m_82549_(side.m_82490_((i & 1) == 0 ? 0.17 : -0.17));
            addPrint(level, at);
        }
    }

    /** Records a footprint on the nearest standable block around the point, dropping the oldest past 96. */
    private void addPrint(ServerLevel level, Vec3 at) {
        // Starts from the block just above the point, then tries that block, the one above and the
        // one below. The print rests 0.12 above the first block Transfer.standable accepts; with
        // no standable block, nothing is recorded.
        BlockPos bp = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.2, at.f_82481_);
        for (int dy : LEVELS) {
            BlockPos c = bp.m_6630_(dy);
            if (Transfer.standable(level, c)) {
                if (this.prints.size() >= 96) {
                    this.prints.pollFirst();
                }
                this.prints.addLast(new Print(at.f_82479_, c.m_123342_() + 0.12, at.f_82481_, level.m_46467_() + PRINT_LIFE));
                return;
            }
        }
    }

    /** Expires old footprints and shows ash at the ones near the owner, thinning as they age. */
    private void tickPrints(ServerLevel level, ServerPlayer p) {
        long now = level.m_46467_();
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50574_.m_49966_());
        Iterator<Print> it = this.prints.iterator();
        while (it.hasNext()) {
            Print pr = it.next();
            if (now > pr.until()) {
                it.remove();
                continue;
            }
            // fade falls from 1 for a new print to 0 at expiry.
            double fade = (pr.until() - now) / (double) PRINT_LIFE;
            double dx = pr.x() - p.m_20185_();
            double dz = pr.z() - p.m_20189_();
            // Only prints within 28 blocks of the owner show ash. A print shows when a random draw
            // is at most 0.35 + fade, so new prints show every time and prints near expiry show
            // about 35 percent of the time.
            if (dx * dx + dz * dz > 784 || this.f_19796_.m_188500_() > 0.35 + fade) continue;
            level.m_8767_(dust, pr.x(), pr.y(), pr.z(), 2, 0.07, 0, 0.1, 0);
        }
    }

    /** Whether any non-spectator player within SIGHT has a point of the body box in view and unobstructed. */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height, double half) {
        // Seven sample points: three along the axis at 15, 60 and 92 percent of the height, and
        // four at half height offset by half the width along each horizontal axis.
        Vec3[] marks = {
                at.m_82520_(0, height * 0.6, 0),
                at.m_82520_(0, height * 0.92, 0),
                at.m_82520_(0, height * 0.15, 0),
                at.m_82520_(half, height * 0.5, 0),
                at.m_82520_(-half, height * 0.5, 0),
                at.m_82520_(0, height * 0.5, half),
                at.m_82520_(0, height * 0.5, -half)};
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            Vec3 eye = pl.m_146892_();
            if (eye.m_82557_(at) > SIGHT * SIGHT) continue;
            Vec3 view = pl.m_20252_(1f);
            for (Vec3 m : marks) {
                Vec3 to = m.m_82546_(eye);
                double len = to.m_82553_();
                // A point almost at the eye skips the cone test and goes straight to the ray
                // check.
                if (len > 0.001 && view.m_82526_(to.m_82490_(1.0 / len)) < CONE) continue;
                // One unobstructed point seen by one player is enough.
                if (clear(level, eye, m, pl)) return true;
            }
        }
        return false;
    }

    /**
     * Distance on the horizontal plane; height is ignored.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A loaded charcoal never resumes mid-stalk, mid-embrace or mid-crumble. */
    @Override
    public void m_7378_(CompoundTag tag) {
        // Only states that depend on timing are reset; the standing and leaning poses load as
        // saved.
        super.m_7378_(tag);
        int st = actorState();
        if (st == STALK || st == EMBRACE || st == CRUMBLE) {
            setActorState(STAND);
        }
    }
}
