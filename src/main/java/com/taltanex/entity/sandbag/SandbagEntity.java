package com.taltanex.entity.sandbag;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

public class SandbagEntity extends UsActor {

    /** Hanging in place. {@link #STILL} is used while the player looks at it, {@link #TRAVEL}
     *  while it moves to a new spot. */
    public static final int HANG  = 0;
    public static final int STILL = 1;
    public static final int TRAVEL = 2;
    /** Falling onto the player. */
    public static final int DROP = 10;

    /** Fall distances the model carries an animation for, in blocks. */
    private static final double[] DROPS   = {2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0};
    private static final String[] ACTIONS = {"fall_20", "fall_25", "fall_30", "fall_35",
            "fall_40", "fall_45", "fall_50"};

    /** Ticks into {@link #DROP}: LEAD starts the fall action, the bag falls from RELEASE to
     *  IMPACT, and at DROP_END it goes back to hanging. */
    private static final int LEAD      = 7;
    private static final int RELEASE   = 27;
    private static final int IMPACT    = 36;
    private static final int DROP_END  = 147;

    /** How far above the entity's origin the bag's bottom starts when it is released. */
    private static final double LIFT = 0.09375;
    private static final double HALF = 0.5;
    /** Height of the box swept for catching the player. */
    private static final double BODY = 1.6;
    /** The bag hangs this many blocks above the floor under it. */
    private static final double HANG_HEIGHT = 4.0;

    private static final double TRAVEL_SPEED = 0.07;
    private static final double CLIMB_SPEED  = 0.04;

    /** Distances ahead of a moving player to try, in order. */
    private static final double[] AHEAD = {8.0, 10.0, 6.0, 12.0};

    /** Where it is moving to, or null. Kept across ticks so it heads steadily toward one spot. */
    @Nullable private Vec3 goal;
    private int stuck;
    private int lastSeen;
    private boolean seen;
    private int dropIdx;
    private float dropYaw;
    /** Tick from which a drop may be considered. */
    private int nextDropAt = 100;
    private int nextSift;

    /** The bottom of the previous tick's catch box, so the fall is swept between ticks. */
    private double prevBottom;

    /** The player's last position, and a smoothed per-tick velocity. {@link Vec3#f_82478_}
     *  until two samples exist. */
    @Nullable private Vec3 lastPlayerPos;
    private Vec3 playerVel = Vec3.f_82478_;

    public SandbagEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No gravity and no physics: the bag is moved only by its own code.
        m_20242_(true);
        // Turns off block collision, so roomAt and columnClear are what keep it out of solid
        // blocks.
        f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** How many of these are wanted at a time. */
    public static int wanted() { return 1; }

    protected void m_8099_() {}

    @Override protected String animPrefix() { return "sandbag"; }
    @Override protected String[] actions() { return ACTIONS; }
    /** Turns slowly, except while dropping. */
    @Override protected float maxBodyTurn() {
        // A fast turn while dropping lets lockYaw snap it to face the player.
        return actorState() == DROP ? 30.0F : 1.5F;
    }
    @Override protected double renderReach() { return 72.0; }

    /** Looping animation per state; {@code drop} is held. */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case STILL    -> loop("still");
            case TRAVEL   -> loop("travel");
            case DROP     -> hold("drop");
            default       -> loop("idle");
        };
    }

    /** Vanilla movement is ignored; position is set directly. */
    @Override
    public void m_7023_(Vec3 v) {}

    /** Cannot be pushed, does not push, and takes no fall damage. */
    public boolean m_6094_() { return false; }
    protected void m_7324_(Entity e) {}
    public boolean m_142535_(float fall, float mult, DamageSource src) { return false; }

    /** Only damage that bypasses invulnerability or comes from a player who can build instantly
     *  goes through; everything else is cancelled. */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Damage tagged to bypass invulnerability always goes through.
        if (src.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(src, amount);
        if (src.m_7639_() instanceof Player dealer && dealer.m_150110_().f_35937_) {
            return super.m_6469_(src, amount);
        }
        // A hit from a player shakes some sand out of it.
        if (!m_9236_().m_5776_() && src.m_7639_() instanceof Player
                && m_9236_() instanceof ServerLevel swing && actorState() != DROP) {
            swing.m_8767_(sand(), m_20185_(), m_20186_() + 0.1, m_20189_(), 6, 0.2, 0.05, 0.2, 0.0);
        }
        return false;
    }

    /** Culling box, widened to cover the bag both hanging and dropping. */
    @Override
    public AABB m_6921_() {
        // Expands the box downward by 5.5 to cover the longest fall, and upward by 24.
        return m_20191_().m_82377_(1.0, 0.0, 1.0).m_82363_(0.0, -5.5, 0.0).m_82363_(0.0, 24.0, 0.0);
    }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16.0 + r.m_188500_() * 24.0;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos walk = walkNear(level, x, owner.m_146904_(), z);
            if (walk == null) continue;

            SandbagEntity e = ModEntities.SANDBAG.get().m_20615_(level);
            // Gives up on spawning entirely if the entity could not be created, rather than trying
            // another spot.
            if (e == null) return false;
            e.m_7678_(x + 0.5, walk.m_123342_() + HANG_HEIGHT, z + 0.5, r.m_188501_() * 360F, 0F);
            // The entity is placed first so the line-of-sight check uses its real position and
            // yaw.
            e.lockYaw(e.m_146908_());
            // Spawn spots the player can already see are skipped, so it never appears in view.
            if (e.seenBy(owner, 48.0, 0.4)) continue;

            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(e.m_20183_()), MobSpawnType.EVENT, null, null);
            e.setActorState(HANG);
            // First drop check 3 to 6 seconds after spawning.
            e.nextDropAt = 60 + r.m_188503_(60);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /** A standable block near {@code y} at {@code (x,z)} with open air above it up to the
     *  hanging height plus the body, or null. */
    @Nullable private static BlockPos walkNear(ServerLevel level, int x,
                                               int y, int z) {
        // Tries the player's height first, then steps outward up to three blocks above and below.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
            BlockPos f = new BlockPos(x, y + dy, z);
            if (!Transfer.standable(level, f)) continue;
            // The column must be open from the floor through HANG_HEIGHT + BODY (ceil 5.6 = 6),
            // plus one block.
            if (columnClear(level, x, f.m_123342_(), f.m_123342_() + (int) Math.ceil(HANG_HEIGHT + BODY) + 1, z)) return f;
        }
        return null;
    }

    /** Whether every block from {@code from} to {@code to} at {@code (x,z)} is loaded and open. */
    private static boolean columnClear(Level level, int x, int from, int to, int z) {
        for (int y = from; y <= to; y++) {
            BlockPos p = new BlockPos(x, y, z);
            // Unloaded blocks count as blocked.
            if (!level.m_46749_(p) || !clear(level, p)) return false;
        }
        return true;
    }

    /** No collision shape and no fluid. */
    private static boolean clear(Level level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** The top of the first collision shape below, searched down to the longest drop. NaN if an
     *  unloaded block or a fluid comes first, or nothing is found. */
    private double floorUnder() {
        Level level = m_9236_();
        int x = Mth.m_14107_(m_20185_());
        int z = Mth.m_14107_(m_20189_());
        // The small offset keeps an origin sitting exactly on a block top from counting that block
        // as its own floor.
        int top = Mth.m_14107_(m_20186_() - 0.001);
        // Searches down to half a block past the longest drop, 5.5 blocks.
        for (int y = top; y >= Mth.m_14107_(m_20186_() - DROPS[DROPS.length - 1] - 0.5); y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!level.m_46749_(p)) return Double.NaN;
            BlockState s = level.m_8055_(p);
            VoxelShape shape = s.m_60812_(level, p);
            // Returns the top of the shape, so slabs and other partial blocks give their true
            // height.
            if (!shape.m_83281_()) return y + shape.m_83297_(Direction.Axis.Y);
            if (!level.m_6425_(p).m_76178_()) return Double.NaN;
        }
        return Double.NaN;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer p = ownerPlayer();
        // Removed when the owner is gone, in another dimension, or more than 64 blocks away.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 64.0 * 64.0) {
            m_146870_();
            return;
        }
        // Do nothing while the owner is being transferred.
        if (Transfer.isTransferring(p)) return;

        trackPlayer(p);
        // Keeps the head lined up with the body so only the slow body turn shows.
        f_20885_ = m_146908_();

        int state = actorState();
        if (state == DROP) {
            drop(level, p);
            return;
        }
        // Unseen for three minutes, once it has existed for five: leave.
        if (f_19797_ - lastSeen > 3600 && f_19797_ > 6000) { m_146870_(); return; }

        // Line-of-sight checks run only on even ticks. seen holds its value between them.
        if (f_19797_ % 2 == 0) {
            seen = !p.m_5833_() && seenBy(p, 40.0, 0.75);
            if (seen) lastSeen = f_19797_;
        }
        sift(level, p);
        // A started drop ends this tick, skipping the STILL and TRAVEL handling.
        if (f_19797_ >= nextDropAt && considerDrop(level, p)) return;

        if (seen) {
            setActorState(STILL);
            return;
        }

        faceTowards(p.m_20182_(), 1.2F);

        // Without a goal it tries every second. With a goal it only replaces it every two seconds,
        // and only once the player is more than 5 blocks away horizontally. The && binds only to
        // the second branch.
        if (goal == null ? f_19797_ % 20 == 0 : f_19797_ % 40 == 0
                && horizontal(m_20182_(), p.m_20182_()) > 5.0) {
            goal = spotAhead(level, p);
        }
        // Keeps travelling until it is both horizontally and vertically at the goal.
        boolean home = goal != null && horizontal(m_20182_(), goal) > 0.15
                || goal != null && Math.abs(m_20186_() - goal.f_82480_) > 0.05;
        if (home) {
            setActorState(TRAVEL);
            if (!along(goal)) {
                // Blocked for too long: give up on this goal.
                if (++stuck > 60) { stuck = 0; goal = null; }
            } else {
                stuck = 0;
            }
        } else {
            setActorState(HANG);
        }
    }

    /** Smoothed player velocity; a jump of more than two blocks in a tick counts as none. */
    private void trackPlayer(ServerPlayer p) {
        Vec3 now = p.m_20182_();
        if (lastPlayerPos != null) {
            Vec3 d = now.m_82546_(lastPlayerPos);
            // 4.0 is two blocks squared. Teleports and transfers would otherwise throw the
            // smoothed velocity off.
            if (d.m_82556_() > 4.0) d = Vec3.f_82478_;
            // An exponential average: each tick keeps 60% of the old velocity and adds 40% of the
            // new step.
            playerVel = playerVel.m_82490_(0.6).m_82549_(d.m_82490_(0.4));
        }
        lastPlayerPos = now;
    }

    /** A hanging spot some distance along the player's direction of travel, or null. */
    @Nullable private Vec3 spotAhead(ServerLevel level,
                                     ServerPlayer p) {
        Vec3 dir = new Vec3(playerVel.f_82479_, 0, playerVel.f_82481_);
        // Barely moving: use the direction the player is looking instead.
        if (dir.m_82556_() < 0.0009) dir = p.m_20252_(1.0F).m_82542_(1, 0, 1);
        // Falls back to a fixed +Z direction when looking straight up or down leaves no horizontal
        // part.
        dir = dir.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // The horizontal perpendicular to dir, used for the one-block sideways offsets.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        for (double ahead : AHEAD) {
            for (int lat : new int[]{0, 1, -1}) {
                Vec3 c = p.m_20182_().m_82549_(dir.m_82490_(ahead)).m_82549_(side.m_82490_(lat));
                int x = Mth.m_14107_(c.f_82479_);
                int z = Mth.m_14107_(c.f_82481_);
                BlockPos walk = walkNear(level, x, p.m_146904_(), z);
                if (walk != null) return new Vec3(x + 0.5, walk.m_123342_() + HANG_HEIGHT, z + 0.5);
            }
        }
        return null;
    }

    /** One tick of movement toward {@code to}; false if there is no room to move. */
    private boolean along(Vec3 to) {
        Vec3 pos = m_20182_();
        double dy = Mth.m_14008_(to.f_82480_ - pos.f_82480_, -CLIMB_SPEED, CLIMB_SPEED);
        double dx = to.f_82479_ - pos.f_82479_;
        double dz = to.f_82481_ - pos.f_82481_;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Already above the goal: only climbs or sinks, by at most CLIMB_SPEED.
        if (dist < 0.15) {
            if (!roomAt(pos.f_82479_, pos.f_82480_ + dy, pos.f_82481_)) return false;
            m_6034_(pos.f_82479_, pos.f_82480_ + dy, pos.f_82481_);
            return true;
        }
        double ux = dx / dist;
        double uz = dz / dist;
        // Caps the step at the remaining distance so it does not overshoot the goal.
        double st = Math.min(TRAVEL_SPEED, dist);
        // Forward, then the two bearings about 45° off it.
        double[][] tries = {{ux, uz},
                {ux * 0.7 - uz * 0.7, uz * 0.7 + ux * 0.7},
                {ux * 0.7 + uz * 0.7, uz * 0.7 - ux * 0.7}};
        for (double[] d : tries) {
            double nx = pos.f_82479_ + d[0] * st;
            double nz = pos.f_82481_ + d[1] * st;
            double ny = pos.f_82480_ + dy;
            if (roomAt(nx, ny, nz)) {
                m_6034_(nx, ny, nz);
                return true;
            }
        }
        return false;
    }

    /** Whether the body fits at this position: four corners, three heights each. */
    private boolean roomAt(double x, double y,
                           double z) {
        Level level = m_9236_();
        // 0.4 from the centre on each side, sampled at 0, 0.9 and 1.8 above y.
        for (double ox : new double[]{-0.4, 0.4}) for (double oz : new double[]{-0.4, 0.4}) {
            for (int k = 0; k <= 2; k++) {
                BlockPos b = BlockPos.m_274561_(x + ox, y + k * 0.9, z + oz);
                if (!level.m_46749_(b) || !clear(level, b)) return false;
            }
        }
        return true;
    }

    /** Now and then trickles sand with a sound, when the player is within 20 blocks. */
    private void sift(ServerLevel level, ServerPlayer p) {
        if (f_19797_ < nextSift) return;
        // Next sift comes in 80 to 219 ticks, whether or not the player is close enough to hear
        // it.
        nextSift = f_19797_ + 80 + f_19796_.m_188503_(140);
        if (m_20280_(p) > 20.0 * 20.0) return;
        level.m_8767_(sand(), m_20185_(), m_20186_() + 0.05, m_20189_(),
                2 + f_19796_.m_188503_(4), 0.15, 0.02, 0.15, 0.0);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.get("sandbag.sift"),
                SoundSource.HOSTILE, 0.6F, 0.9F + f_19796_.m_188501_() * 0.2F);
    }

    /**
     * Starts a drop if the player is below at a fall distance there is an animation for, the
     * column down to the floor is clear, and the player is either:
     * <ul>
     * <li>heading under the bag, judged by the velocity projected 36 ticks ahead, or</li>
     * <li>standing nearly still almost directly beneath it.</li>
     * </ul>
     */
    private boolean considerDrop(ServerLevel level, ServerPlayer p) {
        if (p.m_5833_() || !p.m_6084_()) return false;
        double under = m_20186_() - p.m_20186_();
        // Allows a little margin around the 2.0 to 5.0 range that has animations. The exact fit is
        // checked later against the floor.
        if (under < 1.6 || under > DROPS[DROPS.length - 1] + 0.6) return false;
        if (horizontal(m_20182_(), p.m_20182_()) > 10.0) return false;

        Vec3 v = new Vec3(playerVel.f_82479_, 0, playerVel.f_82481_);
        // Caps the projected speed at 0.35 blocks per tick. Over 36 ticks this looks at most 12.6
        // blocks ahead, which matches the 10-block reach checked above.
        if (v.m_82556_() > 0.35 * 0.35) v = v.m_82541_().m_82490_(0.35);
        // The projection spans 36 ticks, the same as IMPACT, which is roughly when the bag lands
        // after the drop starts.
        Vec3 then = p.m_20182_().m_82549_(v.m_82490_(36.0));
        boolean coming = horizontal(then, m_20182_()) < 0.8;
        // 0.0016 is 0.04 squared, so "nearly still" means under 0.04 blocks per tick.
        boolean beneath = horizontal(p.m_20182_(), m_20182_()) < 0.7 && v.m_82556_() < 0.0016;
        if (!coming && !beneath) return false;

        double floor = floorUnder();
        // The player must stand within a block of the floor the bag would land on, not on a ledge
        // above or below it.
        if (Double.isNaN(floor) || Math.abs(p.m_20186_() - floor) > 1.0) return false;
        double fall = m_20186_() - floor;
        // Picks the DROPS entry nearest the fall, in half-block steps from 2.0. For example, a
        // fall of 3.4 gives round(2.8) = 3, which is 3.5, and 3.4 is within 0.3 of it, so it
        // passes; a fall of 5.6 gives index 7, which is out of range and is refused.
        int idx = (int) Math.round((fall - DROPS[0]) / 0.5);
        if (idx < 0 || idx >= DROPS.length || Math.abs(DROPS[idx] - fall) > 0.3) return false;

        // The whole fall must be through open space.
        if (!columnClear(level, Mth.m_14107_(m_20185_()), Mth.m_14107_(floor - 0.001) + 1,
                Mth.m_14107_(m_20186_()), Mth.m_14107_(m_20189_()))) return false;

        dropIdx = idx;
        // Converts the bearing to the player into a yaw in degrees. The -90 lines up the atan2
        // angle with Minecraft's yaw convention.
        dropYaw = (float) (Mth.m_14136_(p.m_20189_() - m_20189_(), p.m_20185_() - m_20185_())
                * 57.295776F) - 90F;
        // The sweep starts at the bag's released bottom, matching bottomAt at RELEASE.
        prevBottom = m_20186_() + LIFT;
        lockYaw(dropYaw);
        setActorState(DROP);
        level.m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                ModSounds.get("sandbag.strain"),
                SoundSource.HOSTILE, 1.6F, 0.95F + f_19796_.m_188501_() * 0.1F);
        return true;
    }

    /** Runs each tick of {@link #DROP}: sand before release, the fall action at {@link #LEAD},
     *  catching the player during the fall, impact particles, and back to hanging at
     *  {@link #DROP_END}. */
    private void drop(ServerLevel level, ServerPlayer p) {
        lockYaw(dropYaw);
        int t = stateTicks;

        // The entity itself never moves during a drop. Only the animated bag falls, so the floor
        // is found again from the fixed origin and the chosen drop distance.
        double floor = m_20186_() - DROPS[dropIdx];

        if (t < RELEASE && t % 3 == 0) {
            level.m_8767_(sand(), m_20185_(), m_20186_() + 0.05, m_20189_(), 3, 0.1, 0.02, 0.1, 0.0);
        }
        if (t == LEAD) action(ACTIONS[dropIdx]);

        // Runs one tick past IMPACT so the box still sweeps at rest on the floor after the last
        // falling step.
        if (t >= RELEASE && t <= IMPACT + 1) {
            double bottom = bottomAt(t);
            // Sweep from the previous tick's bottom to this one so a fast fall cannot skip the player.
            AABB swept = new AABB(m_20185_() - 0.5, bottom, m_20189_() - 0.5,
                    m_20185_() + 0.5, Math.max(bottom, prevBottom) + BODY, m_20189_() + 0.5);
            // Must be updated after the box is built: the sweep needs the old bottom, and the next
            // tick needs this one.
            prevBottom = bottom;
            // The bag counts as seen during the fall, so the three-minute despawn timer cannot run
            // down mid-drop.
            lastSeen = f_19797_;
            if (catchable(p) && p.m_20191_().m_82381_(swept)) {
                // Returns right away so the impact and the end-of-drop reset do not run this tick.
                Jumpscare.caught(p, this);
                return;
            }
        }

        if (t == IMPACT) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49992_.m_49966_()),
                    m_20185_(), floor + 0.1, m_20189_(), 24, 0.45, 0.05, 0.45, 0.15);
            level.m_8767_(ParticleTypes.f_123759_, m_20185_(), floor + 0.2, m_20189_(), 4, 0.4, 0.05, 0.4, 0.01);
        }

        if (t >= DROP_END) {
            // Next drop check comes 5 to 11 seconds later. Clearing the goal makes it choose a
            // fresh spot.
            nextDropAt = f_19797_ + 100 + f_19796_.m_188503_(120);
            goal = null;
            setActorState(HANG);
        }
    }

    /** Height of the bag's bottom at tick {@code t}, falling on a cubic ease-in from
     *  {@link #RELEASE} to {@link #IMPACT}. */
    private double bottomAt(int t) {
        // With RELEASE 27 and IMPACT 36 the fall takes 9 ticks. t = 37 clamps to u = 1, so the
        // last swept tick stays at the floor.
        double u = Mth.m_14008_((t - RELEASE) / (double) (IMPACT - RELEASE), 0.0, 1.0);
        // Goes from LIFT at u = 0 down to minus the chosen drop at u = 1. For a 4.0 drop, halfway
        // (u = 0.5) gives 0.09375 + (-4.09375) * 0.125, which is about -0.42, so most of the fall
        // comes in the last few ticks.
        double off = LIFT + (-DROPS[dropIdx] - LIFT) * u * u * u;
        return m_20186_() + off;
    }

    /** Never a creative or spectating player, and never a dead one. */
    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_() && p.m_6084_();
    }

    private static BlockParticleOption sand() {
        return new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Stored as ticks remaining, because f_19797_ starts again after loading.
        tag.m_128405_("NextDrop", Math.max(0, nextDropAt - f_19797_));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // After loading, waits at least 100 ticks before any drop.
        nextDropAt = f_19797_ + Math.max(100, tag.m_128451_("NextDrop"));
        // A drop is never resumed after loading.
        if (actorState() != HANG) setActorState(HANG);
    }
}
