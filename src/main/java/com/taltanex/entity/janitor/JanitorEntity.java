package com.taltanex.entity.janitor;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Janitor. It mops a straight aisle of a set back and forth, wetting the floor behind it,
 * wrings the mop now and then and whistles while it works.
 *
 * <p>It is spawned out of the player's sight on an open aisle with at least five blocks of
 * straight floor, preferring aisles flanked by furniture.
 *
 * <p>It hunts by the wet floor: a player who walks (not sneaking) onto a wet tile squeaks and
 * disturbs it, and wet shoes leave footprints it follows once it loses sight of them.
 *
 * <p>It snuffs out the set's trail lights near it and puts them back later, once it has moved away.
 *
 * <ul>
 *   <li>{@link #MOP}: pushes the mop along its aisle and wets the floor, whistling now and then.
 *   <li>{@link #WRING}: stands and wrings the mop out, then goes back to mopping.
 *   <li>{@link #TIP}: after being watched closely for a while, stops and turns to the player.
 *   <li>{@link #NOTICE}: turns to the player who disturbed it.
 *   <li>{@link #CHASE}: runs at where it last perceived the player, or at their newest footprint.
 *   <li>{@link #SEARCH}: lost the player; stands a while, then goes back to mopping.
 *   <li>{@link #CATCH}: swings the mop; a player still within reach is caught.
 * </ul>
 */
public class JanitorEntity extends UsActor {

    /**
     * These values are stored as the actor state, and m_7378_ and the switches rely on them, so
     * renumbering changes how saved states load.
     */
    public static final int MOP = 0, WRING = 1, TIP = 2, NOTICE = 3, CHASE = 4, SEARCH = 5, CATCH = 6;

    // Navigation speeds while mopping and while chasing.
    private static final double WALK = 0.37, RUSH = 1.15;

    // State lengths in ticks.
    private static final int WRING_LEN = 148;
    private static final int TIP_LEN = 112;
    private static final int NOTICE_LEN = 64;
    private static final int SEARCH_LEN = 200;
    private static final int CATCH_LEN = 36;

    private static final int CATCH_AT = 18;     // the grab beat of CATCH
    private static final double CATCH_REACH = 2.4;
    private static final double CATCH_HOLD = 3.2;
    private static final double EYE = 2.3;

    // How long a mopped tile stays wet, in ticks.
    private static final int WET_LIFE = 1400;

    private static final int WET_MAX = 256;
    private static final int SHOES = 160;   // how long the player's shoes stay wet
    private static final int PRINT_LIFE = 400;
    private static final int PRINT_MAX = 48;
    private static final long LIGHT_BACK = 2400;  // ticks before a snuffed light may come back
    private static final int ERASE_R = 3;     // radius of the lights it snuffs out
    private static final int ERASED_MAX = 64;

    /** A single wet footprint: where it is and the tick it dries. */
    private record Print(Vec3 at, int dry) {
    }

    private final LinkedHashMap<Long, Integer> wet = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Long> erased = new LinkedHashMap<>();
    private final ArrayDeque<Print> prints = new ArrayDeque<>();

    private boolean alongX = true;   // the aisle it walks runs along X
    private int dir = 1;      // which way it's heading down that aisle
    @Nullable
    private BlockPos goal;           // the end of the current pass
    /**
     * After 900 ticks on one pass it gives up and picks a new goal.
     */
    private int walkTicks;       // for the get-stuck watchdog
    private int wait = 60;
    private int goalsSinceWring;
    private int nextWhistle = 40;      // ticks until the next whistle
    private int lookTicks;       // how long the player has been looking at it
    private int tipCool = 400;
    private int unseen;           // how long it has been out of the player's sight
    private int failedPaths;
    private int lostTicks;        // how long it has not perceived the player
    private int squeakCool;        // cooldown between wet-step squeaks
    private int shoesWet;          // how much longer the player's shoes are wet

    @Nullable
    private Vec3 target;     // where it thinks the player is
    @Nullable
    private Vec3 lastFeet;  // the player's position last tick
    private long lastPrint = Long.MIN_VALUE;

    public JanitorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // This sets the step height.
        this.m_274367_(1.0f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "janitor";
    }

    @Override
    protected float maxBodyTurn() {
        return switch (this.actorState()) {
            case JanitorEntity.CHASE -> 10f;
            case JanitorEntity.NOTICE -> 3f;
            case JanitorEntity.CATCH -> 12f;
            default -> 2.5f;
        };
    }

    @Override
    protected double strideBlocksPerSecond() {
        return this.actorState() == JanitorEntity.CHASE ? 4.8d : 0.5d;
    }

    @Override
    protected double renderReach() {
        return 80d;
    }

    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(CATCH_REACH);
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = this.actorState();
        switch (s) {
            case JanitorEntity.WRING:
                return thenLoop("wring", "idle");
            case JanitorEntity.TIP:
                return thenLoop("tip_cap", "idle");
            case JanitorEntity.NOTICE:
                return hold("notice");
            case JanitorEntity.SEARCH:
                return loop("search");
            case JanitorEntity.CATCH:
                return hold("catch");
            default: {
                if (this.movingHorizontally()) {
                    state.getController().setAnimationSpeed(this.gaitSpeed());
                    return s == JanitorEntity.CHASE ? loop("chase") : loop("walk");
                }
                return s == JanitorEntity.CHASE ? loop("search") : loop("idle");
            }
        }
    }

    // ---------- damage ----------

    /** Only damage of the tagged types can hurt it. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // Invulnerable to every source outside the tag; tagged sources still defer to the parent,
        // so the parent's own immunities keep applying.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    /**
     * Other hits do no damage, but the owner hitting it disturbs it.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Tagged damage goes through normally. Any other hit is swallowed and returns false, so it
        // never loses health from it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // Only the owner's hits disturb it, and only on the server, since disturbed() changes
        // state and writes notes.
        if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(this.ownerId()) && !this.m_9236_().m_5776_()) {
            this.disturbed(sp);
        }
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Put back every light it snuffed out before it goes.
        if (!this.m_9236_().m_5776_() && m_9236_() instanceof ServerLevel sl && reason.m_146965_()) {
            restoreLights(sl, true);
        }
        super.m_142687_(reason);
    }

    public static int wanted() {
        return 1;
    }

    /**
     * Puts one on an open aisle near the owner but out of their sight, facing down the aisle.
     * Does nothing if the owner already has one nearby.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        if (!level.m_6443_(JanitorEntity.class,
                owner.m_20191_().m_82400_(96),   // already here
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        BlockPos best = null;
        boolean bestX = true;
        int bestDir = 1, bestScore = -1;
        for (int i = 0; i < 16; i++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16 + r.m_188500_() * 24;     // near, never on top of
            BlockPos at = floorNear(level, Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d), owner.m_146904_(),
                    Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d));
            if (at == null || JanitorEntity.inView(level, owner, at)) continue;
            // The aisle running down that way has to be straight and open.
            int e = openRun(level, at, Direction.EAST, 8), w = openRun(level, at, Direction.WEST, 8);
            int n = openRun(level, at, Direction.NORTH, 8), s = openRun(level, at, Direction.SOUTH, 8);

            // Take the longer axis.
            boolean x = e + w >= n + s;
            int run = x ? e + w : n + s;
            if (run < 5) continue;
            // An aisle flanked by furniture scores higher.
            int desks = 0;
            for (Direction side : x ? new Direction[]{Direction.NORTH, Direction.SOUTH}
                    : new Direction[]{Direction.EAST, Direction.WEST}) {
                for (int k = 1; k <= 2; k++) {
                    if (furniture(level, at.m_5484_(side, k))) {
                        desks++;
                        break;
                    }
                }
            }
            int score = run * 3 + desks * 8 + r.m_188503_(8);
            if (score > bestScore) {
                bestScore = score;
                best = at;
                bestX = x;
                bestDir = x ? (e >= w ? 1 : -1) : (s >= n ? 1 : -1);
            }
        }
        if (best == null) return false;
        JanitorEntity j = ((EntityType<JanitorEntity>) ModEntities.JANITOR.get()).m_20615_(level);
        if (j == null) return false;
        j.alongX = bestX;
        j.dir = bestDir;
        float yaw = j.aisleYaw();
        j.m_7678_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5,
                yaw, 0f);
        j.lockYaw(yaw);
        j.setOwner(owner);
        j.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        j.setActorState(JanitorEntity.MOP);
        j.wait = 60 + r.m_188503_(100);   // a random pause before it starts
        level.m_7967_(j);
        return true;
    }

    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos p = new BlockPos(x, y + dy, z);
            // standable, with head room above
            if (Transfer.standable(level, p) && clear(level, p.m_6630_(2))) return p;
        }
        return null;
    }

    /** The block has no collision shape. */
    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /**
     * A solid block with room above it, such as a counter or desk.
     */
    private static boolean furniture(ServerLevel level, BlockPos p) {
        if (!level.m_46749_(p)) return false;
        BlockState s = level.m_8055_(p);
        return !s.m_60795_() && !s.m_60812_(level, p).m_83281_() && clear(level, p.m_6630_(2));
    }

    /** How many clear blocks run from here along that direction, capped, straight, open floor only. */
    private static int openRun(ServerLevel level, BlockPos from, Direction d, int max) {
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            if (!level.m_46749_(q) || !Transfer.standable(level, q) || !clear(level, q.m_6630_(2))) return k - 1;
        }
        return max;
    }

    /** The spot is in a clear line from the player's eyes and either roughly in front of them or close. */
    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
        Vec3 top = mid.m_82520_(0, 1.1, 0);
        if (!line(level, p, eye, mid) && !line(level, p, eye, top)) return false;
        return p.m_20252_(1f).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.3d || eye.m_82554_(mid) < 24;
    }

    private static boolean line(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
        return level.m_45547_(
                new ClipContext(from, to,
                        ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The body yaw that walks along this aisle in whichever direction is down it.
     */
    private float aisleYaw() {
        double dx = alongX ? dir : 0, dz = alongX ? 0 : dir;
        // (minecraft yaw: 0 = +Z/south, -90 = +X/east).
        return (float) (Mth.m_14136_(dz, dx) * (180f / (float) Math.PI)) - 90f;
    }

    // ---------- behavior ----------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = this.ownerPlayer();
        // Without an owner in this level within 96 blocks, or outside a set, it removes itself.
        // With no owner at all it still gets 40 ticks of grace, so a freshly loaded one can wait
        // for its owner to be resolved.
        if (p == null || p.m_9236_() != level || this.m_20280_(p) > 96d * 96d || !Sets.isSet(level)) {
            if (p != null || this.f_19797_ > 40) this.m_146870_();
            return;
        }
        SetGenerator g = Sets.generator(level);

        // Fell off the world -> give up on him.
        if (g != null && this.m_20186_() < g.layout.fallLimit()) {
            this.m_146870_();
            return;
        }

        int s = this.actorState();
        boolean calm = s == JanitorEntity.MOP || s == JanitorEntity.WRING || s == JanitorEntity.TIP;

        // Once a second: sight check, light snuffing and restoring, and drying. That is why unseen
        // grows in steps of 20.
        if (this.f_19797_ % 20 == 0) {
            boolean seen = this.seenBy(p, 64, 0.5d);
            this.unseen = seen ? 0 : this.unseen + 20;
            // Leave while calm and unseen: after five minutes, or twenty seconds once it has been around ten minutes.
            if (calm && (unseen > 6000 || (f_19797_ > 12000 && unseen > 400))) {
                m_146870_();
                return;
            }
            // No snuffing lights while noticing or catching.
            if (s != JanitorEntity.NOTICE && s != JanitorEntity.CATCH) eraseLights(level, g);
            restoreLights(level, false);
            dry();
        }
        if (this.squeakCool > 0) this.squeakCool--;
        if (this.tipCool > 0) this.tipCool--;

        feet(level, p);
        if (this.f_19797_ % 5 == 0) glisten(level, p);

        // nextWhistle only counts down in calm states, so a hunt pauses the countdown rather than
        // resetting it.
        if (calm && --nextWhistle <= 0) {
            // The next whistle comes 140 to 359 ticks later, about 7 to 18 seconds.
            nextWhistle = 140 + this.f_19796_.m_188503_(220);
            // Whistle from head height, except while turned to the player.
            if (s != JanitorEntity.TIP)
                level.m_6263_(null, this.m_20185_(), this.m_20186_() + EYE, this.m_20189_(),
                        ModSounds.get("janitor.whistle"), SoundSource.HOSTILE,
                        1.0F, 0.97f + this.f_19796_.m_188501_() * 0.06f);
        }

        switch (this.actorState()) {
            case JanitorEntity.MOP:
                mop(level, p);
                break;
            case JanitorEntity.WRING:
                wring(level);
                break;
            case JanitorEntity.TIP:
                this.m_21573_().m_26573_();
                turnTo(p.m_20182_(), 2f);
                if (this.stateTicks >= TIP_LEN) this.setActorState(JanitorEntity.MOP);
                break;
            case JanitorEntity.NOTICE:
                notice(p);
                break;
            case JanitorEntity.CHASE:
                chase(level, p);
                break;
            case JanitorEntity.SEARCH:
                search(p);
                break;
            case JanitorEntity.CATCH:
                slam(level, p);
                break;
            default:
                break;
        }
    }

    /**
     * The direction its body faces.
     */
    private Vec3 forward() {
        return Vec3.m_82498_(0f, this.f_20883_);
    }

    /**
     * The mop head, one block in front of it.
     */
    private Vec3 mopHead() {
        return this.m_20182_().m_82549_(this.forward());
    }

    /**
     * Pushing the mop down an aisle and wetting the floor.
     */
    private void mop(ServerLevel level, ServerPlayer p) {
        // Watched closely for a while, it stops and turns to the player.
        if (this.f_19797_ % 5 == 0 && this.tipCool <= 0) {
            // The 0.95 threshold means the player must look almost straight at it from within 20
            // blocks. The count grows by 5 per check, so 60 means about three seconds of steady
            // looking, and any glance away resets it.
            this.lookTicks = this.seenBy(p, 20, 0.95d) ? this.lookTicks + 5 : 0;
            if (this.lookTicks >= 60) {
                this.lookTicks = 0;
                // 1400 ticks, about 70 seconds, pass before the player's look can tip it again.
                this.tipCool = 1400;
                this.m_21573_().m_26573_();
                this.setActorState(JanitorEntity.TIP);
                return;
            }
        }

        // Wet the floor under the mop.
        if (this.f_19797_ % 10 == 0) wetFloor(level);
        // Particles at the mop head.
        if (this.f_19797_ % 12 == 0) {
            Vec3 m = this.mopHead();
            level.m_8767_(ParticleTypes.f_123803_, m.f_82479_, this.m_20186_() + 0.25, m.f_82481_,
                    1, 0.25, 0.05, 0.25, 0.0);
        }

        // Wetting and particles above still run during a wait, so it keeps mopping in place while
        // paused.
        if (wait > 0) {
            wait--;
            this.m_21573_().m_26573_();
            return;
        }

        if (this.goal == null) {
            this.goal = nextGoal(level);
            this.walkTicks = 0;
            if (this.goal == null) {
                // A null goal means no usable run ahead. It reverses and, one time in three, may
                // switch to the other axis.
                this.dir = -this.dir;             // where the aisle ends, turn back
                if (this.f_19796_.m_188503_(3) == 0) reorient(level);
                this.wait = 60;                  // pause at the end of the aisle
                return;
            }
        }

        Vec3 c = Vec3.m_82539_(this.goal);
        double dx = c.f_82479_ - this.m_20185_(), dz = c.f_82481_ - this.m_20189_();
        // It counts the goal as reached within one block horizontally. If it has walked for more
        // than 900 ticks, it gives up on the pass instead.
        if (dx * dx + dz * dz < 1.0D || ++walkTicks > 900) {             // near enough, or gone too long
            this.m_21573_().m_26573_();
            this.goal = null;
            this.wait = 80 + this.f_19796_.m_188503_(160);
            // goalsSinceWring only resets when it actually wrings. From the second pass on, each
            // finished pass has a coin-flip chance of a wring.
            if (++goalsSinceWring >= 2 && this.f_19796_.m_188499_()) {
                goalsSinceWring = 0;
                this.setActorState(JanitorEntity.WRING);
            }
            return;
        }
        // It re-paths once a second, the first time on walkTicks 1, or whenever navigation has
        // finished.
        if (walkTicks % 20 == 1 || this.m_21573_().m_26571_()) {
            if (!this.m_21573_().m_26519_(c.f_82479_, c.f_82480_, c.f_82481_, WALK)) {
                this.goal = null;                       // no path, turn around
                this.dir = -this.dir;
                this.wait = 40;
            }
        }
    }

    /**
     * The next point down this aisle to walk to.
     */
    @Nullable
    private BlockPos nextGoal(ServerLevel level) {
        Direction d = alongX ? (dir > 0 ? Direction.EAST : Direction.WEST)
                : (dir > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos from = this.m_20183_();
        if (!Transfer.standable(level, from)) from = floorNear(level, from.m_123341_(), from.m_123342_(), from.m_123343_());
        if (from == null) return null;
        // A pass of 4-11 blocks straight down the aisle.
        int run = openRun(level, from, d, 4 + this.f_19796_.m_188503_(8));
        // A run under 3 is treated as the aisle's end, which makes mop() turn around.
        if (run < 3) return null;                            // too short: the aisle ends here
        return from.m_5484_(d, run);
    }

    /**
     * Picks an axis, usually the one with the longer open run, and a direction along it.
     */
    private void reorient(ServerLevel level) {
        BlockPos at = this.m_20183_();
        int e = openRun(level, at, Direction.EAST, 6), w = openRun(level, at, Direction.WEST, 6);
        int n = openRun(level, at, Direction.NORTH, 6), s = openRun(level, at, Direction.SOUTH, 6);
        // It keeps the longer axis with odds of 3 in 4 and takes the shorter with odds of 1 in 4.
        // A tie counts as X being longer.
        boolean x = (e + w >= n + s) ? this.f_19796_.m_188503_(4) != 0 : this.f_19796_.m_188503_(4) == 0;
        // The chosen axis needs at least 4 open blocks in total. Otherwise nothing changes, and
        // alongX and dir stay as they were.
        if (x && e + w >= 4) {
            alongX = true;
            dir = e >= w ? 1 : -1;
        } else if (!x && n + s >= 4) {
            alongX = false;
            dir = s >= n ? 1 : -1;
        }
    }

    // ---------- wet floor ----------

    /**
     * Wets three tiles across the mop head and the tile it stands on.
     */
    private void wetFloor(ServerLevel level) {
        Vec3 fwd = this.forward();
        // This is the forward vector rotated 90 degrees in the horizontal plane. The offsets -0.8,
        // 0 and 0.8 along it spread three wet tiles across the mop.
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 m = this.mopHead();
        // The dry time is stored as an absolute tick: entity age plus WET_LIFE.
        int until = this.f_19797_ + WET_LIFE;
        for (double k : new double[]{-0.8, 0, 0.8}) {
            wet(
                    level, BlockPos.m_274561_(m.f_82479_ + side.f_82479_ * k, this.m_20186_() + 0.2, m.f_82481_ + side.f_82481_ * k),
                    until
            );
        }
        wet(level, this.m_20183_(), until);
    }

    private void wet(ServerLevel level, BlockPos at, int until) {
        if (!Transfer.standable(level, at)) return;
        long key = at.m_121878_();
        // Removing before putting moves the key to the end of the insertion order, so re-wet tiles
        // count as newest.
        this.wet.remove(key);
        this.wet.put(key, until);
        // Past 256 tiles, the oldest wetted tiles are evicted first, even if they have not dried
        // yet.
        while (this.wet.size() > WET_MAX) {
            Iterator<Long> it = this.wet.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    private boolean isWet(BlockPos at) {
        Integer until = this.wet.get(at.m_121878_());
        // A tile is wet only strictly before its dry tick. dry() prunes the same condition once a
        // second.
        return until != null && until > this.f_19797_;
    }

    private void dry() {
        this.wet.values().removeIf(until -> until <= this.f_19797_);
        while (!this.prints.isEmpty() && this.prints.peekFirst().dry() <= this.f_19797_) this.prints.pollFirst();
    }

    /**
     * Sparkles over wet tiles and footprints, shown only to the player.
     */
    private void glisten(ServerLevel level, ServerPlayer p) {
        // 48 * 48 is compared against the squared distance, so the cutoff is 48 blocks.
        if (this.m_20280_(p) > 48 * 48) return;
        // About four wet tiles per call.
        int n = this.wet.size();
        if (n > 0) {
            // This keeps about four wet tiles sparkling per call. For example, with 40 wet tiles
            // each has a 0.1 chance, and with four or fewer every tile shows.
            float chance = Math.min(1f, 4f / n);
            for (Map.Entry<Long, Integer> e : this.wet.entrySet()) {
                if (this.f_19796_.m_188501_() >= chance) continue;
                BlockPos b = BlockPos.m_122022_(e.getKey());
                level.m_8624_(p, ParticleTypes.f_123769_, false, b.m_123341_() + 0.5, b.m_123342_() + 0.06,
                        b.m_123343_() + 0.5, 2, 0.32, 0.0, 0.32, 0.0);
            }
        }
        // Footprints.
        for (Print pr : this.prints) {
            if (this.f_19796_.m_188503_(3) != 0) continue;
            level.m_8624_(p, ParticleTypes.f_123769_, false, pr.at().f_82479_, pr.at().f_82480_ + 0.05,
                    pr.at().f_82481_, 1, 0.08, 0.0, 0.08, 0.0);
        }
    }

    // ---------- the lights he puts out ----------

    /**
     * Snuffs out the set's trail lights around it, remembering when each may come back.
     */
    private void eraseLights(ServerLevel level, @Nullable SetGenerator g) {
        // At 64 remembered lights it stops snuffing more until some have been restored.
        if (g == null || this.erased.size() >= ERASED_MAX) return;
        // If the set spec names no trail block, the default state passed here is used.
        BlockState mark = g.spec.block("trail", Blocks.f_50081_.m_49966_());
        // Solid trail blocks and air are never snuffed, only non-solid marker blocks.
        if (mark.m_60795_() || Layout.solid(mark)) return;
        Block light = mark.m_60734_();
        BlockPos c = this.m_20183_();
        // The return time uses level game time, not entity age, so it stays meaningful across
        // saves. It is LIGHT_BACK ticks, two minutes, from now.
        long back = level.m_46467_() + LIGHT_BACK;
        for (BlockPos at : BlockPos.m_121940_(
                c.m_7918_(-ERASE_R, -1, -ERASE_R), c.m_7918_(ERASE_R, 2, ERASE_R))) {
            if (!level.m_46749_(at) || !level.m_8055_(at).m_60713_(light)) continue;
            // m_7949_ is applied to each matched position before it is stored and cleared.
            BlockPos q = at.m_7949_();
            // put on an existing key overwrites its return time and keeps its original order.
            this.erased.put(q.m_121878_(), back);
            level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
            level.m_8767_(ParticleTypes.f_123762_, q.m_123341_() + 0.5, q.m_123342_() + 0.45,
                    q.m_123343_() + 0.5, 6, 0.08, 0.1, 0.08, 0.01);
            level.m_8767_(ParticleTypes.f_123769_, q.m_123341_() + 0.5, q.m_123342_() + 0.1,
                    q.m_123343_() + 0.5, 4, 0.2, 0.0, 0.2, 0.0);
            level.m_5594_(null, q, ModSounds.get("janitor.snuff"), SoundSource.HOSTILE,
                    0.9F, 0.9f + this.f_19796_.m_188501_() * 0.2f);
        }
    }

    /**
     * Puts snuffed lights back once they are due and it has moved away from them, or all at once.
     */
    private void restoreLights(ServerLevel level, boolean all) {
        if (this.erased.isEmpty()) return;
        SetGenerator g = Sets.generator(level);
        BlockState mark = g == null ? null : g.spec.block("trail", Blocks.f_50081_.m_49966_());
        long now = level.m_46467_();
        Iterator<Map.Entry<Long, Long>> it = this.erased.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            BlockPos at = BlockPos.m_122022_(e.getKey());
            // Only once it is at least ten blocks away.
            boolean far = at.m_203193_(this.m_20182_()) >= 100.0;
            if (all || (now >= e.getValue() && far)) {
                // With no set generator there is nothing to restore with, so the record is just
                // dropped.
                if (mark == null) {
                    it.remove();
                    continue;
                }
                if (!level.m_46749_(at)) {
                    // While unloaded, a due light stays queued. Only the final restore drops it.
                    if (all) it.remove();
                    continue;
                }                      // otherwise retried later
                // Leave it alone if something else lit it meanwhile, or something's in the way now.
                if (level.m_8055_(at).m_60795_() && mark.m_60710_(level, at)) {
                    level.m_7731_(at, mark, 3);
                }
                it.remove();
            }
        }
    }

    // ---------- feet ----------

    /**
     * Sneaking or crouching players step quietly.
     */
    private static boolean tiptoe(ServerPlayer p) {
        // Both checks count, so sneaking and crouching poses are each quiet.
        return p.m_6144_() || p.m_6047_();
    }

    /**
     * Tracks the player's steps: walking onto a wet tile squeaks and disturbs it, and wet shoes
     * leave footprints.
     */
    private void feet(ServerLevel level, ServerPlayer p) {
        Vec3 now = p.m_20182_();
        if (this.shoesWet > 0) this.shoesWet--;
        // lastFeet starts null, so the first tick only records a position. Steps in the air, while
        // riding, or as a spectator are ignored.
        if (this.lastFeet != null && p.m_20096_() && !p.m_5833_() && !p.m_20159_()) {
            double dx = now.f_82479_ - this.lastFeet.f_82479_, dz = now.f_82481_ - this.lastFeet.f_82481_;
            // 0.0004 is 0.02 squared, so horizontal movement under 0.02 blocks per tick does not
            // count as a step.
            if (dx * dx + dz * dz > 0.0004D && !tiptoe(p)) {          // moving, and not tiptoeing
                BlockPos at = p.m_20183_();
                if (isWet(at)) {
                    this.shoesWet = SHOES;
                    if (this.squeakCool <= 0) {
                        // An 8-tick cooldown throttles the sound and splash. disturbed() below
                        // still runs on every wet step.
                        this.squeakCool = 8;
                        level.m_6263_(null, now.f_82479_, now.f_82480_, now.f_82481_,
                                ModSounds.get("janitor.wet_step"), SoundSource.HOSTILE,
                                1.0F, 0.9f + this.f_19796_.m_188501_() * 0.25f);
                        level.m_8767_(ParticleTypes.f_123769_, now.f_82479_, now.f_82480_ + 0.05,
                                now.f_82481_, 6, 0.2, 0.0, 0.2, 0.05);
                    }
                    disturbed(p);
                }
                // Wet shoes leave a print on each new block.
                if (this.shoesWet > 0 && at.m_121878_() != this.lastPrint) {
                    this.lastPrint = at.m_121878_();
                    this.prints.addLast(new Print(
                            new Vec3(now.f_82479_, Math.floor(now.f_82480_ + 0.01), now.f_82481_),
                            this.f_19797_ + PRINT_LIFE));
                    while (this.prints.size() > PRINT_MAX) this.prints.pollFirst();
                }
            }
        }
        this.lastFeet = now;
    }

    // ---------- disturbance ----------

    /**
     * The player stepped on the wet floor or hit it: a calm janitor notices them, a hunting one
     * updates where they are.
     */
    private void disturbed(ServerPlayer p) {
        int s = this.actorState();
        // Any calm state turns into NOTICE and drops the current pass, so mopping restarts fresh
        // afterwards.
        if (s == JanitorEntity.MOP || s == JanitorEntity.WRING || s == JanitorEntity.TIP) {
            this.m_21573_().m_26573_();
            this.goal = null;
            this.target = p.m_20182_();
            this.setActorState(JanitorEntity.NOTICE);
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject walked on the wet floor in After Hours. The whistling stopped.");
        } else if (s == JanitorEntity.CHASE || s == JanitorEntity.SEARCH) {
            this.target = p.m_20182_();
            this.lostTicks = 0;
            this.failedPaths = 0;
            // A disturbance during SEARCH resumes the chase. During NOTICE or CATCH it is ignored.
            if (s == JanitorEntity.SEARCH)
                this.setActorState(JanitorEntity.CHASE);
        }
    }

    // ---------- the states ----------

    private void wring(ServerLevel level) {
        this.m_21573_().m_26573_();
        // Drips from the wrung mop on two beats.
        if (this.stateTicks == 70 || this.stateTicks == 84) {
            Vec3 fwd = this.forward();
            Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            Vec3 b = this.m_20182_().m_82549_(right.m_82490_(0.72)).m_82549_(fwd.m_82490_(-0.05));
            level.m_8767_(ParticleTypes.f_123804_, b.f_82479_, this.m_20186_() + 0.85, b.f_82481_,
                    8, 0.15, 0.05, 0.15, 0.0);
            level.m_8767_(ParticleTypes.f_123769_, b.f_82479_, this.m_20186_() + 0.55, b.f_82481_,
                    6, 0.2, 0.02, 0.2, 0.02);
        }
        if (this.stateTicks >= WRING_LEN) this.setActorState(JanitorEntity.MOP);
    }

    private void notice(ServerPlayer p) {
        this.m_21573_().m_26573_();
        // For the first 12 ticks it holds still. A turn rate of 0 returns early in turnTo.
        turnTo(p.m_20182_(), this.stateTicks < 12 ? 0f : 2.5f);
        if (this.stateTicks >= NOTICE_LEN) {
            this.target = p.m_20182_();
            this.failedPaths = 0;
            this.lostTicks = 0;
            Notes.writeQuietly(p, LedgerData.of(p),
                    "The janitor came after them, behind his bucket.");
            this.setActorState(JanitorEntity.CHASE);
        }
    }

    private boolean perceives(ServerPlayer p) {
        if (p.m_5833_() || p.m_20145_()) return false;
        double d = this.m_20270_(p);
        // A sneaking player is only perceived within 8 blocks, anyone else within 20. Beyond that
        // it never perceives them, whatever the line of sight.
        if (d > 20 || (d > 8 && tiptoe(p))) return false;
        return hasClearLine(this.m_20182_().m_82520_(0, EYE, 0), p.m_146892_());
    }

    private void chase(ServerLevel level, ServerPlayer p) {
        // Perception runs every 4 ticks, so lostTicks grows by 4 each time. 320 means about 16
        // seconds without contact.
        if (this.f_19797_ % 4 == 0) {
            if (this.perceives(p)) {
                this.target = p.m_20182_();
                this.lostTicks = 0;
            } else {
                this.lostTicks += 4;
                // Follow the newest footprint.
                Print last = this.prints.peekLast();
                if (last != null) this.target = last.at();
            }
            // Drop the footprints it has reached.
            this.prints.removeIf(pr -> pr.at().m_82557_(this.m_20182_()) <
                    (double) 1.5f * 1.5f);
        }
        // A chase entered with no target falls back to the player's current position.
        if (this.target == null) this.target = p.m_20182_();
        turnTo(this.target, 10f);

        // It only lunges when it currently perceives the player within reach. A player who cannot
        // be caught ends the chase in a search instead.
        if (this.m_20270_(p) < CATCH_REACH && this.lostTicks == 0) {
            this.m_21573_().m_26573_();
            if (catchable(p)) this.setActorState(JanitorEntity.CATCH);
            else this.setActorState(JanitorEntity.SEARCH);
            return;
        }

        // It re-paths every 8 ticks or when navigation is done. Four failed attempts in a row give
        // up into SEARCH.
        if (this.stateTicks % 8 == 0 || this.m_21573_().m_26571_()) {
            if (this.m_21573_().m_26519_(this.target.f_82479_, this.target.f_82480_, this.target.f_82481_, RUSH)) {
                this.failedPaths = 0;
            } else if (++this.failedPaths >= 4) {
                this.m_21573_().m_26573_();
                this.setActorState(JanitorEntity.SEARCH);
                return;
            }
        }

        double hx = this.target.f_82479_ - this.m_20185_(), hz = this.target.f_82481_ - this.m_20189_();
        // It ends the chase when it stands on the last known spot with no contact and no prints
        // left, when the chase has run past 1000 ticks, or when contact has been lost for more
        // than 320 ticks.
        if ((hx * hx + hz * hz < 2.0 && this.lostTicks > 0 && this.prints.isEmpty())
                || this.stateTicks > 1000 || this.lostTicks > 320) {
            this.m_21573_().m_26573_();
            this.setActorState(JanitorEntity.SEARCH);
        }
    }

    /**
     * Stands where it lost the player; picks the chase up again if it perceives them close by,
     * otherwise goes back to mopping.
     */
    private void search(ServerPlayer p) {
        this.m_21573_().m_26573_();
        // Picking up a search again needs a closer bar, under 10 blocks, than the 20-block range
        // of perceives().
        if (this.f_19797_ % 4 == 0 && this.perceives(p) && this.m_20270_(p) < 10f && catchable(p)) {
            this.target = p.m_20182_();
            this.failedPaths = 0;
            this.lostTicks = 0;
            this.setActorState(JanitorEntity.CHASE);
            return;
        }
        if (this.stateTicks >= SEARCH_LEN) {
            // Wet shoes and prints are cleared so a new hunt does not follow an old trail.
            this.prints.clear();
            this.shoesWet = 0;
            this.goal = null;
            this.wait = 60;
            reorient((ServerLevel) this.m_9236_());
            this.setActorState(JanitorEntity.MOP);
        }
    }

    private void slam(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        // It tracks quickly until 4 ticks before the grab, then turns slowly, so a player can
        // sidestep the swing.
        turnTo(p.m_20182_(), this.stateTicks < CATCH_AT - 4 ? 12f : 2f);

        // A step or two into it.
        if (this.stateTicks >= CATCH_AT - 6 && this.stateTicks < CATCH_AT) {
            Vec3 to = p.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1);
            if (to.m_82556_() > 1.0E-4D) {
                to = to.m_82541_().m_82490_(0.10);
                this.m_20334_(to.f_82479_, this.m_20184_().f_82480_, to.f_82481_);
            }
        }

        if (this.stateTicks == CATCH_AT) {
            Vec3 fwd = this.forward();
            Vec3 m = this.m_20182_().m_82549_(fwd.m_82490_(1.9));
            level.m_8767_(ParticleTypes.f_123769_, m.f_82479_, this.m_20186_() + 0.10, m.f_82481_,
                    30, 0.5, 0.05, 0.5, 0.15);
            level.m_8767_(ParticleTypes.f_123804_, m.f_82479_, this.m_20186_() + 0.6, m.f_82481_,
                    10, 0.4, 0.3, 0.4, 0.0);

            // The catch is checked only on the grab tick. It needs the player within 3.2 blocks,
            // longer than the 2.4 that started the swing, not already in transfer, and in clear
            // line from its eyes.
            if (this.catchable(p) && this.m_20270_(p) < CATCH_HOLD && !Transfer.isTransferring(p)
                    && hasClearLine(this.m_20182_().m_82520_(0, EYE, 0), p.m_146892_())) {
                Notes.writeQuietly(p, LedgerData.of(p),
                        "Subject was mopped up in After Hours and put back where they started.");
                Jumpscare.caught(p, this);
                // After a catch it removes itself, and the removal hook puts back any snuffed
                // lights.
                this.m_146870_();
                return;
            }
        }

        // A miss goes straight back to chasing the player's current position.
        if (this.stateTicks >= CATCH_LEN) {
            this.failedPaths = 0;
            this.target = p.m_20182_();
            this.setActorState(JanitorEntity.CHASE);
        }
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    // ---------- movement ----------

    /**
     * Turning the body toward a spot, a heavy janitor's turn, not an insta-flip.
     */
    private void turnTo(Vec3 at, float maxDeg) {
        if (maxDeg <= 0f) return;
        faceTowards(at, maxDeg);
        // The head yaw is set to the body yaw so the head never turns apart from the body.
        this.f_20885_ = this.f_20883_;
    }

    // ---------- persistence ----------
    // Saves the aisle and the lights still to be put back.

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("AlongX", this.alongX);
        tag.m_128405_("Dir", this.dir);
        long[] at = new long[this.erased.size()];
        long[] back = new long[this.erased.size()];
        int i = 0;
        for (Map.Entry<Long, Long> e : this.erased.entrySet()) {
            at[i] = e.getKey();
            back[i++] = e.getValue();
        }
        tag.m_128388_("ErasedAt", at);
        tag.m_128388_("ErasedBack", back);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key defaults to the X axis. Any negative Dir loads as -1, anything else as 1.
        this.alongX = !tag.m_128441_("AlongX") || tag.m_128471_("AlongX");
        this.dir = tag.m_128451_("Dir") < 0 ? -1 : 1;
        long[] at = tag.m_128467_("ErasedAt");
        long[] back = tag.m_128467_("ErasedBack");
        this.erased.clear();
        // Positions and return times are paired by index. If the arrays differ in length, the
        // extras are dropped.
        for (int i = 0; i < Math.min(at.length, back.length); i++) this.erased.put(at[i], back[i]);
        // A hunt in progress comes back as a search; anything else goes back to mopping.
        int s = this.actorState();
        // Transient state is not saved: goal, wet tiles, prints and target all start empty. So
        // NOTICE, CHASE and CATCH resume as SEARCH, and WRING and TIP resume as MOP.
        if (s != JanitorEntity.MOP) this.setActorState(
                s == JanitorEntity.CHASE || s == JanitorEntity.CATCH || s == JanitorEntity.NOTICE
                        ? JanitorEntity.SEARCH : JanitorEntity.MOP);
    }
}
