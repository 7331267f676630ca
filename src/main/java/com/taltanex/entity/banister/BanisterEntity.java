package com.taltanex.entity.banister;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A face hanging from the ceiling on a rod fixed to a ceiling anchor. It hides above the
 * ceiling, emerges near its owner, watches, lowers toward the owner's eyes while unobserved,
 * freezes while looked at, and catches the owner when its head reaches theirs.
 */
public class BanisterEntity extends UsActor {

    // ---- modes (synced int), one animation each --------------------------------
    public static final int HIDDEN = 0, EMERGE = 1, WATCH = 2, PEER = 3,
            LOWER = 4, STILL = 5, RETRACT = 6, CAUGHT = 7;

    private static final String[] ACTIONS = {"snap", "tick"};

    // Ceiling anchor the rod hangs from; synced so the client can draw the rod.
    private static final EntityDataAccessor<Float> ANCHOR_X = SynchedEntityData.m_135353_(BanisterEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ANCHOR_Y = SynchedEntityData.m_135353_(BanisterEntity.class,
            EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ANCHOR_Z = SynchedEntityData.m_135353_(BanisterEntity.class,
            EntityDataSerializers.f_135029_);

    // Vertical offsets tried, in order, when looking for a standable floor near a given y.
    private static final int[] DY = {0, 1, -1, 2, -2};

    // ---- geometry --------------------------------------------------------------
    public static final double CROWN = 0.8375;           // face top above feet
    public static final double MID = 0.42;               // face middle above feet
    private static final double REACH = 5.4;             // max anchor-to-crown length
    /** How far below the ceiling the face sits while watching. */
    private static final double WATCH_DROP = 0.92;
    /** How far above the ceiling the face sits while hidden. */
    private static final double HIDE_RISE = 0.4;
    private static final double TRAVEL = 0.45;           // horizontal flight per tick
    private static final double RISE = 0.3;              // vertical climb per tick
    /** Emergence (hidden to watch position). */
    private static final double EMERGE_SPEED = 0.022;
    /** Retract speed while not being looked at. */
    private static final double RETRACT_SPEED = 0.07;
    /** How close its head must come to your eyes (center to center) for it to catch you. */
    private static final double CATCH = 0.7;

    // ---- stored anchor ----------------------------------------------------------
    @Nullable private BlockPos drop;     // ceiling block of the chosen next spot
    private double dropCeil;
    private double travelY;              // flight altitude
    private boolean dropPeer;
    private double ceil;                 // ceiling height of the current anchor

    // ---- sequencing --------------------------------------------------------------
    private int rest = 120;              // HIDDEN: ticks before it picks another spot
    private int fails;
    private int cycles;                  // emergences so far; lowering speed rises with it
    private int lastSeen;
    private int unseenRun;
    /** Ticks of continuous direct looking, sampled every other tick. */
    private int seenRun;
    private int outOfReach;
    private int lostLine;
    private int stuck;                   // LOWER ticks spent unable to descend

    private int nextHum = 200;
    private int nextDust = 40;
    private boolean snapped;
    private boolean repositioned = true;  // false after loading until the first server tick reseats it

    public BanisterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Passing through blocks and ignoring gravity are needed because it spends most of its
        // life inside or above ceilings.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ANCHOR_X, 0f);
        f_19804_.m_135372_(ANCHOR_Y, 0f);
        f_19804_.m_135372_(ANCHOR_Z, 0f);
    }

    /** The synced anchor (valid whenever the state isn't HIDDEN). */
    public Vec3 anchor() {
        return new Vec3(f_19804_.m_135370_(ANCHOR_X), f_19804_.m_135370_(ANCHOR_Y),
                f_19804_.m_135370_(ANCHOR_Z));
    }

    private void setAnchor(double x, double y, double z) {
        f_19804_.m_135381_(ANCHOR_X, (float) x);
        f_19804_.m_135381_(ANCHOR_Y, (float) y);
        f_19804_.m_135381_(ANCHOR_Z, (float) z);
    }

    /** No goals: all movement is driven from the server tick. */
    protected void m_8099_() {
    }

    @Override protected String animPrefix() { return "banister"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 1.5f; }
    @Override protected float maxHeadTurn() { return 3f; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> st) {
        return switch (actorState()) {
            case EMERGE -> loop("emerge");
            case PEER -> loop("peer");
            case LOWER -> loop("lower");
            case STILL -> loop("still");
            case RETRACT -> loop("retract");
            case CAUGHT -> hold("caught");
            default -> loop("idle");
        };
    }

    /** Eye height at the face. */
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return 0.45f;
    }

    /** At most one per player. */
    public static int wanted() {
        return 1;
    }

    /**
     * Tries to spawn a hidden instance above a ceiling 16 to 40 blocks from the owner, at a
     * spot the owner can't currently see. Fails if the owner already has one nearby.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_() || Sets.generator(level) == null) {
            return false;
        }
        if (!level.m_6443_(BanisterEntity.class,
                owner.m_20191_().m_82400_(128), e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        Vec3 eye = owner.m_146892_();
        for (int i = 0; i < 24; i++) {
            double a = r.m_188500_() * Math.PI * 2, d = 16 + r.m_188500_() * 24;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos feet = floor(level, x, Mth.m_14107_(owner.m_20186_()), z);
            if (feet == null) {
                continue;
            }
            Double c = ceilingAbove(level, feet);
            if (c == null) {
                continue;
            }
            // The face middle at the watch height is what the owner must not be able to see, so
            // the spawn stays out of sight even after emerging.
            Vec3 hang = new Vec3(x + 0.5, c - WATCH_DROP + MID, z + 0.5);
            // Room for the face under the ceiling, and out of the owner's sight.
            if (level.m_45772_(headBox(x + 0.5, c - WATCH_DROP, z + 0.5))
                    && !clear(level, eye, hang, owner)) {
                BanisterEntity e = ModEntities.BANISTER.get().m_20615_(level);
                if (e == null) {
                    return false;
                }
                // It starts above the ceiling at hide height, so it stays inside blocks until it
                // first emerges.
                e.m_7678_(x + 0.5, c + HIDE_RISE, z + 0.5, r.m_188501_() * 360, 0);
                e.ceil = c;
                e.setAnchor(x + 0.5, c, z + 0.5);
                e.setOwner(owner);
                e.m_6518_(level, level.m_6436_(feet), MobSpawnType.EVENT, null, null);
                e.setActorState(HIDDEN);
                // The first emergence is delayed by 100 to 299 ticks.
                e.rest = 100 + r.m_188503_(200);
                level.m_7967_(e);
                level.m_6263_(null, x + 0.5, c, z + 0.5, ModSounds.get("banister.creak"),
                        SoundSource.HOSTILE, 0.7f, 0.8f);
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8119_() {
        // Always passes through blocks and never keeps any velocity.
        this.f_19794_ = true;
        // Velocity is cleared every tick because all motion is by direct position setting;
        // leftover velocity would drift it.
        m_20256_(Vec3.f_82478_);
        super.m_8119_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // An entity without an owner adopts the nearest player within 48 blocks, but only during
        // its first five ticks; after that an ownerless one is removed by the check below.
        if (ownerId() == null && f_19797_ < 5) {
            Player near = level.m_45930_(this, 48);
            if (near != null) {
                setOwner(near);
            }
        }
        ServerPlayer p = ownerPlayer();
        // Owner gone, in another level, farther than 72 blocks or the level has no set generator:
        // the entity is discarded rather than kept waiting.
        if (p == null || p.m_9236_() != level || p.m_20280_(this) > 72 * 72
                || Sets.generator(level) == null) {
            m_146870_();
            return;
        }
        // A loaded entity may sit mid-descent with a stale anchor, so it is put back to flight
        // altitude and hidden before any state logic runs.
        if (!repositioned) {
            // First tick after loading: go back up to flight altitude and hide.
            repositioned = true;
            m_6034_(m_20185_(), travelHeight(), m_20189_());
            setActorState(HIDDEN);
        }
        int s = actorState();

        // Line of sight to the face, sampled every other tick: a narrow cone counts as
        // looking at it, a wider one only as having seen it.
        boolean visible = s != HIDDEN;
        if (visible && f_19797_ % 2 == 0) {
            boolean looking = seenBy(p, 40, 0.9);
            // The wider 0.6 cone only refreshes lastSeen; only the narrow 0.9 cone counts as
            // looking for the freeze and lowering rules.
            if (looking || seenBy(p, 40, 0.6)) {
                lastSeen = f_19797_;
            }
            // Both counters step by 2 because they are only updated on even ticks, so they stay in
            // units of game ticks.
            seenRun = looking ? seenRun + 2 : 0;
            unseenRun = looking ? 0 : unseenRun + 2;
        }
        // Hidden and unseen for a long time: despawn.
        if (s == HIDDEN && f_19797_ - lastSeen > 6000 && f_19797_ > 6000) {
            m_146870_();
            return;
        }
        if (visible && s != CAUGHT) {
            m_21563_().m_24950_(p.m_20185_(), p.m_20188_(), p.m_20189_(), 2.5f, 2.5f);
            faceTowards(p.m_20182_(), 1.2f);
            dust(level);
            // It catches you when its head comes down to your eyes.
            if ((s == WATCH || s == PEER || s == LOWER || s == STILL)
                    && headMid().m_82554_(p.m_146892_()) < CATCH && catchable(p)) {
                caught(level, p);
                return;
            }
        }

        switch (s) {
            case HIDDEN -> hiddenTick(level, p);
            case EMERGE -> emergeTick(level, p);
            case WATCH, PEER -> watchTick(level, p);
            case LOWER -> lowerTick(level, p);
            case STILL -> stillTick(level, p);
            case RETRACT -> retractTick(level, p);
            case CAUGHT -> caughtTick(level, p);
            default -> { }
        }
    }

    // ---- HIDDEN: rest above the ceiling, then fly to a new spot near the owner ----

    private void hiddenTick(ServerLevel level, ServerPlayer p) {
        if (rest > 0) {
            rest--;
            return;
        }
        if (drop == null) {
            // A new spot is only sampled every 10 ticks; after more than 40 failed samples in a
            // row, about 400 ticks, the entity gives up and is removed.
            if (stateTicks % 10 == 0 && !pickDrop(level, p) && ++fails > 40) {
                m_146870_();
            }
            return;
        }
        double tx = drop.m_123341_() + 0.5, tz = drop.m_123343_() + 0.5;
        double dx = tx - m_20185_(), dz = tz - m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Checked every 20 ticks: if the owner is more than 11 blocks horizontally from the chosen
        // spot, or is spectating, the spot is dropped and a new one picked.
        if (stateTicks % 20 == 0
                && (p.m_20182_().m_82554_(new Vec3(tx, p.m_20186_(), tz)) > 11 || p.m_5833_())) {
            drop = null; // the owner moved away from the chosen spot: pick again
            return;
        }
        if (flat > 0.05) {
            // Climb to flight altitude first, then fly across.
            if (m_20186_() < travelY - 0.01) {
                m_6034_(m_20185_(), Math.min(travelY, m_20186_() + RISE), m_20189_());
                return;
            }
            double step = Math.min(TRAVEL, flat);
            m_6034_(m_20185_() + dx / flat * step, m_20186_(), m_20189_() + dz / flat * step);
            return;
        }
        double hideY = dropCeil + HIDE_RISE;
        if (m_20186_() > hideY + 0.01) {
            m_6034_(tx, Math.max(hideY, m_20186_() - RISE), tz);
            return;
        }
        double fx = p.m_20185_() - tx, fz = p.m_20189_() - tz;
        // A last check on arrival: the owner standing right under the spot, or the face no longer
        // fitting below the ceiling, cancels this spot.
        if (fx * fx + fz * fz < 1.5 * 1.5 || !level.m_45772_(headBox(tx, dropCeil - WATCH_DROP, tz))) {
            drop = null;
            return;
        }
        // The anchor and ceiling are only committed here, after arrival, because EMERGE and later
        // states read them from these fields.
        ceil = dropCeil;
        setAnchor(tx, ceil, tz);
        m_6034_(tx, hideY, tz);
        snapped = false;
        cycles++;
        setActorState(EMERGE);
        level.m_6263_(null, tx, ceil, tz, ModSounds.get("banister.emerge"),
                SoundSource.HOSTILE, 1f, 0.95f + f_19796_.m_188501_() * 0.1f);
    }

    /** Samples ceilings 3 to 8.5 blocks from the player whose watch position the player can
     *  see, preferring spots outside the player's view, near stairs or against a wall. */
    private boolean pickDrop(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        BlockPos best = null;
        double bestScore = -1;
        double bestCeil = 0;
        boolean bestPeer = false;
        for (int i = 0; i < 16; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2, d = 3 + f_19796_.m_188500_() * 5.5;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            BlockPos feet = floor(level, x, Mth.m_14107_(p.m_20186_()), z);
            if (feet == null) {
                continue;
            }
            Double c = ceilingAbove(level, feet);
            if (c == null) {
                continue;
            }
            Vec3 hang = new Vec3(x + 0.5, c - WATCH_DROP + MID, z + 0.5);
            if (!level.m_45772_(headBox(x + 0.5, c - WATCH_DROP, z + 0.5))
                    || !clear(level, eye, hang, p) || hang.m_82554_(eye) > 7.9) {
                continue;
            }
            boolean stairs = nearStairs(level, x, Mth.m_14107_(c), z);
            boolean wall = againstWall(level, x, Mth.m_14107_(c) - 1, z);
            double score = f_19796_.m_188500_();
            // A dot product under 0.3 between the look vector and the direction to the spot means
            // it lies well off the view centre, so it gets the largest bonus.
            if (look.m_82526_(hang.m_82546_(eye).m_82541_()) < 0.3) {
                score += 2;
            }
            if (stairs) {
                score += 2;
            }
            if (wall) {
                score += 1;
            }
            if (score > bestScore) {
                bestScore = score;
                best = new BlockPos(x, Mth.m_14107_(c), z);
                bestCeil = c;
                // Spots near stairs or walls make it emerge in PEER rather than WATCH.
                bestPeer = stairs || wall;
            }
        }
        if (best == null) {
            return false;
        }
        drop = best;
        dropCeil = bestCeil;
        dropPeer = bestPeer;
        // Flight altitude must clear both the current and the destination ceiling, hence the
        // larger of the two.
        travelY = Math.max(travelHeight(), bestCeil + 2);
        fails = 0;
        return true;
    }

    /** Flight altitude: two blocks above the current ceiling, but never below y 73. */
    private double travelHeight() {
        return Math.max(73, ceil + 2);
    }

    // ---- EMERGE: the face comes down through the ceiling -----------------------

    private void emergeTick(ServerLevel level, ServerPlayer p) {
        double watchY = ceil - WATCH_DROP;
        if (f_19797_ % 4 == 0) {
            plaster(level, 2);
        }
        if (m_20186_() > watchY) {
            m_6034_(m_20185_(), Math.max(watchY, m_20186_() - EMERGE_SPEED), m_20189_());
            return;
        }
        outOfReach = 0;
        lostLine = 0;
        stuck = 0;
        setActorState(dropPeer ? PEER : WATCH);
    }

    // ---- WATCH / PEER ----------------------------------------------------------

    private void watchTick(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // The eyes are raised by CROWN - MID so the test measures where the crown would be with
        // the face middle at eye level, against the rod length.
        boolean inReach = eye.m_82520_(0, CROWN - MID, 0).m_82554_(anchor()) < REACH + 0.4;

        // Count how long the line of sight has been blocked and how long the player has
        // been out of reach; either running too long makes it retract.
        if (f_19797_ % 5 == 0) {
            lostLine = hasClearLine(headMid(), eye) ? 0 : lostLine + 5;
            outOfReach = inReach ? 0 : outOfReach + 5;
        }
        if (--nextHum <= 0) {
            nextHum = 240 + f_19796_.m_188503_(260);
            level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                    ModSounds.get("banister.hum"), SoundSource.HOSTILE,
                    0.8f, 0.96f + f_19796_.m_188501_() * 0.08f);
        }
        // Either counter passing 80 ticks, checked in steps of 5, makes it withdraw; spectating
        // owners end the watch at once.
        if (lostLine > 80 || outOfReach > 80 || p.m_5833_()) {
            retract(level, 40 + f_19796_.m_188503_(60));
            return;
        }
        // Start lowering once the player has looked away long enough, or after a long watch.
        if (inReach && (unseenRun >= 30 && stateTicks > 40 || stateTicks > 500 && !p.m_5833_())) {
            snapped = false;
            setActorState(LOWER);
        }
    }

    // ---- LOWER -----------------------------------------------------------------

    /** Lowering speed grows 15% per emergence after the first, capped at 0.055. */
    private double lowerSpeed() {
        // Worked example: at cycles 1 the speed is 0.022; at cycles 5 it is 0.022 * 1.6 = 0.0352;
        // the 0.055 cap is reached when the factor hits 2.5, that is from cycles 11 on.
        return Math.min(0.055, 0.022 * (1 + 0.15 * Math.max(0, cycles - 1)));
    }

    private void lowerTick(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // Being looked at freezes it in place.
        if (seenRun >= 2) {
            // The snap plays only once per lowering, and only when the face is within 3.2 blocks
            // of the eyes.
            if (!snapped && headMid().m_82554_(eye) < 3.2) {
                snapped = true;
                action("snap");
                level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                        ModSounds.get("banister.snap"), SoundSource.HOSTILE, 1.2f, 1f);
            }
            setActorState(STILL);
            return;
        }
        if (f_19797_ % 5 == 0) {
            lostLine = hasClearLine(headMid(), eye) ? 0 : lostLine + 5;
            boolean reachable = eye.m_82520_(0, CROWN - MID, 0).m_82554_(anchor()) < REACH + 0.3;
            outOfReach = reachable ? 0 : outOfReach + 5;
        }
        // Lost line of sight, out of reach or unable to descend for too long: withdraw.
        if (lostLine > 60 || outOfReach > 100 || stuck > 80 || p.m_5833_()) {
            retract(level, 30 + f_19796_.m_188503_(50));
            return;
        }
        // Step toward the position that puts the face middle at the player's eyes.
        Vec3 target = eye.m_82492_(0, MID, 0);
        Vec3 to = target.m_82546_(m_20182_());
        double len = to.m_82553_();
        // Within one block of a player who cannot be caught it stops approaching, so it hovers in
        // front of creative, spectating or transferring players instead of passing through their
        // head.
        if (len < 0.001 || !catchable(p) && len < 1.0) {
            return; // contact is handled by m_8024_
        }
        Vec3 next = m_20182_().m_82549_(to.m_82490_(Math.min(lowerSpeed(), len) / len));
        // If the direct step is blocked, try sinking straight down instead.
        next = constrain(next);
        if (next == null || !canHang(level, next)) {
            // The fallback only moves straight down and never below the target height, so it
            // cannot overshoot the player's eyes when the diagonal step is blocked.
            next = constrain(new Vec3(m_20185_(), Math.max(target.f_82480_, m_20186_() - lowerSpeed()), m_20189_()));
            if (next == null || !canHang(level, next)) {
                stuck++;
                return;
            }
        }
        stuck = 0;
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (f_19797_ % 30 == 0 && headMid().m_82554_(eye) < 2.2) {
            level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                    ModSounds.get("banister.breath"), SoundSource.HOSTILE,
                    0.9f, 0.9f);
        }
    }

    /** Pulls the position within the rod's reach of the anchor and below the watch height,
     *  or null if that would move it more than two blocks up. */
    @Nullable
    private Vec3 constrain(Vec3 at) {
        Vec3 a = anchor();
        Vec3 crown = at.m_82520_(0, CROWN, 0);
        Vec3 off = crown.m_82546_(a);
        if (off.m_82553_() > REACH) {
            crown = a.m_82549_(off.m_82541_().m_82490_(REACH));
        }
        // Clamping to the watch height keeps the face from ever being pulled up into or above the
        // ceiling while lowering, even when the rod's reach would allow it.
        double y = Math.min(crown.f_82480_ - CROWN, ceil - WATCH_DROP);
        // A reach clamp that lifts the face more than two blocks means the player is far outside
        // the rod's sphere; returning null lets the caller fall back to a straight sink or count
        // the tick as stuck.
        if (y < at.f_82480_ - 2) {
            return null;
        }
        return new Vec3(crown.f_82479_, y, crown.f_82481_);
    }

    /** The face box is free and no block lies between the crown and the anchor. */
    private boolean canHang(ServerLevel level, Vec3 at) {
        if (!level.m_45772_(headBox(at.f_82479_, at.f_82480_, at.f_82481_))) {
            return false;
        }
        // The target sits slightly below the anchor so the clip does not hit the ceiling block the
        // anchor lies on.
        Vec3 a = anchor().m_82492_(0, 0.05, 0);
        Vec3 crown = at.m_82520_(0, CROWN, 0);
        return level.m_45547_(new ClipContext(crown, a, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    private void stillTick(ServerLevel level, ServerPlayer p) {
        // When you look away, it lowers again.
        if (unseenRun >= 8) {
            setActorState(LOWER);
            return;
        }
        // After 160 ticks of being stared at it gives up; the first even tick past that plays the
        // tick sound and retracts, so this fires once.
        if (stateTicks > 160 && stateTicks % 2 == 0) {
            action("tick");
            level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                    ModSounds.get("banister.tick"), SoundSource.HOSTILE, 1f, 0.85f);
            retract(level, 200 + f_19796_.m_188503_(200));
        }
    }

    private void retract(ServerLevel level, int restAfter) {
        rest = restAfter;
        drop = null;
        setActorState(RETRACT);
        level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                ModSounds.get("banister.retract"), SoundSource.HOSTILE,
                1f, 0.95f + f_19796_.m_188501_() * 0.1f);
    }

    private void retractTick(ServerLevel level, ServerPlayer p) {
        Vec3 a = anchor();
        // Slower while it is being looked at.
        double speed = seenRun > 0 ? 0.042 : RETRACT_SPEED;
        // Back under the anchor first, then up through the ceiling.
        Vec3 under = new Vec3(a.f_82479_, Math.min(m_20186_(), ceil - WATCH_DROP), a.f_82481_);
        Vec3 to = under.m_82546_(m_20182_());
        double len = to.m_82553_();
        // Only the horizontal offset decides the phase: once it rises past the watch height the
        // pull back down to it would undo each climb step, and it would never get back up.
        if (to.m_165925_() > 0.02 * 0.02) {
            Vec3 next = m_20182_().m_82549_(to.m_82490_(Math.min(speed, len) / len));
            m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            return;
        }
        double hideY = ceil + HIDE_RISE;
        if (m_20186_() < hideY) {
            if (f_19797_ % 3 == 0) {
                plaster(level, 1);
            }
            // Rising through the ceiling is 1.4 times the approach speed.
            m_6034_(a.f_82479_, Math.min(hideY, m_20186_() + speed * 1.4), a.f_82481_);
            return;
        }
        setActorState(HIDDEN);
    }

    // ---- CAUGHT -----------------------------------------------------------------

    private void caught(ServerLevel level, ServerPlayer p) {
        // Freeze the body yaw for the caught animation.
        lockYaw(m_146908_());
        setActorState(CAUGHT);
        level.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                ModSounds.get("banister.caught"), SoundSource.HOSTILE, 1.6f, 1f);
    }

    private void caughtTick(ServerLevel level, ServerPlayer p) {
        // The first 16 ticks let the caught animation play before the jumpscare fires.
        if (stateTicks < 16) {
            return;
        }
        // Record the encounter and trigger the jumpscare, then go back into hiding.
        if (catchable(p)) {
            Notes.writeQuietly(p, LedgerData.of(p),
                    "Subject was found by the Banister. Its face came all the way down to theirs.");
            Jumpscare.caught(p, this);
        }
        // The jumpscare may remove this entity; retracting only happens if it is still present.
        if (!m_213877_()) {
            retract(level, 400);
        }
    }

    /** Alive, not creative, not spectating and not mid-transfer. */
    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && !Transfer.isTransferring(p);
    }

    // ---- actions, effects, rules ------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage of this tag actually hurts it. A hit from its owner while it is out
        // sends it back up; everything else is ignored.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        int s = actorState();
        // Only the owner's hit counts, and only while the face is out below the ceiling; hits
        // while hidden, emerging or retracting do nothing.
        if (source.m_7639_() instanceof ServerPlayer sp && sp.m_20148_().equals(ownerId())
                && m_9236_() instanceof ServerLevel sl
                && (s == WATCH || s == PEER || s == LOWER || s == STILL)) {
            action("snap");
            sl.m_6263_(null, m_20185_(), m_20186_() + MID, m_20189_(),
                    ModSounds.get("banister.snap"), SoundSource.HOSTILE, 1.2f, 1.1f);
            retract(sl, 300 + f_19796_.m_188503_(200));
        }
        // Always reports no damage, so ignored hits leave no knockback or hurt effects.
        return false;
    }

    /** Ceiling dust falls from the anchor now and then, more often while lowering. */
    private void dust(ServerLevel level) {
        if (--nextDust > 0) {
            return;
        }
        nextDust = actorState() == LOWER ? 20 + f_19796_.m_188503_(20) : 50 + f_19796_.m_188503_(60);
        plaster(level, 3);
    }

    private void plaster(ServerLevel level, int n) {
        Vec3 a = anchor();
        // The block just above the anchor height is sampled so the particles match the ceiling
        // material; an air ceiling gives no particles.
        BlockPos at = BlockPos.m_274561_(a.f_82479_, ceil + 0.5, a.f_82481_);
        BlockState ceiling = level.m_8055_(at);
        if (ceiling.m_60795_()) {
            return;
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, ceiling),
                a.f_82479_, ceil - 0.05, a.f_82481_, n, 0.18, 0, 0.18, 0);
    }

    private Vec3 headMid() {
        return m_20182_().m_82520_(0, MID, 0);
    }

    private static AABB headBox(double x, double y, double z) {
        return new AABB(x - 0.35, y, z - 0.35, x + 0.35, y + 0.88, z + 0.35);
    }

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, viewer)).m_6662_() == HitResult.Type.MISS;
    }

    /** The first standable position in the column at y plus each of {@link #DY}, or null. */
    @Nullable
    private static BlockPos floor(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            if (Transfer.standable(level, m)) {
                return m.m_7949_();
            }
        }
        return null;
    }

    /**
     * The y of the first collidable block 1 to 8 blocks above the feet, if it is at least
     * 3 blocks up, loaded and has a sturdy bottom face; otherwise null.
     */
    @Nullable
    private static Double ceilingAbove(ServerLevel level, BlockPos feet) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = 1; dy <= 8; dy++) {
            m.m_122178_(feet.m_123341_(), feet.m_123342_() + dy, feet.m_123343_());
            // An unloaded block ends the search instead of loading chunks; the spot is rejected.
            if (!level.m_46749_(m)) {
                return null;
            }
            BlockState s = level.m_8055_(m);
            if (s.m_60812_(level, m).m_83281_()) {
                continue;
            }
            // The first collidable block decides: a ceiling lower than 3 blocks or without a
            // sturdy underside rejects the column rather than searching higher.
            return dy >= 3 && s.m_60783_(level, m, Direction.DOWN) ? (double) m.m_123342_() : null;
        }
        return null;
    }

    private static boolean nearStairs(ServerLevel level, int x, int ceilY, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 1; dy <= 2; dy++) {
                    m.m_122178_(x + dx, ceilY - dy, z + dz);
                    if (level.m_8055_(m).m_60734_() instanceof StairBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether any horizontal neighbor at the given level has a collision shape. */
    private static boolean againstWall(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            m.m_122178_(x + d.m_122429_(), y, z + d.m_122431_());
            if (!level.m_8055_(m).m_60812_(level, m).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Include the anchor so the rod is still rendered when the face is off screen.
        AABB box = m_20191_().m_82400_(0.6);
        // While hidden the anchor may belong to an old spot, so it is left out of the render box.
        if (actorState() == HIDDEN) {
            return box;
        }
        Vec3 a = anchor();
        return box.m_82367_(new AABB(a.f_82479_ - 0.4, a.f_82480_ - 0.4, a.f_82481_ - 0.4,
                a.f_82479_ + 0.4, a.f_82480_ + 0.2, a.f_82481_ + 0.4));
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity e) { }                                          // no collision
    @Override public boolean m_5830_() { return false; }
    @Override public boolean m_142535_(float distance, float mult, DamageSource source) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Cycles", cycles);
        tag.m_128347_("Ceil", ceil);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // drop and rest are not saved; after loading a new spot is always picked after a 100-tick
        // rest.
        cycles = tag.m_128451_("Cycles");
        ceil = tag.m_128459_("Ceil");
        drop = null;
        rest = 100;
        repositioned = false; // reseat on the first tick after loading
    }
}
