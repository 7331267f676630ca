package com.taltanex.entity.hall_monitor;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The hall monitor. Patrols corridors slowly, follows the player and takes
 * notes. When he notices the player running he blows a whistle and gives
 * chase; if he catches them, they are sent back.
 */
public class HallMonitorEntity extends UsActor {

    public static final int PATROL = 0;
    public static final int PAUSE = 1;
    public static final int FOLLOW = 2;
    public static final int WATCH = 3;
    public static final int WHISTLE = 4;
    public static final int CHASE = 5;
    public static final int CATCH = 6;
    public static final int WRITE_UP = 7;
    /** Walking the player down after the whistle while they are no longer running. */
    public static final int HURRY = 8;

    /** Navigation speeds per state. */
    private static final double PATROL_SPEED = 0.56;
    private static final double FOLLOW_SPEED = 1.06;
    private static final double CLOSE_SPEED = 1.16;
    private static final double CHASE_SPEED = 1.31;
    private static final double HURRY_SPEED = 0.97;
    /** Head height for sight lines and sound positions. */
    private static final double HEAD = 3.3;
    private static final double HEAR_RUN = 16.0;
    private static final double SEE_RUN = 32.0;
    private static final int WHISTLE_LEN = 40;
    private static final int BLAST_AT = 21;
    private static final int CALM_AFTER = 60;
    private static final int CAUGHT_WITHIN = 30;
    private static final double CATCH_REACH = 2.1;
    private static final double CATCH_HOLD = 3.2;
    private static final int CATCH_LEN = 12;
    private static final int WRITE_UP_LEN = 120;
    /** Longest follow, in ticks. */
    private static final int FOLLOW_MAX = 1200;
    private static final int FOLLOW_REST = 400;
    private static final double FOLLOW_NEAR = 2.8;
    private static final double FOLLOW_FAR = 3.6;

    public static int wanted() { return 1; }

    /** Patrol heading; also keeps him from turning straight back. */
    @Nullable private Direction heading;
    private int pauseFor = 40;
    private int followRest = 100;

    private int followTicks;
    private int lostTicks;
    private int failedPaths;
    private int stillTicks;
    private int unseen;
    /**
     * Starts far in the past so that checks such as f_19797_ - lastRan < 10 are false before the
     * player has ever run.
     */
    private int lastRan = -10_000;
    private int nextBlast;
    private int nextScratch;
    private int catchIn = -1;

    /** The player's last five positions, one per tick, used to estimate their speed. */
    private final double[] trailX = new double[5];
    private final double[] trailZ = new double[5];
    private int trailN;

    private double walked;
    /**
     * NaN marks "no previous position", so the first footsteps call counts zero distance instead
     * of a jump from the origin.
     */
    private double lastX = Double.NaN;
    private double lastZ;

    private boolean noted;

    public HallMonitorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
            .m_22268_(Attributes.f_22276_, 200.0D)
            .m_22268_(Attributes.f_22279_, 0.25D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() { return "hall_monitor"; }

    @Override
    protected float maxBodyTurn() {
        return switch (actorState()) {
            case CHASE, CATCH -> 12.0F;
            case FOLLOW, HURRY -> 6.0F;
            case WHISTLE -> 9.0F;
            default -> 2.5F;
        };
    }

    @Override
    protected double strideBlocksPerSecond() {
        return switch (actorState()) {
            case PATROL -> 1.11D;
            case FOLLOW, HURRY -> 3.75D;
            case CHASE -> 6.18D;
            default -> 0.0D;
        };
    }

    /** Render distance. */
    @Override
    protected double renderReach() { return 80.0D; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case CHASE -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("run");
            }
            case FOLLOW, HURRY -> {
                if (!movingHorizontally()) yield loop("watch");
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("follow");
            }
            case WHISTLE -> hold("whistle");
            case CATCH -> hold("catch");
            case WRITE_UP -> loop("write_up");
            case WATCH -> loop("watch");
            case PATROL -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("walk");
            }
            default -> loop("idle");
        };
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Only damage tagged by DamageTypeTags.f_268738_ can hurt him; any other source is
        // ignored. The super check still applies to tagged damage.
        return !source.m_269533_(DamageTypeTags.f_268738_) || super.m_6673_(source);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * Spawn one in a corridor around the player, out of view, with room to walk.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // Spawns only when no living hall monitor is within 48 blocks of the owner.
        if (!level.m_6443_(HallMonitorEntity.class,
            owner.m_20191_().m_82400_(48.0D), e -> e.m_6084_()).isEmpty()) return false;

        BlockPos best = null;
        Direction bestDir = null;
        int bestScore = -1;
        for (int i = 0; i < 16; i++) {
            double a = r.m_188500_() * Math.PI * 2.0D;
            double d = 16.0D + r.m_188500_() * 24.0D;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos at = floorNear(level, x, owner.m_146904_(), z);
            if (at == null || inView(level, owner, at)) continue;

            Direction along = null;
            int run = 0;
            int corridors = 0;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Counts at most 8 open cells in each horizontal direction. A direction counts as
                // a corridor arm at 3 or more cells.
                int k = openRun(level, at, dir, 8);
                if (k >= 3) corridors++;
                if (k > run) { run = k; along = dir; }
            }
            // A corridor, not a room: two open directions and somewhere to walk.
            if (corridors < 2 || run < 5) continue;
            // The random 0 to 4 breaks ties between similar spots so the pick does not always land
            // on the same one.
            int score = run * 2 + corridors * 3 + r.m_188503_(5);
            if (score > bestScore) { best = at; bestDir = along; bestScore = score; }
        }
        if (best == null) return false;

        HallMonitorEntity m = ModEntities.HALL_MONITOR.get().m_20615_(level);
        if (m == null) return false;
        m.m_7678_(best.m_123341_() + 0.5D, best.m_123342_(), best.m_123343_() + 0.5D, 0.0F, 0.0F);
        m.lockYaw(bestDir.m_122435_());
        m.setOwner(owner);
        m.heading = bestDir;
        m.m_6518_(level, level.m_6436_(best), MobSpawnType.EVENT, null, null);
        m.setActorState(PAUSE);
        m.pauseFor = 20 + r.m_188503_(60);
        level.m_7967_(m);
        return true;
    }

    /** A standable floor near (x,y,z), searched a few blocks up and down, with headroom above. */
    @Nullable
    private static BlockPos floorNear(ServerLevel level, int x, int y, int z) {
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 5, -5}) {
            BlockPos at = new BlockPos(x, y + dy, z);
            // Needs the floor cell to be standable and clear space at +2 and +3, because the
            // figure is taller than a player.
            if (Transfer.standable(level, at) && clear(level, at.m_6630_(2)) && clear(level, at.m_6630_(3))) return at;
        }
        return null;
    }

    /** Would {@code p} see a figure standing at {@code at}, being in front of them or close by? */
    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5D, at.m_123342_() + 1.8D, at.m_123343_() + 0.5D);
        Vec3 top = mid.m_82520_(0.0D, 1.5D, 0.0D);
        boolean seen = clearLine(level, p, eye, mid) || clearLine(level, p, eye, top);
        if (!seen) return false;
        // The spot counts as seen if it is in a clear line and either within 24 blocks or not well
        // behind the look direction (dot product above -0.3).
        return p.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_()) > -0.3D
            || eye.m_82554_(mid) < 24.0D;
    }

    private static boolean clearLine(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** How many consecutive open cells (four tall, with a floor) lie from {@code from} along {@code d}. */
    private static int openRun(ServerLevel level, BlockPos from, Direction d, int max) {
        for (int k = 1; k <= max; k++) {
            BlockPos q = from.m_5484_(d, k);
            // The run stops at an unloaded cell, at any blocked cell of the four-tall column, or
            // where there is no floor below (the block below is clear).
            if (!level.m_46749_(q) || !clear(level, q) || !clear(level, q.m_7494_())
                || !clear(level, q.m_6630_(2)) || !clear(level, q.m_6630_(3))
                || clear(level, q.m_7495_())) return k - 1;
        }
        return max;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // The distance check compares squared distance against 96 squared, so no square root is
        // taken.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 96.0D * 96.0D) {
            // Owner elsewhere or too far: remove. A missing owner gets a short grace period after spawning.
            if (p != null || f_19797_ > 40) m_146870_();
            return;
        }
        trackFeet(p);

        int s = actorState();
        // Only an idle monitor may despawn when left unseen.
        boolean calm = s == PATROL || s == PAUSE;
        if (f_19797_ % 20 == 0) {
            // Unseen time is counted in steps of 20 ticks because this only runs once a second.
            unseen = seenBy(p, 64.0D, 0.5D) ? 0 : unseen + 20;
            // He despawns after 4800 unseen ticks. Once he has lived past 24000 ticks, 400 unseen
            // ticks are enough.
            if (calm && (unseen > 4800 || (f_19797_ > 24000 && unseen > 400))) {
                m_146870_();
                return;
            }
        }
        if (followRest > 0) followRest--;

        footsteps(level, s);

        // A running player within earshot or sight sets off the whistle.
        if (s != WHISTLE && s != CHASE && s != CATCH && s != HURRY
            && running(p) && f_19797_ % 2 == 0 && catchable(p) && noticesRunning(p)) {
            whistle(level);
            return;
        }

        switch (s) {
            case PATROL -> patrol(level, p);
            case PAUSE -> pause(level, p);
            case FOLLOW -> follow(level, p);
            case WATCH -> watch(level, p);
            case WHISTLE -> blow(level, p);
            case CHASE, HURRY -> chase(level, p);
            case CATCH -> caught(level, p);
            case WRITE_UP -> writeUp(level, p);
            default -> setActorState(PAUSE);
        }
    }

    // ----- Feet and eyes ------------------------------------------------

    private void trackFeet(ServerPlayer p) {
        // trailN only grows; the modulo picks the ring slot, and subjectSpeed uses trailN < 5 to
        // tell when the ring is first full.
        int i = trailN++ % 5;
        trailX[i] = p.m_20185_();
        trailZ[i] = p.m_20189_();
        if (running(p)) lastRan = f_19797_;
    }

    /** Blocks/s, straight out of the ring. Zero until the ring has five samples. */
    private double subjectSpeed() {
        // The ring holds five samples one tick apart, so the oldest slot (trailN % 5) is four
        // ticks behind the newest. The distance over four ticks times 5 gives blocks per second:
        // 1.4 blocks over four ticks reads as 7.0 blocks/s, but the true rate at 20 ticks/s is 1.4
        // × 5 = 7.0 only by coincidence of 20/4 = 5.
        if (trailN < 5) return 0.0D;
        int now = (trailN - 1) % 5;
        int then = trailN % 5;
        double dx = trailX[now] - trailX[then];
        double dz = trailZ[now] - trailZ[then];
        return Math.sqrt(dx * dx + dz * dz) * 5.0D;
    }

    /** Sprinting on foot, fast enough to count as running. */
    private boolean running(ServerPlayer p) {
        return p.m_20142_() && !p.m_20159_() && !p.m_21255_()
            && !p.m_6069_() && !p.m_5833_() && subjectSpeed() > 3.5D;
    }

    /** Close enough to hear, or further off but in clear sight. */
    private boolean noticesRunning(ServerPlayer p) {
        double d = m_20270_(p);
        if (d < HEAR_RUN) return true;
        return d < SEE_RUN && !p.m_20145_() && hasClearLine(m_20182_().m_82520_(0.0D, HEAD, 0.0D), p.m_146892_());
    }

    /** Within {@code max}, visible, and with a clear line from his head. */
    private boolean sees(ServerPlayer p, double max) {
        return m_20270_(p) < max && !p.m_20145_()
            && hasClearLine(m_20182_().m_82520_(0.0D, HEAD, 0.0D), p.m_146892_());
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    /** Walk the chosen heading until the path ends, then pause. */
    private void patrol(ServerLevel level, ServerPlayer p) {
        if (wantsToFollow(p)) { beginFollow(p); return; }
        if (m_21573_().m_26571_() || stateTicks > 500) {
            m_21573_().m_26573_();
            setActorState(PAUSE);
            pauseFor = 60 + f_19796_.m_188503_(120);
        }
    }

    /** Stand still with a clipboard, then decide which way the corridor goes. */
    private void pause(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        if (wantsToFollow(p)) { beginFollow(p); return; }
        if (stateTicks < pauseFor) return;

        Direction d = chooseHeading(level);
        // With no open way, he waits another 100 ticks before looking again.
        if (d == null) { pauseFor = stateTicks + 100; return; }
        // Turn to see the way before walking it.
        if (!turnTo(Vec3.m_82539_(m_20183_()).m_82520_(d.m_122429_() * 8, 0.0D, d.m_122431_() * 8), 3.0F)) return;

        int run = openRun(level, m_20183_(), d, 16);
        // He walks 5 to 14 blocks, but never past the open run in that direction.
        int go = Math.min(run, 5 + f_19796_.m_188503_(10));
        BlockPos to = m_20183_().m_5484_(d, go);
        if (go < 2 || !m_21573_().m_26519_(to.m_123341_() + 0.5D, to.m_123342_(), to.m_123343_() + 0.5D, PATROL_SPEED)) {
            // Hemmed in: try the other way next time.
            heading = d.m_122424_();
            pauseFor = stateTicks + 40;
            return;
        }
        heading = d;
        setActorState(PATROL);
    }

    /** An open direction: never straight back if there is a choice, mostly straight on. */
    @Nullable
    private Direction chooseHeading(ServerLevel level) {
        List<Direction> open = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (openRun(level, m_20183_(), d, 6) >= 4) open.add(d);
        }
        if (open.isEmpty()) return null;
        // Removing the reverse only when more than one way is open means a dead end can still turn
        // him around.
        if (heading != null && open.size() > 1) open.remove(heading.m_122424_());
        // Mostly he carries on down his own aisle.
        if (heading != null && open.contains(heading) && f_19796_.m_188503_(3) != 0) return heading;
        return open.get(f_19796_.m_188503_(open.size()));
    }

    private boolean wantsToFollow(ServerPlayer p) {
        // Checked only every tenth tick; the distance test comes before the sight line.
        return followRest <= 0 && !p.m_5833_() && f_19797_ % 10 == 0
            && m_20270_(p) < 12.0D && sees(p, 12.0D);
    }

    private void beginFollow(ServerPlayer p) {
        followTicks = 0;
        lostTicks = 0;
        failedPaths = 0;
        stillTicks = 0;
        nextScratch = 20 + f_19796_.m_188503_(40);
        setActorState(FOLLOW);
        // The first follow goes on the record.
        if (!noted) {
            noted = true;
            Notes.writeQuietly(p, LedgerData.of(p), "Walked the corridor. It walked behind subject the whole way, writing.");
        }
    }

    /** Walk behind the player, keeping a short distance. */
    private void follow(ServerLevel level, ServerPlayer p) {
        followTicks++;
        double d = m_20270_(p);
        turnTo(p.m_20182_(), 6.0F);

        // Path requests are renewed only every 8 ticks. He closes at CLOSE_SPEED beyond 6 blocks
        // and stops inside FOLLOW_NEAR, which leaves a band from 2.8 to 3.6 blocks with no change.
        if (stateTicks % 8 == 0) {
            if (d > FOLLOW_FAR) {
                if (m_21573_().m_5624_(p, d > 6.0D ? CLOSE_SPEED : FOLLOW_SPEED)) failedPaths = 0;
                else failedPaths++;
            } else if (d < FOLLOW_NEAR) {
                m_21573_().m_26573_();
            }
        }

        scratch(level);

        // More than 30 ticks in a row below 0.4 blocks/s at close range turns the follow into a
        // watch.
        stillTicks = subjectSpeed() < 0.4D ? stillTicks + 1 : 0;
        if (stillTicks > 30 && d < 4.5D) {
            // The player stands still: stop and watch them.
            m_21573_().m_26573_();
            setActorState(WATCH);
            return;
        }
        if (f_19797_ % 5 == 0) lostTicks = sees(p, 28.0D) ? 0 : lostTicks + 5;

        if (followTicks > FOLLOW_MAX || lostTicks > 100 || failedPaths > 5 || d > 26.0D || p.m_5833_()) {
            // Follow rest is 400 to 799 ticks. During it wantsToFollow stays false.
            giveUp(FOLLOW_REST + f_19796_.m_188503_(400));
        }
    }

    private void watch(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        followTicks++;
        turnTo(p.m_20182_(), 2.5F);
        if (m_20270_(p) > 4.6D || subjectSpeed() > 1.0D) {
            setActorState(FOLLOW);
            return;
        }
        // WATCH keeps adding to followTicks and gets 600 more ticks than FOLLOW_MAX before he
        // gives up.
        if (followTicks > FOLLOW_MAX + 600 || p.m_5833_()) giveUp(FOLLOW_REST);
    }

    private void giveUp(int rest) {
        m_21573_().m_26573_();
        followRest = rest;
        pauseFor = 80 + f_19796_.m_188503_(80);
        setActorState(PAUSE);
    }

    private void whistle(ServerLevel level) {
        m_21573_().m_26573_();
        failedPaths = 0;
        lostTicks = 0;
        setActorState(WHISTLE);
    }

    private void blow(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 9.0F);
        // The whistle sound plays once, on tick BLAST_AT of the WHISTLE_LEN tick windup.
        if (stateTicks == BLAST_AT) {
            level.m_6263_(null, m_20185_(), m_20186_() + HEAD, m_20189_(), ModSounds.get("hall_monitor.whistle"),
                SoundSource.HOSTILE, 4.0F, 0.98F + f_19796_.m_188501_() * 0.04F);
        }
        if (stateTicks >= WHISTLE_LEN) {
            nextBlast = 24 + f_19796_.m_188503_(16);
            // If the player ran within the last 10 ticks he chases; otherwise he only hurries
            // after them.
            setActorState(running(p) || f_19797_ - lastRan < 10 ? CHASE : HURRY);
        }
    }

    /** Run, and he runs you down. */
    private void chase(ServerLevel level, ServerPlayer p) {
        // Switches between CHASE and HURRY each tick on whether the player ran within the last 10
        // ticks. Going from HURRY back to CHASE blows a short blast.
        boolean ran = f_19797_ - lastRan < 10;
        if (actorState() == HURRY && ran) {
            setActorState(CHASE);
            blast(level);
        } else if (actorState() == CHASE && !ran) {
            setActorState(HURRY);
        }
        boolean hurry = actorState() == HURRY;
        double d = m_20270_(p);
        turnTo(p.m_20182_(), hurry ? 6.0F : 12.0F);

        if (stateTicks % 6 == 0) {
            if (m_21573_().m_5624_(p, hurry ? HURRY_SPEED : CHASE_SPEED)) {
                failedPaths = 0;
            } else if (++failedPaths >= 5) {
                // No path to the player: give up.
                giveUp(200);
                return;
            }
        }
        // Short blasts repeat every 26 to 43 ticks, but only in CHASE.
        if (!hurry && --nextBlast <= 0) {
            blast(level);
            nextBlast = 26 + f_19796_.m_188503_(18);
        }

        if (f_19797_ % 4 == 0) {
            lostTicks = sees(p, 40.0D) ? 0 : lostTicks + 4;
            if (lostTicks >= 80 || p.m_5833_() || !catchable(p)) {
                giveUp(300);
                return;
            }
        }

        // Only a chase can catch, and only while the run was recent (within CAUGHT_WITHIN ticks)
        // and the player is not already being transferred.
        if (!hurry && d < CATCH_REACH && f_19797_ - lastRan < CAUGHT_WITHIN && !Transfer.isTransferring(p)) {
            m_21573_().m_26573_();
            catchIn = CATCH_LEN;
            setActorState(CATCH);
            level.m_6263_(null, m_20185_(), m_20186_() + HEAD, m_20189_(), ModSounds.get("hall_monitor.catch"),
                SoundSource.HOSTILE, 1.8F, 1.0F);
        } else if (hurry && (d < FOLLOW_NEAR || f_19797_ - lastRan > CALM_AFTER)) {
            // Caught up, or the player stopped running a while ago: write it up.
            m_21573_().m_26573_();
            setActorState(WRITE_UP);
        }
    }

    private void blast(ServerLevel level) {
        level.m_6263_(null, m_20185_(), m_20186_() + HEAD, m_20189_(), ModSounds.get("hall_monitor.whistle_short"),
            SoundSource.HOSTILE, 3.0F, 0.96F + f_19796_.m_188501_() * 0.08F);
    }

    /**
     * The grab. Held briefly; if the player is still in reach afterwards they
     * are noted and sent back.
     */
    private void caught(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 12.0F);
        if (--catchIn > 0) return;

        // The grab succeeds only if the player is still within CATCH_HOLD, which is wider than
        // CATCH_REACH, after CATCH_LEN ticks. After the transfer the entity removes itself.
        if (catchable(p) && m_20270_(p) < CATCH_HOLD && !Transfer.isTransferring(p)) {
            Notes.writeQuietly(p, LedgerData.of(p), "Subject ran in the corridor. Subject was sent back.");
            Jumpscare.caught(p, this);
            m_146870_();
            return;
        }
        // Slipped the grip: back to the chase.
        failedPaths = 0;
        // The grab failed, so he picks CHASE or HURRY with the same 10 tick rule as the whistle.
        setActorState(f_19797_ - lastRan < 10 ? CHASE : HURRY);
    }

    /** Stand and write, then follow again if the player is close and in sight, otherwise give up. */
    private void writeUp(ServerLevel level, ServerPlayer p) {
        m_21573_().m_26573_();
        turnTo(p.m_20182_(), 4.0F);
        if (stateTicks >= WRITE_UP_LEN) {
            if (m_20270_(p) < 12.0D && sees(p, 12.0D)) beginFollow(p);
            else giveUp(200);
        }
    }

    private void scratch(ServerLevel level) {
        // The first scribble comes 20 to 59 ticks after beginFollow, then one every 50 to 99
        // ticks.
        if (--nextScratch > 0) return;
        nextScratch = 50 + f_19796_.m_188503_(50);
        level.m_6263_(null, m_20185_(), m_20186_() + 2.4D, m_20189_(), ModSounds.get("hall_monitor.scribble"),
            SoundSource.HOSTILE, 0.7F, 0.95F + f_19796_.m_188501_() * 0.1F);
    }

    /**
     * Step sounds by horizontal distance walked, so a standing monitor makes
     * no sound.
     */
    private void footsteps(ServerLevel level, int s) {
        double dx = Double.isNaN(lastX) ? 0.0 : m_20185_() - lastX;
        double dz = Double.isNaN(lastX) ? 0.0 : m_20189_() - lastZ;
        lastX = m_20185_();
        lastZ = m_20189_();

        if (s != FOLLOW && s != HURRY && s != CHASE) {
            // Any state without steps clears the distance, so walking resumes from zero and does
            // not sound at once.
            walked = 0.0;
            return;
        }
        // Each tick's step is capped at one block, so a teleport or a large correction does not
        // fire a burst of step sounds.
        walked += Math.min(1.0D, Math.sqrt(dx * dx + dz * dz));
        double step = s == CHASE ? 3.09 : 1.87;
        if (walked >= step && m_20096_()) {
            // Subtracting the step length, not zeroing it, keeps the leftover distance, so the
            // sound spacing stays even over time.
            walked -= step;
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("hall_monitor.step"),
                SoundSource.HOSTILE, s == CHASE ? 1.3F : 0.8F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    /**
     * Turn towards {@code at} by at most {@code maxDeg}, with the head kept on
     * the body. Returns true once facing {@code at} within a few degrees.
     */
    private boolean turnTo(Vec3 at, float maxDeg) {
        faceTowards(at, maxDeg);
        // Sets the head yaw to the body yaw so the head never turns apart from the body.
        f_20885_ = f_20883_;
        double dx = at.f_82479_ - m_20185_();
        double dz = at.f_82481_ - m_20189_();
        // atan2(dz, dx) in degrees minus 90 gives the yaw convention used by m_146908_; the
        // wrapped difference is compared against a 4 degree tolerance.
        float want = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875D) - 90.0F;
        return Math.abs(Mth.m_14177_(want - m_146908_())) < 4.0F;
    }

    // ----- Persistence --------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Noted", noted);
        // The heading is stored as its index and read back with Direction.m_122407_; if it was
        // never set, it stays null on load.
        if (heading != null) tag.m_128405_("Heading", heading.m_122416_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noted = tag.m_128471_("Noted");
        if (tag.m_128441_("Heading")) heading = Direction.m_122407_(tag.m_128451_("Heading"));
        // Loading always resets him to PAUSE, so timers that are not saved, such as catchIn and
        // nextBlast, never resume half way.
        setActorState(PAUSE);
    }
}
