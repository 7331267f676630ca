/*
 * A stair stalker tied to one owning player. trySpawn places it out of clear view ahead of where
 * the owner looks, and only when none of theirs is within 96 blocks. The server AI step runs a
 * small state machine: it crawls toward the player and, when close and in sight, either passes
 * them or, on a narrow flight where they do not crouch, rears, reaches and may catch them. After
 * passing it recedes and can later reappear ahead. The actor state drives both the tick handlers
 * and mainAnimation, while stateTicks, lastSeen, nextLoop and the smoothed player heading are
 * shared across them.
 */
package com.taltanex.entity.climber;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

public class ClimberEntity extends UsActor {

    /**
     * Actor states; each picks both the tick handler in m_8024_ and the animation in
     * mainAnimation. PASS_L and PASS_R differ only in the sign sideOf gives for the player.
     */
    public static final int CRAWL = 0;
    public static final int PASS_L = 1;
    public static final int PASS_R = 2;
    public static final int REAR = 3;
    public static final int REACH = 4;
    public static final int SETTLE = 5;

    //  Navigation speeds and distances.
    private static final double CREEP = .57;
    private static final double PASS = .62;
    private static final double RECEDE = .74;
    /**
     * meet() acts only within MEET flat blocks; CATCH is the flat reach used by inReach for the
     * grab.
     */
    private static final double MEET = 3.2;
    private static final double CATCH = 3.6;

    /**
     * Rearing lasts REAR_TICKS before the reach, the grab is tested once at STRIKE_TICK of the
     * reach, the reach ends at REACH_TICKS, and settling holds for SETTLE_TICKS.
     */
    private static final int REAR_TICKS = 62;
    private static final int STRIKE_TICK = 12;
    private static final int REACH_TICKS = 30;
    private static final int SETTLE_TICKS = 44;

    //  Vertical offsets to try in a column, nearest first, alternating
    //  up and down.
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6};

    /**
     * Smoothed horizontal heading of the player and their position at the previous sample, updated
     * every 10 ticks by trackHeading; havePos marks that a first sample exists.
     */
    private double headX, headZ;
    private double lastPX, lastPZ;
    private boolean havePos;
    private boolean moving;

    /**
     * passed means it has gone by the player and now recedes, with passedAt the tick that
     * happened. giveWay records a crouch during a rear so settling ends in a pass. struck limits
     * the grab test to once per reach.
     */
    private boolean passed;
    private int passedAt;
    private boolean giveWay;
    private boolean struck;
    /**
     * Saved with the entity, so the stood-aside note is written at most once per entity, even
     * across reloads.
     */
    private boolean wrote;
    /**
     * Tick the owner last had it in view, sampled every 10 ticks; read by the give-up and
     * jump-ahead checks.
     */
    private int lastSeen;
    private int rearCooldown;
    /**
     * Ticks until the next breath sound; the first comes after 80.
     */
    private int nextBreath = 80;
    //  Earliest tick at which it may jump ahead of the player again.
    private int nextLoop;
    /**
     * Retreat target while passed; null forces a new one on the next crawl tick.
     */
    @Nullable private BlockPos recedeTo;
    /**
     * Running average of vertical movement per tick, read only by mainAnimation.
     */
    private double climb;

    public ClimberEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Step height of one block, so stairs are walked rather than jumped.
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 40.0)
            .m_22268_(Attributes.f_22279_, 0.25)
            .m_22268_(Attributes.f_22277_, 48.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override protected void m_8099_() {
        // The only goal is floating; all movement comes from the server tick below.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override protected String animPrefix() { return "climber"; }

    @Override protected float maxBodyTurn() { return 5; }
    @Override protected float maxHeadTurn() { return 4; }
    @Override protected int headLagTicks() { return 5; }

    @Override protected double strideBlocksPerSecond() { return 1.2; }

    @Override
    protected RawAnimation mainAnimation(
            AnimationState<UsActor> state) {
        // REAR, REACH and SETTLE have fixed poses; every other state plays a movement loop whose
        // speed follows gaitSpeed(), or idle when not moving sideways.
        int s = actorState();
        switch (s) {
            case REAR:
                //  Rises once, then loops the reared pose.
                return thenLoop("rear", "reared");
            case REACH:
                return hold("reach");
            case SETTLE:
                return hold("settle");
            default:
                if (!movingHorizontally()) return loop("idle");
                state.getController().setAnimationSpeed(gaitSpeed());
                if (s == PASS_L) return loop("pass_left");
                if (s == PASS_R) return loop("pass_right");
                //  Pick the crawl by the smoothed vertical movement.
                if (climb > .02) return loop("crawl_up");
                if (climb < -.02) return loop("crawl_down");
                return loop("crawl");
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        //  Smoothed vertical speed, for the up and down crawl.
        double dy = m_20186_() - f_19855_;
        // Closes 5% of the gap each tick. For a steady rise of .2 per tick, climb goes .01, .0195,
        // .0285, so crawl_up starts on the third tick.
        climb += (dy - climb) * .05;
    }

    //  -- spawning -------------------------------------------------------

    public static int wanted() { return 1; }

    /**
     * Fails for a spectator owner, a level with no set generator, or an existing climber of theirs
     * within 96 blocks. The spawn lies 16 to 40 blocks out, within ±1.3 radians of the horizontal
     * look bearing, facing the player. nextLoop starts at 400, so it cannot jump ahead during its
     * first 400 ticks.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || Sets.generator(level) == null) return false;
        //  Only one per player nearby.
        if (!level.m_6443_(ClimberEntity.class,
                owner.m_20191_().m_82400_(96),
                c -> owner.m_20148_().equals(c.ownerId())).isEmpty()) return false;

        ClimberEntity climber = ModEntities.CLIMBER.get().m_20615_(level);
        if (climber == null) return false;
        Vec3 look = owner.m_20252_(1);
        // Bearing is atan2(z, x), matching spot(), which places points with cos for x and sin for
        // z.
        double facing = Math.atan2(look.f_82481_, look.f_82479_);
        BlockPos at = spot(level, owner, climber, facing, 1.3, 16, 40, 24);
        if (at == null) return false;
        Vec3 centre = Vec3.m_82539_(at);
        float toward = yawTo(centre, owner.m_20182_());
        climber.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_, toward, 0);
        climber.lockYaw(toward);
        climber.setOwner(owner);
        climber.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        climber.setActorState(CRAWL);
        climber.nextLoop = 400;
        level.m_7967_(climber);
        return true;
    }

    /**
     * A standable spot around the player along the given bearing, skipping
     * spots that are close, in view and in clear sight of the player.
     */
    @Nullable
    private static BlockPos spot(ServerLevel level, ServerPlayer p, ClimberEntity probe,
            double bearing, double spread, double dMin, double dMax, int tries) {
        RandomSource r = level.f_46441_;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1);
        for (int i = 0; i < tries; i++) {
            // nextDouble lies in [0,1), so the offset spans −spread..+spread; a spread of 1.3
            // covers about 149 degrees in all.
            double a = bearing + (r.m_188500_() - .5) * 2 * spread;
            double d = dMin + r.m_188500_() * (dMax - dMin);
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            // The column search starts at the player's foot level and reaches 10 blocks up or
            // down.
            BlockPos at = column(level, x, Mth.m_14107_(p.m_20186_()), z, 10);
            if (at == null) continue;
            Vec3 c = Vec3.m_82539_(at);
            Vec3 mid = c.m_82520_(0, .7, 0);
            double dist = eye.m_82554_(mid);
            // A cosine above .5 means within 60 degrees of the look direction.
            boolean inView = look.m_82526_(mid.m_82546_(eye).m_82541_()) > .5;
            boolean clear = probe.hasClearLine(eye, mid)
                    || probe.hasClearLine(eye, c.m_82520_(0, 1.4, 0));
            // Rejected only when all three hold, so a spot that is far, off to the side or hidden
            // is accepted; after the last try the method returns null.
            if (inView && clear && dist < 30) continue;
            return at;
        }
        return null;
    }

    /** Nearest standable position in the column, within the given reach. */
    @Nullable
    private static BlockPos column(ServerLevel level, int x, int y, int z, int reach) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The DY order makes the nearest level win, up before down at equal distance; reach trims
        // the table, for instance reach 5 skips ±6.
        for (int dy : DY) {
            if (Math.abs(dy) > reach) continue;
            m.m_122178_(x, y + dy, z);
            if (Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    //  -- the flight -----------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Everything below needs a server level, so nothing more runs on the client.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Removed when the owner is gone, is in another level or is more than 80 blocks away.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 80 * 80) {
            m_146870_();
            return;
        }
        SetGenerator g = Sets.generator(level);
        // Also removed with no set generator or once below the layout's fall limit.
        if (g == null || m_20186_() < g.layout.fallLimit()) { m_146870_(); return; }
        //  Gives up after going unseen for too long.
        int unseen = f_19797_ - lastSeen;
        // Limits are 4800 unseen ticks at any age, or just 200 once the entity is older than 12000
        // ticks.
        if (unseen > 240 * 20 || (f_19797_ > 600 * 20 && unseen > 200)) {
            m_146870_();
            return;
        }

        // Heading and sight are sampled every 10 ticks, so lastSeen moves in steps of 10 and
        // trackHeading's threshold applies to 10 ticks of walking.
        if (f_19797_ % 10 == 0) {
            trackHeading(p);
            if (seenBy(p, 48, .55)) lastSeen = f_19797_;
        }
        if (rearCooldown > 0) rearCooldown--;
        if (--nextBreath <= 0) {
            // Breaths come 140 to 299 ticks apart and are played only when the owner is within 18
            // blocks.
            nextBreath = 140 + f_19796_.m_188503_(160);
            if (m_20280_(p) < 18 * 18) {
                level.m_6263_(null, m_20185_(), m_20186_() + .8, m_20189_(),
                    ModSounds.get("climber.breath"), SoundSource.HOSTILE,
                    .8f, .92f + f_19796_.m_188501_() * .12f);
            }
        }

        switch (actorState()) {
            case PASS_L, PASS_R -> passTick(level, p);
            case REAR -> rearTick(level, p);
            case REACH -> reachTick(level, p);
            case SETTLE -> settleTick(level, p);
            // CRAWL and any other unlisted state run crawlTick.
            default -> crawlTick(level, p);
        }
    }

    /** Smoothed direction the player is walking in. */
    private void trackHeading(ServerPlayer p) {
        // The first call only records a position. Later, a step under .2 blocks counts as standing
        // still and leaves the heading unchanged, so it keeps the last walking direction.
        if (havePos) {
            double dx = p.m_20185_() - lastPX, dz = p.m_20189_() - lastPZ;
            moving = dx * dx + dz * dz > .2 * .2;
            if (moving) {
                // Each moving sample blends 40% of the new step into the heading.
                headX = headX * .6 + dx * .4;
                headZ = headZ * .6 + dz * .4;
            }
        }
        lastPX = p.m_20185_();
        lastPZ = p.m_20189_();
        havePos = true;
    }

    private void crawlTick(ServerLevel level, ServerPlayer p) {
        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double dy = p.m_20186_() - m_20186_();

        //  Once passed, it comes back when the player walks toward it again.
        if (passed && f_19797_ - passedAt > 60 && moving) {
            double hl = Math.sqrt(headX * headX + headZ * headZ);
            if (hl > .001 && flat > .001) {
                // Cosine between the player's heading and the direction from the player to it.
                // Above .6 (about 53 degrees) counts as walking toward it, checked only from 60
                // ticks after the pass.
                double toward = (headX * -dx + headZ * -dz) / (hl * flat);
                if (toward > .6) {
                    passed = false;
                    recedeTo = null; /* it is in front of you again */
                }
            }
        }
        if (!passed) {
            // meet() is tried within 5.7 flat and 4 vertical blocks; otherwise the path to the
            // player is renewed every 15 ticks or when the last one ends.
            if (flat < 5.7 && Math.abs(dy) < 4 && meet(level, p, flat, dy)) return;
            if (stateTicks % 15 == 0 || m_21573_().m_26571_()) {
                m_21573_().m_26519_(p.m_20185_(), p.m_20186_(), p.m_20189_(), CREEP);
            }
        } else {
            //  Unseen and far off, it jumps ahead of the player again;
            //  otherwise it keeps moving away.
            if (f_19797_ % 20 == 0 && flat > 20 && f_19797_ - lastSeen > 60
                    && f_19797_ >= nextLoop && goRoundAgain(level, p)) return;
            // A new retreat target every 40 ticks, or when there is none or navigation finished.
            // awayFrom may fail, leaving recedeTo null so the next tick retries.
            if (recedeTo == null || stateTicks % 40 == 0
                    || m_21573_().m_26571_()) {
                recedeTo = awayFrom(level, p);
                if (recedeTo != null) {
                    m_21573_().m_26519_(recedeTo.m_123341_() + .5, recedeTo.m_123342_(),
                            recedeTo.m_123343_() + .5, RECEDE);
                }
            }
        }
    }

    /** A standable spot 7 to 13 blocks further away from the player. */
    @Nullable
    private BlockPos awayFrom(ServerLevel level, ServerPlayer p) {
        // The bearing runs from the player through it, varied by ±.8 radians, and the distance is
        // measured from its own position. The search looks within 6 of its own feet and gives up
        // after six tries. It returns null when it stands on the player's exact x and z.
        double ax = m_20185_() - p.m_20185_(), az = m_20189_() - p.m_20189_();
        double l = Math.sqrt(ax * ax + az * az);
        if (l < .001) return null;
        ax /= l;
        az /= l;
        for (int i = 0; i < 6; i++) {
            double a = Math.atan2(az, ax) + (f_19796_.m_188500_() - .5) * 1.6;
            double d = 7 + f_19796_.m_188500_() * 6;
            int x = Mth.m_14107_(m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(m_20189_() + Math.sin(a) * d);
            BlockPos at = column(level, x, Mth.m_14107_(m_20186_()), z, 6);
            if (at != null) return at;
        }
        return null;
    }

    /**
     * Moves ahead of the player along their heading to meet them again.
     */
    private boolean goRoundAgain(ServerLevel level, ServerPlayer p) {
        // Uses the smoothed heading, or the player's look if they have not walked yet. The new
        // spot is 22 to 36 blocks ahead within ±.9 radians and obeys spot()'s sight rule. It then
        // faces the player, resets to an approaching crawl and blocks the next jump for 300 to 599
        // ticks.
        double hl = Math.sqrt(headX * headX + headZ * headZ);
        double bearing;
        if (hl > .001) {
            bearing = Math.atan2(headZ, headX);
        } else {
            Vec3 look = p.m_20252_(1);
            bearing = Math.atan2(look.f_82481_, look.f_82479_);
        }
        BlockPos at = spot(level, p, this, bearing, .9, 22, 36, 10);
        if (at == null) return false;
        Vec3 c = Vec3.m_82539_(at);
        // Clears the old path so it does not carry over to the new position.
        m_21573_().m_26573_();
        float toward = yawTo(c, p.m_20182_());
        m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, toward, 0);
        lockYaw(toward);
        passed = false;
        recedeTo = null;
        nextLoop = f_19797_ + 300 + f_19796_.m_188503_(300);
        setActorState(CRAWL);
        return true;
    }

    /**
     * Decides between rearing up and passing once close and in sight.
     * Returns true if it did either.
     */
    private boolean meet(ServerLevel level, ServerPlayer p, double flat, double dy) {
        // Needs a clear line eye to eye. Crouching counts as giving way. Past the first check it
        // always returns true: a rear when the flight is narrow, the cooldown is over and the
        // player is neither creative nor spectator; otherwise a pass, noting first if the player
        // gave way.
        if (flat > MEET || !hasClearLine(m_146892_(), p.m_146892_())) return false;
        boolean aside = p.m_6144_() || p.m_6047_();
        //  On a narrow flight a player who does not give way makes it rear.
        if (narrow(level, p.m_20183_()) && !aside && rearCooldown <= 0
                && !p.m_7500_() && !p.m_5833_()) {
            startRear(level, p);
            return true;
        }
        if (aside) stoodAside(p);
        startPass(level, p);
        return true;
    }

    /** One block or two of flight, not a landing. */
    private static boolean narrow(ServerLevel level, BlockPos feet) {
        // The player's own block or the one below must be floor, else the spot is not narrow.
        BlockPos at = feet;
        if (!floor(level, at)) {
            at = feet.m_7495_();
            if (!floor(level, at)) return false;
        }
        // Only the narrower axis counts: a flight two wide is narrow however long it runs, while a
        // 3 by 3 landing gives 3 both ways and is not.
        int across = run(level, at, Direction.EAST);
        int along = run(level, at, Direction.SOUTH);
        return Math.min(across, along) <= 2;
    }

    /** Width of walkable floor along an axis, up to three blocks each way. */
    private static int run(ServerLevel level, BlockPos at, Direction d) {
        // Starts at 1 for the block itself and stops each way at the first gap, so results run
        // from 1 to 7.
        int n = 1;
        for (int s = 1; s <= 3; s++) {
            if (!floor(level, at.m_5484_(d, s))) break;
            n++;
        }
        for (int s = 1; s <= 3; s++) {
            if (!floor(level, at.m_5484_(d, -s))) break;
            n++;
        }
        return n;
    }

    private static boolean floor(ServerLevel level, BlockPos p) {
        if (!level.m_46749_(p)) return false;
        BlockState below =
                level.m_8055_(p.m_7495_());
        // Floor means loaded, a sturdy top face on the block beneath, and no collision shape in
        // the block itself.
        return below.m_60783_(level, p.m_7495_(), Direction.UP)
                && level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    //  -- passing -------------------------------------------------------

    private void startPass(ServerLevel level, ServerPlayer p) {
        // The creak plays once at the start and the pass target is set at once.
        setActorState(sideOf(p) > 0 ? PASS_L : PASS_R);
        level.m_6263_(null, m_20185_(), m_20186_() + .8, m_20189_(),
            ModSounds.get("climber.creak"), SoundSource.HOSTILE,
            .9f, .9f + f_19796_.m_188501_() * .15f);
        passTarget(level, p);
    }

    /**
     * Heads for a spot six blocks past the player, or three if there is
     * no footing that far.
     */
    private void passTarget(ServerLevel level, ServerPlayer p) {
        // The target lies on the line from it through the player, 6 blocks beyond; with the player
        // 2 blocks east of it, the target is 6 blocks east of the player. The .001 floor avoids
        // dividing by zero when they overlap.
        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        double l = Math.max(.001, Math.sqrt(dx * dx + dz * dz));
        double tx = p.m_20185_() + dx / l * 6;
        double tz = p.m_20189_() + dz / l * 6;
        BlockPos at = column(level, Mth.m_14107_(tx), Mth.m_14107_(p.m_20186_()),
                Mth.m_14107_(tz), 5);
        if (at == null) {
            at = column(level, Mth.m_14107_(p.m_20185_() + dx / l * 3),
                    Mth.m_14107_(p.m_20186_()),
                    Mth.m_14107_(p.m_20189_() + dz / l * 3), 5);
        }
        // If neither column is standable, navigation keeps its current path.
        if (at != null) {
            m_21573_().m_26519_(at.m_123341_() + .5, at.m_123342_(),
                at.m_123343_() + .5, PASS);
        }
    }

    private void passTick(ServerLevel level, ServerPlayer p) {
        //  Keep the pass animation on the side the player is on.
        if (stateTicks % 10 == 0) {
            int s = sideOf(p) > 0 ? PASS_L : PASS_R;
            if (s != actorState()) {
                // Restoring stateTicks keeps the 240-tick limit and the 10-tick checks counting
                // from the start of the pass.
                int keep = stateTicks;
                setActorState(s);
                stateTicks = keep;
            }
        }
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        Vec3 to = p.m_20182_().m_82546_(m_20182_());
        // Behind means the player is on the back half of its facing.
        boolean behind = fwd.f_82479_ * to.f_82479_ + fwd.f_82481_ * to.f_82481_ < 0;
        double flat = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        //  Done once the player is well behind it, or after a time limit.
        if ((behind && flat > 4) || stateTicks > 240) {
            // passed makes crawlTick recede instead of approaching.
            passed = true;
            passedAt = f_19797_;
            recedeTo = null;
            setActorState(CRAWL);
            return;
        }
        // Re-targets when the path ends before the player is left behind.
        if (m_21573_().m_26571_()) passTarget(level, p);
    }

    private int sideOf(ServerPlayer p) {
        double radians = Math.toRadians(m_146908_());
        double lx = Math.cos(radians), lz = Math.sin(radians);
        // Projects the offset to the player onto (cos yaw, sin yaw), which is perpendicular to its
        // facing; a positive value gives 1, zero or negative gives -1.
        double s = (p.m_20185_() - m_20185_()) * lx + (p.m_20189_() - m_20189_()) * lz;
        return s > 0 ? 1 : -1;
    }

    //  -- giving way ----------------------------------------------------

    private void stoodAside(ServerPlayer p) {
        if (wrote) return;
        wrote = true;
        Notes.writeQuietly(p, LedgerData.of(p), "Subject stood aside on the stairs. It went by.");
    }

    //  -- rearing back ---------------------------------------------------

    private void startRear(ServerLevel level, ServerPlayer p) {
        // Clears giveWay and struck, so each rear cycle starts afresh.
        m_21573_().m_26573_();
        giveWay = false;
        struck = false;
        setActorState(REAR);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(),
            ModSounds.get("climber.rear"), SoundSource.HOSTILE, 1.3f, 1f);
    }

    private void rearTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        faceTowards(p.m_20182_(), 2.5f);
        // Head yaw is pinned to body yaw while rearing.
        f_20885_ = f_20883_;
        //  Giving way while it rears ends it and lets it pass.
        if (p.m_6144_() || p.m_6047_()) {
            giveWay = true;
            stoodAside(p);
            setActorState(SETTLE);
            return;
        }
        //  Break off if the player moves away or cannot be caught.
        if (stateTicks % 5 == 0 && (m_20280_(p) > 81 || p.m_7500_() || p.m_5833_())) {
            setActorState(SETTLE);
            return;
        }

        // Without a crouch or break-off, the reach follows after REAR_TICKS.
        if (stateTicks >= REAR_TICKS) setActorState(REACH);
    }

    private void reachTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        // Tested once; after a catch it returns before any state change, and a miss settles at
        // REACH_TICKS.
        if (!struck && stateTicks >= STRIKE_TICK) {
            struck = true;
            if (inReach(p)) { caught(level, p); return; }
        }
        if (stateTicks >= REACH_TICKS) setActorState(SETTLE);
    }

    private boolean inReach(ServerPlayer p) {
        // Needs a living player, neither creative nor spectator, within 3.6 flat blocks and
        // between 2.5 below and 3 above.
        if (p.m_7500_() || p.m_5833_() || !p.m_6084_()) return false;
        double dx = p.m_20185_() - m_20185_(), dz = p.m_20189_() - m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double dy = p.m_20186_() - m_20186_();
        if (flat > CATCH || dy < -2.5 || dy > 3) return false;
        //  Only reaches in front of itself.
        Vec3 fwd = Vec3.m_82498_(0, m_146908_());
        // Beyond 0.8 blocks the player must lie within about 78 degrees of its facing (cosine .2);
        // very close, any direction counts.
        if (flat > .8 && (fwd.f_82479_ * dx + fwd.f_82481_ * dz) / flat < .2) return false;
        return hasClearLine(m_20182_().m_82520_(0, 1.6, 0), p.m_146892_())
            || hasClearLine(m_20182_().m_82520_(0, 1.6, 0), p.m_20182_().m_82520_(0, .9, 0));
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        // Sound, particles, a note and the jumpscare all follow a single successful grab.
        level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
            ModSounds.get("climber.grab"), SoundSource.HOSTILE, 1.4f, 1f);
        level.m_8767_(ParticleTypes.f_123783_, p.m_20185_(),
            p.m_20186_() + 1, p.m_20189_(), 40, .4, .6, .4, .02);
        Notes.writeQuietly(p, LedgerData.of(p),
                "Subject met the Climber on a narrow flight and did not give way.");
        Jumpscare.caught(p, this);
    }

    private void settleTick(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        if (stateTicks < SETTLE_TICKS) return;
        // Cooldown is 200 ticks after the player gave way and 160 otherwise, and meet() will not
        // rear again until it ends.
        rearCooldown = giveWay ? 200 : 160;
        // Giving way leads into a pass; a missed reach or a break-off goes back to crawling.
        if (giveWay) {
            giveWay = false;
            startPass(level, p);
        } else {
            setActorState(CRAWL);
        }
    }

    //  -- immunity, contact, save ----------------------------------------

    /**
     * Takes only damage that bypasses invulnerability. A close hit from
     * its owner while crawling or passing makes it rear.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Any other damage returns false, so it is never hurt.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(ownerId())
                && m_9236_() instanceof ServerLevel sl) {
            // An owner hit within 6 blocks, while crawling or passing and not in creative, starts
            // a rear without checking the cooldown.
            if (!sp.m_7500_() && (actorState() == CRAWL || actorState() == PASS_L
                    || actorState() == PASS_R) && m_20280_(sp) < 6 * 6) {
                startRear(sl, sp);
            }
        }
        return false;
    }

    /**
     * Pushes are ignored both ways.
     */
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity e) { }
    @Override protected void m_7324_(Entity e) { }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Yaw in degrees from one point to another: atan2(dz, dx) in degrees minus 90, so a target
        // due +Z gives 90 − 90 = 0.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only passed and wrote persist.
        super.m_7380_(tag);
        tag.m_128379_("Passed", passed);
        tag.m_128379_("Wrote", wrote);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Loading always restarts in CRAWL and resets lastSeen to 0, so a climber saved mid-rear
        // crawls again.
        super.m_7378_(tag);
        passed = tag.m_128471_("Passed");
        wrote = tag.m_128471_("Wrote");
        setActorState(CRAWL);
        lastSeen = 0;
    }
}
