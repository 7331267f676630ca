/*
 * A server-side actor tied to one owning player stands still conducting, now and then raises a
 * baton, and on the downbeat checks whether the owner moved. Spawning and relocation sample random
 * floor spots around the owner, drop any the owner can see, and score the rest by their
 * surroundings. Each tick the brain switches on the actor state, with stateTicks timing each
 * phase: CONDUCT to RAISE to DOWNBEAT and back; a first mark goes through LOOK and LOOK_AWAY back
 * to CONDUCT, and a second through ABOUT and COME to CATCH. Losing the owner leads to LOST,
 * clearing marks, then back to CONDUCT. Of its own fields only marks is written when saving, and
 * loading always resumes in CONDUCT.
 */
package com.taltanex.entity.conductor;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Conductor. He raises the baton, brings it down, and marks the owner if they
 * moved on the downbeat. One mark makes him look round; a second brings him down
 * after them.
 */
public class ConductorEntity extends UsActor {

    /**
     * State codes passed to setActorState; they pick the animation and body-turn limit, and calm()
     * treats CONDUCT, RAISE, DOWNBEAT and LOST as calm.
     */
    public static final int CONDUCT = 0;
    public static final int RAISE = 1;
    public static final int DOWNBEAT = 2;
    public static final int LOOK = 3;
    public static final int LOOK_AWAY = 4;
    public static final int ABOUT = 5;
    public static final int COME = 6;
    public static final int CATCH = 7;
    public static final int LOST = 8;

    /**
     * Phase timings in ticks, measured against stateTicks. RAISE lasts RAISE_TICKS plus poise, so
     * with poise between 14 and 43 a raise ends after 106 to 135 ticks.
     */
    private static final int RAISE_TICKS = 92;
    private static final int TAP_AT = 9;
    private static final int SWELL_AT = 30;
    private static final int IMPACT = 3;
    /**
     * The owner's position is sampled at downbeat tick 2 and compared at tick 10, an eight-tick
     * window that starts one tick before the impact cue.
     */
    private static final int LISTEN_FROM = 2;
    private static final int LISTEN_TO = 10;
    private static final int DOWNBEAT_TICKS = 48;
    private static final int GLARE_TICKS = 84;
    private static final int LOOK_AWAY_TICKS = 52;
    private static final int ABOUT_TICKS = 32;

    /**
     * Distances in blocks; HEAR is squared before comparing with m_20280_, as the 96 * 96 range
     * check in the brain does.
     */
    private static final double HEAR = 36.0;
    private static final double MOVED = 0.25;
    private static final double ROSE = 0.4;
    private static final double COME_SPEED = 1.10;
    private static final double REACH = 2.6;
    /**
     * GRASP exceeds REACH, so a player who steps back slightly during the catch delay is still
     * within grasp.
     */
    private static final double GRASP = 3.6;

    /** Ticks after which one mark is forgotten. */
    private static final int FORGET_MARK = 2400;

    /**
     * Marks collected so far; 1 makes him look round, 2 or more start the chase.
     */
    private int marks;
    /**
     * Tick of the last mark or of the last decay step; decay waits FORGET_MARK ticks from here.
     */
    private int lastMark;
    /**
     * Countdown to the next raise, lowered once per CONDUCT tick; trySpawn and loading replace
     * this starting value.
     */
    private int nextRaise = 160;
    /**
     * Extra hold added to RAISE_TICKS, rerolled before every raise.
     */
    private int poise = 20;
    @Nullable
    private Vec3 heardFrom;
    /**
     * Ticks the owner has not seen him, grown in steps of 20.
     */
    private int unseen;
    /**
     * Ticks without sight of the owner during the chase, grown in steps of 4.
     */
    private int lostSight;
    /**
     * Consecutive failed path requests during the chase.
     */
    private int failedPaths;
    /**
     * Catch delay countdown; -1 until the first catch starts.
     */
    private int catchIn = -1;

    public ConductorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // A FloatGoal is the only goal; all other movement comes from the state machine in
        // m_8024_.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "conductor";
    }

    @Override
    protected float maxBodyTurn() {
        // Calm phases turn the body only 1.5 per call; turning about, chasing and catching allow
        // far more.
        return switch (actorState()) {
            case COME -> 6f;
            case ABOUT -> 8f;
            case CATCH -> 10f;
            default -> 1.5f;
        };
    }

    @Override
    protected int headLagTicks() {
        return 4;
    }

    @Override
    protected double strideBlocksPerSecond() {
        // Only the chase reports a stride rate.
        return actorState() == COME ? 3.86 : 0.0;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // Transitional states play their one-shot clip and then loop the follow-up; CATCH holds
        // its last frame, and COME scales playback by gaitSpeed().
        return switch (actorState()) {
            case RAISE -> thenLoop("raise", "poised");
            case DOWNBEAT -> thenLoop("downbeat", "conduct");
            case LOOK -> thenLoop("look_back", "glare");
            case LOOK_AWAY -> thenLoop("look_away", "conduct");
            case ABOUT -> thenLoop("about_face", "come");
            case COME -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("come");
            }
            case CATCH -> hold("catch");
            default -> loop("conduct");
        };
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Returns true for every source outside the tag checked here; only tagged sources reach
        // the superclass check.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Tagged damage goes through to the superclass; everything else is refused, but a hit from
        // the owner while calm counts as a mark, just like moving on the downbeat. Hits during
        // LOOK, LOOK_AWAY, ABOUT, COME or CATCH change nothing.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (source.m_7639_() instanceof ServerPlayer sp
                && sp.m_20148_().equals(ownerId())
                && this.m_9236_() instanceof ServerLevel sl
                && calm(actorState())) {
            mark(sl, sp);
        }
        return false;
    }

    private static boolean calm(int s) {
        return s == CONDUCT || s == RAISE || s == DOWNBEAT || s == LOST;
    }

    // ---- Placement --------------------------------------------------------

    public static int wanted() {
        return 1;
    }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        // Refuses when the owner fails m_5833_ or already has a Conductor within 96 blocks of
        // their bounding box, which keeps one per owner in that range.
        if (owner.m_5833_()) return false;
        if (!level.m_6443_(ConductorEntity.class, owner.m_20191_().m_82400_(96), e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        Spot spot = findSpot(level, owner, r, 16, 40);
        if (spot == null) return false;
        ConductorEntity c = ModEntities.CONDUCTOR.get().m_20615_(level);
        if (c == null) return false;
        // Placed at the block centre, with the spot's yaw locked so calm turning starts from it;
        // the first raise comes 200 to 399 ticks later.
        c.m_7678_(spot.at.m_123341_() + 0.5, spot.at.m_123342_(), spot.at.m_123343_() + 0.5, spot.yaw, 0);
        c.lockYaw(spot.yaw);
        c.setOwner(owner);
        c.m_6518_(level, level.m_6436_(spot.at), MobSpawnType.EVENT, null, null);
        c.setActorState(CONDUCT);
        c.nextRaise = 200 + r.m_188503_(200);
        level.m_7967_(c);
        return true;
    }

    private record Spot(BlockPos at, float yaw) {}

    /**
     * Picks a floor spot out of the player's view with no other Conductor nearby,
     * preferring one backed by a pit wall, then one among seats, then an open one.
     */
    @Nullable
    private static Spot findSpot(ServerLevel level, ServerPlayer p, RandomSource r, double minD, double maxD) {
        // Up to 24 random samples in a ring between minD and maxD at the player's height. A wall
        // spot scores 30 to 33, a seat spot 18 to 21 and an open one 6 to 9, so any wall spot
        // beats every other kind; ties keep the earlier sample. Spots the player can see, or
        // within 16 blocks of another Conductor, are skipped.
        BlockPos best = null;
        float bestYaw = 0f;
        int bestScore = -1;
        for (int i = 0; i < 24; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = minD + r.m_188500_() * (maxD - minD);
            BlockPos at = floorNear(level, Mth.m_14107_(p.m_20185_() + Math.cos(a) * d), p.m_146904_(),
                    Mth.m_14107_(p.m_20189_() + Math.sin(a) * d));
            if (at == null || inView(level, p, at)
                    || !level.m_45976_(ConductorEntity.class, new AABB(at).m_82400_(16)).isEmpty()) continue;
            // Back to the player by default.
            float yaw = yawTo(Vec3.m_82539_(at), p.m_20182_()) + 180f;
            int score = r.m_188503_(4);
            // Against a pit wall he faces the wall instead of facing away from the player.
            Direction wall = pitWall(level, at);
            if (wall != null) {
                score += 30;
                yaw = wall.m_122435_();
            } else if (amongSeats(level, at)) {
                score += 18;
            } else {
                // An open spot needs at least two sides with three clear blocks, or it is rejected
                // outright.
                if (openSides(level, at) < 2) continue;
                score += 6;
            }
            if (score > bestScore) {
                best = at;
                bestYaw = yaw;
                bestScore = score;
            }
            // Once a wall spot is found and at least nine samples have been tried, searching stops
            // early.
            if (bestScore >= 30 && i >= 8) break;
        }
        return best == null ? null : new Spot(best, bestYaw);
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        // Heights nearest the player's are tried first, alternating up and down and skipping plus
        // and minus 5; a spot also needs the blocks two and three above it clear.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6}) {
            BlockPos q = new BlockPos(x, y + dy, z);
            if (Transfer.standable(level, q) && clear(level, q.m_6630_(2)) && clear(level, q.m_6630_(3))) return q;
        }
        return null;
    }

    /** A side with a wall about two blocks high in front and open room behind, or null. */
    @Nullable
    private static Direction pitWall(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos w = at.m_121945_(d);
            // The neighbour and the block above it must be sturdy, while the blocks two and three
            // above may not both be, so the wall is at least two high but not solid up to four;
            // the opposite side needs two clear blocks. The first side in
            // Direction.Plane.HORIZONTAL order that fits wins.
            if (sturdy(level, w, d) && sturdy(level, w.m_7494_(), d)
                    && (!sturdy(level, w.m_6630_(2), d) || !sturdy(level, w.m_6630_(3), d))) {
                BlockPos back = at.m_121945_(d.m_122424_());
                if (clear(level, back) && clear(level, back.m_7494_())) return d;
            }
        }
        return null;
    }

    private static boolean amongSeats(ServerLevel level, BlockPos at) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int k = 1; k <= 2; k++) {
                // The first stair found one or two blocks away decides: true only if, from that
                // direction, either side has a three-block clear run; later directions are not
                // checked.
                if (level.m_8055_(at.m_5484_(d, k)).m_60734_() instanceof StairBlock) {
                    return openRun(level, at, d.m_122427_(), 3) >= 3 || openRun(level, at, d.m_122428_(), 3) >= 3;
                }
            }
        }
        return false;
    }

    private static boolean sturdy(ServerLevel level, BlockPos q, Direction from) {
        // A position failing the first check counts as neither sturdy nor clear.
        return level.m_46749_(q) && level.m_8055_(q).m_60783_(level, q, from.m_122424_());
    }

    private static boolean clear(ServerLevel level, BlockPos q) {
        return level.m_46749_(q) && level.m_8055_(q).m_60812_(level, q).m_83281_();
    }

    private static int openRun(ServerLevel level, BlockPos from, Direction d, int max) {
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            // Each step needs a three-block-high clear column; blocked at step 2, the run is 1.
            if (!clear(level, q) || !clear(level, q.m_7494_()) || !clear(level, q.m_6630_(2))) return k - 1;
        }
        return max;
    }

    private static int openSides(ServerLevel level, BlockPos at) {
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (openRun(level, at, d, 3) >= 3) n++;
        }
        return n;
    }

    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.6, at.m_123343_() + 0.5);
        Vec3 top = mid.m_82520_(0.0, 1.3, 0.0);
        // Lines to two points, 1.6 and 2.9 blocks above the floor, are traced; if both are blocked
        // the spot is hidden.
        if (!clearLine(level, p, eye, mid) && !clearLine(level, p, eye, top)) return false;
        Vec3 to = mid.m_82546_(eye).m_82541_();
        // With an open line, the spot counts as seen when it is within about 101 degrees of the
        // look direction (dot above -0.2) or when m_82554_ from the eye is under 24, even if the
        // spot is behind the player.
        return p.m_20252_(1.0f).m_82526_(to) > -0.2 || eye.m_82554_(mid) < 24.0;
    }

    private static boolean clearLine(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
        // Traces visual block shapes and ignores fluids; a MISS means nothing lies between the two
        // points.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p)).m_6662_()
                == HitResult.Type.MISS;
    }

    // ---- Brain ------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Removed when the owner is in another level or beyond 96 blocks; with no owner it waits
        // out its first 40 ticks of age before removal.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            // Owner elsewhere or out of range; an ownerless one gets a short grace period.
            if (p != null || this.f_19797_ > 40) this.m_146870_();
            return;
        }

        SetGenerator g = Sets.generator(level);
        if (g != null && this.m_20186_() < g.layout.fallLimit()) { this.m_146870_(); return; }

        int s = actorState();
        // Every 20 ticks sight is rechecked. A calm Conductor is removed after more than 4800
        // unseen ticks, or, once older than 12000 ticks, after 220 unseen ticks, eleven checks in
        // a row.
        if (this.f_19797_ % 20 == 0) {
            unseen = seenBy(p, 64.0, 0.5) ? 0 : unseen + 20;
            if (calm(s) && (unseen > 4800 || this.f_19797_ > 12000 && unseen > 200)) {
                this.m_146870_(); // unwatched for too long
                return;
            }
        }
        // Marks wear off, one every FORGET_MARK ticks.
        if (marks > 0 && this.f_19797_ - lastMark > FORGET_MARK) { marks--; lastMark = this.f_19797_; }

        switch (s) {
            case CONDUCT -> conduct(level, p);
            case RAISE -> raise(level, p);
            case DOWNBEAT -> downbeat(level, p);
            // LOOK glares for 84 ticks, LOOK_AWAY lasts 52 and then waits 240 to 439 ticks before
            // the next raise.
            case LOOK -> { this.m_21573_().m_26573_(); if (stateTicks >= GLARE_TICKS) setActorState(LOOK_AWAY); }
            case LOOK_AWAY -> { this.m_21573_().m_26573_();
                if (stateTicks >= LOOK_AWAY_TICKS) { nextRaise = 240 + f_19796_.m_188503_(200); setActorState(CONDUCT); } }
            case ABOUT -> about(level, p);
            case COME -> come(level, p);
            case CATCH -> caught(level, p);
            // LOST turns back toward facing away at 2 per tick for 80 ticks, then waits 300 to 499
            // ticks before raising.
            case LOST -> { this.m_21573_().m_26573_(); backTo(p, 2f);
                if (stateTicks >= 80) { nextRaise = 300 + f_19796_.m_188503_(200); setActorState(CONDUCT); } }
            default -> {}
        }
    }

    private void conduct(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        backTo(p, 0.6f);
        // Now and then moves elsewhere while unwatched and far from the player.
        if (stateTicks % 200 == 100 && unseen > 400 && m_20280_(p) > 34.0 * 34.0) relocate(level, p);
        // nextRaise drops every tick even while the owner is out of earshot, so the raise fires as
        // soon as they come within HEAR.
        if (--nextRaise <= 0 && m_20280_(p) < HEAR * HEAR && !p.m_5833_()) {
            poise = 14 + f_19796_.m_188503_(30);
            setActorState(RAISE);
        }
    }

    private void relocate(ServerLevel level, ServerPlayer p) {
        // Searches nearer than spawning does, 16 to 30 blocks, and stays put when nothing fits;
        // the state is left unchanged.
        Spot spot = findSpot(level, p, f_19796_, 16, 30);
        if (spot == null) return;
        this.m_7678_(spot.at.m_123341_() + 0.5, spot.at.m_123342_(), spot.at.m_123343_() + 0.5, spot.yaw, 0);
        lockYaw(spot.yaw);
    }

    private void raise(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        int t = stateTicks;
        if (t == TAP_AT) cue(level, "conductor.tap", 2.5f);
        if (t == SWELL_AT) cue(level, "conductor.swell", 3.5f);
        // heardFrom is cleared so the downbeat never compares against an old sample.
        if (t >= RAISE_TICKS + poise) {
            heardFrom = null;
            setActorState(DOWNBEAT);
        }
    }

    private void downbeat(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        int t = stateTicks;
        if (t == IMPACT) cue(level, "conductor.downbeat", 4f);
        if (t == LISTEN_FROM) heardFrom = p.m_20182_();
        if (t == LISTEN_TO && heardFrom != null) {
            Vec3 now = p.m_20182_();
            double dx = now.f_82479_ - heardFrom.f_82479_;
            double dz = now.f_82481_ - heardFrom.f_82481_;
            // Horizontal movement or rising counts; dropping down does not.
            boolean moved = dx * dx + dz * dz > MOVED * MOVED
                    || now.f_82480_ - heardFrom.f_82480_ > ROSE;
            heardFrom = null;
            // Marking changes state, so the return skips the end-of-downbeat check below.
            if (moved && catchable(p) && m_20280_(p) < HEAR * HEAR) { mark(level, p); return; }
        }
        // Reached with no mark: conducting resumes and the next raise is 200 to 439 ticks away.
        if (t >= DOWNBEAT_TICKS) { nextRaise = 200 + f_19796_.m_188503_(240); setActorState(CONDUCT); }
    }

    private void mark(ServerLevel level, ServerPlayer p) {
        marks++;
        lastMark = this.f_19797_;
        PlayerLedger l = LedgerData.of(p);
        // A second mark before the first decays starts the chase; otherwise he only looks round.
        // Both write a note to the player's ledger.
        if (marks >= 2) {
            cue(level, "conductor.come", 4f);
            Notes.writeQuietly(p, l,
                    "Subject moved on the downbeat again. The Conductor came down out of the pit.");
            setActorState(ABOUT);
        } else {
            cue(level, "conductor.mark", 2.5f);
            Notes.writeQuietly(p, l, "Subject moved on the downbeat. The Conductor looked round.");
            setActorState(LOOK);
        }
    }

    private void about(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 6f);
        // f_20885_ is set to f_20883_ so both follow the same turn.
        f_20885_ = f_20883_;
        // After 32 ticks the chase counters start from zero.
        if (stateTicks >= ABOUT_TICKS) {
            lostSight = 0;
            failedPaths = 0;
            setActorState(COME);
        }
    }

    private void come(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 6f);
        // The chase is abandoned after 600 ticks or when the player stops being catchable.
        if (!catchable(p) || stateTicks > 600) { loseThem(level); return; }
        // A path is requested every 10 ticks; four failures in a row end the chase, and one
        // success resets the count.
        if (stateTicks % 10 == 0) {
            if (this.m_21573_().m_5624_(p, COME_SPEED)) {
                failedPaths = 0;
            } else if (++failedPaths >= 4) {
                // No path to the player several times in a row.
                loseThem(level);
                return;
            }
        }
        // Gives up once the player has been out of sight for long enough.
        if (this.f_19797_ % 4 == 0) {
            // Sight needs a distance under 40, a clear eye-to-eye line and a false m_20145_.
            boolean sees = m_20270_(p) < 40f && hasClearLine(this.m_146892_(), p.m_146892_()) && !p.m_20145_();
            lostSight = sees ? 0 : lostSight + 4;
            // Checked every 4 ticks, so 18 failed checks, 72 ticks, lose the player.
            if (lostSight >= 70) { loseThem(level); return; }
        }
        if (this.m_20270_(p) < REACH) {
            this.m_21573_().m_26573_();
            // With catchIn at 12, caught() acts on the twelfth CATCH tick.
            catchIn = 12;
            this.cue(level, "conductor.catch", 2.0f);
            setActorState(CATCH);
        }
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 10f);
        f_20885_ = f_20883_;
        // The decrement runs first, so 12 gives 11 waiting ticks.
        if (--catchIn > 0) return;
        // Out of grasp once the delay is over: resume the chase.
        if (!catchable(p) || m_20270_(p) >= GRASP || !hasClearLine(this.m_146892_(), p.m_146892_())
                || Transfer.isTransferring(p)) {
            failedPaths = 0;
            setActorState(COME);
            return;
        }
        UsDamage.hurt(p, UsDamage.CUT_OFF, 6f, this);
        Jumpscare.caught(p, this);
        // A landed catch deals 6 damage, plays the jumpscare and removes the Conductor.
        this.m_146870_();
    }

    private void loseThem(ServerLevel level) {
        this.m_21573_().m_26573_();
        // Marks are cleared, so after losing the player, the next move only makes him look round.
        marks = 0;
        setActorState(LOST);
    }

    private void cue(ServerLevel level, String sound, float volume) {
        // Sound comes from 2.4 blocks above his feet, with pitch between 0.98 and 1.02.
        level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.4, this.m_20189_(),
                ModSounds.get(sound), SoundSource.HOSTILE, volume, 0.98f + f_19796_.m_188501_() * 0.04f);
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    private void backTo(ServerPlayer p, float maxDeg) {
        float away = yawTo(this.m_20182_(), p.m_20182_()) + 180f;
        // Turns at most maxDeg toward facing directly away from the player and writes the result
        // to all three yaw fields.
        float yaw = Mth.m_14148_(this.m_146908_(), away, maxDeg);
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 of dz and dx in degrees, less 90; a target straight along +z gives 0 and one along
        // +x gives -90.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * 57.2957763671875) - 90f;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Marks", marks);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        marks = tag.m_128451_("Marks");
        // Decay, lastMark, counts from tick 0, and the first raise after loading comes 200 ticks
        // later.
        lastMark = 0;
        // Always resume calmly conducting after loading.
        if (actorState() != CONDUCT) setActorState(CONDUCT);
        nextRaise = 200;
    }
}
