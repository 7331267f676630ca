package com.taltanex.entity.rigging;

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

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE RIGGING — a ceiling-hanging stalker.
 *
 *   LURK            hangs still under a ceiling, shedding a little dust now and then
 *   CREEP/SCURRY    moves along the ceiling toward a spot in front of the player's face
 *   DROP            drops down in front of the player's face and can catch them
 *   NOTICED/RETREAT flees along the ceiling when stared at, hit, or after a drop
 */
public class RiggingEntity extends UsActor {

    /* ===== States ===== */

    public static final int LURK    = 0;
    public static final int CREEP   = 1;
    public static final int SCURRY  = 2;
    public static final int NOTICED = 3;
    public static final int RETREAT = 4;
    public static final int DROP    = 10;

    /**
     * Drop lengths in half-block steps. DROPS and ACTIONS are read with the same index, so both
     * must keep the same length and order.
     */
    private static final double[] DROPS = { 0.0, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0, 4.5 };

    private static final String[] ACTIONS = {
            "fall_00", "fall_05", "fall_10", "fall_15", "fall_20",
            "fall_25", "fall_30", "fall_35", "fall_40", "fall_45",
    };

    /** Face offset below her position before any drop. */
    private static final double FACE_Y   = -0.867125;
    /** Face offset along her facing direction. */
    private static final double FACE_FWD = -0.2375;

    /**
     * A sentinel for "no ceiling". It can never be a real block y, so it is safe to compare with
     * ==.
     */
    private static final int NO_CEILING = Integer.MIN_VALUE;
    /**
     * These tick marks count from entering DROP and must keep this order: LEAD < TAUT < CATCH <=
     * HOLD_END < DROP_END. The catch window runs from tick 29 to tick 66 inclusive, and she flees
     * at 118.
     */
    private static final int LEAD = 6;      // the drop action starts
    private static final int TAUT = 28;     // the taut sound
    private static final int CATCH = 29;    // first tick she can catch
    private static final int BREATH = 45;   // the breath sound
    private static final int HOLD_END = 66; // last tick she can catch
    private static final int DROP_END = 118;

    private static final double CREEP_SPEED  = 0.04;  // blocks/tick
    private static final double SCURRY_SPEED = 0.25;  // blocks/tick

    /* ===== Runtime ===== */

    private int ceilY = NO_CEILING;        // y of the surface she hangs from
    private Vec3 goal;
    private int stuck;
    private int stared;
    private int lurkFor = 60;
    private int dropIdx;
    private float dropYaw;
    private long nextDropAt;
    private long nextSift;
    private int lastSeen;
    private int flees;
    private double fleeTurn;

    public RiggingEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 40 HP, no movement speed of its own, 48 follow range, full knockback resistance.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public static int wanted() { return 1; }

    @Override protected void m_8099_() {}

    @Override protected String animPrefix() { return "rigging"; }
    @Override protected String[] actions() { return ACTIONS; }

    /** Slow turning while lurking or creeping, fast while running. */
    @Override protected float maxBodyTurn() {
        return switch (actorState()) {
            case LURK -> 2F;
            case CREEP -> 4F;
            case SCURRY, NOTICED, RETREAT -> 18F;
            default -> 30F;
        };
    }

    @Override protected double strideBlocksPerSecond() {
        return actorState() == CREEP ? 0.6 : 5.0;
    }

    @Override protected double renderReach() { return 72.0; }

    @Override protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int a = actorState();
        if (a >= DROP) return hold("drop");
        // Scale the clip to the real movement speed.
        if (a != LURK && movingHorizontally()) {
            state.getController().setAnimationSpeed(gaitSpeed());
        }
        return switch (a) {
            case CREEP -> loop("crawl");
            case SCURRY, RETREAT -> loop("skitter");
            case NOTICED -> thenLoop("notice", "skitter");
            default -> loop("idle");
        };
    }

    /* ===== Rule overrides ===== */

    @Override public void m_7023_(Vec3 travelVector) {}
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity e) {}
    @Override public boolean m_142535_(float f, float m, DamageSource s) { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only the tagged damage or a creative-mode player's hit gets through; any other
        // player hit startles her into fleeing.
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_7639_() instanceof Player pl && pl.m_150110_().f_35937_) {
            return super.m_6469_(source, amount);
        }
        // Only on the server, and only from LURK, CREEP or SCURRY. A hit while already fleeing or
        // dropping does not restart the flee.
        if (!m_9236_().m_5776_() && source.m_7639_() instanceof Player && actorState() < NOTICED) {
            startFlee(NOTICED);
        }
        return false;
    }

    /** The culling box reaches down to cover the drop. */
    @Override public AABB m_6921_() {
        return this.m_20191_().m_82377_(2.2, 0.4, 2.2).m_82363_(0, -6.5, 0);
    }

    /* ===== Spawning ===== */

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource rng) {
        // Only when the player is under a ceiling.
        if (ceilingOver(level, BlockPos.m_274446_(owner.m_146892_()), 8) == NO_CEILING) return false;
        for (int i = 0; i < 24; i++) {
            double ang = rng.m_188500_() * Math.PI * 2;
            double dist = 12.0 + rng.m_188500_() * 18.0;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(ang) * dist);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(ang) * dist);

            // The floor
            BlockPos floor = null;
            // Nearest heights are tried first, alternating above and below the player's feet.
            for (int dy : new int[]{ 0, 1, -1, 2, -2, 3, -3 }) {
                BlockPos t = new BlockPos(x, owner.m_146904_() + dy, z);
                if (Transfer.standable(level, t)) { floor = t; break; }
            }
            if (floor == null) continue;

            // The ceiling, at least three blocks above the floor.
            int cy = ceilingOver(level, floor.m_7494_(), 7);
            // There must be at least 3 blocks between the floor and the ceiling block, which
            // leaves room below her two-block body.
            if (cy == NO_CEILING || cy - floor.m_123342_() < 3 || !hangable(level, new BlockPos(x, cy, z))) continue;

            RiggingEntity e = ModEntities.RIGGING.get().m_20615_(level);
            if (e == null) return false;
            e.ceilY = cy;
            // Placed one block below the ceiling, centred on the block.
            e.m_7678_(x + 0.5, cy - 1.0, z + 0.5, rng.m_188501_() * 360F, 0);
            e.lockYaw(e.m_146908_());
            // Any spot the owner can see is skipped, and the next of the 24 tries is used.
            if (e.seenBy(owner, 48.0, 0.4)) continue;   // only ever unwatched
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(e.m_20183_()), MobSpawnType.EVENT, null, null);
            e.lurkFor = 40 + rng.m_188503_(80);
            e.setActorState(LURK);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /** The y of the first solid block above from within reach if its underside is sturdy, or NO_CEILING. */
    private static int ceilingOver(ServerLevel level, BlockPos from, int reach) {
        for (int dy = 1; dy <= reach; dy++) {
            BlockPos c = from.m_6630_(dy);
            if (!level.m_46749_(c)) return NO_CEILING;
            BlockState st = level.m_8055_(c);
            if (st.m_60812_(level, c).m_83281_()) continue;
            return st.m_60783_(level, c, Direction.DOWN) ? c.m_123342_() : NO_CEILING;
        }
        return NO_CEILING;
    }

    /** A sturdy underside with two clear blocks below it. */
    private static boolean hangable(Level level, BlockPos ceil) {
        if (!level.m_46749_(ceil) || !level.m_8055_(ceil).m_60783_(level, ceil, Direction.DOWN)) return false;
        BlockPos body = ceil.m_7495_();
        return clear(level, body) && clear(level, body.m_7495_());
    }

    private static boolean clear(Level level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    /** @return the y of a surface she can hang one block below at (x,z), or NO_CEILING. */
    private int ceilingAt(double x, double z) {
        // The ceiling may step one block up or down.
        for (int dy : new int[]{ 0, 1, -1 }) {
            BlockPos c = BlockPos.m_274561_(x, ceilY + dy, z);
            if (hangable(m_9236_(), c)) return c.m_123342_();
        }
        return NO_CEILING;
    }

    /* ===== Behaviour ===== */

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // She hangs in place; no motion of her own.
        this.m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer p = ownerPlayer();
        // m_20280_ is a squared distance, so 80 * 80 means 80 blocks.
        if (p == null || p.m_9236_() != level || this.m_20280_(p) > 80 * 80) { this.m_146870_(); return; }
        // Recovers the ceiling from her own position, which sits one block below it. The +0.001
        // stops rounding error from flooring one block low: y 63.0 gives 64.
        if (ceilY == NO_CEILING) ceilY = Mth.m_14107_(this.m_20186_() + 1.0 + 0.001);

        int a = actorState();
        // Without a ceiling overhead she is removed.
        if (a < DROP && ceilingAt(this.m_20185_(), this.m_20189_()) == NO_CEILING) { this.m_146870_(); return; }
        // Paused while the owner is transferring.
        if (Transfer.isTransferring(p)) return;
        // Unseen for too long: she is removed.
        if (this.f_19797_ - lastSeen > 3600 && this.f_19797_ > 6000 && a <= SCURRY) { this.m_146870_(); return; }

        // Checked every other tick. Each sighting adds 2 and each miss takes 1, so about four
        // sightings in a row (8 ticks) reach the threshold of 8.
        if (a < NOTICED && (this.f_19797_ % 2) == 0) watchFor(p);
        // watchFor may have changed the state to NOTICED, so the state is read again before
        // choosing what to run.
        a = actorState();   // watchFor may have started a flee

        switch (a) {
            case LURK -> lurk(level, p);
            case CREEP, SCURRY -> approach(level, p);
            case NOTICED, RETREAT -> flee(p);
            default -> drop(level, p);   // DROP
        }
        this.f_20885_ = this.m_146908_();
    }

    /** Being looked at builds up; enough of it and she flees. */
    private void watchFor(ServerPlayer p) {
        boolean eye = !p.m_5833_() && this.seenBy(p, 32.0, 0.82);
        if (eye) lastSeen = this.f_19797_;
        // Never goes below 0, so lurk() can use stared == 0 to mean "not being watched at all".
        stared = eye ? stared + 2 : Math.max(0, stared - 1);
        if (stared >= 8) startFlee(NOTICED);
    }

    private void lurk(ServerLevel level, ServerPlayer p) {
        sift(level, p);
        if (this.stateTicks >= lurkFor && stared == 0) {
            setActorState(this.m_20280_(p) > 10 * 10 ? SCURRY : CREEP);
        }
    }

    private void approach(ServerLevel level, ServerPlayer p) {
        int a = actorState();
        if (goal == null || this.stateTicks % 10 == 0) {
            // The goal is refreshed every 10 state ticks, so she follows a moving player only in
            // steps.
            goal = stuck > 20 ? detour() : spotBefore(p);
        }

        // Far out and out of sight: scurry to close in; near again: creep.
        double sq = horizontalDist(this.m_20182_(), p.m_20182_());
        // sq is a plain distance in blocks. The gap between 11 and 8 keeps her from flipping
        // between SCURRY and CREEP at one distance.
        if (a == CREEP && sq > 11 && !hasClearLine(p.m_146892_(), this.m_20182_())) setActorState(SCURRY);
        else if (a == SCURRY && sq < 8) setActorState(CREEP);

        // The creep step is 0.0532 blocks a tick. Scurry uses SCURRY_SPEED.
        boolean moved = creepToward(goal, actorState() == SCURRY ? SCURRY_SPEED : 0.053200000000000004,
                actorState() == SCURRY ? 16F : 6F);
        stuck = moved ? Math.max(0, stuck - 1) : stuck + 1;
        // Resetting after 50 means ticks 21 to 50 aim at detours, then she goes back to aiming at
        // the player.
        if (stuck > 50) stuck = 0;

        if (actorState() == CREEP) sift(level, p);
        if (this.stateTicks % 5 == 0 && this.f_19797_ >= nextDropAt) considerDrop(level, p);
    }

    /** A spot just in front of the player's face, at her own height. */
    private Vec3 spotBefore(ServerPlayer p) {
        Vec3 toward = p.m_20252_(1.0F).m_82542_(1, 0, 1);
        // A player looking straight up or down has no horizontal look, so any fixed direction is
        // used to avoid normalising a zero vector.
        toward = toward.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : toward.m_82541_();
        Vec3 face = p.m_146892_().m_82549_(toward.m_82490_(0.9));
        // Offset so that her face, not her body, ends up over that spot.
        return new Vec3(face.f_82479_, this.m_20186_(), face.f_82481_).m_82549_(toward.m_82490_(FACE_FWD));
    }

    /** A random nearby point to try when the direct line keeps stopping her. */
    private Vec3 detour() {
        double a = this.f_19796_.m_188500_() * Math.PI * 2;
        return this.m_20182_().m_82520_(Math.cos(a) * 4.0, 0, Math.sin(a) * 4.0);
    }

    /**
     * Move along the ceiling toward (x,z): she stays one block below the surface, and she will
     * not lift off or cross a gap.
     * @return whether she actually moved
     */
    private boolean creepToward(Vec3 to, double step, float maxTurn) {
        Vec3 v = this.m_20182_();
        double dx = to.f_82479_ - v.f_82479_, dz = to.f_82481_ - v.f_82481_;
        // This holds the plain horizontal length, not a squared value. Both the unit vector and
        // the step cap divide by it.
        double lenSq = Math.sqrt(dx * dx + dz * dz);
        if (lenSq < 0.05) return false;
        double ux = dx / lenSq, uz = dz / lenSq;
        double dist = Math.min(step, lenSq);

        // Straight at it first, then the two diagonals, then along each axis.
        double[][] tries = {
                { ux, uz }, { ux * 0.7 - uz * 0.7, uz * 0.7 + ux * 0.7 },
                { ux * 0.7 + uz * 0.7, uz * 0.7 - ux * 0.7 },
                { Math.signum(ux), 0 }, { 0, Math.signum(uz) }
        };
        for (double[] t : tries) {
            double len = Math.sqrt(t[0] * t[0] + t[1] * t[1]);
            // An axis try is zero when that component's signum is 0, such as a goal straight along
            // the other axis.
            if (len < 1.0E-4) continue;
            double nx = v.f_82479_ + (t[0] / len) * dist, nz = v.f_82481_ + (t[1] / len) * dist;
            int cy = ceilingAt(nx, nz);
            // The ceiling must continue a little further ahead too.
            if (cy == NO_CEILING || ceilingAt(nx + (t[0] / len) * 0.9, nz + (t[1] / len) * 0.9) == NO_CEILING) continue;
            ceilY = cy;
            // She always sits exactly one block below the surface she hangs from. Adopting cy lets
            // her follow a one-block step.
            this.m_6034_(nx, cy - 1.0, nz);
            faceTowards(new Vec3(nx + t[0] / len, this.m_20186_(), nz + t[1] / len), maxTurn);
            return true;
        }
        return false;
    }

    /* ===== Sifting ===== */

    /** A faint dust fall and sound, only when the player is near. Cosmetic. */
    private void sift(ServerLevel level, ServerPlayer p) {
        if (this.f_19797_ < nextSift) return;
        nextSift = this.f_19797_ + 90 + this.f_19796_.m_188503_(140);
        if (this.m_20280_(p) > 20 * 20) return;
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                        ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_()),
                this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(), 3 + f_19796_.m_188503_(4), 0.12, 0.02, 0.12, 0.0);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.get("rigging.sift"),
                SoundSource.HOSTILE, 0.6F, 0.9F + f_19796_.m_188501_() * 0.2F);
    }

    /* ===== The drop ===== */

    /** Decide whether to drop in front of the player's face now. */
    private void considerDrop(ServerLevel level, ServerPlayer p) {
        if (p.m_5833_() || stared > 0) return;   // not while watched
        Vec3 eye = p.m_146892_();
        float yaw = yawToward(eye);

        // The drop length that brings her face down to eye height.
        double need = (this.m_20186_() + FACE_Y) - eye.f_82480_;
        if (need < -0.3) return;   // the eye is above her face; no drop reaches it

        // DROPS rises by 0.5 per slot, so need / 0.5 rounded picks the nearest length. For
        // example, need 1.2 gives idx 2, a 1.0 drop. Need -0.3 rounds to -1 and the clamp below
        // lifts it to 0.
        int idx = (int) Math.round(need / 0.5);
        if (idx >= DROPS.length) return;   // farther down than the longest drop
        // Only the lower bound can bite here, since too-large indexes already returned above.
        idx = Mth.m_14045_(idx, 0, DROPS.length - 1);

        Vec3 face = faceAt(yaw, idx);
        Vec3 d = face.m_82546_(eye);
        double horiz = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        if (horiz > 3.2) return;   // too far off to the side

        // Unless nearly overhead, only drop roughly where the player is looking.
        Vec3 look = p.m_20252_(1.0F).m_82542_(1, 0, 1);
        // A dot product below 0.35 means the drop point is roughly 70 degrees or more off the
        // player's look direction.
        if (horiz > 0.4 && look.m_82556_() > 1.0E-4
                && look.m_82541_().m_82526_(new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_()) < 0.35) return;

        if (!columnClear(face) || !hasClearLine(face, eye)) return;
        // Beyond 1.4 blocks to the side, four out of five chances are passed up.
        if (horiz > 1.4 && this.f_19796_.m_188503_(5) != 0) return;   // farther drops are rarer

        dropIdx = idx;
        dropYaw = yaw;
        lockYaw(yaw);   // her facing stays fixed for the drop
        setActorState(DROP);
        dust(level, face);
    }

    private void drop(ServerLevel level, ServerPlayer p) {
        lockYaw(dropYaw);
        int t = this.stateTicks;
        Vec3 face = faceAt(dropYaw, dropIdx);

        if (t == 8 || t == 16) dust(level, face);   // dust falling as a warning

        if (t == LEAD) action(ACTIONS[dropIdx]);

        if (t == TAUT) level.m_6263_(null, face.f_82479_, face.f_82480_, face.f_82481_, ModSounds.get("rigging.taut"),
                SoundSource.HOSTILE, 1.4F, 0.95F + f_19796_.m_188501_() * 0.1F);

        if (t == BREATH) level.m_6263_(null, face.f_82479_, face.f_82480_, face.f_82481_, ModSounds.get("rigging.breath"),
                SoundSource.HOSTILE, 1.0F, 0.9F + f_19796_.m_188501_() * 0.15F);

        if (t >= CATCH && t <= HOLD_END) {
            // Being in front of the player during the catch counts as seen, so the unseen timer
            // restarts from here.
            lastSeen = this.f_19797_;
            // Catch the player if their eyes are close enough to her face.
            double dist = face.m_82554_(p.m_146892_());
            // Reads as (t == CATCH && dist < 1.5) || dist < 0.9. The first catch tick has a wider
            // reach of 1.5, and every later tick needs 0.9.
            if ((t == CATCH && dist < 1.5 || dist < 0.9) && catchable(p)) {
                Jumpscare.caught(p, this);
                return;
            }
        }

        if (t >= DROP_END) {
            // The next drop may come 400 to 799 ticks later.
            nextDropAt = this.f_19797_ + 400 + this.f_19796_.m_188503_(400);   // cooldown before the next drop
            startFlee(RETREAT);
        }
    }

    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_() && p.m_6084_();
    }

    private void dust(ServerLevel level, Vec3 face) {
        BlockState roof = level.m_8055_(BlockPos.m_274561_(this.m_20185_(), ceilY, this.m_20189_()));
        // With air above there is no block to take dust from, so no particles appear.
        if (roof.m_60795_()) return;
        level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123814_, roof),
                face.f_82479_, this.m_20186_() + 0.97, face.f_82481_, 6, 0.3, 0.0, 0.3, 0.0);
    }

    private Vec3 faceAt(float yaw, int idx) {
        Vec3 fwd = Vec3.m_82498_(0, yaw);
        // Her face is FACE_FWD along her yaw and FACE_Y below her, lowered further by the chosen
        // drop length.
        return this.m_20182_().m_82549_(fwd.m_82490_(FACE_FWD)).m_82520_(0, FACE_Y - DROPS[idx], 0);
    }

    /** Every block from just under the ceiling down to the face must be free for the fall. */
    private boolean columnClear(Vec3 face) {
        Level level = m_9236_();
        // Checks both her own column and the face column, down to the block just below the face
        // (face y minus 0.2, floored).
        for (int y = ceilY - 1; y >= Mth.m_14107_(face.f_82480_ - 0.2); y--) {
            if (!clear(level, BlockPos.m_274561_(this.m_20185_(), y, this.m_20189_()))
                    || !clear(level, BlockPos.m_274561_(face.f_82479_, y, face.f_82481_))) return false;
        }
        return true;
    }

    /* ===== Flight ===== */

    private void startFlee(int state) {
        flees++;
        stared = 0;
        stuck = 0;
        // A random sideways bias of up to ±0.8 radians, so the flee path is not straight away from
        // the player.
        fleeTurn = (f_19796_.m_188500_() - 0.5) * 1.6;
        goal = null;
        setActorState(state);
    }

    /** Run away from the player along the ceiling until out of sight, then lurk again. */
    private void flee(ServerPlayer p) {
        // For the first 18 ticks of NOTICED she stays still while the notice clip plays.
        if (actorState() == NOTICED && this.stateTicks < 18) return;   // a short pause before running
        if (goal == null || this.stateTicks % 20 == 0) {
            Vec3 away = this.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
            away = away.m_82556_() < 1.0E-4 ? Vec3.m_82498_(0, this.m_146908_()) : away.m_82541_();
            away = away.m_82524_((float) fleeTurn);
            goal = this.m_20182_().m_82549_(away.m_82490_(14));
        }
        if (creepToward(goal, SCURRY_SPEED, 22F)) {
            stuck = 0;
        } else if (++stuck > 6) {
            // Each quarter turn adds to the bias, so repeated blocks cycle her through all four
            // directions.
            fleeTurn += Math.PI / 2;   // blocked: turn a quarter and try again
            goal = null;
            stuck = 0;
        }

        boolean eye = !p.m_5833_() && this.seenBy(p, 48.0, 0.5);
        if (eye) lastSeen = this.f_19797_;
        // Reads as (stateTicks > 40 && unseen && unseen for over 20 ticks) || stateTicks > 200.
        // After 200 ticks she lurks again even if still watched.
        if ((this.stateTicks > 40) && !eye && this.f_19797_ - lastSeen > 20 || this.stateTicks > 200) {
            // After enough flees she leaves for good once unseen.
            if (flees >= 4 && !eye) { this.m_146870_(); return; }
            lurkFor = 80 + f_19796_.m_188503_(140);
            setActorState(LURK);
        }
    }

    /* ===== Helpers ===== */

    /** Yaw that faces the given point. */
    private float yawToward(Vec3 target) {
        // 57.2957... converts radians to degrees. The -90 matches the game's yaw, where 0 faces
        // +z.
        return (float) (Mth.m_14136_(target.f_82481_ - this.m_20189_(), target.f_82479_ - this.m_20185_()) * 57.2957763671875) - 90.0F;
    }

    private static double horizontalDist(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /* ===== Save data ===== */

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("CeilY", ceilY);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without a saved value, the ceiling is worked out again from her position on the next
        // tick.
        ceilY = tag.m_128441_("CeilY") ? tag.m_128451_("CeilY") : NO_CEILING;
        // Always resume lurking after loading.
        if (actorState() != LURK) setActorState(LURK);
    }
}
