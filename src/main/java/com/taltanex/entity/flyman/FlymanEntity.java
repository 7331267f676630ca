/*
 * Runs a rigging-hung actor tied to one owner player as a server-side state machine: each tick
 * discards him if the owner is missing, in another level or beyond 72 blocks, advances any falling
 * sandbag, samples owner velocity every 5 ticks and sight every 2 ticks, then dispatches on
 * actorState() to one per-state method. Those methods hand off to each other through setActorState
 * and share walk, goal, targetY, standY and the seen/unseen counters. trySpawn and pickDangle both
 * find a drop column through besideWalk and columnClear. Player hits never hurt him but start a
 * hoist. Saving keeps standY, hits and walk, and loading turns any unfinished state into a rise or
 * a perch.
 */
package com.taltanex.entity.flyman;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Flyman. Hangs in the rigging above his owner, lowers himself on a rope to kick them off
 * the walk, and cuts sandbags down on them.
 */
public class FlymanEntity extends UsActor {

    // ---- actor states ----
    public static final int PERCH = 0;
    /**
     * States are plain ints set through setActorState; the tick switch maps each to one method and
     * resets any unknown value to PERCH.
     */
    public static final int TRAVERSE = 1;
    public static final int DESCEND = 2;
    public static final int DANGLE = 3;
    public static final int SWING = 4;
    public static final int RISE = 5;
    public static final int CUT = 6;
    public static final int HOIST = 7;

    /**
     * The names action() accepts here; actions() hands back this same array.
     */
    private static final String[] ACTIONS = {"notice", "flinch"};

    // ---- timings (ticks) ----
    private static final int LEAD = 7;
    /**
     * Compared against stateTicks, so counted from entering SWING: the kick can connect only on
     * ticks 36 to 41 inclusive, and the swing finishes at 91.
     */
    private static final int SWING_HIT_FROM = 36;
    private static final int SWING_HIT_TO = 41;
    private static final int SWING_END = 91;
    /**
     * Counted from entering CUT: dust sifts before tick 42, the bag is released at 42, and he
     * settles back to perch at 103.
     */
    private static final int CUT_SNAP = 42;
    private static final int CUT_END = 103;

    // ---- space ----
    /** Height of the perch above the walk. */
    private static final int PERCH_LOW = 9;
    /** Random extra height of the perch. */
    private static final int PERCH_SPREAD = 4;
    private static final double DANGLE_DROP = 1.0;

    // ---- movement (blocks per tick) ----
    private static final double TRAVERSE_SPEED = 0.12;
    /**
     * Halved and more while watched: descend uses 40% of this, 0.028 blocks per tick.
     */
    private static final double DESCEND_SPEED = 0.070;
    /**
     * RISE climbs 0.8 blocks per second; HOIST, used after a player hit, moves 0.18 per tick, 3.6
     * blocks per second.
     */
    private static final double RISE_SPEED = 0.040;
    private static final double HOIST_SPEED = 0.18;
    /** Blocks per second at animation speed 1.0. */
    private static final double CLIMB_BPS = 0.47;

    // ---- the kick ----
    /** Horizontal reach of the kick, clamped to the distance to the walk. */
    private static final double REACH_MIN = 1.2;
    /**
     * KICK_Y lifts the kick point above his own position; the reach bounds are applied in
     * kickPoint.
     */
    private static final double REACH_MAX = 2.4;
    private static final double KICK_Y = 1.9;

    // ---- sandbag ----
    private static final double BAG_HEIGHT = 9.0;
    /**
     * The bag starts 9 blocks above the drop block and deals 9.0 to each catchable player in the
     * landing box.
     */
    private static final float BAG_DAMAGE = 9.0f;

    // ---- state ----
    private int standY = Integer.MIN_VALUE;
    /**
     * walk is the standable block beside the chosen drop column, goal the column centre whose y is
     * never read; pickDangle sets both, and descend, dangle and kickPoint read walk. standY above
     * uses Integer.MIN_VALUE to mean not yet known, and every reader checks for it.
     */
    @Nullable private BlockPos walk;
    @Nullable private Vec3 goal;
    /**
     * Shared vertical end point for DESCEND (one below the walk block), RISE and HOIST; each
     * caller sets it right before switching state.
     */
    private double targetY;
    /**
     * Minimum stateTicks spent in PERCH before a cut or a new drop is tried; perch pushes it later
     * when no drop spot is found.
     */
    private int perchFor = 60;
    /**
     * lastSeen is the tick of the latest positive sight check; seenRun and unseenRun count ticks
     * of unbroken sight or non-sight in steps of 2, and each one zeroes the other.
     */
    private int lastSeen;
    private int seenRun;
    private int unseenRun;
    private boolean seen;
    /**
     * Tick counts before which the notice action, a new cut or the next swing may not start.
     */
    private int nextNotice;
    private int nextCut = 200;
    private int nextSwing;
    /**
     * swings counts finished swings in one dangle, and three send him up. hits counts player hits,
     * is saved, and at three makes a finished hoist remove him.
     */
    private int swings;
    private int hits;
    /**
     * Yaw captured when SWING or CUT starts and reapplied every tick so the kick or cut keeps its
     * aim.
     */
    private float lockedYaw;
    private Vec3 lastOwnerPos = Vec3.f_82478_;
    private Vec3 ownerVel = Vec3.f_82478_;
    /**
     * dropAt is the target of a pending cut and is cleared at the snap; bag is the falling block
     * he released, which tickBag watches until it resolves.
     */
    @Nullable private BlockPos dropAt;
    @Nullable private FallingBlockEntity bag;
    private int bagTicks;
    /**
     * Limits the sandbag ledger note to once per entity; it is not among the saved fields.
     */
    private boolean noted;

    public FlymanEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {}

    // ---- UsActor ----

    @Override
    protected String animPrefix() {
        return "flyman";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    /**
     * Per-state turning cap: fastest in SWING and CUT so the locked yaw is reached quickly,
     * slowest while dangling.
     */
    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case TRAVERSE -> 6.0f;
            case SWING, CUT -> 30.0f;
            case DANGLE -> 1.5f;
            default -> 2.5f;
        };
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return 2.55f;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case DESCEND -> loop("lower");
            case DANGLE -> loop("dangle");
            case SWING -> hold("swing");
            case RISE -> {
                // Climb animation speed follows the actual vertical speed.
                double vy = (m_20186_() - f_19855_) * 20.0;
                // Speed is vertical blocks per second over CLIMB_BPS, clamped to 0.5..2.0; rising
                // at RISE_SPEED 0.04 per tick gives 0.8 / 0.47, about 1.70.
                state.getController().setAnimationSpeed(Mth.m_14008_(vy / CLIMB_BPS, 0.5, 2.0));
                yield loop("climb");
            }
            case CUT -> hold("cut");
            case HOIST -> loop("hoist");
            // PERCH, TRAVERSE and any other state choose traverse or idle from whether he is
            // moving horizontally.
            default -> movingHorizontally() ? loop("traverse") : loop("idle");
        };
    }

    @Override
    public void m_7023_(Vec3 movement) {
        // He moves only by explicit positioning.
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {}

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        return false;
    }

    // ---- bounds and damage ----

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(3.0, 0.5, 3.0).m_82363_(0.0, 14.0, 0.0);
    }

    /**
     * Only the first branch can apply damage; every other path returns false.
     */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        if (src.m_269533_(DamageTypeTags.f_268738_)
                || (src.m_7639_() instanceof Player p && p.m_150110_().f_35937_)) {
            return super.m_6469_(src, amount);
        }
        // Player hits do no damage; they make him haul himself up out of reach.
        if (!m_9236_().m_5776_() && src.m_7639_() instanceof Player && actorState() != HOIST) {
            hits++;
            action("flinch");
            m_5496_(ModSounds.get("flyman.haul"), 1.2f, 0.8f);
            startHoist();
            return false;
        }
        return false;
    }

    // ---- spawning ----

    public static int wanted() {
        return 1;
    }

    /** Tries to place one high above a standable spot 16 to 40 blocks from the owner, out of the owner's sight. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_()) {
            return false;
        }
        // Refuses to spawn while any FlymanEntity carrying this owner's id is inside the searched
        // box, so nearby there is at most one per owner.
        if (!level.m_6443_(FlymanEntity.class, owner.m_20191_().m_82400_(96), f ->
                owner.m_20148_().equals(f.ownerId())).isEmpty()) {
            return false;
        }
        // Up to 24 random columns, angle anywhere around the owner and distance 16 to 40; for
        // example angle 0 and distance 20 puts the column 20 blocks along +x.
        for (int i = 0; i < 24; i++) {
            double a = random.m_188500_() * Math.PI * 2.0;
            double d = 16 + random.m_188500_() * 24;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos w = besideWalk(level, x, z, owner.m_146904_());
            if (w == null) {
                continue;
            }
            // A fresh entity is made per candidate column; one rejected by the sight check below
            // is dropped without being added to the level.
            FlymanEntity e = ModEntities.FLYMAN.get().m_20615_(level);
            if (e == null) {
                return false;
            }
            // The perch is PERCH_LOW above the walk block's Y plus a random extra bounded by
            // PERCH_SPREAD.
            double y = w.m_123342_() + PERCH_LOW + random.m_188503_(PERCH_SPREAD);
            // Face the owner.
            float yaw = yawTo(new Vec3(x + 0.5, y, z + 0.5), owner.m_20182_());
            e.m_7678_(x + 0.5, y, z + 0.5, yaw, 0.0f);
            e.lockYaw(yaw);
            // Uses range 64 and threshold 0.5 here, where the tick uses 48 and 0.86.
            if (e.seenBy(owner, 64.0, 0.5)) {
                continue; // the owner would see him appear
            }
            // From here on standY is the base for every perch, rise and hoist height.
            e.standY = w.m_123342_();
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(e.m_20183_()), MobSpawnType.EVENT, null, null);
            // Randomised so the first drop attempt and the first cut come at varied times.
            e.perchFor = 60 + random.m_188503_(100);
            e.nextCut = 160 + random.m_188503_(200);
            // Seeded with the owner's real position so the first velocity sample isn't measured
            // from the field's initial value.
            e.lastOwnerPos = owner.m_20182_();
            e.setActorState(PERCH);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /**
     * A standable block one or two rings around (x, z), within three blocks of baseY. Returns
     * null if the column at (x, z) above the first standable block found is not clear.
     */
    @Nullable
    private static BlockPos besideWalk(ServerLevel level, int x, int z, int baseY) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Outer ring first.
        for (int ring = 2; ring >= 1; ring--) {
            for (int ox = -ring; ox <= ring; ox++) {
                for (int oz = -ring; oz <= ring; oz++) {
                    // Keeps only cells exactly on the ring with |ox|+|oz| at most 3: ring 2 loses
                    // its four corners (2+2 = 4) and keeps 12 cells, ring 1 keeps all 8.
                    if (Math.max(Math.abs(ox), Math.abs(oz)) != ring || Math.abs(ox) + Math.abs(oz) > 3) {
                        continue;
                    }
                    // Scans from 3 below to 3 above baseY, so the lowest standable block in that
                    // range wins for each cell.
                    for (int dy = -3; dy <= 3; dy++) {
                        m.m_122178_(x + ox, baseY + dy, z + oz);
                        if (!Transfer.standable(level, m)) {
                            continue;
                        }
                        // The column he hangs in must be clear from below the walk to above the highest perch.
                        if (!columnClear(level, x, z, m.m_123342_() - 3, m.m_123342_() + PERCH_LOW + PERCH_SPREAD + 3)) {
                            return null;
                        }
                        // From the outer ring, the block in between must be passable.
                        if (ring == 2) {
                            // signum steps one block from the column toward the ring-2 cell, e.g.
                            // offset (2, -1) gives mid (x+1, z-1); mid and the block above it must
                            // both be clear.
                            BlockPos mid = new BlockPos(x + Integer.signum(ox), m.m_123342_(), z + Integer.signum(oz));
                            if (!clear(level, mid) || !clear(level, mid.m_7494_())) {
                                continue;
                            }
                        }
                        return m.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inclusive at both ends; one block failing either check fails the whole column.
     */
    private static boolean columnClear(Level level, int x, int z, int y0, int y1) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++) {
            m.m_122178_(x, y, z);
            if (!level.m_46749_(m) || !clear(level, m)) {
                return false;
            }
        }
        return true;
    }

    private static boolean clear(Level level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    // ---- ticking ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        m_20256_(Vec3.f_82478_);

        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // The 72-block limit is compared as a squared distance, 5184.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 72.0 * 72.0) {
            m_146870_();
            return;
        }
        // The bag is ticked before the transfer check so a falling bag still lands while the owner
        // is being transferred.
        tickBag(level, p);

        // Nothing happens while the owner is being transferred.
        if (Transfer.isTransferring(p)) {
            return;
        }
        // Covers a Flyman that has no stand height yet, such as one loaded without StandY.
        if (standY == Integer.MIN_VALUE) {
            standY = p.m_146904_();
        }

        int state = actorState();

        // Unseen for four minutes while perched or traversing: leave.
        if (f_19797_ - lastSeen > 4800 && f_19797_ > 6000 && (state == PERCH || state == TRAVERSE)) {
            m_146870_();
            return;
        }

        if (f_19797_ % 5 == 0) {
            Vec3 now = p.m_20182_();
            // Owner's average movement per tick over the last five ticks, capped at 0.35.
            Vec3 v = now.m_82546_(lastOwnerPos).m_82490_(0.2);
            // Example: moving 3 blocks in five ticks gives 0.6 per tick, rescaled to length 0.35;
            // moving 1 block gives 0.2, kept as is.
            ownerVel = v.m_82556_() > 0.35 * 0.35 ? v.m_82541_().m_82490_(0.35) : v;
            lastOwnerPos = now;
        }
        // Sight is only checked every other tick, so the run counters grow by 2; seenRun 40 means
        // about 40 ticks of unbroken sight.
        if (f_19797_ % 2 == 0) {
            seen = !p.m_5833_() && seenBy(p, 48.0, 0.86);
            if (seen) {
                lastSeen = f_19797_;
                seenRun += 2;
                unseenRun = 0;
            } else {
                seenRun = 0;
                unseenRun += 2;
            }
        }

        switch (state) {
            case PERCH -> perch(level, p);
            case TRAVERSE -> traverse(level, p);
            case DESCEND -> descend(level, p);
            case DANGLE -> dangle(level, p);
            case SWING -> swing(level, p);
            case RISE -> rise(p);
            case CUT -> cut(level, p);
            case HOIST -> hoist(p);
            default -> setActorState(PERCH);
        }
    }

    private void noticed() {
        // seenRun 8 means four positive checks in a row; after the notice plays, it can't play
        // again for 240 ticks.
        if (seenRun >= 8 && f_19797_ >= nextNotice) {
            nextNotice = f_19797_ + 240;
            action("notice");
        }
    }

    private void perch(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 1.5f);
        f_20885_ = m_146908_();
        noticed();

        if (seenRun >= 40) {
            // Watched for two seconds: climb out of sight.
            startRise(standY + PERCH_LOW + PERCH_SPREAD + 4);
            return;
        }
        // Waits until perchFor has passed and he has gone at least 20 ticks unseen.
        if (stateTicks < perchFor || f_19797_ - lastSeen < 20) {
            return;
        }
        // Even when a cut is due a random roll can skip it; a skipped or refused cut falls through
        // to looking for a drop spot.
        if (f_19797_ >= nextCut && f_19796_.m_188503_(3) != 0 && startCut(level, p)) {
            return;
        }
        if (pickDangle(level, p)) {
            setActorState(TRAVERSE);
        } else {
            // No spot found: perchFor is set a short random wait past now, so the search repeats.
            perchFor = stateTicks + 30 + f_19796_.m_188503_(40);
        }
    }

    private boolean pickDangle(ServerLevel level, ServerPlayer p) {
        // The heading comes from the sampled owner velocity when its squared length exceeds 1e-3,
        // otherwise from m_20252_; the vertical part is dropped, and a near-zero result gets a
        // random heading.
        Vec3 ahead = ownerVel.m_82556_() > 1.0e-3 ? ownerVel : p.m_20252_(1.0f);
        ahead = new Vec3(ahead.f_82479_, 0.0, ahead.f_82481_);
        double facing = ahead.m_82556_() < 1.0e-4 ? f_19796_.m_188500_() * Math.PI * 2.0
                : Math.atan2(ahead.f_82481_, ahead.f_82479_);
        for (int i = 0; i < 12; i++) {
            // Each of 12 tries lies within 1.1 radians either side of that heading and 4 to 10
            // blocks out, so drops land roughly ahead of where the owner is going.
            double a = facing + (f_19796_.m_188500_() - 0.5) * 2.2;
            double d = 4.0 + f_19796_.m_188500_() * 6.0;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            BlockPos w = besideWalk(level, x, z, p.m_146904_());
            // Walk blocks within 3 blocks of the owner's block (squared distance under 9) are
            // rejected.
            if (w == null || w.m_123331_(p.m_20183_()) < 9.0) {
                continue;
            }
            walk = w;
            standY = w.m_123342_();
            goal = new Vec3(x + 0.5, 0, z + 0.5);
            return true;
        }
        return false;
    }

    private void traverse(ServerLevel level, ServerPlayer p) {
        noticed();
        // A missing goal or walk, or more than 500 ticks in TRAVERSE, abandons the trip through
        // settle.
        if (goal == null || walk == null || stateTicks > 500) {
            settle();
            return;
        }
        double dx = goal.f_82479_ - m_20185_();
        double dz = goal.f_82481_ - m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Travel no lower than perch height.
        double y = Math.max(m_20186_(), standY + PERCH_LOW);
        // He only moves while unwatched; after three unwatched seconds he skips the rest of the way.
        if (dist >= 0.15 && (unseenRun < 60 || dist <= 6.0)) {
            if (seen) {
                return;
            }
            // Steps 0.12 along the unit direction, or the rest of the distance if shorter; 10
            // blocks takes 84 unwatched ticks.
            double st = Math.min(TRAVERSE_SPEED, dist);
            m_6034_(m_20185_() + dx / dist * st, y, m_20189_() + dz / dist * st);
            faceTowards(new Vec3(goal.f_82479_, m_20186_(), goal.f_82481_), 6.0f);
            return;
        }
        // The drop column at the goal must be clear.
        if (!columnClear(level, Mth.m_14107_(goal.f_82479_), Mth.m_14107_(goal.f_82481_),
                walk.m_123342_() - 3, Mth.m_14107_(y) + 3)) {
            settle();
            return;
        }
        // Lands on the goal column centre even from far away in the skip case, then targets one
        // block below the walk block.
        m_6034_(goal.f_82479_, y, goal.f_82481_);
        targetY = walk.m_123342_() - 1.0;
        setActorState(DESCEND);
    }

    private void settle() {
        goal = null;
        perchFor = 40 + f_19796_.m_188503_(80);
        setActorState(PERCH);
    }

    private void descend(ServerLevel level, ServerPlayer p) {
        noticed();
        if (walk == null) {
            startRise(standY + PERCH_LOW);
            return;
        }
        faceTowards(Vec3.m_82539_(walk), 2.0f);
        // Give up if the owner is far off or the descent takes too long.
        if (horizontalDist(m_20182_(), p.m_20182_()) > 20.0 || stateTicks > 600) {
            startRise(standY + PERCH_LOW);
            return;
        }
        // While watched he lowers at 40% speed rather than stopping.
        double step = seen ? DESCEND_SPEED * 0.4 : DESCEND_SPEED;
        // Never passes targetY, so the final step is shortened to land exactly on it.
        double y = Math.max(targetY, m_20186_() - step);
        if (!clear(level, BlockPos.m_274561_(m_20185_(), y - 0.1, m_20189_()))) {
            startRise(standY + PERCH_LOW); // something moved under him; don't bury him in it
            return;
        }
        m_6034_(m_20185_(), y, m_20189_());
        // Arrival resets the swing count and holds the first swing back 30 ticks.
        if (y <= targetY + 1.0e-3) {
            swings = 0;
            nextSwing = f_19797_ + 30;
            setActorState(DANGLE);
        }
    }

    private void dangle(ServerLevel level, ServerPlayer p) {
        if (walk == null) {
            startRise(standY + PERCH_LOW);
            return;
        }
        // Face the walk block, turned at most 40 degrees toward the owner.
        Vec3 w = Vec3.m_82539_(walk);
        float toWalk = yawTo(m_20182_(), w);
        float toYou = yawTo(m_20182_(), p.m_20182_());
        // Example: walk at yaw 0 and owner at yaw 70: the wrapped difference 70 clamps to 40, so
        // he aims at yaw 40.
        float want = toWalk + Mth.m_14036_(Mth.m_14177_(toYou - toWalk), -40.0f, 40.0f);
        m_146922_(Mth.m_14148_(m_146908_(), want, 1.5f));
        f_20883_ = m_146908_();
        f_20885_ = m_146908_();
        noticed();

        double far = horizontalDist(m_20182_(), p.m_20182_());
        // After 160 ticks he leaves if the owner is over 16 blocks off and unseen for more than 40
        // ticks, or if 900 ticks have passed with over 100 unseen.
        if (stateTicks > 160 && ((far > 16.0 && unseenRun > 40) || (stateTicks > 900 && unseenRun > 100))) {
            startRise(standY + PERCH_LOW);
            return;
        }
        if (f_19797_ < nextSwing || !catchable(p)) {
            return;
        }
        // Swing if the owner is in the kick zone now, or will be when the kick lands.
        Vec3 zone = kickPoint(m_146908_());
        // Predicts the owner's spot 36 ticks ahead, when the kick window opens; ownerVel 0.1 along
        // x shifts it 3.6 blocks.
        Vec3 soon = p.m_20182_().m_82549_(ownerVel.m_82490_(SWING_HIT_FROM));
        boolean now = horizontalDist(zone, p.m_20182_()) < 1.5;
        boolean later = horizontalDist(zone, soon) < 1.3;
        // The owner must also be within 2 blocks vertically of the walk block, so nobody on a
        // different floor triggers a swing.
        if ((now || later) && Math.abs(p.m_20186_() - walk.m_123342_()) < 2.0) {
            lockedYaw = m_146908_();
            lockYaw(lockedYaw);
            setActorState(SWING);
        }
    }

    /** The point in front of him at kick height, as far out as the walk allows within his reach. */
    private Vec3 kickPoint(float yaw) {
        // Examples: walk 1.8 blocks away gives reach 1.8, 0.5 away gives 1.2, 3 away gives 2.4,
        // and no walk uses 2.4.
        double reach = walk == null ? REACH_MAX
                : Mth.m_14008_(horizontalDist(m_20182_(), Vec3.m_82539_(walk)), REACH_MIN, REACH_MAX);
        return m_20182_().m_82549_(Vec3.m_82498_(0.0f, yaw).m_82490_(reach)).m_82520_(0, KICK_Y, 0);
    }

    private void swing(ServerLevel level, ServerPlayer p) {
        lockYaw(lockedYaw);
        int t = stateTicks;
        if (t >= SWING_HIT_FROM && t <= SWING_HIT_TO && catchable(p)) {
            // Built from the locked yaw, so turning during the swing can't move the kick volume.
            AABB kick = new AABB(kickPoint(lockedYaw), kickPoint(lockedYaw)).m_82377_(0.8, 1.1, 0.8);
            // A connecting kick plays the shove, writes the ledger note and calls
            // Jumpscare.caught, then returns without counting the swing.
            if (kick.m_82381_(p.m_20191_())) {
                level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), ModSounds.get("flyman.shove"),
                        SoundSource.HOSTILE, 1.4f, 1.0f);
                Notes.writeQuietly(p, LedgerData.of(p), "Subject was put over the side by the Flyman.");
                Jumpscare.caught(p, this);
                return;
            }
        }
        // Only a completed swing counts: the third sends him up, the others go back to DANGLE with
        // a new random delay of at least 60 ticks.
        if (t >= SWING_END) {
            swings++;
            nextSwing = f_19797_ + 60 + f_19796_.m_188503_(50);
            if (swings >= 3) {
                startRise(standY + PERCH_LOW);
            } else {
                setActorState(DANGLE);
            }
        }
    }

    private void startRise(double y) {
        targetY = y;
        setActorState(RISE);
    }

    private void rise(ServerPlayer p) {
        // Unwatched for three seconds with more than four blocks to go, he finishes the climb at once.
        double left = targetY - m_20186_();
        if (left <= 0.0 || (unseenRun >= 60 && left > 4.0)) {
            // Math.max stops him from moving down if he is already above targetY.
            m_6034_(m_20185_(), Math.max(m_20186_(), targetY), m_20189_());
            settle();
            return;
        }
        m_6034_(m_20185_(), m_20186_() + Math.min(RISE_SPEED, left), m_20189_());
        if (stateTicks > 800) {
            settle(); // gives up on an overlong climb
        }
    }

    // ---- hoist and sandbag ----

    private void startHoist() {
        // Aims 4 above the highest perch: standY 64 gives 64+9+4+4 = 81; with no standY it
        // measures from his current Y.
        targetY = (standY == Integer.MIN_VALUE ? m_20186_() : standY) + PERCH_LOW + PERCH_SPREAD + 4.0;
        // Pushes the next cut at least 300 ticks out.
        nextCut = Math.max(nextCut, f_19797_ + 300);
        setActorState(HOIST);
    }

    private void hoist(ServerPlayer p) {
        double left = targetY - m_20186_();
        if (left > 0) {
            m_6034_(m_20185_(), m_20186_() + Math.min(HOIST_SPEED, left), m_20189_());
            return;
        }
        // At the top, after three hits he leaves once unseen for more than 20 ticks; otherwise he
        // settles once 40 ticks have passed since entering HOIST.
        if (hits >= 3 && unseenRun > 20) {
            m_146870_();
            return;
        }
        if (stateTicks > 40) {
            settle();
        }
    }

    private boolean startCut(ServerLevel level, ServerPlayer p) {
        // One bag at a time, and only within 16 blocks of a catchable owner.
        if (!catchable(p) || bag != null || horizontalDist(m_20182_(), p.m_20182_()) > 16.0) {
            return false;
        }
        // The owner's own block must be standable, and its Y is the base for the drop search.
        BlockPos under = p.m_20183_();
        if (!Transfer.standable(level, under)) {
            return false;
        }
        // Aim where the owner is heading.
        Vec3 lead = p.m_20182_().m_82549_(ownerVel.m_82490_(25.2));
        for (int i = 0; i < 6; i++) {
            // The first try aims exactly; the next five add a small random offset to x and z.
            int x = Mth.m_14107_(lead.f_82479_ + (i == 0 ? 0 : f_19796_.m_188503_(3) - 1));
            int z = Mth.m_14107_(lead.f_82481_ + (i == 0 ? 0 : f_19796_.m_188503_(3) - 1));
            BlockPos at = null;
            // Y candidates in order: the owner's level, one up, one down.
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos c = new BlockPos(x, under.m_123342_() + dy, z);
                if (Transfer.standable(level, c)) {
                    at = c;
                    break;
                }
            }
            if (at == null) {
                continue;
            }
            // Clear from the floor up past the drop height.
            if (!columnClear(level, at.m_123341_(), at.m_123343_(), at.m_123342_(), at.m_123342_() + (int) BAG_HEIGHT + 1)) {
                continue;
            }
            dropAt = at;
            // Turns to the drop block and keeps that yaw for the whole cut.
            lockYaw(yawTo(m_20182_(), Vec3.m_82539_(at)));
            lockedYaw = m_146908_();
            Vec3 top = Vec3.m_82539_(at).m_82520_(0, BAG_HEIGHT, 0);
            level.m_6263_(null, m_20185_(), m_20188_(), m_20189_(), ModSounds.get("flyman.cue"), SoundSource.HOSTILE, 0.9f, 1.0f);
            level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, ModSounds.get("flyman.strain"),
                    SoundSource.HOSTILE, 1.6f, 0.95f + f_19796_.m_188501_() * 0.1f);
            setActorState(CUT);
            return true;
        }
        return false;
    }

    private void cut(ServerLevel level, ServerPlayer p) {
        lockYaw(lockedYaw);
        int t = stateTicks;
        BlockPos at = dropAt;
        // Before the snap, dust falls every 4 ticks and a second strain sounds at tick 21.
        if (at != null && t < CUT_SNAP) {
            if (t % 4 == 0) {
                sift(level, at);
            }
            if (t == CUT_SNAP / 2) {
                Vec3 top = Vec3.m_82539_(at).m_82520_(0, BAG_HEIGHT, 0);
                level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, ModSounds.get("flyman.strain"),
                        SoundSource.HOSTILE, 1.4f, 1.1f);
            }
        }
        // The bag is released only if the block 9 up passes both checks; dropAt is cleared either
        // way, so a cut releases at most one bag.
        if (t == CUT_SNAP && at != null) {
            BlockPos top = at.m_6630_((int) BAG_HEIGHT);
            if (level.m_46749_(top) && level.m_8055_(top).m_60795_()) {
                FallingBlockEntity fb = FallingBlockEntity.m_201971_(level, top, Blocks.f_49992_.m_49966_());
                fb.m_272001_();
                fb.f_31943_ = false;
                // While bag is set, startCut refuses new cuts until tickBag clears it.
                bag = fb;
                bagTicks = 0;
            }
            dropAt = null;
        }
        if (t >= CUT_END) {
            // The next cut is at least 300 ticks away.
            nextCut = f_19797_ + 300 + f_19796_.m_188503_(300);
            perchFor = 60 + f_19796_.m_188503_(60);
            settle();
        }
    }

    /** Sand dust trickling down the column where the bag will fall. */
    private void sift(ServerLevel level, BlockPos at) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());
        double x = at.m_123341_() + 0.5;
        double z = at.m_123343_() + 0.5;
        // Puffs every 1.5 blocks from 0.6 up while below the bag height, at 0.6, 2.1, 3.6, 5.1,
        // 6.6 and 8.1 for six, then a cluster just under the top.
        for (double y = at.m_123342_() + 0.6; y < at.m_123342_() + BAG_HEIGHT; y += 1.5) {
            level.m_8767_(dust, x, y, z, 1, 0.08, 0.2, 0.08, 0.0);
        }
        level.m_8767_(dust, x, at.m_123342_() + BAG_HEIGHT - 0.3, z, 3, 0.15, 0.05, 0.15, 0.0);
    }

    private void tickBag(ServerLevel level, ServerPlayer p) {
        FallingBlockEntity fb = bag;
        if (fb == null) {
            return;
        }
        bagTicks++;
        Vec3 at = fb.m_20182_();
        // A bag that is gone or down resolves where it stood this tick: any bag still present is
        // removed, and land applies the effects and damage.
        if (fb.m_213877_() || fb.m_20096_()) {
            bag = null;
            if (!fb.m_213877_()) {
                fb.m_146870_();
            }
            land(level, p, at);
            return;
        }
        // Fell far below the walk or took too long: drop it with a distant thud.
        if ((standY != Integer.MIN_VALUE && at.f_82480_ < standY - 14) || bagTicks > 140) {
            bag = null;
            fb.m_146870_();
            // The thud plays 14 below the owner, not at the bag.
            level.m_6263_(null, at.f_82479_, p.m_20186_() - 14, at.f_82481_, ModSounds.get("flyman.sandbag"),
                    SoundSource.HOSTILE, 0.9f, 0.55f);
        }
    }

    private void land(ServerLevel level, ServerPlayer owner, Vec3 at) {
        BlockState sand = Blocks.f_49992_.m_49966_();
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, sand), at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                50, 0.45, 0.25, 0.45, 0.15);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, sand), at.f_82479_, at.f_82480_ + 1.2, at.f_82481_,
                14, 0.6, 0.6, 0.6, 0.0);
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, ModSounds.get("flyman.sandbag"),
                SoundSource.HOSTILE, 1.6f, 0.9f + f_19796_.m_188501_() * 0.15f);
        // Hit box a little wider than the block and tall enough for a standing player.
        AABB hit = new AABB(at.f_82479_ - 0.9, at.f_82480_ - 0.5, at.f_82481_ - 0.9,
                at.f_82479_ + 0.9, at.f_82480_ + 2.2, at.f_82481_ + 0.9);
        // Each player in the level is tested, not only the owner, but the ledger note is written
        // only for the owner's first hit.
        for (ServerPlayer player : level.m_6907_()) {
            if (catchable(player) && player.m_20191_().m_82381_(hit)) {
                UsDamage.hurt(player, UsDamage.SANDBAGGED, BAG_DAMAGE, this);
                if (player == owner && !noted) {
                    noted = true;
                    Notes.writeQuietly(player, LedgerData.of(player),
                            "A sandbag came down on the subject. The rope had been creaking for some time.");
                }
            }
        }
    }

    // ---- helpers ----

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_() && p.m_6084_();
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90.0f;
    }

    private static double horizontalDist(Vec3 a, Vec3 b) {
        // Ignores Y, so heights never affect range checks that use it.
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- housekeeping ----

    @Override
    public void m_142687_(RemovalReason reason) {
        // An in-flight bag goes with him, since nothing else tracks it once he is removed.
        if (bag != null && !bag.m_213877_()) {
            bag.m_146870_();
        }
        bag = null;
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only standY, hits and walk are written; goal, dropAt, bag, timers and counters start
        // from their defaults after a load.
        tag.m_128405_("StandY", standY);
        tag.m_128405_("Hits", hits);
        if (walk != null) {
            tag.m_128356_("Walk", walk.m_121878_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing StandY restores the sentinel so the tick reseeds it from the owner.
        standY = tag.m_128441_("StandY") ? tag.m_128451_("StandY") : Integer.MIN_VALUE;
        hits = tag.m_128451_("Hits");
        walk = tag.m_128441_("Walk") ? BlockPos.m_122022_(tag.m_128454_("Walk")) : null;
        // After a reload, climb back up to perch height, or just perch.
        int s = actorState();
        // Any unfinished state becomes RISE toward perch height when standY is known and he is
        // below it, otherwise PERCH, since goal and dropAt aren't restored.
        if (s != PERCH) {
            targetY = (standY == Integer.MIN_VALUE ? m_20186_() : standY) + PERCH_LOW;
            setActorState(standY != Integer.MIN_VALUE && m_20186_() < targetY ? RISE : PERCH);
        }
    }
}
