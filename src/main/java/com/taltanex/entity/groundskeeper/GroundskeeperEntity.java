/*
 * Runs a single-owner stalker mob on the server. trySpawn places him trimming a hedge out of the
 * owner's sight, and each server tick the brain checks whether the owner is still valid, then
 * hands off to one state method. The state is a small int held by UsActor, and the states lead
 * into each other: lit() moves PATROL, TRIM or SEARCH into NOTICE, NOTICE leads to CHASE, CHASE
 * leads to CATCH when close or to SEARCH when the trail goes cold, and SEARCH returns to PATROL.
 * The fields lastSeenAt, lastSeenTick and lastNoticed are shared across states: the first two
 * steer the chase and search, and the third drives the forget timer.
 */
package com.taltanex.entity.groundskeeper;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Groundskeeper.
 *
 *   Walks the hedge rows toward his owner's part of the set, stopping now and then to
 *   trim a hedge. When a player steps into his lantern light he pauses to notice them,
 *   then chases, speeding up over the first second and a half. Up close he lunges with
 *   his shears; if he loses sight long enough he searches the last place he saw them,
 *   then goes back to patrolling.
 *
 *   Sneaking shortens the lantern's reach, and invisibility halves it.
 *
 * Owned by one player: he is removed when that player is gone, far away, in another
 * level, or has not noticed him for a long time while he patrols or trims.
 */
public class GroundskeeperEntity extends UsActor {

    /**
     * State ids passed to setActorState and read back through actorState; the brain's switch and
     * mainAnimation both treat any value other than 1 to 5 as PATROL.
     */
    public static final int PATROL = 0;
    public static final int TRIM = 1;
    public static final int NOTICE = 2;
    public static final int CHASE = 3;
    public static final int SEARCH = 4;
    public static final int CATCH = 5;

    // =========================== TUNABLES ===========================
    private static final double WALK_BPS = 0.625;         // stride speed for the walk clip
    /**
     * Stride speed matched to the run clip; strideBlocksPerSecond returns it only in CHASE, so
     * searching walks use WALK_BPS.
     */
    private static final double RUN_BPS = 4.5;
    private static final double PATROL_MOD = 0.41;        // route speed multiplier
    private static final double HURRY_MOD = 0.66;         // pace when walking to the last seen spot
    /**
     * The chase speed modifier is interpolated from CHASE_START to CHASE_MOD over the first 30
     * chase ticks; at 15 ticks it is 0.84 + 0.5 × 0.33 = 1.005.
     */
    private static final double CHASE_START = 0.84;
    private static final double CHASE_MOD = 1.17;
    /**
     * Lantern offsets are measured from his feet along the lagging body yaw, used by lanternAt for
     * both the light test and the dust particles.
     */
    private static final double LANT_UP = 2.6;            // lantern hangs at his side
    private static final double LANT_FWD = 0.6;
    private static final double LANT_LEFT = 0.14;
    private static final double BEAM = 11.0;              // illumination throw, standing
    private static final double BEAM_SNEAK = 5.5;
    /**
     * Cosine cut-offs for the beam cone: 0.62 is about a 52-degree half-angle, and the 0.45 used
     * while chasing or searching widens it to about 63 degrees.
     */
    private static final double BEAM_COS = 0.62;
    private static final double BEAM_COS_SEARCH = 0.45;
    private static final double POOL = 2.6;               // tight sphere around the lamp
    /**
     * About 0.208; lit() tilts the beam down by this sine and rescales the horizontal part so the
     * aim stays a unit vector.
     */
    private static final double DIP = Math.sin(Math.toRadians(12.0)); // beam carries
                                                                      // slightly below level
    private static final int NOTICE_TICKS = 32;            // notice pause before a chase
    /**
     * Used only by the damage handler, so an owner who strikes him gets 12 fewer ticks of warning
     * than an owner caught by the lantern.
     */
    private static final int NOTICE_ALERT = 20;          // shorter notice when already alerted
    private static final double CATCH_FROM = 2.3;         // distance at which he starts a lunge
    private static final double CATCH_HITS = 2.8;         // reach of the actual damage check
    /**
     * Within CATCH, the damage check runs once at tick 18 and the lunge ends at tick 40, when the
     * catch cooldown is set.
     */
    private static final int CATCH_HIT = 18;
    private static final int CATCH_END = 40;
    private static final int LOSE_AFTER = 70;             // chase: ticks without sight before he can lose you
    /**
     * Hard cap on a chase: past 520 state ticks (26 seconds at 20 ticks per second) he goes to
     * SEARCH even with the player in sight.
     */
    private static final int CHASE_MAX = 520;
    private static final int FORGET = 6000;               // unnoticed ticks before a patrolling one is removed
    /**
     * Compared against stateTicks % 120, so a trim of 270 ticks snips through two full cycles and
     * the start of a third.
     */
    private static final int[] TRIM_CUTS = {24, 40, 56, 94, 110}; // snip ticks within each 120-tick trim cycle
    // ================================================================

    @Nullable private BlockPos waypoint;
    /**
     * Where and when he last saw the owner. The -10000 start keeps "fresh" false and "stale" true
     * until a first sighting.
     */
    @Nullable private Vec3 lastSeenAt;
    private int lastSeenTick = -10000;
    /**
     * Tick of the last mutual sighting; the FORGET removal counts from here. It starts at 0, so an
     * unnoticed one is removed about 6000 ticks after spawning.
     */
    private int lastNoticed;
    /**
     * Ticks patrolTick spends standing still before it does anything else.
     */
    private int pause;
    /**
     * Length of the current trim in state ticks; it is the only timer saved with the entity.
     */
    private int trimFor;
    /**
     * searchFor is the length of the current search. stuck counts still ticks in steps of 20.
     * catchCooldown is counted down every tick and blocks a new lunge while it is above zero.
     */
    private int searchFor;
    private int stuck;
    private int catchCooldown;
    /**
     * Counts down on each chase tick in which he moves; reaching zero plays a snip and resets it
     * to 14.
     */
    private int nextSnip;
    private int noticeTicks = NOTICE_TICKS;
    /**
     * trimYaw is the target for the slow turn while trimming. searchYaw is the centre of the
     * look-around sweep.
     */
    private float trimYaw;
    private float searchYaw;
    /**
     * Ensures the catch damage check runs once per lunge even though catchTick runs every tick
     * until CATCH_END.
     */
    private boolean struck;
    /**
     * Position at the previous 20-tick stuck check; null until the first check, which therefore
     * always resets stuck.
     */
    @Nullable private Vec3 lastPos;

    public GroundskeeperEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // FloatGoal is the only registered goal, at priority 0; every other movement decision
        // comes from the state methods the brain calls.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "groundskeeper"; }
    // Slow body turns while patrolling; quicker when noticing, catching or chasing.
    @Override protected float maxBodyTurn() {
        int s = actorState();
        if (s == CHASE) return 9.0F;
        if (s == NOTICE || s == CATCH) return 7.0F;
        return 3.5F;
    }
    @Override protected int headLagTicks() { return 4; }
    @Override protected double renderReach() { return 80.0; }   // single tall silhouette: render far
    /**
     * Run stride only while chasing; a searching walk uses the walk stride like patrol.
     */
    @Override protected double strideBlocksPerSecond() { return actorState() == CHASE ? RUN_BPS : WALK_BPS; }

    // One clip per state; run/walk scale with measured gait speed. Chasing or searching
    // without moving falls back to the search clip.
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        switch (actorState()) {
            case TRIM: return loop("trim");
            case NOTICE: return hold("notice");
            case CHASE:
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    return loop("run");
                }
                // Chasing without horizontal movement, for example while waiting at lastSeenAt,
                // shows the search loop rather than a frozen run.
                return loop("search");
            case SEARCH:
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    return loop("walk");
                }
                return loop("search");
            case CATCH: return hold("catch");
            default:
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    return loop("walk");
                }
                return loop("idle");
        }
    }

    // ---------------------------------------------------------------------
    // Set rules
    // ---------------------------------------------------------------------

    public static int wanted() { return 1; }

    /** Spawns him trimming a hedge 16-40 blocks from the owner, out of the owner's sight. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource rng) {
        // Refuses for an owner failing this check, and when one already owned by this player
        // (matched on ownerId) is within 128 blocks of the owner's box.
        if (owner.m_5833_()) return false;
        var list = level.m_6443_(GroundskeeperEntity.class,
                owner.m_20191_().m_82400_(128.0), g -> owner.m_20148_().equals(g.ownerId()));
        if (!list.isEmpty()) return false;
        Vec3 eye = owner.m_146892_();
        // Up to 36 random tries. Each picks an angle and a distance from 16 to 40 blocks, so a
        // roll of 0.5 gives 28 blocks.
        for (int i = 0; i < 36; i++) {
            double a = rng.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + rng.m_188500_() * 24.0;
            int bx = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int bz = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos ground = null;
            // Probes the owner's foot level first, then alternates upward and downward to ±3,
            // taking the first standable block whose block two up is open; this is the same order
            // as ground().
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                BlockPos p = new BlockPos(bx, Mth.m_14107_(owner.m_20186_()) + dy, bz);
                if (Transfer.standable(level, p) && open(level, p.m_6630_(2))) { ground = p; break; }
            }
            if (ground == null) continue;
            Direction hedge = hedgeBeside(level, ground, rng);   // he starts out trimming this hedge
            if (hedge == null) continue;
            Vec3 c = Vec3.m_82539_(ground);
            // Flooring to a block and taking its centre can pull the spot just under 16 blocks, so
            // distance is checked again on the final position.
            if (horizontal(c, owner.m_20182_()) < 16.0) continue;
            // Rejects the spot if either ray from the owner's eye, to 1.0 or to 2.5 above the
            // spot, reaches it unblocked; both heights must be hidden.
            if (clear(level, eye, c.m_82520_(0.0, 1.0, 0.0), owner)
                    || clear(level, eye, c.m_82520_(0.0, 2.5, 0.0), owner)) continue;
            GroundskeeperEntity k = ((EntityType<GroundskeeperEntity>)
                    ModEntities.GROUNDSKEEPER.get()).m_20615_(level);
            // A failed creation ends the whole attempt instead of trying another spot.
            if (k == null) return false;
            // He faces the hedge he is trimming.
            float yaw = hedge.m_122435_();
            k.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0.0F);
            k.lockYaw(yaw);
            k.setOwner(owner);
            k.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
            k.trimYaw = yaw;
            // A spawn trim lasts 240 to 479 ticks, longer than the 120 to 359 of a trim started on
            // patrol.
            k.trimFor = 240 + rng.m_188503_(240);
            k.setActorState(TRIM);
            level.m_7967_(k);
            return true;
        }
        return false;
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        // Requires empty space at the given block; both ground searches use it to demand headroom.
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** A random side of this spot with leaves at foot and head height, or null. */
    @Nullable
    private static Direction hedgeBeside(ServerLevel level, BlockPos at, RandomSource rng) {
        // Starts at a random index and wraps with & 3, so each side is tried once; a start of 3
        // gives W, N, E, S.
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int start = rng.m_188503_(4);
        for (int i = 0; i < 4; i++) {
            Direction d = dirs[(start + i) & 3];
            BlockPos side = at.m_121945_(d);
            // Sides failing this check are skipped before their blocks are read.
            if (!level.m_46749_(side)) continue;
            if (level.m_8055_(side).m_204336_(BlockTags.f_13035_)
                    && level.m_8055_(side.m_7494_()).m_204336_(BlockTags.f_13035_)) return d;
        }
        return null;
    }

    /**
     * True only when the ray misses every block, using visual shapes, ignoring fluids and
     * excluding the given entity.
     */
    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity ignore) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, ignore)).m_6662_() == HitResult.Type.MISS;
    }

    // ---------------------------------------------------------------------
    // The brain
    // ---------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // For the first 5 ticks, one that arrived without an owner claims the nearest player
        // within 48 blocks.
        if (ownerId() == null && this.f_19797_ < 5) {
            Player near = level.m_45930_(this, 48.0);
            if (near != null) setOwner(near);
        }
        ServerPlayer owner = ownerPlayer();
        // No owner, a removed owner, a different level, or more than 96 blocks away (compared
        // squared) removes him before any state logic runs.
        if (owner == null || owner.m_213877_() || owner.m_9236_() != level
                || this.m_20280_(owner) > 96.0 * 96.0) {
            this.m_146870_();
            return;
        }
        // Fall limit, notice refresh and forget timer run once every 20 ticks, so removal after
        // FORGET happens at the first such tick past 6000.
        if (this.f_19797_ % 20 == 0) {
            // Fallen below the set's fall limit: remove him.
            SetGenerator g = Sets.generator(level);
            if (g != null && this.m_20186_() < g.layout.fallLimit()) { this.m_146870_(); return; }
            if (seenBy(owner, 48.0, 0.6)) lastNoticed = this.f_19797_;
            int st = actorState();
            // Only the calm states are forgotten; a noticing, chasing, searching or catching one
            // stays while the owner remains valid.
            if ((st == PATROL || st == TRIM) && this.f_19797_ - lastNoticed > FORGET) {
                this.m_146870_();
                return;
            }
        }
        if (catchCooldown > 0) catchCooldown--;
        // Dust runs every 8 ticks in every state, so the lantern is always marked.
        if (this.f_19797_ % 8 == 0) dust(level);

        switch (actorState()) {
            case TRIM: trimTick(level, owner); break;
            case NOTICE: noticeTick(level, owner); break;
            case CHASE: chaseTick(level, owner); break;
            case SEARCH: searchTick(level, owner); break;
            case CATCH: catchTick(level, owner); break;
            // PATROL and any unknown state value both land here.
            default: patrolTick(level, owner); break;
        }
    }

    // ---------------------------------------------------------------------
    // PATROL: walk the hedge rows, occasionally stop to trim.
    // ---------------------------------------------------------------------

    private void patrolTick(ServerLevel level, ServerPlayer owner) {
        // Light is tested only on even ticks, which halves the raycasts; a lit player breaks off
        // any pause or path.
        if (this.f_19797_ % 2 == 0 && lit(level, owner, BEAM_COS)) {
            startNotice(level, owner, NOTICE_TICKS);
            return;
        }
        if (pause > 0) {
            pause--;
            // While paused he stays put each tick, so the pause is a real stop rather than
            // drifting along an old path.
            this.m_21573_().m_26573_();
            return;
        }
        if (waypoint == null || this.m_21573_().m_26571_()) {
            // A finished leg first ends here, clearing waypoint. With a 65% roll and a hedge
            // beside him he trims; otherwise he pauses 30 to 89 ticks before a new pick.
            if (waypoint != null) {
                waypoint = null;
                // At the end of a leg, sometimes he stops to trim a hedge.
                Direction hedge = this.f_19796_.m_188501_() < 0.65F
                        ? hedgeBeside(level, this.m_20183_(), this.f_19796_) : null;
                if (hedge != null) {
                    this.trimYaw = hedge.m_122435_();
                    // 120 or 240 ticks plus 0 to 59; a roll of 1 and 30 gives 270 ticks.
                    this.trimFor = 120 * (1 + this.f_19796_.m_188503_(2)) + this.f_19796_.m_188503_(60);
                    this.m_21573_().m_26573_();
                    setActorState(TRIM);
                    return;
                }
                this.pause = 30 + this.f_19796_.m_188503_(60);
                return;
            }
            // With no leg, a pick is tried every 10 ticks, and a failed pick adds a 40-tick pause.
            if (this.f_19797_ % 10 == 0 && !pickWaypoint(level, owner)) this.pause = 40;
            return;
        }
        if (this.f_19797_ % 20 == 0) {
            Vec3 here = this.m_20182_();
            // Moving less than 0.2 blocks between checks adds 20. Counting 20, 40, 60, 80, 100,
            // the fifth still check in a row (about 5 seconds) drops the waypoint so a new leg is
            // chosen.
            if (lastPos != null && here.m_82557_(lastPos) < 0.04) stuck += 20; else stuck = 0;
            lastPos = here;
            if (stuck > 80) { stuck = 0; waypoint = null; this.m_21573_().m_26573_(); }
        }
    }

    /** Picks a reachable waypoint biased toward the owner, at least five blocks from here. */
    private boolean pickWaypoint(ServerLevel level, ServerPlayer owner) {
        // The search centre sits 55% of the way toward an owner more than 20 blocks away,
        // otherwise 30%. With him at x=0 and the owner at x=40, the centre is x=22.
        double bias = horizontal(this.m_20182_(), owner.m_20182_()) > 20.0 ? 0.55 : 0.30;
        double cx = Mth.m_14139_(bias, this.m_20185_(), owner.m_20185_());
        double cz = Mth.m_14139_(bias, this.m_20189_(), owner.m_20189_());
        for (int i = 0; i < 8; i++) {
            double a = this.f_19796_.m_188500_() * Math.PI * 2.0;
            // Targets lie 3 to 13 blocks from that centre at the height found by ground(); targets
            // under 5 blocks from his own block are skipped.
            double d = 3.0 + this.f_19796_.m_188500_() * 10.0;
            BlockPos to = ground(level, Mth.m_14107_(cx + Math.cos(a) * d), Mth.m_14107_(this.m_20186_()),
                    Mth.m_14107_(cz + Math.sin(a) * d));
            if (to == null || to.m_123331_(this.m_20183_()) < 25.0) continue;
            Path path = this.m_21573_().m_7864_(to, 1);
            // Only a path that exists and passes m_77403_ is followed, at PATROL_MOD speed; after
            // 8 misses the caller pauses.
            if (path != null && path.m_77403_()) {
                this.m_21573_().m_26536_(path, PATROL_MOD);
                waypoint = to;
                stuck = 0;
                return true;
            }
        }
        return false;
    }

    /** Faces the hedge and snips on a fixed beat until trimFor runs out. */
    private void trimTick(ServerLevel level, ServerPlayer owner) {
        // Holds still every tick and turns both yaws at most 3 degrees per tick toward trimYaw, so
        // a new trim visibly swings round to the hedge.
        this.m_21573_().m_26573_();
        this.m_146922_(Mth.m_14148_(this.m_146908_(), trimYaw, 3.0F));
        this.f_20883_ = Mth.m_14148_(this.f_20883_, trimYaw, 3.0F);
        if (this.f_19797_ % 2 == 0 && lit(level, owner, BEAM_COS)) {
            startNotice(level, owner, NOTICE_TICKS);
            return;
        }
        // Snips at beats 24, 40, 56, 94 and 110 of each 120-tick cycle; at stateTicks 176, t is 56
        // and he snips.
        int t = stateTicks % 120;
        for (int cut : TRIM_CUTS) {
            if (t != cut) continue;
            snip(level, 2.5F);
            Vec3 facing = forward(this.m_146908_());
            // Particles come from 1.1 ahead and 1.7 up, but only when the block 0.4 further ahead
            // carries the leaves tag.
            Vec3 spot = this.m_20182_().m_82549_(facing.m_82490_(1.1)).m_82520_(0.0, 1.7, 0.0);
            BlockState bush = level.m_8055_(BlockPos.m_274446_(spot.m_82549_(facing.m_82490_(0.4))));
            if (bush.m_204336_(BlockTags.f_13035_)) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, bush),
                        spot.f_82479_, spot.f_82480_, spot.f_82481_, 7, 0.25, 0.2, 0.25, 0.04);
            }
        }
        if (stateTicks >= trimFor) {
            // After a trim, a 10 to 39 tick pause, then patrol picks a fresh leg.
            this.pause = 10 + this.f_19796_.m_188503_(30);
            setActorState(PATROL);
        }
    }

    // ---------------------------------------------------------------------
    // NOTICE: a pause facing the player before the chase.
    // ---------------------------------------------------------------------

    private void startNotice(ServerLevel level, ServerPlayer owner, int ticks) {
        // Records the owner's position and time so that a notice ending in SEARCH has a spot to
        // walk to, and refreshes lastNoticed so the forget timer restarts.
        this.m_21573_().m_26573_();
        noticeTicks = ticks;
        lastSeenAt = owner.m_20182_();
        lastSeenTick = this.f_19797_;
        lastNoticed = this.f_19797_;
        setActorState(NOTICE);
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.4, this.m_20189_(),
                ModSounds.get("groundskeeper.notice"), SoundSource.HOSTILE, 2.0F,
                0.95F + this.f_19796_.m_188501_() * 0.1F);
    }

    private void noticeTick(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        faceTowards(owner.m_20182_(), 6.0F);   // turn toward the player
        this.f_20885_ = this.f_20883_;
        // When the notice ends, an owner failing catchable() leads to a search instead of a chase.
        if (stateTicks >= noticeTicks) {
            if (!catchable(owner)) {
                startSearch();
                return;
            }
            PlayerLedger ledger = LedgerData.of(owner);
            // The ledger note is written once per player, the first time any notice turns into a
            // chase.
            if (!ledger.hasObserved("groundskeeper", "lit")) {
                ledger.observe("groundskeeper", "lit");
                Notes.writeQuietly(owner, ledger,
                        "Subject stepped into the Groundskeeper's light.");
            }
            // The first chase snip comes after 6 moving ticks, and later ones every 14.
            nextSnip = 6;
            setActorState(CHASE);
        }
    }

    // ---------------------------------------------------------------------
    // CHASE: slow, then fast.
    // ---------------------------------------------------------------------

    private void chaseTick(ServerLevel level, ServerPlayer owner) {
        if (!catchable(owner)) {
            startSearch();
            return;
        }
        double horiz = horizontal(this.m_20182_(), owner.m_20182_());
        // Sight is refreshed every 4 ticks: a clear eye-to-eye line within 24 blocks, or the
        // lantern test with the wider search cone at any range it reaches.
        if (this.f_19797_ % 4 == 0) {
            boolean sees = (horiz < 24.0 && hasClearLine(this.m_146892_(), owner.m_146892_()))
                    || lit(level, owner, BEAM_COS_SEARCH);
            if (sees) {
                lastSeenAt = owner.m_20182_();
                lastSeenTick = this.f_19797_;
                lastNoticed = this.f_19797_;
            }
        }
        // Seen within the last 10 ticks. With checks every 4 ticks, a player kept in view stays
        // fresh without gaps.
        boolean fresh = this.f_19797_ - lastSeenTick < 10;
        // A lunge needs a fresh sighting, no cooldown, less than 2.3 blocks horizontally and less
        // than 1.6 blocks of height difference.
        if (fresh && catchCooldown <= 0 && horiz < CATCH_FROM
                && Math.abs(owner.m_20186_() - this.m_20186_()) < 1.6) {
            startCatch(level, owner);
            return;
        }
        double mod = Mth.m_14139_(Math.min(1.0, stateTicks / 30.0), CHASE_START, CHASE_MOD);
        // Re-paths every 8 state ticks or once the path ends: straight at a fresh owner, otherwise
        // to lastSeenAt.
        if (stateTicks % 8 == 0 || this.m_21573_().m_26571_()) {
            if (fresh) this.m_21573_().m_5624_(owner, mod);
            else if (lastSeenAt != null) this.m_21573_().m_26519_(lastSeenAt.f_82479_, lastSeenAt.f_82480_, lastSeenAt.f_82481_, mod);
        }
        if (fresh) faceTowards(owner.m_20182_(), 9.0F);
        if (movingHorizontally() && --nextSnip <= 0) {
            nextSnip = 14;
            snip(level, 2.0F);
        }
        // Lost: out of sight long enough and at (or unable to reach) the last seen spot.
        boolean stale = this.f_19797_ - lastSeenTick > LOSE_AFTER;
        boolean atCorner = lastSeenAt == null || this.m_21573_().m_26571_()
                || this.m_20182_().m_82557_(lastSeenAt) < 2.5;
        if ((stale && atCorner) || stateTicks > CHASE_MAX) startSearch();
    }

    // ---------------------------------------------------------------------
    // CATCH: one lunge, then back to the chase or a search.
    // ---------------------------------------------------------------------

    private void startCatch(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        // atan2 of dz and dx in degrees minus 90 matches forward(). A player due +x gives a yaw of
        // -90, and forward(-90) = (1, 0, 0).
        float yaw = (float) (Mth.m_14136_(owner.m_20189_() - this.m_20189_(),
                owner.m_20185_() - this.m_20185_()) * 57.2957763671875) - 90.0F;
        lockYaw(yaw);
        struck = false;
        setActorState(CATCH);
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.8, this.m_20189_(),
                ModSounds.get("groundskeeper.lunge"), SoundSource.HOSTILE, 1.6F,
                0.95F + this.f_19796_.m_188501_() * 0.1F);
    }

    private void catchTick(ServerLevel level, ServerPlayer owner) {
        this.m_21573_().m_26573_();
        // The hit resolves once, at tick 18; later ticks only wait for CATCH_END.
        if (!struck && stateTicks >= CATCH_HIT) {
            struck = true;
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                    ModSounds.get("groundskeeper.clip"), SoundSource.HOSTILE, 1.8F,
                    0.95F + this.f_19796_.m_188501_() * 0.1F);
            // The hit is checked at the swing: the player must still be in reach, in front
            // and in clear line, so stepping aside avoids it.
            Vec3 facing = forward(this.m_146908_());
            // Flattened to the horizontal plane, so height does not affect the cone; a player
            // directly overhead (horiz below 0.001) counts as in front.
            Vec3 toO = owner.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            double horiz = toO.m_82553_();
            boolean infront = horiz < 0.001
                    || facing.m_82526_(toO.m_82490_(1.0 / horiz)) > 0.25;   // a ~150-degree cone
            if (catchable(owner) && horiz < CATCH_HITS
                    && Math.abs(owner.m_20186_() - this.m_20186_()) < 2.0
                    && infront
                    && hasClearLine(this.m_146892_(), owner.m_146892_())) {
                // 6 damage of the SHEARED kind, with this mob as the source, followed by the
                // ledger note.
                UsDamage.hurt(owner, UsDamage.SHEARED, 6.0F, this);
                Notes.writeQuietly(owner, LedgerData.of(owner),
                        "Subject was cut back by the Groundskeeper.");
                // Jumpscare.caught runs only when the owner still passes this check after the hit.
                if (owner.m_6084_()) Jumpscare.caught(owner, this);
                // Returns before the end check, so the lunge still runs to tick 40 before the
                // state changes.
                return;
            }
        }
        if (stateTicks >= CATCH_END) {
            // After a lunge, 30 ticks pass before another can start. He resumes the chase only if
            // the owner was seen during the lunge's 40 ticks.
            catchCooldown = 30;
            if (this.f_19797_ - lastSeenTick < CATCH_END && catchable(owner)) {
                setActorState(CHASE);
            } else {
                startSearch();
            }
        }
    }

    // ---------------------------------------------------------------------
    // SEARCH: walk to the last place the player was seen, then look around.
    // ---------------------------------------------------------------------

    private void startSearch() {
        this.m_21573_().m_26573_();
        // A search lasts 160 to 259 ticks, and its sweep is centred on his current yaw.
        searchFor = 160 + this.f_19796_.m_188503_(100);
        searchYaw = this.m_146908_();
        setActorState(SEARCH);
    }

    private void searchTick(ServerLevel level, ServerPlayer owner) {
        // Uses the wider cone, and a re-noticed player gets only 20 ticks of warning instead of
        // 32.
        if (this.f_19797_ % 2 == 0 && catchable(owner) && lit(level, owner, BEAM_COS_SEARCH)) {
            startNotice(level, owner, 20);
            return;
        }
        // He walks toward lastSeenAt for at most 120 state ticks, re-pathing every 10 at
        // HURRY_MOD; after that he looks around wherever he stands.
        if (lastSeenAt != null && stateTicks < 120 && this.m_20182_().m_82557_(lastSeenAt) > 2.5) {
            if (stateTicks % 10 == 0) this.m_21573_().m_26519_(
                    lastSeenAt.f_82479_, lastSeenAt.f_82480_, lastSeenAt.f_82481_, HURRY_MOD);
            searchYaw = this.m_146908_();   // sight line when he gets there is his base
            return;
        }
        this.m_21573_().m_26573_();
        // 0.03926991 is π/80, so the sine repeats every 160 ticks; at stateTicks 40 the target is
        // searchYaw + 55 degrees.
        float y = searchYaw + 55.0F * Mth.m_14031_(stateTicks * 0.03926991F); // ~8s side-to-side sweep
        this.m_146922_(Mth.m_14148_(this.m_146908_(), y, 2.5F));
        this.f_20883_ = Mth.m_14148_(this.f_20883_, y, 2.5F);
        // Ending a search clears lastSeenAt and waypoint and sets a 20-tick pause, so patrol
        // starts fresh.
        if (stateTicks >= searchFor) {
            lastSeenAt = null;
            waypoint = null;
            pause = 20;
            setActorState(PATROL);
        }
    }

    // ---------------------------------------------------------------------
    // Lantern + sight -- the rules the player plays against
    // ---------------------------------------------------------------------

    private Vec3 lanternAt() {
        float y = f_20883_;   // lagging body yaw: the lamp doesn't snap with his head
        // With a body yaw of 0, the lamp sits at +0.6 z, +0.14 x and 2.6 up from his feet.
        return this.m_20182_()
                .m_82549_(forward(y).m_82490_(LANT_FWD))
                .m_82549_(left(y).m_82490_(LANT_LEFT))
                .m_82520_(0.0, LANT_UP, 0.0);
    }

    /** Does the lantern beam (plus its tight ambient pool) reach this player? */
    private boolean lit(ServerLevel level, ServerPlayer owner, double coneCos) {
        // An owner failing catchable() is never lit, whatever the geometry.
        if (!catchable(owner)) return false;
        Vec3 lamp = lanternAt();
        Vec3 facing = forward(f_20883_);
        // The beam angles slightly downward.
        double s = Math.sqrt(1.0 - DIP * DIP);
        Vec3 aim = new Vec3(facing.f_82479_ * s, -DIP, facing.f_82481_ * s);
        // Reach is 11 standing and 5.5 sneaking, halved when invisible, so a sneaking invisible
        // player is reached only within 2.75, just past the 2.6 pool.
        double beam = owner.m_6047_() ? BEAM_SNEAK : BEAM;
        if (owner.m_20145_()) beam *= 0.5;   // invisible players are harder to light up
        // Either the eyes or the chest being lit is enough.
        Vec3[] marks = {owner.m_146892_(), owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.45, 0.0)};
        for (Vec3 mark : marks) {
            Vec3 to = mark.m_82546_(lamp);
            double d = to.m_82553_();
            // A mark right at the lamp counts as lit, which also avoids dividing by zero.
            if (d < 0.001) return true;
            // In the beam when within reach and the cosine between the tilted aim and the unit
            // direction is at least coneCos.
            boolean inBeam = d <= beam && aim.m_82526_(to.m_82490_(1.0 / d)) >= coneCos;
            // The pool lights everything close to the lamp, whatever the direction;
            // like the beam, it still needs a clear line.
            boolean inPool = d <= POOL;
            if ((inBeam || inPool) && hasClearLine(lamp, mark)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Effects
    // ---------------------------------------------------------------------

    private void dust(ServerLevel level) {
        Vec3 v = lanternAt();
        // Two particles per call, spread around the lamp position.
        level.m_8767_(ParticleTypes.f_123790_, v.f_82479_, v.f_82480_, v.f_82481_,
                2, 0.35, 0.3, 0.35, 0.0);
    }

    private void snip(ServerLevel level, float volume) {
        SoundEvent snd = ModSounds.get("groundskeeper.snip");
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                snd, SoundSource.HOSTILE, volume, 0.92F + this.f_19796_.m_188501_() * 0.16F);
    }

    // ---------------------------------------------------------------------
    // Vulnerability shell
    // ---------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource src, float amt) {
        // Only sources carrying this DamageTypeTags tag reach the normal damage handling; every
        // other hit returns false and does not harm him.
        if (src.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(src, amt);
        // While f_19802_ is above zero, hits skip the sound and the alert; setting it to 10 spaces
        // them out.
        if (this.m_9236_() instanceof ServerLevel level && this.f_19802_ <= 0) {
            this.f_19802_ = 10;
            this.m_5496_(ModSounds.get("groundskeeper.lantern"), 1.0F, 0.8F + this.f_19796_.m_188501_() * 0.2F);
            // Only a hit from his catchable owner alerts him, and only from PATROL, TRIM or
            // SEARCH; NOTICE, CHASE and CATCH carry on unchanged.
            if (src.m_7639_() instanceof ServerPlayer owner
                    && owner.m_20148_().equals(ownerId()) && catchable(owner)) {
                int st = actorState();
                if (st == PATROL || st == TRIM || st == SEARCH) startNotice(level, owner, NOTICE_ALERT);
            }
        }
        return false;
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity e) { }
    @Override protected void m_6138_() { }
    @Override public boolean m_6063_() { return false; }

    @Override
    @Nullable
    protected SoundEvent m_7515_() { return null; }

    private static boolean catchable(ServerPlayer owner) {
        // All four checks must pass. This is the gate used for lighting, sight, lunging and the
        // hit itself.
        return owner.m_6084_() && !owner.m_7500_() && !owner.m_5833_() && !Transfer.isTransferring(owner);
    }

    @Nullable
    private static BlockPos ground(ServerLevel level, int bx, int baseY, int bz) {
        // Same ±3 probe order as trySpawn, taking the first standable block with an open block two
        // up.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos p = new BlockPos(bx, baseY + dy, bz);
            if (Transfer.standable(level, p) && open(level, p.m_6630_(2))) return p;
        }
        return null;
    }

    private static Vec3 forward(float yaw) {
        // Yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
    }

    private static Vec3 left(float yaw) {
        // Perpendicular to forward() for the same yaw; yaw 0 gives (1, 0, 0).
        double r = Math.toRadians(yaw);
        return new Vec3(Math.cos(r), 0.0, Math.sin(r));
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        // Ignores height, so reach and bias distances are measured on the ground plane.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---------------------------------------------------------------------
    // Save / load
    // ---------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only the trim fields are saved; the other timers and the sighting fields start again
        // from their defaults after loading.
        super.m_7380_(tag);
        tag.m_128350_("TrimYaw", trimYaw);
        tag.m_128405_("TrimFor", trimFor);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        trimYaw = tag.m_128457_("TrimYaw");
        // A save without TrimFor falls back to a 240-tick trim.
        trimFor = tag.m_128441_("TrimFor") ? tag.m_128451_("TrimFor") : 240;
        int st = actorState();
        // After loading, any alert state falls back to patrol.
        if (st == NOTICE || st == CHASE || st == CATCH || st == SEARCH) setActorState(PATROL);
        lastNoticed = 0;   // the forget timer counts from load
    }
}
