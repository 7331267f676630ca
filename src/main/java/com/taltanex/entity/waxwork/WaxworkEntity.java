package com.taltanex.entity.waxwork;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.UsActor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A waxworks figure that copies what you do. While anyone is watching it holds
 * your pose; while nobody looks, it stalks stiffly over; heat melts it down;
 * and if you let it reach you with your back turned, it catches you.
 */
public class WaxworkEntity extends UsActor {

    private static final String[] POSE_ANIMS = {"pose_stand", "pose_crouch", "pose_up",
            "pose_down", "pose_arm", "pose_guard"};

    @Override protected String animPrefix() { return "waxwork"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 5F; } // a stiff neck

    private static final String[] ACTIONS = {"dent"};

    public static final int POSED = 0, FROZEN = 1, STALK = 2, REACH = 3, MELT = 4, RECAST = 5, CAUGHT = 6;
    public static final int STAND = 0, CROUCH = 1, UP = 2, DOWN = 3, ARM = 4, GUARD = 5;

    private static final EntityDataAccessor<Integer> DATA_COPIED = SynchedEntityData.m_135353_(WaxworkEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_WATCHED = SynchedEntityData.m_135353_(WaxworkEntity.class, EntityDataSerializers.f_135035_);

    /** Nearest footing for a figure standing upright: feet, a step up, a step down. */
    private static final int[] DY = {0, 1, -1, 2, -2, 3, -3};

    // walking speeds, in blocks per second
    private static final double BASE_SPEED = 0.25, WALK_BPS = 1.0, CREEP_BPS = 1.3,
            STALK_BPS = 1.9, HURRY_BPS = 2.7;

    private static final double REACH_START = 1.9;
    private static final double REACH_GRAB = 2.4;
    private static final double REACH_LOST = 3.6;
    private static final int REACH_WINDUP = 28;
    private static final int SETTLE = 40;
    private static final int RECOPY = 80;
    private static final int MELT_FOR = 220; // ticks before the wax re-sets
    private static final int RECAST_FOR = 88; // ticks of recasting before it poses again
    private static final float MELT_MAX = 100F;

    // The owner's recent poses, sampled every five ticks.
    private static final int HISTORY = 16;
    private final int[] poses = new int[HISTORY];
    private int samples;
    private int lastSwing = -100;
    private float melt, heat;
    private int lastSeen;
    private int watchedFor;
    private float frozenYaw;
    private int seenPose;
    private int reachTicks;
    private int dressCooldown = 900; // ticks before its first redress
    private int nextDrip = SETTLE;

    public WaxworkEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40D)
                .m_22268_(Attributes.f_22279_, BASE_SPEED)
                .m_22268_(Attributes.f_22277_, 64D)
                .m_22268_(Attributes.f_22278_, 1D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_COPIED, STAND);
        f_19804_.m_135372_(DATA_WATCHED, false);
    }

    @Override
    protected void m_8099_() {
        // Deliberately none: the server tick drives it.
    }

    @Override
    protected double strideBlocksPerSecond() { return WALK_BPS; }

    /** Its locomotion IS its acting: stalking, the strike, not moving at all. */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        AnimationController<UsActor> c = state.getController();
        boolean w = watched();
        return switch (actorState()) {
            case STALK -> { c.setTransitionLength(10);
                // it will not be walking with you watching: skate it still, neck stiff
                c.setAnimationSpeed(w ? 0.0 : gaitSpeed());
                yield loop("walk"); }
            case REACH, CAUGHT -> { c.setTransitionLength(6);
                // While watched, the reach freezes mid-motion; a caught figure keeps playing.
                if (w && actorState() == REACH) c.setAnimationSpeed(0.0);
                yield hold("reach"); }
            case MELT -> { c.setTransitionLength(8); yield thenLoop("melt", "slumped"); }
            // re-setting: the recast, then the pose
            case RECAST -> { c.setTransitionLength(4);
                yield thenLoop("recast", POSE_ANIMS[copiedPose()]); }
            // caught mid-stride: the walk, stopped
            case FROZEN -> { c.setAnimationSpeed(0.0); yield loop("walk"); }
            // a wax figure HOLDS; it does not sway like something alive
            default -> { c.setTransitionLength(22); yield loop(POSE_ANIMS[copiedPose()]); }
        };
    }

    public int copiedPose() {
        return Mth.m_14045_(f_19804_.m_135370_(DATA_COPIED), 0, POSE_ANIMS.length - 1);
    }

    private void copyPose(int pose) {
        f_19804_.m_135381_(DATA_COPIED, Mth.m_14045_(pose, 0, POSE_ANIMS.length - 1));
    }

    public boolean watched() {
        return f_19804_.m_135370_(DATA_WATCHED);
    }

    // ---- spawning ----------------------------------------------------------

    public static int wanted() { return 1; }

    /** Spawns one for {@code owner} in the Wax Works, unless one is already near them. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || !inWaxWorks(level)) return false;
        // Only one figure per owner within 96 blocks; a figure owned by someone else does not
        // block this one.
        var already = level.m_6443_(WaxworkEntity.class, owner.m_20191_().m_82400_(96),
                w -> owner.m_20148_().equals(w.ownerId()));
        if (!already.isEmpty()) return false;

        BlockPos at = findSpot(level, owner, r, 16, 40, false);
        if (at == null) return false;
        WaxworkEntity e = ModEntities.WAXWORK.get().m_20615_(level);
        if (e == null) return false;
        Vec3 c = Vec3.m_82539_(at);
        float y = yawTo(c, owner.m_20182_());
        e.m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, y, 0);
        e.lockYaw(y);
        e.frozenYaw = y;
        e.setOwner(owner);
        e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        e.copyPose(poseNow(owner, false));
        e.setActorState(POSED);
        level.m_7967_(e);
        return true;
    }

    private static boolean inWaxWorks(ServerLevel level) {
        com.taltanex.world.set.Sets.Info info =
                com.taltanex.world.set.Sets.of(level.m_46472_());
        return info != null && "wax_works".equals(info.id);
    }

    // ---- brain -------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Ownership is adopted only in the first five ticks, from the nearest player within 48
        // blocks; after that an ownerless figure is removed by the check below.
        if (ownerId() == null && f_19797_ < 5) {
            Player n = level.m_45930_(this, 48);
            if (n != null) setOwner(n);
        }
        ServerPlayer p = ownerPlayer();
        var g = com.taltanex.world.set.Sets.generator(level);
        // The figure is removed if its owner leaves, goes to another level, moves more than 80
        // blocks away, or it falls below the layout's fall limit. This also clears stale figures
        // after loading.
        if (p == null || p.m_9236_() != level || g == null || !inWaxWorks(level)
                || m_20280_(p) > 80 * 80 || m_20186_() < g.layout.fallLimit()) {
            m_146870_();
            return;
        }

        boolean seen = lookedAt(level);
        f_19804_.m_135381_(DATA_WATCHED, seen);
        if (seen) lastSeen = f_19797_;
        int away = f_19797_ - lastSeen;

        // unseen for four minutes, or for twenty seconds once it has been about
        // for half an hour: it is gone
        if (away > 4800 || (f_19797_ > 36000 && away > 400)) {
            m_146870_();
            return;
        }

        record(p);
        if (dressCooldown > 0) dressCooldown--;
        if (f_19797_ % 10 == 0) warmth(level);

        int s = actorState();
        // too far melted and it goes down, whatever it's doing
        if (melt >= MELT_MAX && s != MELT && s != RECAST && s != CAUGHT) {
            goDown(level);
            return;
        }
        // a wax figure weeping over the floorboards
        drips(level);

        switch (s) {
            case POSED -> posedTick(level, p, seen, away);
            case FROZEN -> frozenTick(level, p, seen, away);
            case STALK -> stalkTick(level, p, seen, away);
            case REACH -> reachTick(level, p, seen);
            case MELT -> meltTick(level, p);
            case RECAST -> recastTick(level, p);
            case CAUGHT -> caughtTick(level, p);
            default -> setActorState(POSED);
        }
    }

    private boolean lookedAt(ServerLevel level) {
        for (ServerPlayer q : level.m_6907_())
            if (!q.m_5833_() && m_20280_(q) <= 48 * 48 && seenBy(q, 48, 0.55)) return true;
        return false;
    }

    private void record(ServerPlayer p) {
        if (p.f_20911_) lastSwing = f_19797_;
        if (f_19797_ % 5 != 0) return;
        // The arm pose counts while fewer than HISTORY (16) ticks have passed since the last
        // swing, so one swing shows in about three five-tick samples.
        poses[samples % HISTORY] = poseNow(p, f_19797_ - lastSwing < HISTORY);
        samples++;
    }

    /** What the player was doing {@code ago} samples back. */
    private int poseAgo(int ago) {
        if (samples == 0) return STAND;
        int n = Math.min(ago, samples - 1);
        // Ring-buffer read: with samples = 20, ago = 0 gives index 19 mod 16 = 3. Asking further
        // back than has been recorded is clamped to the oldest sample taken.
        return poses[Math.floorMod(samples - 1 - n, HISTORY)];
    }

    /** Only once they've held it two readings in a row - not a half-raised hand caught mid-swing. */
    private int steadyPose() {
        int a = poseAgo(0);
        // If the last two samples differ, the pose already copied is kept, so one odd reading
        // never changes the figure.
        return a == poseAgo(1) ? a : copiedPose();
    }

    private static int poseNow(Player p, boolean swung) {
        if (p.m_6117_()) return GUARD;
        if (swung) return ARM;
        if (p.m_6047_() || p.m_20089_() == Pose.SWIMMING) return CROUCH;
        if (p.m_146909_() < -40) return UP;
        if (p.m_146909_() > 45) return DOWN;
        return STAND;
    }

    private void posedTick(ServerLevel level, ServerPlayer p, boolean seen, int away) {
        stand();
        if (seen) {
            if (watchedFor == 0) frozenYaw = m_146908_();
            lockYaw(frozenYaw);
            watchedFor++;
            // Even under watch it recopies only every RECOPY (80) ticks, four seconds, and only to
            // a pose held across two samples.
            if (watchedFor % RECOPY == 0) { // slow even so
                int now = steadyPose();
                if (now != copiedPose()) { copyPose(now); creak(level); }
            }
        } else {
            watchedFor = 0;
            // unwatched for half a second, it starts walking
            if (away > 10) setActorState(STALK);
            else lockYaw(frozenYaw);
        }
    }

    private void frozenTick(ServerLevel level, ServerPlayer p, boolean seen, int away) {
        stand();
        lockYaw(frozenYaw);
        // Six unwatched ticks are allowed before it walks again, so a brief glance away keeps it
        // frozen.
        if (!seen && away > 6) { // a beat's grace for a glance
            setActorState(STALK);
            return;
        }
        // The seen pose is taken only after SETTLE (40) ticks of steady watching.
        if (seen && stateTicks >= SETTLE) {
            // settle into whatever it was just found doing
            copyPose(seenPose);
            creak(level);
            watchedFor = 0;
            setActorState(POSED);
        }
    }

    private void stalkTick(ServerLevel level, ServerPlayer p, boolean seen, int away) {
        if (seen) {
            // caught mid-approach: the wax figure just stands there, waiting for
            // you to look away.
            m_8024_stand();
            return;
        }
        // Horizontal distance only; the height gap is checked separately against a looser bound
        // (1.5 here, 1.8 in reaches), so a player a storey above or below is never reached for.
        double d = p.m_20182_().m_82546_(m_20182_()).m_165924_();
        if (d < REACH_START && Math.abs(p.m_20186_() - m_20186_()) < 1.5
                && hasClearLine(m_146892_(), p.m_146892_())) {
            // close enough, unwatched and with a clear line: it starts reaching
            stand();
            reachTicks = 0;
            level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(), ModSounds.get("waxwork.reach"),
                    SoundSource.HOSTILE, 1F, 0.95F + f_19796_.m_188501_() * 0.1F);
            setActorState(REACH);
            return;
        }
        // long unseen and far behind: now and then it moves to a fresh spot ahead of them
        if (away > 200 && d > 26 && dressCooldown <= 0 && f_19797_ % 20 == 0) {
            if (redress(level, p)) return;
        }
        // More than 14 blocks away it hurries, closer than 6 it creeps, and between those it
        // stalks at the middle speed.
        double bps = d > 14 ? HURRY_BPS : d < 6 ? CREEP_BPS : STALK_BPS;
        double mod = speedFor(bps * slowness());
        // The path to the player is rebuilt on every tenth tick, or whenever navigation has
        // finished. On other ticks only the speed of the current path is updated, so the
        // pathfinder is not rerun each tick.
        if (f_19797_ % 10 != 0 && !m_21573_().m_26571_())
            m_21573_().m_26517_(mod);
        else m_21573_().m_5624_(p, mod);
    }

    /** Stops where it was seen, remembering the pose the player held a moment ago. */
    private void m_8024_stand() {
        stand();
        frozenYaw = m_146908_();
        lockYaw(frozenYaw);
        // Four samples back is about twenty ticks, so it dresses as the player stood a second
        // earlier.
        seenPose = poseAgo(4); // dress to what it's just been doing
        setActorState(FROZEN);
    }

    private void reachTick(ServerLevel level, ServerPlayer p, boolean seen) {
        stand();
        if (seen) { // eyes back on it mid-stretch: the arms stop
            lockYaw(m_146908_());
            return;
        }
        faceTowards(p.m_20182_(), 6F);
        f_20885_ = f_20883_;
        double d = p.m_20182_().m_82546_(m_20182_()).m_165924_();
        if (d > REACH_LOST) { setActorState(STALK); return; }
        // It must stay unwatched and within REACH_LOST for the whole REACH_WINDUP (28 ticks)
        // before the grab is tested. Being watched returns early, so it stalls the windup without
        // resetting it.
        if (++reachTicks < REACH_WINDUP) return;
        if (reaches(p, d)) {
            lockYaw(yawTo(m_20182_(), p.m_20182_()));
            setActorState(CAUGHT);
        } else {
            setActorState(STALK);
        }
    }

    private boolean reaches(ServerPlayer p, double d) {
        // Creative and spectator players are never caught.
        if (p.m_7500_() || p.m_5833_()) return false;
        return d < REACH_GRAB && Math.abs(p.m_20186_() - m_20186_()) < 1.8
                && hasClearLine(m_146892_(), p.m_146892_());
    }

    private void caughtTick(ServerLevel level, ServerPlayer p) {
        stand();
        // The first five ticks give the grab pose time to show before the note and the scare.
        if (stateTicks < 5) return;
        com.taltanex.director.Notes.writeQuietly(p, com.taltanex.ledger.LedgerData.of(p),
                "Subject turned their back in the Wax Works. The figure of them finished the pose.");
        if (!p.m_7500_() && !p.m_5833_()) {
            com.taltanex.entity.Jumpscare.caught(p, this);
        }
        // The figure is spent after one catch.
        if (m_6084_()) m_146870_();
    }

    // ---- heat, melting -----------------------------------------------------

    private void warmth(ServerLevel level) {
        heat = heatAt(level, m_20183_()) + (m_6060_() ? 8 : 0);
        // Runs every ten ticks. With heat 4 the melt rises by 6.4 a step, reaching MELT_MAX (100)
        // in about 16 steps, roughly eight seconds. With no heat it cools by 1.2 a step.
        if (heat > 0) melt = Math.min(MELT_MAX, melt + heat * 1.6F);
        else melt = Math.max(0, melt - 1.2F);
    }

    private double slowness() {
        // melt and nearby heat both slow it
        return (1.0 - 0.55 * melt / MELT_MAX) / (1.0 + 0.12 * heat);
    }

    private void goDown(ServerLevel level) {
        stand();
        melt = MELT_MAX;
        level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), ModSounds.get("waxwork.melt"),
                SoundSource.HOSTILE, 1F, 0.9F + f_19796_.m_188501_() * 0.15F);
        setActorState(MELT);
    }

    private void meltTick(ServerLevel level, ServerPlayer p) {
        stand();
        if (stateTicks % 6 == 0)
            level.m_8767_(ParticleTypes.f_123780_, m_20185_(), m_20186_() + 0.4 + f_19796_.m_188500_() * 0.6,
                    m_20189_(), 2, 0.35, 0.1, 0.35, 0);
        if (stateTicks % 25 == 0)
            level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.7, m_20189_(), 3, 0.15, 0.05, 0.15, 0.01);
        if (stateTicks < MELT_FOR) return;

        // cooled: it stands again, somewhere out of their sight if it can
        BlockPos at = findSpot(level, p, f_19796_, 14, 32, false);
        if (at != null) {
            Vec3 c = Vec3.m_82539_(at);
            m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, yawTo(c, p.m_20182_()), 0);
            m_21573_().m_26573_();
        }
        float y = yawTo(m_20182_(), p.m_20182_());
        lockYaw(y);
        frozenYaw = y;
        melt = 0;
        copyPose(steadyPose()); // re-poured to yourself
        level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), ModSounds.get("waxwork.recast"),
                SoundSource.HOSTILE, 1F, 1F);
        setActorState(RECAST);
    }

    /** Firm again for a beat, facing you, then back to holding your pose. */
    private void recastTick(ServerLevel level, ServerPlayer p) {
        stand();
        lockYaw(frozenYaw);
        if (stateTicks >= RECAST_FOR) {
            watchedFor = 0; // it re-poses you from scratch and stands there
            setActorState(POSED);
        }
    }

    /** Drips wax beside it now and then, faster and heavier the more it has melted. */
    private void drips(ServerLevel level) {
        if (--nextDrip > 0) return;
        float m = melt / MELT_MAX;
        // Fully cold, the next drip is 60 to 89 ticks away; fully melted, 12 to 41 ticks, with up
        // to four particles.
        nextDrip = (int) (60 - 48 * m) + f_19796_.m_188503_(30);
        Vec3 hand = m_20182_().m_82520_(Mth.m_14089_(f_20883_ * 0.017453292F) * 0.38, 0.55,
                Mth.m_14031_(f_20883_ * 0.017453292F) * 0.38);
        level.m_8767_(ParticleTypes.f_123780_, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                1 + (int) (m * 3), 0.25, 0.3, 0.25, 0);
    }

    /** Heat around a block: lit candles count per candle, fire and lit campfires
     *  count four each; the outer ring counts half. */
    private static float heatAt(ServerLevel level, BlockPos at) {
        float h = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                // Blocks in the inner 3x3 ring count in full, and the outer 5x5 ring counts half.
                // Four layers are checked, from one below the feet to two above.
                float wgt = Math.max(Math.abs(dx), Math.abs(dz)) <= 1 ? 1 : 0.5F;
                for (int dy = -1; dy <= 2; dy++) {
                    m.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                    BlockState s = level.m_8055_(m);
                    if (s.m_60734_() instanceof net.minecraft.world.level.block.AbstractCandleBlock
                            && net.minecraft.world.level.block.AbstractCandleBlock.m_151933_(s))
                        h += wgt * (s.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_155994_)
                                ? s.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_155994_) : 1);
                    else if (s.m_204336_(net.minecraft.tags.BlockTags.f_13076_) || CampfireBlock.m_51319_(s))
                        h += wgt * 4;
                }
            }
        return h;
    }

    // ---- redressing --------------------------------------------------------

    /** Moves it to a fresh spot roughly ahead of the player but hidden from
     *  their line of sight, and poses it there. */
    private boolean redress(ServerLevel level, ServerPlayer p) {
        BlockPos at = findSpot(level, p, f_19796_, 14, 24, true);
        // A failure waits 200 ticks before trying again; a success waits 1200 to 1999 ticks.
        dressCooldown = (at == null) ? 200 : 1200 + f_19796_.m_188503_(800);
        if (at == null) return false;
        Vec3 c = Vec3.m_82539_(at);
        float y = yawTo(c, p.m_20182_());
        m_21573_().m_26573_();
        m_7678_(c.f_82479_, c.f_82480_, c.f_82481_, y, 0);
        lockYaw(y);
        frozenYaw = y;
        copyPose(steadyPose());
        watchedFor = 0;
        setActorState(POSED); // stands there and re-poses you
        return true;
    }

    /** A standable spot {@code min} to {@code max} blocks from the owner with no
     *  heat near it, that the owner cannot see: blocked from their eyes, or
     *  (when not {@code ahead}) outside their view. With {@code ahead} it looks
     *  around the direction they face. A spot near a mannequin wins; otherwise
     *  the first one found. */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer owner, RandomSource r,
                                     double min, double max, boolean ahead) {
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20252_(1);
        double face = Math.atan2(look.f_82481_, look.f_82479_);
        BlockPos plain = null; // nowhere near a figure, but still a spot
        for (int i = 0; i < 40; i++) {
            // When ahead is set, the angle falls within 0.8 radians on either side of the facing
            // direction; otherwise any direction is used.
            double a = ahead ? face + (r.m_188500_() - 0.5) * 1.6 : r.m_188500_() * Math.PI * 2;
            double d = min + r.m_188500_() * (max - min);
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos at = ground(level, x, Mth.m_14107_(owner.m_20186_()), z);
            // Spots with any heat are skipped, so a figure placed here does not start melting
            // straight away.
            if (at == null || heatAt(level, at) > 0) continue;
            Vec3 chest = Vec3.m_82539_(at).m_82520_(0, 1.3, 0);
            boolean clear = level.m_45547_(new net.minecraft.world.level.ClipContext(eye, chest,
                    net.minecraft.world.level.ClipContext.Block.VISUAL,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, owner)).m_6662_()
                    == net.minecraft.world.phys.HitResult.Type.MISS;
            boolean inView = look.m_82526_(chest.m_82546_(eye).m_82541_()) > 0.3;
            // A spot the owner can see in a straight line is rejected. When ahead is set, any
            // clear line rejects it, even outside their view; otherwise it is rejected only when
            // it is also in their view cone (dot product over 0.3).
            if (clear && (ahead || inView)) continue;
            // A spot near a mannequin returns at once. Otherwise the first fallback is kept, and
            // null comes back only if all 40 tries fail.
            if (nearFigure(level, at)) return at; // among the mannequins, not in a corner
            if (plain == null) plain = at;
        }
        return plain;
    }

    /** Whether a mannequin stands within two blocks, at foot or head level. */
    private static boolean nearFigure(ServerLevel level, BlockPos at) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 1; dy++) {
                    m.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                    if (level.m_8055_(m).m_60713_(com.taltanex.core.ModBlocks.MANNEQUIN.get()))
                        return true;
                }
        return false;
    }

    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            // The offsets in DY are tried nearest first, so the chosen footing lies as close as
            // possible to the owner's height.
            if (com.taltanex.world.Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    /** Converts blocks per second into a navigation speed modifier. */
    private static double speedFor(double bps) {
        // Worked number: at 1.9 blocks per second, sqrt(1.9 / 58.5) is about 0.18, and dividing by
        // the 0.25 base speed gives a modifier of about 0.72.
        return Math.sqrt(bps / 58.5) / BASE_SPEED;
    }

    /** Stops all movement. */
    private void stand() {
        m_21573_().m_26573_();
        m_21566_().m_6849_(m_20185_(), m_20186_(), m_20189_(), 0);
        m_21564_(0);
        m_21570_(0);
        m_20334_(0, m_20184_().f_82480_, 0);
    }

    private void creak(ServerLevel level) {
        level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(), ModSounds.get("waxwork.creak"),
                SoundSource.HOSTILE, 0.8F, 0.9F + f_19796_.m_188501_() * 0.15F);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 gives the angle from the +X axis; subtracting 90 degrees converts it to the yaw
        // convention, where zero faces +Z.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875) - 90F;
    }

    // ---- hurt --------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage that bypasses invulnerability goes through normally, so kill commands still
        // remove it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (!(m_9236_() instanceof ServerLevel sl)) return false;

        // Fire isn't damage TO it: it liquefies.
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            melt = Math.min(MELT_MAX, melt + 6);
            return false;
        }
        // Hits from players only dent it, and they are ignored while it is melted or recasting.
        if (source.m_7639_() instanceof Player && actorState() != MELT && actorState() != RECAST) {
            if (m_6060_()) melt = Math.min(MELT_MAX, melt + 30); // burning wax gives way fast
            action("dent");
            sl.m_6263_(null, m_20185_(), m_20186_() + 1.3, m_20189_(), ModSounds.get("waxwork.dent"),
                    SoundSource.HOSTILE, 0.9F, 0.9F + f_19796_.m_188501_() * 0.2F);
            sl.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_152483_.m_49966_()), m_20185_(), m_20186_() + 1.3, m_20189_(),
                    10, 0.25, 0.3, 0.25, 0.05);
        }
        return false; // it takes no damage otherwise
    }

    @Override
    public boolean m_142535_(float distance, float mult, DamageSource source) { return false; }

    @Override public boolean m_6094_() { return false; }

    @Override
    protected void m_7324_(Entity entity) {}

    // ---- persistence -------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Copied", copiedPose());
        tag.m_128350_("Melt", melt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        copyPose(tag.m_128451_("Copied"));
        // Loaded melt is capped at 80, so a reload never starts it already at MELT_MAX and
        // melting.
        melt = Math.min(80, tag.m_128457_("Melt"));
        frozenYaw = m_146908_();
        // lastSeen resets because the tick counter restarts, which keeps the unseen timer from
        // going negative or stale.
        lastSeen = 0;
        setActorState(POSED);
    }
}
