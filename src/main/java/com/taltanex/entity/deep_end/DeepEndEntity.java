package com.taltanex.entity.deep_end;

import com.taltanex.core.ModEntities;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Deep End: waits in a pit against a wall, rises while unseen, and grabs its owner when they
 * stand on the rim above it. Struck or stared at, it sinks and later rises somewhere else ahead
 * of the owner.
 */
public class DeepEndEntity extends UsActor {

    /**
     * Action states; the animation switch, the damage handler and the tick all test these exact
     * numbers, so they must stay in order.
     */
    public static final int SUNK = 0, RISE = 1, LURK = 2, STILL = 3, GRIP = 4, UNGRIP = 5;
    /**
     * Each grab, recoil and drag kind is its centre state plus 0 (c), 1 (l) or 2 (r), matching the
     * order of KIND and REACH.
     */
    public static final int GRAB_C = 6, GRAB_L = 7, GRAB_R = 8;
    public static final int RECOIL_C = 9, RECOIL_L = 10, RECOIL_R = 11;
    /**
     * The pit check relies on every drag state and SINK being at least DRAG_C, so new states must
     * not be numbered past these.
     */
    public static final int DRAG_C = 12, DRAG_L = 13, DRAG_R = 14, SINK = 15;

    private static final String[] KIND = {"c", "l", "r"};

    /** Height of the rim above the pit floor. */
    private static final double DECK = 4.0;

    private static final int RISE_TICKS = 106, SINK_TICKS = 102, GRIP_TICKS = 32, UNGRIP_TICKS = 42;
    private static final int GRAB_CLOSES = 18, GRAB_TICKS = 34, RECOIL_TICKS = 74, DRAG_TICKS = 58;

    // Claw tip per grab kind in the wall frame: across, up, out.
    private static final double[][] REACH = {
            {0.00, 4.81, 2.19}, // c
            {1.69, 4.56, 1.44}, // l
            {-1.69, 4.56, 1.44} // r
    };

    private static final double CATCH_RADIUS = 1.35;

    private Direction wall = Direction.NORTH;
    private int unseenTicks;
    private int watchedTicks;
    private boolean seen;
    private int cooldown = 60;
    private int misses;
    private int sunkFor;
    private int grabKind;
    @Nullable private Vec3 ownerLast;
    private Vec3 ownerDrift = Vec3.f_82478_;

    public DeepEndEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        f_19794_ = true; // no block collision
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22279_, 0.1D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // No AI goals.
    }

    // ---------------------------------------------------------------- identity + rendering

    @Override
    protected String animPrefix() {
        return "deep_end";
    }

    @Override
    protected float maxBodyTurn() {
        return 30.0f;
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        return switch (s) {
            case SUNK -> loop("sunk");
            case STILL -> loop("still");
            case SINK -> hold("sink");
            case RISE -> hold("rise");
            case GRIP -> hold("grip");
            case UNGRIP -> hold("ungrip");
            // s - GRAB_C is 0, 1 or 2 here, which indexes KIND directly; GRAB_R gives "grab_r".
            case GRAB_C, GRAB_L, GRAB_R -> hold("grab_" + KIND[s - GRAB_C]);
            case RECOIL_C, RECOIL_L, RECOIL_R -> hold("recoil_" + KIND[s - RECOIL_C]);
            case DRAG_C, DRAG_L, DRAG_R -> hold("drag_" + KIND[s - DRAG_C]);
            default -> loop("lurk");       // LURK, and anything unforeseen
        };
    }

    @Override
    public AABB m_6921_() {
        // The render box is widened so the arms reaching past the hitbox are not culled while the
        // body is offscreen.
        return m_20191_().m_82377_(3.2, 1.2, 3.2);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.95f;
    }

    // ---------------------------------------------------------------- physics

    /** It never moves by itself. */
    @Override
    public void m_7023_(Vec3 input) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage carrying this tag reaches the normal damage handling; nothing else can hurt
        // it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Any other damage is ignored; a player's hit sends it under while it is exposed.
        if (!m_9236_().m_5776_() && source.m_7639_() instanceof Player) {
            int s = actorState();
            // It can be struck under only while its hands are above the rim; rising, grabbing,
            // dragging and sinking ignore player hits.
            if (s == LURK || s == STILL || s == GRIP || s == UNGRIP
                    || s == RECOIL_C || s == RECOIL_L || s == RECOIL_R) {
                setActorState(SINK);
            }
        }
        // Returning false reports that no damage was taken, even when the hit did send it under.
        return false;
    }

    // ---------------------------------------------------------------- geometry (wall frame)

    /** Loaded, solid footing, and five clear blocks from the feet up. */
    private static boolean column(ServerLevel level, BlockPos base) {
        if (!level.m_46749_(base)) return false;
        // The block below must have a sturdy top face for it to stand on.
        if (!level.m_8055_(base.m_7495_()).m_60783_(level, base.m_7495_(), Direction.UP)) return false;
        for (int dy = 0; dy <= 4; dy++) {
            if (!empty(level, base.m_6630_(dy))) return false;
        }
        return true;
    }

    /** A four-block solid wall with two clear blocks on top of it: the rim. */
    private static boolean edge(ServerLevel level, BlockPos w) {
        if (!level.m_46749_(w)) return false;
        for (int dy = 0; dy < 4; dy++) {
            BlockPos b = w.m_6630_(dy);
            if (!level.m_8055_(b).m_60838_(level, b)) return false;
        }
        // The two clear blocks above the four-block wall give the owner headroom on the rim.
        return empty(level, w.m_6630_(4)) && empty(level, w.m_6630_(5));
    }

    /**
     * The wall side of a pit at {@code feet}, tried from a random start: the feet and both side
     * columns must be clear, each backed by a rim on that side.
     */
    @Nullable
    private static Direction pit(ServerLevel level, BlockPos feet, RandomSource r) {
        if (!column(level, feet)) return null;
        // A random starting side keeps it from always facing the same way when several walls
        // qualify.
        int start = r.m_188503_(4);
        for (int i = 0; i < 4; i++) {
            // (start + i) & 3 runs through horizontal indices 0 to 3, wrapping around; with start
            // 2 it tries 2, 3, 0, 1.
            Direction w = Direction.m_122407_(start + i & 3);
            if (!edge(level, feet.m_121945_(w))) continue;
            boolean room = true;
            // Both neighbours across the wall must also be clear pit columns with rim behind them,
            // giving a pit three blocks wide.
            for (Direction side : new Direction[]{w.m_122427_(), w.m_122428_()}) {
                BlockPos s = feet.m_121945_(side);
                if (!column(level, s) || !edge(level, s.m_121945_(w))) {
                    room = false;
                    break;
                }
            }
            if (room) return w;
        }
        return null;
    }

    private static boolean stillAPit(ServerLevel level, BlockPos feet, Direction w) {
        // This looser recheck requires rim behind the centre column only, so small changes at the
        // sides do not end an encounter already under way.
        return column(level, feet) && edge(level, feet.m_121945_(w))
                && column(level, feet.m_121945_(w.m_122427_())) && column(level, feet.m_121945_(w.m_122428_()));
    }

    private static boolean empty(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_6425_(pos).m_76178_();
    }

    // ---------------------------------------------------------------- spawning + judged seeing

    private record Spot(BlockPos feet, Direction wall) {
    }

    /**
     * A hidden pit in a ring around the owner. Without {@code prefer} the first one wins;
     * otherwise up to four are found and the one nearest {@code prefer} is kept.
     */
    @Nullable
    private static Spot findSpot(ServerLevel level, ServerPlayer owner, double minR, double maxR,
                                 RandomSource r, int tries, @Nullable Vec3 prefer) {
        Spot best = null;
        double bestScore = Double.MAX_VALUE;
        int found = 0;
        int py = Mth.m_14107_(owner.m_20186_());
        // The search ends after four hidden pits or after the given number of tries, whichever
        // comes first.
        for (int i = 0; i < tries && found < 4; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = minR + r.m_188500_() * (maxR - minR);
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            // The scan runs downward from two above the owner's feet to eight below, and the first
            // pit found in a column ends that column.
            for (int dy = 2; dy >= -8; dy--) {
                BlockPos feet = new BlockPos(x, py + dy, z);
                Direction w = pit(level, feet, r);
                if (w == null) continue;
                if (hidden(level, owner, feet, w)) {
                    // With no preferred point every hidden spot scores 0, so the first one found
                    // is kept.
                    double score = prefer == null ? 0.0 : Vec3.m_82539_(feet).m_82557_(prefer);
                    if (score < bestScore) {
                        best = new Spot(feet, w);
                        bestScore = score;
                    }
                    found++;
                }
                // A pit the owner can see still ends this column; the search moves on to a new
                // angle.
                break;
            }
            if (best != null && prefer == null) return best;
        }
        return best;
    }

    /** Hidden when the player can see none of its telltale points. */
    private static boolean hidden(ServerLevel level, Player p, BlockPos feet, Direction wall) {
        for (Vec3 v : showing(feet, wall)) {
            // A wide, long check (56 blocks, cone 0.4) keeps it from rising where it could be
            // glimpsed, which is stricter than the close-up check for seenClose.
            if (sees(level, p, v, 56.0, 0.4)) return false;
        }
        return true;
    }

    /** The points that give it away when seen. */
    private static Vec3[] showing(BlockPos feet, Direction wall) {
        return new Vec3[]{
                at(feet, wall, 0.0, 4.18, 0.2),
                at(feet, wall, 0.84, 4.12, 0.8),
                at(feet, wall, -0.84, 4.12, 0.8)
        };
    }

    private static boolean sees(ServerLevel level, Player p, Vec3 point, double maxDist, double cone) {
        Vec3 eye = p.m_146892_();
        Vec3 to = point.m_82546_(eye);
        double d = to.m_82553_();
        // Points further than maxDist count as unseen, and so does a point almost at the eye,
        // which avoids dividing by zero below.
        if (d > maxDist || d < 0.001) return false;
        // The look vector and the normalised direction are both unit length, so this dot product
        // is the cosine of the angle; 0.8 is roughly 37 degrees off centre and 0.4 is roughly 66
        // degrees.
        if (p.m_20252_(1.0f).m_82526_(to.m_82490_(1 / d)) < cone) return false;
        return level.m_45547_(new ClipContext(eye, point, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    // ---------------------------------------------------------------- placement

    private static Vec3 leftOf(Direction wall) {
        // With this yaw, cos and sin give a horizontal unit vector at right angles to the wall's
        // facing; lat values are measured along it.
        double r = Math.toRadians(wall.m_122435_());
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }

    private static Vec3 at(BlockPos feet, Direction wall, double lat, double up, double out) {
        Vec3 left = leftOf(wall);
        return Vec3.m_82539_(feet).m_82520_(
                left.f_82479_ * lat + wall.m_122429_() * out, up,
                left.f_82481_ * lat + wall.m_122431_() * out);
    }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // Only one is allowed per owner within 96 blocks.
        var nearby = level.m_6443_(DeepEndEntity.class,
                owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId()));
        if (!nearby.isEmpty()) return false;
        Spot s = findSpot(level, owner, 16, 40, r, 48, null);
        if (s == null) return false;
        DeepEndEntity e = ModEntities.DEEP_END.get().m_20615_(level);
        if (e == null) return false;
        e.settle(s);
        e.setOwner(owner);
        // Spawn setup runs after settle and setOwner, so it sees the final position and owner.
        e.m_6518_(level, level.m_6436_(s.feet()), MobSpawnType.EVENT, null, null);
        // It always starts out rising from below rather than already lurking.
        e.setActorState(RISE);
        level.m_7967_(e);
        return true;
    }

    private void settle(Spot s) {
        wall = s.wall();
        Vec3 c = Vec3.m_82539_(s.feet());
        float yaw = s.wall().m_122435_();
        m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yaw, 0);
        lockYaw(yaw);
        // Any motion is cleared so that nothing carries the body away from the pit it was settled
        // into.
        m_20256_(Vec3.f_82478_);
    }

    // ---------------------------------------------------------------- the natural tick

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    /** A position in the wall frame: across (left positive), height, out from the wall. */
    private double[] local(Vec3 pos) {
        Vec3 d = pos.m_82546_(m_20182_());
        Vec3 left = leftOf(wall);
        double lat = d.f_82479_ * left.f_82479_ + d.f_82481_ * left.f_82481_;
        // The distance measured along the wall's facing, positive on the pit side of the wall.
        double abreast = d.f_82479_ * wall.m_122429_() + d.f_82481_ * wall.m_122431_();
        return new double[]{lat, d.f_82480_, abreast};
    }

    /** Stood on the rim above it. */
    private boolean onTheEdge(ServerPlayer p) {
        double[] q = local(p.m_20182_());
        // Example: feet 4.0 up (DECK) and 1.5 out along the wall facing, 1 block across, is on the
        // edge.
        return q[1] > 3.4 && q[1] < 5.2 && q[2] > 0.45 && q[2] < 3.6 && Math.abs(q[0]) < 3.0;
    }

    /** Down in the pit with it. */
    private boolean inThePool(ServerPlayer p) {
        double[] q = local(p.m_20182_());
        return q[1] < 3.0 && q[1] > -1.0 && Math.abs(q[0]) < 3.5 && q[2] < 0.5 && q[2] > -5.0;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // If the owner is gone, in another level or more than 96 blocks away, it is removed.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0 * 96.0) {
            m_146870_();
            return;
        }
        // Motion and facing are forced every tick so it stays fixed to its wall.
        m_20256_(Vec3.f_82478_);
        float yaw = wall.m_122435_();
        m_146922_(yaw);
        f_20883_ = yaw;
        f_20885_ = yaw;

        // Sight and the owner's drift are sampled every fourth tick.
        if (f_19797_ % 4 == 0) {
            seen = actorState() != SUNK && seenClose(level, p);
            Vec3 now = p.m_20182_();
            if (ownerLast != null) {
                // An exponential average, weighting each new 4-tick step at 0.2, so brief jitter
                // barely changes the heading used to pick where it rises next.
                ownerDrift = ownerDrift.m_82490_(0.8).m_82549_(now.m_82546_(ownerLast).m_82490_(0.2));
            }
            ownerLast = now;
        }
        // seen only updates every fourth tick, so it stays true or false across the three ticks in
        // between.
        unseenTicks = seen ? 0 : unseenTicks + 1;
        // Removed after 6000 unseen ticks in a row, or once past 48000 ticks whenever it is
        // unseen.
        if (unseenTicks > 6000 || (f_19797_ > 48000 && !seen)) {
            m_146870_();
            return;
        }
        if (cooldown > 0) cooldown--;

        // Every two seconds, make sure the pit is still intact; if not, it leaves.
        int cur = actorState();
        // Only states where it is standing in the pit are rechecked; states already going under or
        // dragging are left alone.
        if (f_19797_ % 40 == 0 && cur != SUNK && cur != SINK && cur < DRAG_C && !stillAPit(level, m_20183_(), wall)) {
            setActorState(cur == RISE ? SUNK : SINK); // rising: straight back down; otherwise sink
            return;
        }

        switch (actorState()) {
            case SUNK -> sunk(level, p);
            case RISE -> {
                if (stateTicks >= RISE_TICKS) setActorState(LURK);
            }
            case LURK, STILL -> lurk(level, p);
            case GRIP -> grip(level, p);
            case UNGRIP -> {
                if (stateTicks >= UNGRIP_TICKS) { cooldown = 30; setActorState(LURK); }
            }
            case GRAB_C, GRAB_L, GRAB_R -> grab(level, p);
            case RECOIL_C, RECOIL_L, RECOIL_R -> {
                // The second miss in a row sends it under; goUnder resets the count.
                if (stateTicks >= RECOIL_TICKS) { cooldown = 80; setActorState(++misses >= 2 ? SINK : LURK); }
            }
            case DRAG_C, DRAG_L, DRAG_R -> {
                if (stateTicks >= DRAG_TICKS) goUnder();
            }
            case SINK -> {
                if (stateTicks >= SINK_TICKS) goUnder();
            }
            default -> {}
        }
    }

    /** Seen from up close, looking fairly straight at it. */
    private boolean seenClose(ServerLevel level, ServerPlayer p) {
        for (Vec3 v : showing(m_20183_(), wall)) {
            if (sees(level, p, v, 40.0, 0.8)) return true;
        }
        return false;
    }

    private void goUnder() {
        sunkFor = 0;
        misses = 0;
        setActorState(SUNK);
    }

    /**
     * Waiting at the rim: sinks if the player drops into the pit, grips when they stand on the
     * rim, freezes while watched and sinks if stared at too long or left alone far away.
     */
    private void lurk(ServerLevel level, ServerPlayer p) {
        int s = actorState();

        if (inThePool(p)) {
            setActorState(SINK);
            return;
        }

        if (catchable(p) && cooldown <= 0 && onTheEdge(p)) {
            setActorState(GRIP);
            return;
        }

        if (seen) {
            if (s == LURK) setActorState(STILL);
            // Each sampled sighting counts on all four ticks it lasts, so 90 is about 4.5 seconds
            // of being watched.
            if (++watchedTicks > 90) {          // stared at long enough → it sinks
                watchedTicks = 0;
                setActorState(SINK);
            }
            return;
        }

        // Looking away drains the stare count twice as fast as staring builds it.
        watchedTicks = Math.max(0, watchedTicks - 2);
        if (s == STILL && unseenTicks > 30) setActorState(LURK);

        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        // About 20 seconds unseen with the owner more than 18 blocks away horizontally sends it
        // under.
        if (unseenTicks > 400 && dx * dx + dz * dz > 18.0 * 18.0) {
            setActorState(SINK);    // the player wandered off
            return;
        }

        // Occasional particle at one hand tip while unwatched.
        if (f_19797_ % 50 == 0) {
            Vec3 tip = at(m_20183_(), wall, f_19796_.m_188499_() ? 0.84 : -0.84, 4.1, 1.0);
            level.m_8767_(ParticleTypes.f_123803_, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    1, 0.08, 0.0, 0.08, 0.0);
        }
    }

    private void grip(ServerLevel level, ServerPlayer p) {
        if (stateTicks < GRIP_TICKS) return;
        if (!catchable(p) || !onTheEdge(p)) {   // stepped off the rim, or no longer catchable
            setActorState(UNGRIP);
            return;
        }
        double lat = local(p.m_20182_())[0];
        // Within 1 block of centre the grab is centred; left is positive across.
        grabKind = Math.abs(lat) <= 1.0 ? 0 : (lat > 0 ? 1 : 2);
        setActorState(GRAB_C + grabKind);
    }

    private void grab(ServerLevel level, ServerPlayer p) {
        // The catch is tested on one tick only, the one where the hand closes.
        if (stateTicks == GRAB_CLOSES && catchable(p) && inReach(p, grabKind)) {
            Notes.writeQuietly(p, LedgerData.of(p), "Subject walked too near the deep end.");
            Jumpscare.caught(p, this);
            setActorState(DRAG_C + grabKind);
            return;
        }
        if (stateTicks >= GRAB_TICKS) setActorState(RECOIL_C + grabKind);
    }

    /**
     * Whether the grab lands: the player's middle must be near the claw's height, and either
     * near the claw tip or close to the line from the rim to the tip.
     */
    private boolean inReach(ServerPlayer p, int kind) {
        double[] r = REACH[kind];
        Vec3 hand = at(m_20183_(), wall, r[0], r[1], r[2]);
        Vec3 lip = at(m_20183_(), wall, r[0] * 0.5, 4.4, 0.6);
        Vec3 body = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
        if (Math.abs(body.f_82480_ - hand.f_82480_) > 1.6) return false;

        // The rest is measured horizontally.
        Vec3 flat = new Vec3(body.f_82479_, 0, body.f_82481_);
        Vec3 a = new Vec3(lip.f_82479_, 0, lip.f_82481_);
        Vec3 b = new Vec3(hand.f_82479_, 0, hand.f_82481_);
        Vec3 ab = b.m_82546_(a);
        // u projects the body onto the rim-to-tip segment, clamped to its ends; max guards against
        // a zero-length segment.
        double u = Mth.m_14008_(flat.m_82546_(a).m_82526_(ab) / Math.max(1e-6, ab.m_82556_()), 0, 1);
        return flat.m_82554_(b) < CATCH_RADIUS || flat.m_82554_(a.m_82549_(ab.m_82490_(u))) < 0.8;
    }

    /**
     * While sunk, looks for a new pit near where the owner is heading and rises there; gives up
     * after a minute without one.
     */
    private void sunk(ServerLevel level, ServerPlayer p) {
        sunkFor++;
        // Waits three seconds after going under, then searches once a second.
        if (sunkFor < 60 || sunkFor % 20 != 0) return;
        // The point aimed for is about 60 samples ahead, roughly 240 ticks, along the owner's
        // average drift.
        Vec3 ahead = p.m_20182_().m_82549_(ownerDrift.m_82490_(60));
        Spot s = findSpot(level, p, 6, 22, f_19796_, 24, ahead);
        if (s != null) {
            settle(s);
            cooldown = 60;
            watchedTicks = 0;
            setActorState(RISE);
        } else if (sunkFor > 1200) {
            m_146870_();
        }
    }

    // ---------------------------------------------------------------- NBT

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Wall", wall.m_122416_());
        tag.m_128405_("Misses", misses);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        wall = Direction.m_122407_(tag.m_128451_("Wall"));
        misses = tag.m_128451_("Misses");
        // Sinking or dragging resumes sunk; any other action resumes lurking.
        int s = actorState();
        // Timed actions are not saved in progress, so on load each state resolves to a resting
        // one.
        if (s != SUNK && s != LURK) setActorState(s == SINK || (s >= DRAG_C && s <= DRAG_R) ? SUNK : LURK);
        // A fresh cooldown on load keeps it from gripping at once.
        cooldown = 60;
    }
}
