package com.taltanex.entity.thresher;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Thresher: a walking fold of grain bound to one player. It walks rows near
 * its owner, watching and listening between them; once it notices the owner it
 * turns, stalks through the crops, winds up and strikes once. If it loses them
 * it stands a while, then goes back to searching.
 *
 * <p>It spawns 16–40 blocks from its owner, out of their view, preferring tall
 * grain, with at most one per owner nearby. It is discarded when the owner is
 * gone or far away, when it falls below the set, or when it has gone unseen too
 * long while calm.
 */
public class ThresherEntity extends UsActor {

    public static final int ROW = 0;
    public static final int SEARCH = 1;
    public static final int HONE = 2;
    public static final int NOTICE = 3;
    public static final int STALK = 4;
    public static final int WINDUP = 5;
    public static final int SWING = 6;
    public static final int LOST = 7;

    // Eye height above its feet and how far it sees.
    private static final double EYE_Y = 2.55;
    private static final double SIGHT = 36.0;
    private static final double CONE_ROW = 0.45;      // while rowing
    private static final double CONE_SEARCH = 0.15;   // widest cone
    private static final double CONE_HONE = 0.60;     // narrowest cone, shorter range
    private static final double HIDDEN_PAST = 8.0;    // crouching in grain hides a player farther than this
    private static final double FEEL = 2.5;           // always sensed nearer than this (horizontally)

    // Distance at which it starts the windup, and the reach of the swing.
    private static final double WINDUP_AT = 3.5;
    private static final double REACH = 3.7;

    // Timing (ticks).
    private static final int NOTICE_TICKS = 34;       // ~1.7 s after it turns to you
    private static final int WINDUP_TICKS = 38;       // ~1.9 s
    private static final int SWING_TICKS = 40;        // ~2.0 s
    private static final int STRIKE_AT = 5;           // sickle contact frame
    private static final int LOST_TICKS = 88;

    // Navigation speed multipliers, and stride lengths for the walk animation.
    private static final double ROW_SPEED = 0.55;
    private static final double HEARD_SPEED = 0.62;
    private static final double STALK_SPEED = 0.70;
    private static final double STALK_SPEED_MAX = 0.84;
    private static final double CREEP_SPEED = 0.41;
    private static final double ROW_STRIDE = 0.86;
    private static final double STALK_STRIDE = 1.32;
    private static final int ROW_SHIFT = 3;           // max sideways step between rows
    private static final int PART_FOR = 50;           // ticks a parted crop stays bent

    private int axis;                 // 0 = rows run along x, 1 = along z
    private int dir = 1;              // current row progress direction
    private int rowsDone;             // completed rows (clock for the rest beat)
    @Nullable
    private BlockPos rowEnd;          // where the current row ends
    @Nullable
    private Vec3 lastKnown;           // last place the player was seen or heard

    private boolean investigating;    // current row was chosen for a noise, not the sweep
    private int seen, lostSight, stalkTicks, failedPaths, unseen;
    private int restFor;              // ticks to wait out in place between rows
    private int nextHum = 200, nextRustle;
    private boolean struck, noted;
    private int rowTicks;             // ticks on the current row (bounds stuck paths)
    @Nullable
    private Vec3 heardFrom;

    private final ArrayDeque<Parted> parted = new ArrayDeque<>();

    /** A crop bent aside as it passed, restored once {@code until} has passed. */
    private record Parted(BlockPos pos, BlockState was, long until) { }

    public ThresherEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);   // steps up a full block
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
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "thresher";
    }

    // --- kit knobs -------------------------------------------------------

    /** Degrees per tick the body may turn, by state. */
    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case NOTICE -> 2.0F;
            case STALK -> 5.0F;
            case WINDUP -> 3.0F;
            case SWING -> 0.0F;               // committed to the swing direction
            default -> 2.5F;
        };
    }

    @Override
    protected int headLagTicks() {
        return 4;                             // the fold sways through the corner a beat late
    }

    @Override
    protected double strideBlocksPerSecond() {
        return (actorState() == STALK || actorState() == WINDUP) ? STALK_STRIDE : ROW_STRIDE;
    }

    /** Distance, in blocks, out to which it is rendered. */
    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        return switch (s) {
            case NOTICE -> hold("notice");
            case WINDUP -> hold("windup");
            case SWING -> hold("swing");
            case LOST -> thenLoop("lost", "idle");
            case HONE -> loop("hone");
            case SEARCH -> loop("search");
            default -> {
                if (movingHorizontally()) {
                    state.getController().setAnimationSpeed(gaitSpeed());
                    yield s == STALK ? loop("stalk") : loop("walk");
                }
                yield s == STALK ? hold("notice") : loop("idle");
            }
        };
    }

    // --- damage ------------------------------------------------------------

    /**
     * Only damage that bypasses invulnerability hurts it. When its owner strikes
     * it while it is calm, it notices them.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage carrying this tag goes through the normal damage handling; everything else is
        // absorbed and reports no damage.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (source.m_7639_() instanceof ServerPlayer sp
                && sp.m_20148_().equals(ownerId()) && calm()) {
            notice(sp);                       // struck while patrolling: it turns to the source
        }
        return false;
    }

    // --- body ------------------------------------------------------------

    @Override
    public boolean m_6094_() {
        return false;                          // cannot be pushed
    }

    @Override
    protected void m_7324_(Entity other) {
        // pushes nothing either
    }

    // --- budget + spawn ----------------------------------------------------

    public static int wanted() {
        return 1;
    }

    /**
     * Places one Thresher on footing 16–40 blocks from [owner], out of their view,
     * preferring tall grain. Returns whether one was spawned.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) {
            return false;
        }
        // One per owner within 96 blocks.
        if (!level.m_6443_(ThresherEntity.class,
                owner.m_20191_().m_82400_(96.0), tr -> owner.m_20148_().equals(tr.ownerId()))
                .isEmpty()) {
            return false;
        }
        // Sample spots around the player out of their view; score tall grain at the
        // spot and to its east and west, keep the best.
        BlockPos best = null;
        int bestScore = -1;
        for (int i = 0; i < 16; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + r.m_188500_() * 24.0;
            BlockPos at = footingNear(level,
                    net.minecraft.util.Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d),
                    owner.m_146904_(),
                    net.minecraft.util.Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            if (at == null || inView(level, owner, at)) {
                continue;
            }
            int score = (tall(level.m_8055_(at)) ? 10 : 0)
                    + (tall(level.m_8055_(at.m_122029_())) ? 2 : 0)
                    + (tall(level.m_8055_(at.m_122024_())) ? 2 : 0)
                    + r.m_188503_(4);
            if (score > bestScore) {
                bestScore = score;
                best = at;
            }
            // Ends sampling early only after at least 6 samples and a score of at least 12.
            // Reaching 12 needs tall grain at the spot plus either a tall neighbour or a roll of 2
            // or more. The random 0–3 term breaks ties between spots.
            if (score >= 12 && i >= 5) {
                break;
            }
        }
        if (best == null) {
            return false;
        }
        ThresherEntity t = ModEntities.THRESHER.get().m_20615_(level);
        if (t == null) {
            return false;
        }
        Vec3 c = Vec3.m_82539_(best);
        t.axis = r.m_188503_(2);
        t.dir = r.m_188499_() ? 1 : -1;
        // The yaw faces along the row in the direction of travel: 0 is +z and 90 is -x, matching
        // the axis and dir just chosen.
        float yaw = t.axis == 0 ? (t.dir > 0 ? -90.0F : 90.0F) : (t.dir > 0 ? 0.0F : 180.0F);
        t.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0.0F);
        t.lockYaw(yaw);
        t.setOwner(owner);
        t.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        // It starts in HONE with 120–219 ticks of rest, so its first act is standing still. HONE
        // watches with the narrow, shorter cone.
        t.setActorState(HONE);                 // it stands at the threshold a while before rowing
        t.restFor = 120 + r.m_188503_(100);
        level.m_7967_(t);
        level.m_6263_(null, c.f_82479_, c.f_82480_ + 1.5, c.f_82481_, ModSounds.get("thresher.hone"),
                SoundSource.HOSTILE, 1.4F, 0.95F + r.m_188501_() * 0.1F);
        return true;
    }

    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
        Vec3 top = mid.m_82520_(0.0, 1.3, 0.0);
        // The spot is hidden if both the body point and the head point are blocked.
        if (!(clearLine(level, p, eye, mid) || clearLine(level, p, eye, top))) {
            return false;
        }
        // With a clear line, the spot counts as in view when it lies within about 104° of the
        // player's look direction (dot above -0.25), or within 20 blocks in any direction.
        return p.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.25
                || eye.m_82554_(mid) < 20.0;
    }

    private static boolean clearLine(ServerLevel level, Entity by, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, by)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean footing(ServerLevel level, BlockPos p) {
        if (!level.m_46749_(p)) {
            return false;
        }
        BlockPos b = p.m_7495_();
        VoxelShape under = level.m_8055_(b).m_60812_(level, b);
        // The floor below must have collision and reach at least 0.85 blocks high, which excludes
        // slabs and other low shapes. The three blocks above must be free of collision and fluid
        // to fit its height.
        if (under.m_83281_() || under.m_83297_(Direction.Axis.Y) < 0.85) {
            return false;
        }
        for (int k = 0; k < 3; k++) {
            BlockPos q = p.m_6630_(k);
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()
                    || !level.m_6425_(q).m_76178_()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static BlockPos footingNear(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Searches nearest heights first, alternating up and down. It skips ±4 and checks ±5 last.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 5, -5}) {
            m.m_122178_(x, y + dy, z);
            if (footing(level, m)) {
                // Returns an immutable copy, because the mutable position is reused on each try.
                return m.m_7949_();
            }
        }
        return null;
    }

    /** Crops at least three-fifths grown, tall grass or a double plant. */
    private static boolean tall(BlockState s) {
        if (s.m_60734_() instanceof CropBlock crop) {
            // Integer form of "age at least three-fifths of max age", which avoids floating point;
            // for a max age of 7, an age of 5 passes (25 >= 21) and an age of 4 does not (20 <
            // 21).
            return crop.m_52305_(s) * 5 >= crop.m_7419_() * 3;
        }
        return s.m_60734_() instanceof TallGrassBlock
                || s.m_60734_() instanceof DoublePlantBlock;
    }

    // --- the tick --------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer p = ownerPlayer();
        // Compares squared distances; 88 blocks is the leash. If the owner cannot be found, it is
        // kept for its first 40 ticks; after that, or whenever a known owner is out of level or
        // range, it is discarded.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 88.0 * 88.0) {
            // Owner gone, in another level or out of range: discard. A fresh entity
            // gets 40 ticks for its owner to resolve.
            if (p != null || f_19797_ > 40) {
                m_146870_();
            }
            return;
        }
        SetGenerator g = Sets.generator(level);
        if (g != null && this.m_20186_() < g.layout.fallLimit()) {
            m_146870_();                       // fell below the set
            return;
        }

        // The unseen counter moves in steps of 20, once a second. 6000 ticks is 5 minutes; after
        // 24000 ticks alive (20 minutes), 600 ticks (30 s) is enough. It is only discarded while
        // calm, never mid-hunt.
        if (f_19797_ % 20 == 0) {
            // Being seen resets the counter to zero, so only one unbroken stretch unseen counts.
            unseen = seenBy(p, 64.0, 0.5) ? 0 : unseen + 20;
            if (calm() && (unseen > 6000 // 5 min unseen
                    || (f_19797_ > 24_000 && unseen > 600))) {
                m_146870_();                   // after 20 min alive: 30 s unseen
                return;
            }
        }
        if (movingHorizontally() && f_19797_ % 2 == 0) {
            partCrops(level);
        }
        if (f_19797_ % 5 == 0) {
            closeCrops(level, false);          // restore partings it has left behind
        }

        if (calm()) {
            if (f_19797_ % 2 == 0) {
                watch(level, p);
            }
            // Listens on ticks 5, 15, 25 and so on, every 10 ticks. The player's position is
            // sampled 10 ticks apart, so "moving" means more than half a block of horizontal
            // travel in that span.
            if (f_19797_ % 10 == 5 && actorState() != NOTICE) {
                listen(p);
            }
            // watch or listen may have called notice, or listen may have switched to ROW. A notice
            // leaves the calm states, and the hum and state switch below are skipped for this
            // tick.
            if (!calm()) {
                return;                        // noticed the player this tick; act on it next tick
            }
            // The hum countdown runs in every calm state but only plays and resets in ROW. Once it
            // reaches zero, the next row start hums at once.
            if (--nextHum <= 0 && actorState() == ROW) {
                nextHum = 300 + f_19796_.m_188503_(400);
                level.m_6263_(null, m_20185_(), m_20186_() + EYE_Y, m_20189_(),
                        ModSounds.get("thresher.hum"), SoundSource.HOSTILE,
                        1.2F, 0.92F + f_19796_.m_188501_() * 0.1F);
            }
        }

        switch (actorState()) {
            case ROW -> row(level, p);
            case SEARCH, HONE -> {
                m_21573_().m_26573_();
                if (--restFor <= 0) {
                    nextRow(level, p);
                }
            }
            case NOTICE -> {
                m_21573_().m_26573_();
                turnTo(p.m_20182_(), 2.0F);
                if (stateTicks >= NOTICE_TICKS) {
                    stalkTicks = 0;
                    lostSight = 0;
                    failedPaths = 0;
                    setActorState(STALK);
                }
            }
            case STALK -> stalk(level, p);
            case WINDUP -> windup(level, p);
            case SWING -> swing(level, p);
            case LOST -> {
                m_21573_().m_26573_();
                if (stateTicks >= LOST_TICKS) {
                    investigating = false;
                    restFor = 160 + f_19796_.m_188503_(120);
                    setActorState(SEARCH);
                }
            }
            default -> { }
        }
    }

    // --- perception: the cone that breathes with its attention -------------

    private boolean calm() {
        int s = actorState();
        // The states in which it patrols, watches and listens; once it has noticed
        // the player it neither watches nor listens.
        return s == ROW || s == SEARCH || s == HONE || s == LOST;
    }

    /** Creative and spectator players cannot be struck. */
    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    private static double flatDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean hiddenFrom(ServerPlayer p) {
        // Hiding needs crouching, more than 8 blocks of horizontal distance, and tall grain at the
        // player's feet or the block above.
        if (!p.m_6047_() || flatDist(this.m_20182_(), p.m_20182_()) <= HIDDEN_PAST) {
            return false;
        }
        BlockPos at = p.m_20183_();
        return tall(m_9236_().m_8055_(at)) || tall(m_9236_().m_8055_(at.m_7494_()));
    }

    /**
     * Can it see [p] right now? Always within FEEL blocks; otherwise not if the
     * player hides crouching in grain, outside the given cone around its head
     * direction, or with no clear line to their eyes or body.
     */
    private boolean sees(ServerPlayer p, double cone, double range) {
        if (p.m_5833_() || p.m_20145_()) {
            return false;
        }
        Vec3 eye = m_20182_().m_82520_(0.0, EYE_Y, 0.0);
        Vec3 to = p.m_146892_().m_82546_(eye);
        double d = to.m_82553_();
        if (d > range) {
            return false;
        }
        // Feeling runs after the range check but before hiding, the cone and line of sight. Within
        // 2.5 blocks horizontally it senses the player even when they are crouched in grain or
        // behind a wall.
        if (flatDist(m_20182_(), p.m_20182_()) < FEEL) {
            return true;                       // close enough to feel
        }
        if (hiddenFrom(p)) {
            return false;
        }
        // The cone is measured against the head yaw, not the body yaw. A higher cone value is a
        // narrower cone: 0.60 allows about 53° off-axis and 0.15 about 81°.
        Vec3 look = Vec3.m_82498_(0.0F, f_20885_);
        Vec3 flat = new Vec3(to.f_82479_, 0.0, to.f_82481_);
        // A flat vector near zero means the player is almost straight above or below it, where the
        // direction is undefined. The cone check is skipped there.
        if (flat.m_82556_() > 1.0E-4 && look.m_82526_(flat.m_82541_()) < cone) {
            return false;                      // outside the cone
        }
        return hasClearLine(eye, p.m_146892_())
                || hasClearLine(eye, p.m_20182_().m_82520_(0.0, 0.5, 0.0));
    }

    private void watch(ServerLevel level, ServerPlayer p) {
        int s = actorState();
        double cone = s == SEARCH ? CONE_SEARCH : s == HONE ? CONE_HONE : CONE_ROW;
        double range = s == HONE ? SIGHT * 0.7 : SIGHT;
        if (sees(p, cone, range)) {
            lastKnown = p.m_20182_();
            // Within 8 blocks each sighting adds 6, so it notices after two sightings (4 ticks,
            // since it watches every other tick). Farther out each adds 2, so it takes six. Every
            // missed check takes off 1.
            seen += m_20270_(p) < 8.0F ? 6 : 2;
            if (seen >= 12) {
                notice(p);
            }
        } else if (seen > 0) {
            seen--;
        }
    }

    /**
     * Hears the player move: standing still and crouching are silent, walking is
     * heard within 10 blocks, sprinting within 24. Only horizontal displacement
     * counts.
     */
    private void listen(ServerPlayer p) {
        if (p.m_5833_() || p.m_6047_()) {
            heardFrom = null;
            return;
        }
        Vec3 was = heardFrom;
        heardFrom = p.m_20182_();
        double d = m_20270_(p);
        // The first sample after silence has nothing to compare with, so it never counts as
        // moving. Crouching or spectating clears the sample.
        boolean moving = was != null && flatDist(was, p.m_20182_()) > 0.5;
        boolean loud = moving && ((p.m_20142_() && d < 24.0) || d < 10.0);
        if (!loud) {
            return;
        }
        // Heard but not seen: it walks to roughly where they were.
        if (investigating && rowEnd != null && f_19796_.m_188503_(3) != 0) {
            return;                            // already on the way; don't stack it
        }
        // Aims within 3 blocks of the player on each axis, so it heads to roughly where the noise
        // was rather than exactly onto them.
        Vec3 at = p.m_20182_().m_82520_((f_19796_.m_188500_() - 0.5) * 6.0, 0.0,
                (f_19796_.m_188500_() - 0.5) * 6.0);
        BlockPos to = footingNear((ServerLevel) m_9236_(),
                net.minecraft.util.Mth.m_14107_(at.f_82479_), net.minecraft.util.Mth.m_14107_(at.f_82480_),
                net.minecraft.util.Mth.m_14107_(at.f_82481_));
        if (to == null) {
            return;
        }
        rowEnd = to;
        rowTicks = 0;
        investigating = true;
        failedPaths = 0;
        lastKnown = p.m_20182_();
        setActorState(ROW);
    }

    private void notice(ServerPlayer p) {
        m_21573_().m_26573_();
        seen = 0;
        investigating = false;
        lastKnown = p.m_20182_();
        setActorState(NOTICE);
        // The head snaps to the player at once; the body follows at most 2° per tick during
        // NOTICE.
        f_20885_ = yawTo(m_20182_(), p.m_20182_());
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + EYE_Y, m_20189_(),
                ModSounds.get("thresher.notice"), SoundSource.HOSTILE,
                1.5F, 0.95F + f_19796_.m_188501_() * 0.1F);
    }

    // --- the row ---------------------------------------------------------

    private void row(ServerLevel level, ServerPlayer p) {
        if (rowEnd == null) {
            nextRow(level, p);
            if (rowEnd == null) {
                return;
            }
        }
        Vec3 c = Vec3.m_82539_(rowEnd);
        double d = flatDist(m_20182_(), c);
        // Arrival is checked horizontally within 1.8 blocks of the block centre, so height
        // differences at the end do not stall it.
        if (d < 1.8) {
            // Reached the end of the row; after a noise, or every third row, it rests.
            m_21573_().m_26573_();
            rowEnd = null;
            rowsDone++;
            if (investigating) {
                investigating = false;
                restFor = 140 + f_19796_.m_188503_(100);
                setActorState(SEARCH);
            } else if (rowsDone % 3 == 0) {
                // Every third completed row it rests. One time in three the rest is 120–239 ticks,
                // otherwise 200–339. Only rests under 240 ticks can become HONE, with a coin flip.
                restFor = f_19796_.m_188503_(3) == 0 ? 120 + f_19796_.m_188503_(120) : 200 + f_19796_.m_188503_(140);
                setActorState(restFor < 240 && f_19796_.m_188499_() ? HONE : SEARCH);
            }
            return;
        }
        rowTicks++;
        // Re-path once a second, and every 5 ticks once the current path is done.
        // After repeated failures the row (and any investigation) is dropped.
        if (rowTicks % 20 == 1 || (m_21573_().m_26571_() && rowTicks % 5 == 0)) {
            if (!m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, investigating ? HEARD_SPEED : ROW_SPEED)) {
                if (++failedPaths > 3) {
                    failedPaths = 0;
                    investigating = false;
                    rowEnd = null;             // flip sides and reseat on the next pass
                    dir = -dir;
                }
            }
        }
        // After 900 ticks, 45 s at 20 ticks per second, the row is abandoned without changing
        // state, so the next row call picks a new one.
        if (rowTicks > 900) {                  // 45 s on this row: give it up
            rowEnd = null;
        }
    }

    /**
     * Picks the next row: one row over toward the focus (the last known position
     * two times in three when there is one, otherwise the player), running past
     * it along the current axis. Tries alternating directions, switching axis
     * after three tries; if nothing fits it rests briefly.
     */
    private void nextRow(ServerLevel level, ServerPlayer p) {
        // Two times in three it aims at the last known position when there is one, otherwise at
        // the player's current position.
        Vec3 focus = (lastKnown != null && f_19796_.m_188503_(3) != 0) ? lastKnown : p.m_20182_();
        // dir is flipped here and again after each failed try. Successive tries therefore
        // alternate direction, with the first try reversing the previous row.
        dir = -dir;
        for (int tries = 0; tries < 6; tries++) {
            int across = axis == 0 ? m_146907_() : m_146903_();
            int want = axis == 0 ? net.minecraft.util.Mth.m_14107_(focus.f_82481_)
                    : net.minecraft.util.Mth.m_14107_(focus.f_82479_);
            // The sideways step toward the focus is clamped to 3 blocks and never zero. A focus 10
            // blocks across gives a step of 3; a focus on the same line gives a random 1 or -1.
            int shift = net.minecraft.util.Mth.m_14045_(want - across, -ROW_SHIFT, ROW_SHIFT);
            if (shift == 0) {
                shift = f_19796_.m_188499_() ? 1 : -1;
            }
            int along = axis == 0 ? net.minecraft.util.Mth.m_14107_(focus.f_82479_)
                    : net.minecraft.util.Mth.m_14107_(focus.f_82481_);
            int len = 12 + f_19796_.m_188503_(10);
            int end = along + dir * len;
            int x = axis == 0 ? end : across + shift;
            int z = axis == 0 ? across + shift : end;
            BlockPos to = footingNear(level, x, m_146904_(), z);
            // Compares squared distance, so the row end must be more than 4 blocks from where it
            // stands.
            if (to != null && to.m_123331_(m_20183_()) > 16.0) {
                rowEnd = to;
                rowTicks = 0;
                failedPaths = 0;
                setActorState(ROW);
                return;
            }
            // After the third failed try the axis switches, so tries 3 to 5 run along the other
            // axis.
            if (tries == 2) {
                axis = 1 - axis;
            }
            dir = -dir;
        }
        // All six tries failed; SEARCH with 60 ticks of rest retries nextRow in about 3 s.
        rowEnd = null;                         // wedged: wait it out and try again
        restFor = 60;
        setActorState(SEARCH);
    }

    // --- stalk / windup / swing -------------------------------------------

    private void stalk(ServerLevel level, ServerPlayer p) {
        stalkTicks++;
        turnTo(p.m_20182_(), 5.0F);
        if (f_19797_ % 4 == 0) {
            // While stalking it uses a cone of -0.2, which covers everything except roughly the
            // rear 78°, and an extra 8 blocks of range.
            if (sees(p, -0.2, SIGHT + 8.0)) {
                lostSight = 0;
                lastKnown = p.m_20182_();
            } else {
                // Checked every 4 ticks; at 60 points the hunt is lost. That takes 15 misses (60
                // ticks) in the open, or 8 misses (about 32 ticks) if the player is hiding in
                // grain.
                lostSight += hiddenFrom(p) ? 8 : 4; // hiding in the grain loses it faster
            }
            if (lostSight >= 60) {
                loseThem(p);
                return;
            }
        }
        double d = flatDist(m_20182_(), p.m_20182_());
        // Creative and spectator owners are still stalked, but it holds at 3 blocks and never
        // winds up.
        if (!catchable(p)) {
            // Creative or spectator: it follows but keeps its distance and never strikes.
            if (d < 3.0) {
                m_21573_().m_26573_();
            } else if (stateTicks % 10 == 0) {
                m_21573_().m_5624_(p, STALK_SPEED);
            }
            return;
        }
        // Strike distance with a clear line from its chest to their eyes; otherwise
        // it keeps closing in.
        if (d <= WINDUP_AT && Math.abs(p.m_20186_() - m_20186_()) < 2.5
                && hasClearLine(m_20182_().m_82520_(0.0, 1.4, 0.0), p.m_146892_())) {
            m_21573_().m_26573_();
            struck = false;
            setActorState(WINDUP);
            return;
        }
        if (stateTicks % 10 == 0) {
            // Speed rises linearly from 0.70 to 0.84 (STALK_SPEED_MAX) over the first 600 ticks of
            // stalking, then stays there.
            double speed = STALK_SPEED + 0.14
                    * Math.min(1.0, stalkTicks / 600.0);
            if (m_21573_().m_5624_(p, speed)) {
                failedPaths = 0;
            } else if (++failedPaths >= 4) {
                loseThem(p);                   // no path to them
            }
        }
        if (f_19796_.m_188503_(4) == 0) {
            rustle(level);
        }
    }

    private void windup(ServerLevel level, ServerPlayer p) {
        turnTo(p.m_20182_(), 3.0F);
        double d = flatDist(m_20182_(), p.m_20182_());
        // It only creeps while more than 2.2 blocks away, re-pathing every 10 ticks. At 2.2 or
        // closer it stops but keeps turning.
        if (stateTicks % 10 == 0 && d > 2.2) {
            m_21573_().m_5624_(p, CREEP_SPEED);   // creep, but it keeps steering
        } else if (d <= 2.2) {
            m_21573_().m_26573_();
        }
        if (stateTicks >= WINDUP_TICKS) {
            m_21573_().m_26573_();
            // The yaw is locked before SWING because SWING allows 0 degrees of body turn. inSweep
            // tests contact along this locked direction.
            lockYaw(m_146908_());
            setActorState(SWING);
        }
    }

    private void swing(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // The struck flag makes contact tested only once per swing, on the first tick at or after
        // STRIKE_AT. It is reset when the windup starts.
        if (!struck && stateTicks >= STRIKE_AT) {
            struck = true;
            if (inSweep(p)) {
                caught(level, p);
                return;
            }
        }
        if (stateTicks >= SWING_TICKS) {
            lostSight = 0;
            // After the swing it resumes stalking only if it still sees the player. lostSight is
            // reset so the next stalk starts fresh.
            setActorState(sees(p, -0.2, SIGHT) ? STALK : LOST);
        }
    }

    /** Authoritative contact test at the recorded swing direction. */
    private boolean inSweep(ServerPlayer p) {
        if (!catchable(p) || Transfer.isTransferring(p)) {
            return false;                      // never strikes a player mid-transfer
        }
        Vec3 to = p.m_20182_().m_82546_(m_20182_());
        double d = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // The vertical window is asymmetric: from 1.5 blocks below its feet to 2.2 above.
        if (d > REACH || to.f_82480_ < -1.5 || to.f_82480_ > 2.2) {
            return false;
        }
        Vec3 look = Vec3.m_82498_(0.0F, m_146908_());
        // Under 0.8 blocks the direction is not checked, so a player inside its footprint is hit
        // from any side. A dot product below -0.05 means the player is behind it.
        if (d > 0.8 && look.m_82526_(new Vec3(to.f_82479_ / d, 0.0, to.f_82481_ / d)) < -0.05) {
            return false;                      // behind the blades
        }
        return hasClearLine(m_20182_().m_82520_(0.0, 1.2, 0.0), p.m_20182_().m_82520_(0.0, 0.9, 0.0));
    }

    /** The player is caught: sound, sweep particle, crops restored, then the jumpscare. */
    private void caught(ServerLevel level, ServerPlayer p) {
        level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                ModSounds.get("thresher.reap"), SoundSource.HOSTILE, 1.6F, 1.0F);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123766_,
                m_20185_() + (p.m_20185_() - m_20185_()) * 0.6, p.m_20186_() + 1.0,
                m_20189_() + (p.m_20189_() - m_20189_()) * 0.6, 1, 0.0, 0.0, 0.0, 0.0);
        closeCrops(level, true);
        // Crops are restored before the jumpscare call. Removal afterwards is skipped if that call
        // already removed this entity.
        Jumpscare.caught(p, this);
        if (!m_213877_()) {
            m_146870_();
        }
    }

    /**
     * Gives up the hunt and stands a while. The first time the player escaped by
     * hiding in the grain, it goes into their notes.
     */
    private void loseThem(ServerPlayer p) {
        m_21573_().m_26573_();
        seen = 0;
        // Resetting the row count puts the next rest three rows away.
        rowsDone = 0;
        setActorState(LOST);
        // The note is written at most once per entity, and only if the player is hiding in grain
        // at the moment it gives up. The flag is saved.
        if (!noted && hiddenFrom(p)) {
            noted = true;
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject lay down in the wheat and was passed over.");
        }
    }

    /** Turn the body toward a point and bring the head along with it. */
    private void turnTo(Vec3 at, float maxDeg) {
        faceTowards(at, maxDeg);
        // The head is copied from the body after turning, so during a hunt the head never leads
        // the body.
        f_20885_ = f_20883_;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // 57.2957763671875 converts radians to degrees. The -90 makes 0° point along +z, matching
        // the yaw convention above.
        return (float) (net.minecraft.util.Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)
                * 57.2957763671875) - 90.0F;
    }

    // --- the crop sea ------------------------------------------------------

    /**
     * Bends tall crops at its feet, ahead of it and on both front diagonals down
     * to a third of their max age (at least 1), remembering the old state so it
     * can be restored. At most 48 partings are tracked.
     */
    private void partCrops(ServerLevel level) {
        BlockPos at = m_20183_();
        Direction f = Direction.m_122364_(m_146908_());
        long now = level.m_46467_();
        BlockPos[] cuts = new BlockPos[] {
                at, at.m_121945_(f), at.m_121945_(f).m_121945_(f.m_122427_()),
                at.m_121945_(f).m_121945_(f.m_122428_()) };
        for (BlockPos q : cuts) {
            if (!level.m_46749_(q)) {
                continue;
            }
            BlockState s = level.m_8055_(q);
            if (!(s.m_60734_() instanceof CropBlock crop) || !tall(s)
                    || parted.size() >= 48) {
                continue;
            }
            // Bends the crop to a third of its max age, but never below 1. A max age of 7 gives 2,
            // and a max age of 2 gives 1 rather than 0.
            level.m_7731_(q, crop.m_52289_(Math.max(1, crop.m_7419_() / 3)), 2);
            // The position is copied so the record does not share a position object with the loop.
            // The parting expires PART_FOR ticks after the current game time.
            parted.add(new Parted(q.m_7949_(), s, now + PART_FOR));
            level.m_8767_(new BlockParticleOption(
                    ParticleTypes.f_123794_, s),
                    q.m_123341_() + 0.5, q.m_123342_() + 0.5, q.m_123343_() + 0.5, 3, 0.3, 0.25, 0.3, 0.02);
        }
    }

    /** Restore parted crops whose time is up and that are not right by it, or all of them. */
    private void closeCrops(ServerLevel level, boolean all) {
        long now = level.m_46467_();
        Iterator<Parted> it = parted.iterator();
        while (it.hasNext()) {
            Parted pt = it.next();
            // Partings stay bent until their time is up and while it stands within 2.5 blocks, so
            // a crop is not restored right under it. Passing true for all ignores both rules.
            if (!all && (now < pt.until() || pt.pos().m_203198_(m_20185_(), m_20186_(), m_20189_()) < 2.5)) {
                continue;
            }
            // Only restore if the same crop block is still there.
            if (level.m_46749_(pt.pos()) && level.m_8055_(pt.pos()).m_60713_(pt.was().m_60734_())) {
                level.m_7731_(pt.pos(), pt.was(), 2);
            }
            it.remove();
        }
    }

    /** Rustles the grain ahead of it while it moves through it. */
    private void rustle(ServerLevel level) {
        // nextRustle counts down only on ticks this is called (a quarter of stalk ticks on
        // average), and only resets after a sound actually plays.
        if (--nextRustle > 0 || !movingHorizontally()) {
            return;
        }
        BlockPos at = m_20183_();
        BlockPos ahead = at.m_121945_(Direction.m_122364_(m_146908_()));
        if (!tall(level.m_8055_(ahead))) {
            return;
        }
        nextRustle = 6;
        level.m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(), ModSounds.get("thresher.rustle"),
                SoundSource.HOSTILE, 0.9F, 0.9F + f_19796_.m_188501_() * 0.2F);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Bent crops are restored on any removal, so none stay bent after it is gone.
        if (m_9236_() instanceof ServerLevel sl) {
            closeCrops(sl, true);
        }
        super.m_142687_(reason);
    }

    // --- persistence -------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Axis", axis);
        tag.m_128405_("Dir", dir);
        tag.m_128405_("Rows", rowsDone);
        tag.m_128379_("Noted", noted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        axis = tag.m_128451_("Axis");
        // Any stored value that is not negative becomes 1, so a missing tag gives 1 and dir always
        // stays ±1.
        dir = tag.m_128451_("Dir") >= 0 ? 1 : -1;
        rowsDone = tag.m_128451_("Rows");
        noted = tag.m_128471_("Noted");
        // Hunts are not resumed after loading. lastKnown, rowEnd and the counters are not saved,
        // so it restarts from ROW and picks a fresh row.
        if (!calm() || actorState() == LOST) {
            rowEnd = null;                     // a loaded hunt starts over as a patrol
            setActorState(ROW);
        }
    }
}
