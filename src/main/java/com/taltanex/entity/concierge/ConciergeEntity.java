package com.taltanex.entity.concierge;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A concierge behind a desk who rings a bell at the owner. Ignored often enough, he comes
 * round the desk and follows the owner to take their arm; if the owner comes close to the
 * desk, he leans over it and may grab them. He places his own desks out of the owner's view
 * and moves between them while unseen.
 */
public class ConciergeEntity extends UsActor {
    public static final int DESK = 0;       // standing behind the desk
    public static final int LEAN1 = 1;      // leaning toward the owner
    public static final int LEAN2 = 2;      // leaning further
    public static final int LEAN3 = 3;      // arm extended over the desk
    public static final int GRAB = 4;       // reaching to catch the owner
    public static final int ROUND = 5;      // coming round the desk after being ignored
    public static final int ESCORT = 6;     // walking after the owner
    public static final int TAKE = 7;       // taking the owner's arm
    public static final int LOST = 8;       // gave up the escort; bows out, then moves on or vanishes

    // One-shot actions played over the main animation.
    private static final String[] ACTIONS = {"ring", "ring_hard", "ring_walk", "nod"};
    private static final String[] LINES = {
            "\u201cYour room is ready.\u201d",
            "\u201cYour room is ready. It has been ready for some time.\u201d",
            "\u201cWe kept it exactly as you left it.\u201d",
            "\u201cEveryone else has gone up.\u201d",
            "\u201cAllow me.\u201d",             // spoken when he comes round the desk
    };

    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3, 4, -4}; // vertical offsets tried when looking for ground
    private static final int PATIENCE = 5;            // ignored rings before he comes round the desk
    private static final int MAX_DESKS = 6;           // desks kept before the oldest is taken down
    private static final double[] LEAN_IN = {9.5, 6.5, 4.2};  // blocks of flat distance that earn LEAN1/2/3
    private static final double[] LEAN_OUT = {10.5, 7.5, 5.2}; // leaning out needs to be clearly farther than leaning in
    private static final double GRAB_REACH = 3.3;             // catches if the owner is within this
    private static final double TAKE_REACH = 3.0;             // reach of the take during the escort
    private static final double STATELY = 0.81;               // escort speed while watched
    private static final double BRISK = 1.05;                 // escort speed while not watched

    private static final BlockState DESK_TOP = Blocks.f_50373_.m_49966_()
            .m_61124_(StairBlock.f_56842_, Half.TOP);

    @Nullable
    private BlockPos post;
    private Direction facing = Direction.NORTH;       // the way he faces across the desk
    private final List<BlockPos> desks = new ArrayList<>();           // desks placed, newest last
    private final List<Direction> deskFacing = new ArrayList<>();     // parallel to desks, same order
    private int ignores;
    private int ringCooldown = 20;
    private int listening;                 // ticks left to wait for an answer to the bell
    private int heard;
    private int voiceIn = -1;              // ticks until he speaks, -1 when nothing is queued
    private int line;
    private int lastSeen;                  // tickCount when the owner last saw him
    private int moveCooldown;              // ticks before he may relocate again
    private int grabCooldown;              // ticks before he may grab again
    private int failedPaths;
    private boolean watched;
    private float pendingYaw = Float.NaN;  // yaw to apply again on the next tick
    private int shownState = -1;
    private RawAnimation shown;

    public ConciergeEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // No wander or look goals: the state machine owns his position.
    }

    @Override protected String animPrefix() { return "concierge"; }
    @Override protected String[] actions() { return ACTIONS; }

    @Override protected float maxBodyTurn() {
        int s = actorState();
        // Faster turning while walking after the owner, slower while at the desk.
        return s == ESCORT || s == TAKE || s == ROUND ? 6F : 1.5F;
    }

    @Override protected double strideBlocksPerSecond() { return 1.83; }
    @Override protected double renderReach() { return 80D; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s != shownState || shown == null) {
            shown = pick(shownState, s);
            shownState = s;
        }
        if (s == ESCORT) {
            if (movingHorizontally()) {
                state.getController().setAnimationSpeed(gaitSpeed());
                return loop("escort");                  // one clip, sped up to match the pace
            }
            return loop("escort_idle");                 // standing still
        }
        return shown;
    }

    private RawAnimation pick(int from, int to) {
        switch (to) {
            case DESK, LEAN1, LEAN2, LEAN3 -> {
                String rest = to == DESK ? "idle" : "lean_" + to;
                // Back from a grab: draw the arm back first.
                if (from == GRAB) return thenLoop("grab_back", rest);
                // Adjacent desk-to-lean steps get a transition clip; bigger jumps, or arriving
                // from other states, cut straight to the loop.
                if (from >= 0 && from <= 3) {
                    if (to == from + 1) return thenLoop("lean_" + to + "_in", rest);  // lean in one step
                    if (to == from - 1) return thenLoop("settle_" + from, rest);      // settle back one step
                }
                return loop(rest);
            }
            case GRAB -> { return hold("grab"); }
            case ROUND -> { return thenLoop("come_round", "escort_idle"); }
            case TAKE -> { return hold("take"); }
            case LOST -> { return hold("bow_out"); }
            default -> { return loop("escort_idle"); }
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Invulnerable to any damage outside this tag.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override public boolean m_6094_() { return false; }

    /** How many concierges to keep per owner. */
    public static int wanted() { return 1; }

    /**
     * Tries to place a concierge for {@code owner} at a site roughly 16–30 blocks out that the
     * owner cannot see. Fails if the owner is a spectator or already has one within 128 blocks.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (owner.m_5833_() || !level.m_6443_(ConciergeEntity.class,
                owner.m_20191_().m_82400_(128), c -> owner.m_20148_().equals(c.ownerId())).isEmpty()) {
            return false;
        }
        Site site = newSite(level, owner, random, 16, 30);
        if (site == null) return false;
        ConciergeEntity e = ModEntities.CONCIERGE.get().m_20615_(level);
        if (e == null) return false;
        e.setOwner(owner);
        e.takePost(level, site);
        e.m_6518_(level, level.m_6436_(site.spot), MobSpawnType.EVENT, null, null);
        e.setActorState(DESK);
        level.m_7967_(e);
        return true;
    }

    /** A standable spot to stand at, and the way to face across the desk. */
    private record Site(BlockPos spot, Direction facing) {}

    @Nullable private static Site newSite(ServerLevel level, ServerPlayer p, RandomSource random,
            double near, double far) {
        Vec3 look = p.m_20252_(1F);
        // Looking straight up or down leaves no horizontal heading, so a random one is used.
        double ahead = look.m_165925_() < 1.0E-4
                ? random.m_188500_() * Math.PI * 2 : Math.atan2(look.f_82481_, look.f_82479_);
        for (int i = 0; i < 24; i++) {
            // Most tries roughly in the direction the owner looks; the rest anywhere around them.
            double a = i < 16 ? ahead + (random.m_188500_() - 0.5) * 2.6
                : random.m_188500_() * Math.PI * 2;
            double d = near + random.m_188500_() * (far - near);
            BlockPos at = ground(level, Mth.m_14107_(p.m_20185_() + Math.cos(a) * d),
                    Mth.m_14107_(p.m_20186_()), Mth.m_14107_(p.m_20189_() + Math.sin(a) * d));
            if (at == null) continue;
            // The facing points from the spot toward the owner, so the desk sits between them.
            Direction dir = Direction.m_122364_(yawTo(Vec3.m_82539_(at), p.m_20182_()));
            if (siteOk(level, at, dir) && !inView(level, p, at, dir)) return new Site(at, dir);
        }
        return null;
    }

    /** A standable cell with headroom in the column around (x,y,z), or null. */
    @Nullable private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            // A spot needs a clear cell two above it for head room.
            if (Transfer.standable(level, m) && clear(level, m.m_6630_(2))) {
                return m.m_7949_();
            }
        }
        return null;
    }

    /**
     * Whether he can stand at {@code spot} with a three-wide desk in front of him facing
     * {@code d}: every desk cell empty or already desk, on solid ground with headroom, and
     * standable ground beyond the desk.
     */
    private static boolean siteOk(ServerLevel level, BlockPos spot, Direction d) {
        if (!Transfer.standable(level, spot) || !clear(level, spot.m_6630_(2))) return false;
        BlockPos c = spot.m_121945_(d);
        for (BlockPos q : deskCells(c, d)) {
            if (!level.m_46749_(q)) return false;
            BlockState s = level.m_8055_(q);
            if (!s.m_60795_() && !isDesk(s, d)) return false;
            BlockPos below = q.m_7495_();
            if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
            if (!clear(level, q.m_7494_())) return false;
        }
        // The cell past the desk must be standable, so the owner can approach from the front.
        return Transfer.standable(level, c.m_121945_(d));
    }

    /** The desk's footprint: the centre and one cell either side of it. */
    private static BlockPos[] deskCells(BlockPos centre, Direction d) {
        return new BlockPos[] { centre, centre.m_121945_(d.m_122427_()),
                centre.m_121945_(d.m_122428_()) };
    }

    private static BlockState deskState(Direction d) {
        // The stair faces back toward him, with its top half as the desk surface.
        return DESK_TOP.m_61124_(StairBlock.f_56841_, d.m_122424_());
    }

    /** True if {@code s} is desk wood belonging to a desk faced across in direction {@code d}. */
    private static boolean isDesk(BlockState s, Direction d) {
        return s.m_60713_(Blocks.f_50373_) && s.m_61143_(StairBlock.f_56842_) == Half.TOP
                && s.m_61143_(StairBlock.f_56841_) == d.m_122424_();
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static boolean clearLine(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** Whether the owner could see him at {@code spot} or the desk in front of it: a clear line to
     *  his body, head or the desk, and the owner either roughly facing that way or within 18 blocks. */
    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos spot, Direction d) {
        Vec3 eye = p.m_146892_();
        Vec3 body = Vec3.m_82539_(spot).m_82520_(0, 1.4, 0);
        Vec3 head = body.m_82520_(0, 1.2, 0);
        Vec3 desk = Vec3.m_82539_(spot.m_121945_(d)).m_82520_(0, 1.0, 0);
        boolean line = clearLine(level, p, eye, body) || clearLine(level, p, eye, head)
                || clearLine(level, p, eye, desk);
        if (!line) return false;
        Vec3 to = body.m_82546_(eye).m_82541_();
        // A dot above -0.1 lets anything up to just past 90 degrees off the look count as in view.
        // Within 18 blocks, the facing does not matter.
        return p.m_20252_(1F).m_82526_(to) > -0.1 || eye.m_82554_(body) < 18;
    }

    /** Moves him to a site, building its desk where none of his stands yet. */
    private void takePost(ServerLevel level, Site site) {
        post = site.spot;
        facing = site.facing;
        BlockPos c = site.spot.m_121945_(site.facing);
        boolean known = false;
        // A site on an existing desk adds no second entry, keeping desks free of duplicates.
        for (BlockPos q : desks) known |= q.equals(c);
        if (!known) {
            for (BlockPos q : deskCells(c, site.facing)) {
                // Only air cells get wood, so a partly blocked footprint still counts as a desk at
                // c.
                if (level.m_8055_(q).m_60795_()) level.m_7731_(q, deskState(site.facing), 3);
            }
            desks.add(c);
            deskFacing.add(site.facing);
            // Takes down at most one desk per new desk.
            if (desks.size() > MAX_DESKS) clearOldest(level);
        }
        // Stand at the mark, facing across the desk.
        Vec3 at = mark();
        float yaw = facing.m_122435_();
        m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        lockYaw(yaw);
        // The yaw is applied again on the next tick, because the first application may not stick
        // once the tick runs.
        pendingYaw = yaw;
        m_21573_().m_26573_();
    }

    /** Applies the yaw from {@link #takePost} once more on the following tick. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // NaN marks that no yaw is pending.
        if (!Float.isNaN(pendingYaw)) {
            lockYaw(pendingYaw);
            pendingYaw = Float.NaN;
        }
    }

    /** Takes down the oldest desk, unless the owner could see it. */
    private void clearOldest(ServerLevel level) {
        BlockPos c = desks.get(0);
        Direction d = deskFacing.get(0);
        ServerPlayer p = ownerPlayer();
        // A desk in the owner's view is kept, so the list can grow past MAX_DESKS until the oldest
        // is out of sight.
        if (p != null && inView(level, p, c.m_121945_(d.m_122424_()), d)) return;
        removeDesk(level, c, d);
        desks.remove(0);
        deskFacing.remove(0);
    }

    /** Removes a desk's wood, only from cells that still hold it. */
    private static void removeDesk(ServerLevel level, BlockPos c, Direction d) {
        for (BlockPos q : deskCells(c, d)) {
            if (level.m_46749_(q) && isDesk(level.m_8055_(q), d)) {
                level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** Where he stands: the post, nudged slightly toward the desk. */
    private Vec3 mark() {
        // At facing NORTH, the post centre is shifted 0.2 blocks north toward the desk.
        return Vec3.m_82539_(post).m_82520_(facing.m_122429_() * 0.2, 0, facing.m_122431_() * 0.2);
    }

    /** Moves him to another site, if one will do. {@code true} if he moved. */
    private boolean relocate(ServerLevel level, ServerPlayer p) {
        Site s = nextSite(level, p);
        if (s == null) return false;
        takePost(level, s);
        listening = 0;
        voiceIn = -1;
        ringCooldown = 20 + f_19796_.m_188503_(40);
        moveCooldown = 300;
        setActorState(DESK);
        return true;
    }

    /**
     * The best of his other desks that is 14–28 blocks from the owner, standable and out of
     * their view, preferring desks ahead of where they look and near 20 blocks. If none scores
     * well enough, a fresh site is tried; failing that the best stored desk, or {@code null}.
     */
    @Nullable
    private Site nextSite(ServerLevel level, ServerPlayer p) {
        Vec3 look = p.m_20252_(1F).m_82542_(1, 0, 1);
        Site best = null;
        double bestScore = -1e9;
        for (int i = 0; i < desks.size(); i++) {
            BlockPos c = desks.get(i);
            Direction d = deskFacing.get(i);
            BlockPos spot = c.m_121945_(d.m_122424_());
            // A desk whose centre no longer holds his wood, or sits in an unloaded chunk, is
            // skipped.
            if (spot.equals(post) || !level.m_46749_(c) || !isDesk(level.m_8055_(c), d)) continue;
            double dist = Math.sqrt(spot.m_203193_(p.m_20182_()));
            if (dist < 14 || dist > 28) continue;
            if (!Transfer.standable(level, spot) || inView(level, p, spot, d)) continue;
            Vec3 to = Vec3.m_82512_(spot).m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            // Roughly ahead first; then whichever sits nearest 20 blocks.
            double score = to.m_82526_(look.m_82556_() < 1e-4 ? to : look.m_82541_()) * 10
                    - Math.abs(dist - 20) * 0.3;
            if (score > bestScore) {
                bestScore = score;
                best = new Site(spot, d);
            }
        }
        // A weak stored desk is still used when no fresh site turns up.
        if (best != null && bestScore > 2) return best;
        Site fresh = newSite(level, p, f_19796_, 16, 26);
        return fresh != null ? fresh : best;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96 * 96) {
            // No owner nearby: vanish, giving a fresh spawn a moment for the owner to appear.
            if (p != null || f_19797_ > 40) m_146870_();
            return;
        }
        // Fell out of the set.
        SetGenerator g = Sets.generator(level);
        if (g != null && m_20186_() < g.layout.fallLimit()) {
            m_146870_();
            return;
        }

        // lastSeen is only sampled every 10 ticks, so unseen is coarse by up to that much.
        if (f_19797_ % 10 == 0 && !p.m_5833_() && seenBy(p, 64, 0.6)) lastSeen = f_19797_;
        // Unseen for five minutes, or for ten seconds once he has been around for half an hour: vanish.
        int unseen = f_19797_ - lastSeen;
        // f_19797_ counts ticks, so 6000 is five minutes, 36000 half an hour and 200 ten seconds.
        if (unseen > 6000 || (f_19797_ > 36000 && unseen > 200)) {
            m_146870_();
            return;
        }

        // No post yet: take the spot where he stands.
        if (post == null && actorState() <= LEAN3) {
            Direction d = Direction.m_122364_(m_146908_());
            takePost(level, new Site(m_20183_(), d));
        }
        if (moveCooldown > 0) moveCooldown--;
        if (grabCooldown > 0) grabCooldown--;
        if (voiceIn > 0 && --voiceIn == 0) speak(level, p);

        switch (actorState()) {
            case DESK, LEAN1, LEAN2, LEAN3 -> deskTick(level, p, unseen);
            case GRAB -> grabTick(level, p);
            case ROUND -> {
                m_21573_().m_26573_();
                turnToward(yawTo(m_20182_(), p.m_20182_()), 3F);
                // 68 ticks lets the come-round clip play out before he starts walking.
                if (stateTicks >= 68) { // round the desk: start the escort
                    failedPaths = 0;
                    ringCooldown = 40;
                    setActorState(ESCORT);
                }
            }
            case ESCORT -> escortTick(level, p);
            case TAKE -> takeTick(level, p);
            case LOST -> {
                m_21573_().m_26573_();
                // Once the bow is done and the owner is not looking, move to another desk.
                if (stateTicks >= 70 && unseen >= 40 && f_19797_ % 20 == 0) {
                    if (relocate(level, p)) return;
                    // Nowhere to go after a minute: vanish.
                    if (stateTicks > 1200) m_146870_();
                }
            }
        }
    }

    /** Holds the mark and leans toward the owner one step at a time; grabs when close enough,
     *  and rings the bell only when fully upright. */
    private void deskTick(ServerLevel level, ServerPlayer p, int unseen) {
        m_21573_().m_26573_();
        Vec3 at = mark();
        // Hold the mark.
        if (m_20238_(at) > 0.01) m_6034_(at.f_82479_, m_20186_(), at.f_82481_);
        m_20334_(0, m_20184_().f_82480_, 0);
        // Turn toward the owner, at most 50 degrees off the desk's facing.
        float deskYaw = facing.m_122435_();
        // The yaw difference is wrapped to -180 to 180 before clamping, so there is no jump across
        // north.
        float off = Mth.m_14036_(Mth.m_14177_(yawTo(m_20182_(), p.m_20182_()) - deskYaw), -50F, 50F);
        turnToward(deskYaw + off, 1.5F);

        double d = flatDistance(p);
        boolean catchable = catchable(p) && Math.abs(p.m_20186_() - m_20186_()) < 3;
        int s = actorState();
        // Leaning in uses the nearer LEAN_IN bounds and leaning out the farther LEAN_OUT ones, so
        // an owner standing near a boundary does not make him flicker. At 6.0 blocks, up is LEAN2
        // but down is LEAN3, so from LEAN3 he stays put.
        int up = !catchable ? DESK : d < LEAN_IN[2] ? LEAN3 : d < LEAN_IN[1] ? LEAN2 : d < LEAN_IN[0] ? LEAN1 : DESK;
        int down = !catchable ? DESK : d < LEAN_OUT[2] ? LEAN3 : d < LEAN_OUT[1] ? LEAN2 : d < LEAN_OUT[0] ? LEAN1 : DESK;
        // Each lean is held for a while before the next change.
        int dwell = s == DESK ? 6 : 34 + 4 * s;
        if (stateTicks >= dwell) {
            // He changes by one state at a time, even when the owner jumps straight to grabbing
            // range. Leaning in cancels any wait for an answer to the bell.
            if (up > s) { setActorState(s + 1); listening = 0; return; }
            if (down < s) { setActorState(s - 1); return; }
        }

        // Grab when leaned far enough and the owner is close enough.
        if (catchable && grabCooldown <= 0 && !Transfer.isTransferring(p)) {
            // The deep lean grabs at up to GRAB_REACH after 30 ticks; from LEAN2 or deeper a
            // closer owner, under 2.2 blocks, is grabbed after only 20.
            boolean ready = (s == LEAN3 && stateTicks >= 30 && d < GRAB_REACH)
                    || (s >= LEAN2 && stateTicks >= 20 && d < 2.2);
            if (ready && hasClearLine(m_146892_(), p.m_146892_())) {
                setActorState(GRAB);
                return;
            }
        }

        if (s != DESK) return; // the bell is only rung from upright
        bellTick(level, p, d);
        // He only relocates when the owner is over 30 blocks away and has gone unseen for 5
        // seconds.
        if (moveCooldown <= 0 && unseen >= 100 && d > 30 && f_19797_ % 20 == 0 && relocate(level, p)) return;
    }

    private void bellTick(ServerLevel level, ServerPlayer p, double d) {
        // Waiting for an answer to a ring: the owner looking at him counts.
        if (listening > 0) {
            listening--;
            // Sampled every other tick and adding 2, so 8 points needs four looking samples within
            // the 110-tick window.
            if (f_19797_ % 2 == 0 && seenBy(p, 40, 0.92)) heard += 2;
            if (heard >= 8) {
                listening = 0;
                action("nod");     // answered
            } else if (listening == 0) {
                ignored(level, p);
            }
            return;
        }
        if (ringCooldown > 0) {
            ringCooldown--;
            return;
        }
        // Ring only when he can see the owner at 7-26 blocks.
        if (f_19797_ % 5 != 0 || p.m_5833_() || d < 7 || d > 26 || !canSeePlayer(p, 26)) return;
        action(ignores >= 3 ? "ring_hard" : "ring");
        // The line grows with ignores, capped below the last entry, which is kept for coming
        // round.
        line = Math.min(ignores, LINES.length - 2);
        voiceIn = ignores >= 3 ? 52 : 32;   // ticks after the ring before he speaks
        listening = 110;                    // 5.5 s to answer
        heard = 0;
        // With 0 ignores the wait is 220–299 ticks; each ignore shortens it by 24, so at 4 ignores
        // it is 124–203.
        ringCooldown = 220 - 24 * ignores + f_19796_.m_188503_(80);
    }

    private void ignored(ServerLevel level, ServerPlayer p) {
        ignores++;
        // After PATIENCE ignores he comes round, and ignores is not reset here.
        if (ignores < PATIENCE) return;
        Notes.writeQuietly(p, LedgerData.of(p),
                "Subject ignored the desk bell five times. The Concierge came round the desk.");
        line = LINES.length - 1;
        voiceIn = 46;
        setActorState(ROUND);
    }

    private void speak(ServerLevel level, ServerPlayer p) {
        level.m_6263_(null, m_20185_(), m_20188_(), m_20189_(), ModSounds.get("concierge.ready"),
                SoundSource.HOSTILE, 1.0F, 0.96F + f_19796_.m_188501_() * 0.08F);
        if (m_20280_(p) < 28 * 28) {
            // This is sent only within 28 blocks; the sound plays at any range.
            p.m_5661_(Component.m_237113_(LINES[Mth.m_14045_(line, 0, LINES.length - 1)])
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    private void grabTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        m_20334_(0, m_20184_().f_82480_, 0);
        turnToward(yawTo(m_20182_(), p.m_20182_()), 4F);
        // The grab lands on tick 20 and catches only if the owner is still in reach.
        if (stateTicks == 20 && catchable(p) && flatDistance(p) < GRAB_REACH
                && Math.abs(p.m_20186_() - m_20186_()) < 2.5 && !Transfer.isTransferring(p)) {
            caught(level, p);
            return;
        }
        // After a miss, grabCooldown blocks another grab for 4 seconds.
        if (stateTicks >= 36) {
            grabCooldown = 80;
            setActorState(LEAN3);  // missed: back to the deepest lean
        }
    }

    private void escortTick(ServerLevel level, ServerPlayer p) {
        turnToward(yawTo(m_20182_(), p.m_20182_()), 6F);
        double d = m_20270_(p);
        if (f_19797_ % 4 == 0) watched = seenBy(p, 48, 0.6);
        // Re-path every half second or when the path is done; in between only the pace is updated.
        if (stateTicks % 10 == 0 || m_21573_().m_26571_()) {
            // A successful path clears the failure count; six failures in a row end the escort.
            if (m_21573_().m_5624_(p, watched ? STATELY : BRISK)) failedPaths = 0;
            else if (++failedPaths >= 6) { giveUp(); return; }
        } else {
            m_21573_().m_26517_(watched ? STATELY : BRISK);
        }
        // ringCooldown starts at 40 when he comes round, so the first walking ring comes after 2
        // seconds.
        if (--ringCooldown <= 0) {
            action("ring_walk");
            ringCooldown = 90 + f_19796_.m_188503_(70);
        }
        if (catchable(p) && d < 2 && !Transfer.isTransferring(p)) {
            m_21573_().m_26573_();
            setActorState(TAKE);
            return;
        }
        // Give up after a minute, or when the owner is far off or spectating.
        boolean leaveTick = stateTicks > 1200;
        if (leaveTick || d > 40 || p.m_5833_()) giveUp();
    }

    private void takeTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnToward(yawTo(m_20182_(), p.m_20182_()), 8F);
        // The take lands on tick 19 and catches only if the owner is still in reach.
        if (stateTicks == 19 && catchable(p) && m_20270_(p) < TAKE_REACH && !Transfer.isTransferring(p)) {
            caught(level, p);
            return;
        }
        // Missed: resume the escort.
        if (stateTicks >= 30) setActorState(ESCORT);
    }

    private void giveUp() {
        m_21573_().m_26573_();
        // This drops him back to two ignores, so three more unanswered rings bring him round
        // again.
        ignores = 2;
        setActorState(LOST);
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        level.m_6263_(null, p.m_20185_(), p.m_20188_(), p.m_20189_(), ModSounds.get("concierge.caught"),
                SoundSource.HOSTILE, 1.4F, 1.0F);
        Notes.writeQuietly(p, LedgerData.of(p), "The Concierge showed the subject to their room.");
        Jumpscare.caught(p, this);
        m_146870_();
    }

    private static boolean catchable(ServerPlayer p) { return !p.m_7500_() && !p.m_5833_(); }

    private double flatDistance(ServerPlayer p) {
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void turnToward(float want, float max) {
        m_146922_(Mth.m_14148_(m_146908_(), want, max));
        f_20883_ = Mth.m_14148_(f_20883_, want, max);
        f_20885_ = f_20883_;
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // The constant converts radians to degrees. The -90 shifts from atan2's +x zero to yaw,
        // where 0 points to +z.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90F;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (post != null) tag.m_128356_("Post", post.m_121878_());
        tag.m_128405_("Facing", facing.m_122416_());
        tag.m_128405_("Ignores", ignores);
        long[] ds = new long[desks.size()];
        int[] fs = new int[desks.size()];
        for (int i = 0; i < ds.length; i++) {
            ds[i] = desks.get(i).m_121878_();
            fs[i] = deskFacing.get(i).m_122416_();
        }
        tag.m_128388_("Desks", ds);
        tag.m_128385_("DeskFacing", fs);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        post = tag.m_128441_("Post") ? BlockPos.m_122022_(tag.m_128454_("Post")) : null;
        facing = Direction.m_122407_(tag.m_128451_("Facing"));
        ignores = tag.m_128451_("Ignores");
        desks.clear();
        deskFacing.clear();
        long[] ds = tag.m_128467_("Desks");
        int[] fs = tag.m_128465_("DeskFacing");
        // The two arrays are read in step, and only up to the shorter, so a mismatched tag still
        // gives parallel lists.
        for (int i = 0; i < ds.length && i < fs.length; i++) {
            desks.add(BlockPos.m_122022_(ds[i]));
            deskFacing.add(Direction.m_122407_(fs[i]));
        }
        int s = actorState();
        // Only upright, escorting or bowing out survive a reload; a mid-lean, grab, round or take
        // falls back to the desk, or to LOST when he has no post to return to.
        if (s != DESK && s != ESCORT && s != LOST) setActorState(post != null ? DESK : LOST);
    }
}
