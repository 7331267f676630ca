/*
 * Runs one hostile actor that pushes a stretcher on patrol and sweeps a torch beam. If she catches
 * the owning player in that beam she stops, leaves the stretcher, chases them, and then walks back
 * for it. Each server tick, m_8024_ reads the actor state and hands off to one behaviour method.
 * That method advances the state timer, updates shared counters such as hold, lostSight,
 * failedPaths and cooldown, and picks the next state. Parking spawns a second instance of this
 * class in CHAIR state, and the two bodies hold each other's UUID, so each discards itself once
 * its partner is gone. trySpawn places a new nurse in a corridor out of the player's view, and
 * save and load keep the link while sending interrupted behaviours back to a safe state.
 */
package com.taltanex.entity.night_nurse;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Night Nurse. She pushes a stretcher on her rounds with a torch, checks rooms through open doors,
 * and when she notices the player she parks the stretcher, hunts, and afterwards walks back for it.
 *
 * <p>The stretcher is this entity too, in another body: two actors bound by id.
 */
public class NightNurseEntity extends UsActor {

    /**
     * Values stored as the actor state; m_8024_ switches on them, and CHAIR marks the stretcher
     * body rather than the walking nurse.
     */
    public static final int ROUND       = 0;
    public static final int PAUSE       = 1;
    public static final int CHECK_L     = 2;
    public static final int CHECK_R     = 3;
    public static final int NOTICE      = 4;
    public static final int PARK        = 5;
    public static final int HUNT        = 6;
    public static final int SEARCH      = 7;
    public static final int CATCH       = 8;
    public static final int RETURN      = 9;
    public static final int STAND       = 10;
    public static final int REGRIP      = 11;
    public static final int CHAIR       = 12;

    /**
     * Speed modifiers handed to navigation: PUSH for the round, STRIDE for the hunt, WALK for the
     * return to the stretcher.
     */
    private static final double PUSH = 0.55, STRIDE = 1.17, WALK = 0.78;

    /** Round beam: long and wide. */
    private static final double ROUND_RANGE = 18.0, ROUND_CONE = 0.94;
    /** Room check beam: short and a little narrower. */
    private static final double ROOM_RANGE = 8.0, ROOM_CONE = 0.95;

    /**
     * Beam exposure needed on the round. watch adds 2 per sampled tick and samples every other
     * tick, so 14 means about 14 ticks of unbroken exposure.
     */
    private static final int NOTICE_AT = 14;
    /**
     * Room check timing in state ticks: the beam only detects between 28 and 96, and the check
     * ends at 120.
     */
    private static final int CHECK_LIVE_FROM = 28, CHECK_LIVE_TO = 96, CHECK_TICKS = 120;
    private static final int NOTICE_TICKS = 36;
    private static final int PARK_TICKS = 26;
    private static final int CATCH_WINDUP = 14;
    private static final int SEARCH_TICKS = 130;
    /**
     * HUNT_MAX caps the hunt at 900 ticks. BALKED_MAX caps how long she may stand close but
     * stalled before giving up.
     */
    private static final int HUNT_MAX = 900, BALKED_MAX = 100;
    /**
     * Distance within which a seen, catchable player starts the CATCH state.
     */
    private static final double REACH = 2.3;

    /**
     * Beam dust is sent only to the owner (see drawBeam); BEAM dots mark the ray and the larger
     * SPOT marks where it hits a block.
     */
    private static final DustParticleOptions BEAM =
            new DustParticleOptions(new Vector3f(1.0f, 0.93f, 0.74f), 0.55f);
    private static final DustParticleOptions SPOT =
            new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.8f), 1.3f);

    /** The other body of the pair: the stretcher for the nurse, the nurse for the stretcher. */
    @Nullable
    private UUID linkId;
    /** Where the stretcher was left, and which way it faced. */
    @Nullable
    private Vec3 chairAt;
    /**
     * Yaw of the stretcher when parked; back() eases onto it and regrip() locks it so she leaves
     * facing the same way.
     */
    private float chairYaw;

    /** The current drift leg and the heading she was walking. */
    @Nullable
    private BlockPos legEnd;
    /**
     * Last direction picked by pickLeg or trySpawn; pickLeg uses it to avoid turning straight
     * back.
     */
    @Nullable
    private Direction heading;
    /**
     * Last open door considered by lookForRoom, so the same door does not trigger a second roll as
     * she passes.
     */
    @Nullable
    private BlockPos lastChecked;

    /**
     * Feet position where the player was last lit; used as the search target and beam aim once
     * sight is lost.
     */
    @Nullable
    private Vec3 lastSeen;
    /**
     * Centre yaw of the search sweep, set by startSearch from the direction to lastSeen.
     */
    private float searchYaw;
    /**
     * Counters shared across states: hold is beam exposure, lostSight counts ticks out of light,
     * missing counts ticks the stretcher's partner is absent, and balked counts stalled ticks near
     * the player.
     */
    private int legTicks, hold, lostSight, cooldown, unseen, huntTicks, failedPaths, missing, balked;
    /**
     * Persisted so the ledger note in startNotice is written at most once per nurse.
     */
    private boolean noted;

    public NightNurseEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(0.6f);
    }

    /**
     * Base attribute values for this entity type; the stretcher body gets them too, since it is
     * the same type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // No target goals: everything she does is driven by her own brain below.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "night_nurse";
    }

    public boolean isChair() {
        return actorState() == CHAIR;
    }

    /**
     * The patrol states; only in these may she despawn from being unseen.
     */
    private boolean calm() {
        int s = actorState();
        return s == ROUND || s == PAUSE || s == CHECK_L || s == CHECK_R;
    }

    /** States in which she has her hands on the stretcher. */
    private boolean pushing() {
        int s = actorState();
        return calm() || s == NOTICE || s == REGRIP;
    }

    /**
     * Degrees per tick the body may turn: fast while chasing, medium while parking or returning,
     * slow while pushing.
     */
    @Override
    protected float maxBodyTurn() {
        int s = actorState();
        if (s == HUNT || s == CATCH || s == SEARCH) return 9f;
        if (s == RETURN || s == STAND || s == PARK) return 5f;
        return 2.5f;
    }

    @Override
    protected int headLagTicks() {
        return 4;
    }

    /**
     * Gait rate per state; mainAnimation scales the walk cycles with gaitSpeed().
     */
    @Override
    protected double strideBlocksPerSecond() {
        return switch (actorState()) {
            case HUNT -> 3.75;
            case RETURN -> 1.51;
            default -> 0.85;
        };
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // The fixed-state animations are checked first, so the movement test below only decides
        // HUNT, RETURN and the push or idle default.
        int s = actorState();
        // Park, regrip and the chair snap into place; everything else blends.
        state.getController().transitionLength(s == PARK || s == REGRIP || s == CHAIR ? 0 : 6);
        if (s == PAUSE) return loop("idle");
        if (s == CHECK_L) return thenLoop("check_left", "idle");
        if (s == CHECK_R) return thenLoop("check_right", "idle");
        if (s == NOTICE) return hold("notice");
        if (s == PARK) return hold("park");
        if (s == CATCH) return hold("catch");
        if (s == SEARCH) return loop("search");
        if (s == STAND) return loop("stand");
        if (s == REGRIP) return thenLoop("regrip", "idle");
        if (s == CHAIR) return thenLoop("chair_park", "chair");

        // A chase or return state that stands still plays search or stand instead of a frozen
        // stride.
        boolean moving = movingHorizontally();
        if (s == HUNT) {
            if (!moving) return loop("search");
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop("stride");
        }
        if (s == RETURN) {
            if (!moving) return loop("stand");
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        if (!moving) return loop("idle");
        state.getController().setAnimationSpeed(gaitSpeed());
        return loop("push");
    }

    // ---- immunity ---------------------------------------------------------------------------------

    @Override
    public boolean m_6673_(DamageSource source) {
        // Immune to every damage source except those carrying the checked tag, which still go
        // through the parent check.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    // ---- spawning -----------------------------------------------------------------------------------

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        // Fails at once for a spectator owner or when the level has no set generator.
        if (owner.m_5833_() || Sets.generator(level) == null) return false;

        // Up to 16 random tries at 16 to 40 blocks from the player, in any direction.
        for (int i = 0; i < 16; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16 + r.m_188500_() * 24;
            // The player's Y is the starting height; floorNear then searches up to 4 blocks above
            // and below for standing room.
            BlockPos at = floorNear(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
                    owner.m_146904_(), Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            // A spot the player could currently see is rejected, so she never appears in plain
            // view.
            if (at == null || inView(level, owner, at)) continue;

            // A corridor direction from here, weighted towards the player.
            Direction along = null;
            // Starts below any possible score (dot at least -1, plus a random bonus of at most
            // 0.3), so the first qualifying direction always wins.
            double best = -2.0;
            Vec3 toward = owner.m_20182_().m_82546_(Vec3.m_82539_(at)).m_82542_(1, 0, 1).m_82541_();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // A usable corridor needs 3 clear cells ahead and at least 1 behind.
                if (run(level, at, dir, 4) >= 3 && run(level, at, dir.m_122424_(), 2) >= 1) {
                    // Dot product with the flat direction to the player, plus up to 0.3 of noise.
                    // For example, straight towards the player scores 1.0 to 1.3, and sideways
                    // scores 0 to 0.3.
                    double score = dir.m_122429_() * toward.f_82479_ + dir.m_122431_() * toward.f_82481_
                            + r.m_188500_() * 0.3;
                    if (score > best) {
                        best = score;
                        along = dir;
                    }
                }
            }
            if (along == null) continue;

            BlockPos c = centre(level, at, along);
            // Keeps nurses at least 24 blocks apart around the chosen cell.
            if (!level.m_45976_(NightNurseEntity.class, new AABB(c).m_82400_(24)).isEmpty()) continue;

            NightNurseEntity n = ModEntities.NIGHT_NURSE.get().m_20615_(level);
            // If the entity cannot be created, the whole spawn fails instead of trying another
            // spot.
            if (n == null) return false;
            float yaw = along.m_122435_();
            n.m_7678_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5, yaw, 0f);
            // Yaw and heading are set together, so the first pickLeg avoids reversing and the beam
            // starts along the corridor.
            n.lockYaw(yaw);
            n.setOwner(owner);
            n.heading = along;
            n.m_6518_(level, level.m_6436_(c), MobSpawnType.EVENT, null, null);
            n.setActorState(ROUND);
            // A short grace before her beam starts counting.
            n.cooldown = 60;
            level.m_7967_(n);
            return true;
        }
        return false;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        // Tries the same height first, then alternates up and down one more block each time.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
            BlockPos p = new BlockPos(x, y + dy, z);
            if (room(level, p)) return p;
        }
        return null;
    }

    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
        // Sight is tested to body middle and a block higher; if neither line is clear, the spot
        // counts as hidden.
        boolean line = clearLine(level, p, eye, mid) || clearLine(level, p, eye, mid.m_82520_(0, 1, 0));
        if (!line) return false;
        // With a clear line, the spot counts as seen if it is within about 100 degrees of the look
        // direction (dot above -0.2), or closer than 24 blocks whatever the facing.
        return p.m_20252_(1.0f).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.2
                || eye.m_82554_(mid) < 24.0;
    }

    private static boolean clearLine(ServerLevel level, Entity from, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, from))
                .m_6662_() == HitResult.Type.MISS;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static boolean room(ServerLevel level, BlockPos p) {
        // A cell has room when it is standable and the block two up has an empty collision shape,
        // giving headroom for her body.
        return Transfer.standable(level, p) && clear(level, p.m_6630_(2));
    }

    /** Clear headroom cells ahead of {@code from}, up to {@code max}. */
    private static int run(ServerLevel level, BlockPos from, Direction d, int max) {
        // Counts consecutive cells with room, stopping at the first unloaded or blocked one. For
        // example, cells 1 and 2 clear and cell 3 blocked with max 4 gives 2.
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            if (!level.m_46749_(q) || !room(level, q)) return k - 1;
        }
        return max;
    }

    /**
     * Steps one cell away from a side wall when the other side is open for two cells; otherwise
     * {@code at} stays put.
     */
    private static BlockPos centre(ServerLevel level, BlockPos at, Direction d) {
        // a is the direction rotated from d, so l and r measure the two sides across the corridor.
        Direction a = d.m_122427_();
        int l = run(level, at, a, 2), r = run(level, at, a.m_122424_(), 2);
        // Wall on one side and two open cells on the other: shift one cell away from the wall. If
        // both sides are open or both are tight, the cell is unchanged.
        if (l == 0 && r == 2) return at.m_121945_(a.m_122424_());
        if (r == 0 && l == 2) return at.m_121945_(a);
        return at;
    }

    /** A choice point: a clear side arm of three cells on either hand. */
    private static boolean junction(ServerLevel level, BlockPos at, Direction d) {
        Direction a = d.m_122427_();
        // Three clear cells to either side count as a branch, so a one-cell alcove does not end a
        // leg.
        return run(level, at, a, 3) >= 3 || run(level, at, a.m_122424_(), 3) >= 3;
    }

    // ---- brain --------------------------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The behaviour below runs only on the server side.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (isChair()) {
            chairTick(level);
            return;
        }
        ServerPlayer p = ownerPlayer();
        // Leaves if the owner is missing, is in another dimension, or is more than 96 blocks away
        // (squared distance 9216).
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            // Owner gone or too far: leave, taking the stretcher along. A fresh spawn gets a moment
            // to find its owner first.
            if (p == null && f_19797_ <= 40) return;
            leave(level);
            return;
        }

        // Visibility is sampled every 20 ticks, so unseen grows in steps of 20. For example, 4800
        // is 240 unseen samples, and 200 is about ten seconds once the nurse is older than 18000
        // ticks.
        if (f_19797_ % 20 == 0) {
            unseen = seenBy(p, 64.0, 0.5) ? 0 : unseen + 20;
            // Only a calm nurse leaves: long unseen, or long-lived and briefly out of sight.
            if (calm() && (unseen > 4800
                    || (f_19797_ > 18000 && unseen > 200))) {
                leave(level);
                return;
            }
        }
        // cooldown only counts down here; while it is above zero, watch and lookForRoom do
        // nothing.
        if (cooldown > 0) cooldown--;

        switch (actorState()) {
            case ROUND -> round(level, p);
            case PAUSE -> pause(level, p);
            case CHECK_L, CHECK_R -> check(level, p);
            case NOTICE -> notice(level, p);
            case PARK -> park(level, p);
            case HUNT -> hunt(level, p);
            case SEARCH -> search(level, p);
            case CATCH -> caught(level, p);
            case RETURN -> back(level, p);
            case STAND -> {
                m_21573_().m_26573_();
                // STAND lasts 10 ticks before regrip removes the stretcher body and starts REGRIP.
                if (stateTicks >= 10) regrip(level);
            }
            case REGRIP -> {
                m_21573_().m_26573_();
                // After the 36-tick regrip she resumes the round with a fresh leg and 100 ticks
                // before the beam detects again.
                if (stateTicks >= 36) {
                    cooldown = 100;
                    legEnd = null;
                    setActorState(ROUND);
                }
            }
            default -> {}
        }

        // Beam particles are drawn every third tick, for any state that has a beam.
        if (f_19797_ % 3 == 0) drawBeam(level, p);
    }

    private void leave(ServerLevel level) {
        // The stretcher body is removed first, so it never stays behind her.
        Entity c = chair(level);
        if (c != null) c.m_146870_();
        m_146870_();
    }

    /** The stretcher: stays put until its nurse has been gone for a while, or it has stood too long. */
    private void chairTick(ServerLevel level) {
        m_21573_().m_26573_();
        // The partner is looked up by UUID each tick; it counts as present only if it is alive and
        // is not itself a chair.
        Entity n = linkId == null ? null : level.m_8791_(linkId);
        boolean there = n instanceof NightNurseEntity nn && nn.m_6084_() && !nn.isChair();
        missing = there ? 0 : missing + 1;
        // About 40 ticks without a partner, or an age past 7200 ticks, removes the stretcher.
        if (missing > 40 || f_19797_ > 7200) m_146870_();
    }

    @Nullable
    private Entity chair(ServerLevel level) {
        if (linkId == null) return null;
        Entity e = level.m_8791_(linkId);
        // Resolves linkId only to a live CHAIR body; any other result is treated as having no
        // stretcher.
        return e instanceof NightNurseEntity n && n.isChair() && n.m_6084_() ? e : null;
    }

    // ---- behaviours -----------------------------------------------------------------------------------

    private void round(ServerLevel level, ServerPlayer p) {
        // The round opens a closed door nearby as it passes.
        if (f_19797_ % 20 == 0) unlockNear(level);

        // A notice started by the beam ends this tick's round before any movement.
        if (watch(level, p)) return;

        legTicks++;
        // A new leg is picked when none is set or when the current one has run over 400 ticks. If
        // pickLeg finds no open direction, this tick ends standing still.
        if (legEnd == null || legTicks > 400) {
            pickLeg(level, p);
            if (legEnd == null) return;
        }

        Vec3 c = Vec3.m_82539_(legEnd);
        double dx = c.f_82479_ - m_20185_(), dz = c.f_82481_ - m_20189_();
        // Arrival means within about 0.84 blocks of the cell centre (squared distance 0.7); a new
        // leg is chosen next tick.
        if (dx * dx + dz * dz < 0.7) {
            legEnd = null;
            // The stops are by chance.
            if (f_19796_.m_188501_() < 0.25f) {
                m_21573_().m_26573_();
                setActorState(PAUSE);
            }
            return;
        }

        // Re-paths on the first tick of each 20-tick block, or whenever the path is finished.
        if (legTicks % 20 == 1 || m_21573_().m_26571_()) {
            m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, PUSH);
        }

        // Side doors are looked for as she passes.
        if (f_19797_ % 5 == 0 && cooldown <= 0) lookForRoom(level);
    }

    private void pause(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        if (watch(level, p)) return;
        if (f_19797_ % 20 == 0) unlockNear(level);
        // Stands a while, then carries on with the round.
        if ((stateTicks > 70 && f_19796_.m_188503_(60) == 0) || stateTicks > 160) setActorState(ROUND);
    }

    /**
     * Drift somewhere. Bias is towards the player and away from going straight back.
     */
    private void pickLeg(ServerLevel level, ServerPlayer p) {
        // Resets the leg timer that round() uses to abandon legs over 400 ticks.
        legTicks = 0;
        BlockPos at = m_20183_();
        List<Direction> open = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Only directions with three clear cells ahead are candidates.
            if (run(level, at, d, 3) >= 3) open.add(d);
        }
        if (open.isEmpty()) {
            legEnd = null;
            return;
        }
        // Reversing is dropped only when another option remains, so a dead end can still turn her
        // round.
        if (open.size() > 1 && heading != null) open.remove(heading.m_122424_());

        Vec3 to = p.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        // If she stands on the player's column the flat vector is too short to normalise, and the
        // zero vector weights every direction equally.
        to = to.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : to.m_82541_();
        double total = 0;
        double[] w = new double[open.size()];
        for (int i = 0; i < w.length; i++) {
            Direction d = open.get(i);
            // Directions within about 73 degrees of the player (dot above 0.3) get weight 3,
            // others 1.
            w[i] = d.m_122429_() * to.f_82479_ + d.m_122431_() * to.f_82481_ > 0.3 ? 3.0 : 1.0;
            total += w[i];
        }
        // Weighted pick. For example, weights [3, 1, 1] give a total of 5, so rolls in [0, 3] take
        // the first direction (60%) and the rest split 20% each.
        double roll = f_19796_.m_188500_() * total;
        Direction pick = open.get(0);
        for (int i = 0; i < w.length; i++) {
            roll -= w[i];
            if (roll <= 0) {
                pick = open.get(i);
                break;
            }
        }

        BlockPos c = centre(level, at, pick);
        BlockPos end = c;
        // Walks up to 12 cells from the centred start; the leg stops at the last cell with room.
        for (int k = 1; k <= 12; k++) {
            BlockPos q = c.m_5484_(pick, k);
            if (!level.m_46749_(q) || !room(level, q)) break;
            end = q;
            // A leg ends at the first junction past three cells.
            if (k >= 3 && junction(level, q, pick)) break;
        }
        heading = pick;
        legEnd = end;
    }

    /**
     * Opens the first closed door found around her, with an unlock sound.
     */
    private void unlockNear(ServerLevel level) {
        BlockPos c = m_20183_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans a 15 by 15 area, one block above and below her feet, and stops at the first match.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                    BlockState s = level.m_8055_(m);
                    // Skips anything that is not the lower half of a closed door, so each door is
                    // opened once through its lower block.
                    if (!(s.m_60734_() instanceof DoorBlock door)
                            || s.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                            || s.m_61143_(DoorBlock.f_52727_)) continue;
                    level.m_6263_(null, m.m_123341_() + 0.5, m.m_123342_() + 1, m.m_123343_() + 0.5,
                            ModSounds.get("night_nurse.unlock"), SoundSource.BLOCKS, 0.9f,
                            0.95f + f_19796_.m_188501_() * 0.1f);
                    // Opens the door as this entity, with the unlock sound above played first.
                    door.m_153165_(this, level, s, m.m_7949_(), true);
                    return;
                }
            }
        }
    }

    /** Looks for an open door two or three blocks to either side and may stop to check the room. */
    private void lookForRoom(ServerLevel level) {
        // left() is a flat unit vector to one side; multiplying by side -1 probes the other.
        Vec3 left = left(m_146908_());
        for (int side : new int[] {1, -1}) {
            for (int dist = 2; dist <= 3; dist++) {
                // Checks 2 and 3 blocks out on each side at foot level, left side first.
                BlockPos d = BlockPos.m_274561_(m_20185_() + left.f_82479_ * side * dist,
                        m_20186_() + 0.1, m_20189_() + left.f_82481_ * side * dist);
                BlockState s = level.m_8055_(d);
                if (!(s.m_60734_() instanceof DoorBlock) || s.m_61143_(DoorBlock.f_52730_)
                        != DoubleBlockHalf.LOWER || !s.m_61143_(DoorBlock.f_52727_)) continue;

                // The same door seen again returns straight away, without another roll.
                if (d.equals(lastChecked)) return;
                lastChecked = d;
                // Not every open door gets a look.
                if (f_19796_.m_188501_() > 0.55f) return;
                m_21573_().m_26573_();
                hold = 0;
                // The side sign is the one checkBeam uses, so the room beam turns towards the door
                // that was found.
                setActorState(side > 0 ? CHECK_L : CHECK_R);
                return;
            }
        }
    }

    private void check(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // 1 for CHECK_L and -1 for CHECK_R, the same sign lookForRoom used to find the door.
        int side = actorState() == CHECK_L ? 1 : -1;

        // Only the middle of the check, while the beam sweeps the room, counts.
        boolean live = stateTicks >= CHECK_LIVE_FROM && stateTicks <= CHECK_LIVE_TO;
        if (live && f_19797_ % 2 == 0 && !p.m_5833_()) {
            Vec3 o = torch();
            if (inBeam(p, o, checkBeam(side), ROOM_RANGE, ROOM_CONE)) {
                // Same exposure rule as watch but with a lower threshold and a slower decay: 6
                // sampled hits (about 12 ticks) trigger a notice.
                hold += 2;
                if (hold >= 12) {
                    startNotice(level, p);
                    return;
                }
            } else {
                // Outside the beam, hold decays by 1, so brief gaps in exposure still add up.
                hold = Math.max(0, hold - 1);
            }
        }

        // A finished check clears exposure and gives 80 ticks before the beam or door search
        // starts again.
        if (stateTicks >= CHECK_TICKS) {
            hold = 0;
            cooldown = 80;
            setActorState(ROUND);
        }
    }

    /**
     * The room beam: turned about 90 degrees towards the checked side and sweeping across it.
     */
    private Vec3 checkBeam(int side) {
        // u goes from 0 to 1 across the live window. For example, stateTicks 62 gives u = 34 / 68
        // = 0.5.
        float u = Mth.m_14036_((stateTicks - CHECK_LIVE_FROM) / (float) (CHECK_LIVE_TO - CHECK_LIVE_FROM), 0f, 1f);
        // The offset runs from 4 down to -28 degrees; u = 0.5 gives -12.
        float off = Mth.m_14179_(u, 4f, -28f);
        // Pitch 15 tilts the beam down. The yaw is taken away from the body yaw by side times (90
        // + off), so for CHECK_L the angle moves from 94 to 62 degrees.
        return Vec3.m_82498_(15, m_146908_() - side * (90f + off));
    }

    private Vec3 torch() {
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        Vec3 right = left(m_146908_()).m_82490_(-1);
        // The torch sits lower and closer while she pushes the stretcher, and higher and further
        // forward with free hands.
        double up = pushing() ? 1.7 : 1.95;
        return m_20182_().m_82520_(0, up, 0)
                .m_82549_(fwd.m_82490_(pushing() ? 0.55 : 0.75))
                .m_82549_(right.m_82490_(0.22));
    }

    /** A slow sway ahead of her. */
    private Vec3 roundBeam() {
        // Sways plus or minus 6 degrees with a period of about 251 ticks (2 pi times 40), at a
        // fixed 12-degree downward pitch.
        float sway = 6f * Mth.m_14031_(f_19797_ / 40f);
        return Vec3.m_82498_(12, m_146908_() + sway);
    }

    /**
     * Whether the player's eyes or middle fall inside the beam cone within range, with a clear line
     * from the torch.
     */
    private boolean inBeam(ServerPlayer p, Vec3 o, Vec3 dir, double range, double cone) {
        if (p.m_5833_() || p.m_20145_()) return false;
        // Eyes and body middle are tried in turn, so being half hidden is enough for detection.
        for (Vec3 pt : new Vec3[] {p.m_146892_(), p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0)}) {
            Vec3 to = pt.m_82546_(o);
            double d = to.m_82553_();
            // Points out of range are skipped, as are points almost at the torch (which would
            // divide by zero) and points outside the cone. A cone of 0.94 is about 20 degrees from
            // the beam axis, and 0.95 about 18.
            if (d > range || d < 1.0e-3 || dir.m_82526_(to.m_82490_(1.0 / d)) < cone) continue;
            if (hasClearLine(o, pt)) return true;
        }
        return false;
    }

    private boolean lit(ServerPlayer p, double range) {
        if (p.m_5833_() || p.m_20145_()) return false;
        Vec3 o = torch();
        Vec3 eye = p.m_146892_();
        // Unlike inBeam there is no cone: any clear line within range counts, so once she has
        // noticed, turning away does not lose the player.
        return o.m_82554_(eye) <= range
                && (hasClearLine(o, eye) || hasClearLine(o, p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0)));
    }

    /** The round's beam: holding the player in it long enough makes her notice. */
    private boolean watch(ServerLevel level, ServerPlayer p) {
        // Sampled on even ticks only, and disabled during cooldown.
        if (cooldown > 0 || f_19797_ % 2 != 0) return false;
        if (inBeam(p, torch(), roundBeam(), ROUND_RANGE, ROUND_CONE)) {
            // In the beam, hold rises by 2; out of it, hold falls by 4. Brief sightings are
            // forgotten twice as fast as they build.
            hold += 2;
            if (hold >= NOTICE_AT) {
                startNotice(level, p);
                return true;
            }
        } else {
            hold = Math.max(0, hold - 4);
        }
        return false;
    }

    private void drawBeam(ServerLevel level, ServerPlayer p) {
        int s = actorState();
        Vec3 dir;
        double range;
        // Beam direction and length per state. States not listed return without drawing.
        switch (s) {
            case ROUND, PAUSE -> {
                dir = roundBeam();
                range = ROUND_RANGE;
            }
            case CHECK_L, CHECK_R -> {
                // The room beam is drawn from 6 ticks before the live window to 10 ticks after it.
                if (stateTicks < CHECK_LIVE_FROM - 6 || stateTicks > CHECK_LIVE_TO + 10) return;
                dir = checkBeam(s == CHECK_L ? 1 : -1);
                range = ROOM_RANGE;
            }
            case HUNT, CATCH, NOTICE, PARK -> {
                // After losing sight in HUNT she aims at 1.2 blocks above the last seen feet
                // position; otherwise she aims at the player's eyes.
                Vec3 at = lastSeen != null && s == HUNT && lostSight > 0
                        ? lastSeen.m_82520_(0, 1.2, 0) : p.m_146892_();
                dir = at.m_82546_(torch()).m_82541_();
                range = 24;
            }
            case SEARCH -> {
                dir = searchBeam();
                range = 20;
            }
            default -> {
                return;
            }
        }
        // Nothing is drawn if the owner is more than 48 blocks away.
        if (m_20280_(p) > 48.0 * 48.0) return;

        Vec3 o = torch();
        Vec3 end = o.m_82549_(dir.m_82490_(range));
        // The ray is clipped against block shapes, so dots stop at walls.
        BlockHitResult hit = level.m_45547_(
                new ClipContext(o, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, this));
        Vec3 stop = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
        double len = stop.m_82554_(o);
        // Dots are spaced 1.3 blocks apart, starting 0.8 to 1.4 out. The random start keeps the
        // beam from looking fixed.
        for (double d = 0.8 + f_19796_.m_188500_() * 0.6; d < len; d += 1.3) {
            level.m_8624_(p, BEAM, false, o.f_82479_ + dir.f_82479_ * d, o.f_82480_ + dir.f_82480_ * d,
                    o.f_82481_ + dir.f_82481_ * d, 1, 0.03, 0.03, 0.03, 0);
        }
        // The spot is drawn 0.1 back along the ray, so it sits in front of the struck face.
        if (hit.m_6662_() != HitResult.Type.MISS) {
            level.m_8624_(p, SPOT, false, stop.f_82479_ - dir.f_82479_ * 0.1,
                    stop.f_82480_ - dir.f_82480_ * 0.1, stop.f_82481_ - dir.f_82481_ * 0.1, 2, 0.12, 0.12, 0.12, 0);
        }
    }

    private void startNotice(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        hold = 0;
        lostSight = 0;
        lastSeen = p.m_20182_();
        setActorState(NOTICE);
        level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(), ModSounds.get("night_nurse.notice"),
                SoundSource.HOSTILE, 1.4f, 1.0f);
        // The ledger note is written only on the first notice per nurse; the flag is saved with
        // her.
        if (!noted) {
            noted = true;
            Notes.writeQuietly(p, LedgerData.of(p), "Subject was found out of bed on Ward C.");
        }
    }

    private void notice(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // She holds still for 6 ticks before turning towards the player.
        if (stateTicks > 6) turnTo(p.m_20182_(), 2.5f);

        if (f_19797_ % 2 == 0) {
            // lostSight rises by 2 per sample. At 16 (about 16 ticks out of light) the notice is
            // dropped with a 60-tick cooldown.
            if (lit(p, 24)) {
                lostSight = 0;
                lastSeen = p.m_20182_();
            } else if ((lostSight += 2) >= 16) {
                // Lost the player: back to the round.
                cooldown = 60;
                legEnd = null;
                setActorState(ROUND);
                return;
            }
        }
        // The stretcher is parked after 36 ticks, but only if the player was lit within about the
        // last 8 ticks.
        if (stateTicks >= NOTICE_TICKS && lostSight < 8) parkChair(level);
    }

    /** Leaves the stretcher here as its own linked body and lets go of it. */
    private void parkChair(ServerLevel level) {
        // The stretcher is a new instance of this class placed on her exact spot and yaw, linked
        // back to her by UUID.
        NightNurseEntity c = ModEntities.NIGHT_NURSE.get().m_20615_(level);
        if (c != null) {
            float yaw = m_146908_();
            c.m_7678_(m_20185_(), m_20186_(), m_20189_(), yaw, 0f);
            c.lockYaw(yaw);
            c.linkId = m_20148_();
            c.m_6518_(level, level.m_6436_(m_20183_()), MobSpawnType.EVENT, null, null);
            c.setActorState(CHAIR);
            level.m_7967_(c);

            // Her own link and return point are recorded only when the stretcher was created.
            // Otherwise back() later finds no chair and removes her once unseen.
            linkId = c.m_20148_();
            chairAt = m_20182_();
            chairYaw = yaw;
        }
        // Her yaw is locked even if no stretcher was created, so PARK always plays facing the same
        // way.
        lockYaw(m_146908_());
        setActorState(PARK);
    }

    private void park(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // Entering HUNT resets every chase counter, so nothing from earlier notices or hunts
        // carries over.
        if (stateTicks >= PARK_TICKS) {
            huntTicks = 0;
            failedPaths = 0;
            lostSight = 0;
            balked = 0;
            setActorState(HUNT);
            level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(), ModSounds.get("night_nurse.hush"),
                    SoundSource.HOSTILE, 1.3f, 1.0f);
        }
    }

    private void hunt(ServerLevel level, ServerPlayer p) {
        huntTicks++;
        // Hard cap of 900 hunt ticks; a player who becomes a spectator also ends the hunt.
        if (huntTicks > HUNT_MAX || p.m_5833_()) {
            giveUp();
            return;
        }

        // Sight uses the longer 32-block lit test; lostSight grows by 2 per even tick while out of
        // light.
        if (f_19797_ % 2 == 0) {
            if (lit(p, 32)) {
                lostSight = 0;
                lastSeen = p.m_20182_();
            } else {
                lostSight += 2;
            }
        }
        // She chases the player directly until sight has been lost for a while.
        boolean sees = lostSight < 40;
        if (sees) {
            turnTo(p.m_20182_(), 9);
            // Paths to the player every 8 state ticks. Five failed path attempts switch to search.
            if (stateTicks % 8 == 0 && !m_21573_().m_5624_(p, STRIDE)) {
                if (++failedPaths >= 5) {
                    startSearch(p);
                    return;
                }
            }
            double d = m_20270_(p);
            // A catch needs a catchable player, lit on the latest sample, and within 2.3 blocks.
            if (catchable(p) && lostSight == 0 && d < REACH) {
                m_21573_().m_26573_();
                setActorState(CATCH);
                level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(), ModSounds.get("night_nurse.hush"),
                        SoundSource.HOSTILE, 1.6f, 1.08f);
                return;
            }
            // A player who can't be caught is not crowded.
            if (!catchable(p) && d < 3) m_21573_().m_26573_();
            // Standing still within 6 blocks raises balked by 1 per tick; otherwise it falls by 2.
            // Past 100 she gives up and returns.
            balked = d < 6 && !movingHorizontally() ? balked + 1 : Math.max(0, balked - 2);
            if (balked > BALKED_MAX) giveUp();
            return;
        }

        // Head for the last place seen and search from there.
        Vec3 c = lastSeen == null ? p.m_20182_() : lastSeen;
        double dx = c.f_82479_ - m_20185_(), dz = c.f_82481_ - m_20189_();
        // Within 1.6 blocks of the last seen spot (compared squared), the chase turns into a
        // search.
        if (dx * dx + dz * dz < 1.6 * 1.6) {
            startSearch(p);
            return;
        }
        // Re-paths to the last seen spot every 10 state ticks; 5 failures also start a search.
        if (stateTicks % 10 == 0 && !m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, STRIDE)) {
            if (++failedPaths >= 5) startSearch(p);
        }
    }

    private void startSearch(ServerPlayer p) {
        m_21573_().m_26573_();
        Vec3 from = m_20182_(), to = lastSeen == null ? p.m_20182_() : lastSeen;
        Vec3 d = to.m_82546_(from);
        // If the target is under 0.5 blocks away horizontally, the search keeps her current
        // facing.
        if (d.m_165925_() < 0.25) d = Vec3.m_82498_(0, m_146908_());
        // Converts the flat direction to a yaw: atan2 in degrees, minus 90, the same conversion
        // turnTo uses.
        searchYaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * Mth.f_14273_) - 90f;
        hold = 0;
        setActorState(SEARCH);
    }

    private Vec3 searchBeam() {
        // 0.05235988 is pi / 60, so the sweep repeats every 120 ticks. It starts at -34 degrees,
        // reaches +34 at tick 60 and is back at tick 120, just before SEARCH_TICKS ends the search
        // at 130.
        float sweep = 34f * Mth.m_14031_(stateTicks * 0.05235988f - (float) Math.PI / 2);
        return Vec3.m_82498_(6, searchYaw + sweep);
    }

    private void search(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // Turn towards the search heading while the beam sweeps.
        m_146922_(Mth.m_14148_(m_146908_(), searchYaw, 4f));
        f_20883_ = m_146908_();

        if (f_19797_ % 2 == 0) {
            if (inBeam(p, torch(), searchBeam(), 20, 0.95)) {
                hold += 2;
                // 4 sampled hits in the 20-block, 0.95 cone beam send her back to HUNT; misses
                // decay hold by 1.
                if (hold >= 8) {
                    // Spotted again: back to the hunt.
                    lostSight = 0;
                    lastSeen = p.m_20182_();
                    failedPaths = 0;
                    setActorState(HUNT);
                    level.m_6263_(null, m_20185_(), m_20186_() + 2, m_20189_(),
                            ModSounds.get("night_nurse.notice"), SoundSource.HOSTILE, 1.4f, 1.05f);
                    return;
                }
            } else {
                hold = Math.max(0, hold - 1);
            }
        }
        // An unsuccessful search ends in RETURN through giveUp.
        if (stateTicks >= SEARCH_TICKS) giveUp();
    }

    private void giveUp() {
        m_21573_().m_26573_();
        // Clears the counters that RETURN reuses, so back() counts its own path failures from
        // zero.
        hold = 0;
        balked = 0;
        failedPaths = 0;
        setActorState(RETURN);
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 10);
        // During the 14-tick windup she only turns towards the player.
        if (stateTicks < CATCH_WINDUP) return;
        // The catch only lands if the player is still close and in her light.
        if (catchable(p) && m_20270_(p) < 2.9 && lit(p, 4.5) && !Transfer.isTransferring(p)) {
            Jumpscare.caught(p, this);
            leave(level);
            return;
        }
        // A missed catch resumes the hunt with path failures cleared; huntTicks keeps running
        // towards HUNT_MAX.
        failedPaths = 0;
        setActorState(HUNT);
    }

    private void back(ServerLevel level, ServerPlayer p) {
        Entity c = chair(level);
        // No live stretcher or no return point: she stands and is removed on the next 20-tick
        // sample where the player does not see her.
        if (c == null || chairAt == null) {
            m_21573_().m_26573_();
            // Checked only every 20 ticks, with the same visibility test as the unseen counter.
            if (f_19797_ % 20 == 0 && !seenBy(p, 64.0, 0.5)) m_146870_();
            return;
        }

        Vec3 at = chairAt;
        double dx = at.f_82479_ - m_20185_(), dz = at.f_82481_ - m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Beyond 1.3 blocks she paths to the stretcher; inside it she slides onto the spot by
        // hand.
        if (d > 1.3) {
            // Walk back to the stretcher.
            if (stateTicks % 10 == 0 || m_21573_().m_26571_()) {
                // Paths every 10 ticks or when idle. The ninth failure removes her, and chairTick
                // then removes the stretcher about 40 ticks later.
                if (!m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, WALK) && ++failedPaths > 8) {
                    // No way back to it: she goes, and the stretcher follows once it misses her.
                    m_146870_();
                }
            }
            // Hard limit of 1200 ticks on the way back.
            if (stateTicks > 1200) m_146870_();
            return;
        }

        m_21573_().m_26573_();
        // Slides up to 0.08 blocks per tick; for example, 1.3 blocks takes about 17 ticks.
        double step = Math.min(d, 0.08);
        if (d > 1.0e-3) m_6034_(m_20185_() + dx / d * step, m_20186_(), m_20189_() + dz / d * step);
        // Ease onto the stretcher's spot and the heading it was left in.
        m_146922_(Mth.m_14148_(m_146908_(), chairYaw, 5f));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();

        // The snap happens only when she is within 0.06 blocks and 2 degrees. It sets the exact
        // stored position and yaw, so the stretcher pose lines up.
        if (d < 0.06 && Math.abs(Mth.m_14177_(chairYaw - m_146908_())) < 2f) {
            m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, chairYaw, 0f);
            lockYaw(chairYaw);
            setActorState(STAND);
        }
    }

    private void regrip(ServerLevel level) {
        Entity c = chair(level);
        // The stretcher body is removed and both link fields are cleared; she now carries it again
        // as part of herself.
        if (c != null) c.m_146870_();
        linkId = null;
        chairAt = null;
        // Take the stretcher back facing the way it was parked.
        lockYaw(chairYaw);
        setActorState(REGRIP);
    }

    private static boolean catchable(ServerPlayer p) {
        // Creative and spectator players cannot be caught; hunt() also stops crowding them.
        return !p.m_7500_() && !p.m_5833_();
    }

    private boolean turnTo(Vec3 at, float maxDeg) {
        // The body turns through faceTowards at most maxDeg, and the head is set to the body yaw
        // so the two do not drift apart.
        faceTowards(at, maxDeg);
        f_20885_ = f_20883_;
        double dx = at.f_82479_ - m_20185_(), dz = at.f_82481_ - m_20189_();
        // Returns whether she is within 3 degrees of facing the target, using the same
        // atan2-minus-90 yaw as startSearch.
        float want = (float) (Mth.m_14136_(dz, dx) * Mth.f_14273_) - 90f;
        return Math.abs(Mth.m_14177_(want - m_146908_())) < 3f;
    }

    private static Vec3 left(float yaw) {
        // (cos, 0, sin) of the yaw is a flat unit vector; lookForRoom treats it as the left side
        // and torch() negates it for the right.
        double r = Math.toRadians(yaw);
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }

    // ---- persistence ------------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The link and chair position are written only when set; ChairX marks whether a return
        // point exists.
        if (linkId != null) tag.m_128362_("Link", linkId);
        if (chairAt != null) {
            tag.m_128347_("ChairX", chairAt.f_82479_);
            tag.m_128347_("ChairY", chairAt.f_82480_);
            tag.m_128347_("ChairZ", chairAt.f_82481_);
        }
        // The yaw is always written and reads back as 0 when missing, which is harmless because it
        // is only used with a chairAt.
        tag.m_128350_("ChairYaw", chairYaw);
        tag.m_128379_("Noted", noted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing link reads as null, so a stretcher without one is removed by chairTick after
        // about 40 ticks.
        linkId = tag.m_128403_("Link") ? tag.m_128342_("Link") : null;
        chairAt = tag.m_128441_("ChairX")
                ? new Vec3(tag.m_128459_("ChairX"), tag.m_128459_("ChairY"), tag.m_128459_("ChairZ")) : null;
        chairYaw = tag.m_128457_("ChairYaw");
        noted = tag.m_128471_("Noted");
        // Mid-behaviour states don't resume after a reload: the chase states go back to the stretcher
        // (or the round if there is none), the brief ones back to the round.
        int s = actorState();
        if (s == NOTICE || s == PARK || s == HUNT || s == SEARCH || s == CATCH || s == STAND) {
            setActorState(chairAt != null ? RETURN : ROUND);
        } else if (s == PAUSE || s == REGRIP || s == CHECK_L || s == CHECK_R) {
            setActorState(ROUND);
        }
        // A loaded nurse gets 100 ticks before the beam or door search can trigger.
        cooldown = 100;
    }
}
