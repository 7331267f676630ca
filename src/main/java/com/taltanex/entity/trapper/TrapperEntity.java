package com.taltanex.entity.trapper;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A creature that waits under a trapdoor, lifts it to rake or snatch at players standing near or
 * over it, and can climb out to chase them along walls and ceilings before crawling back home.
 */
public class TrapperEntity extends UsActor {

    public static final int SHUT = 0;
    public static final int EMERGE = 1;
    public static final int POISED = 2;
    public static final int RAKE = 3;
    public static final int SNATCH = 4;
    public static final int RECOIL = 5;
    public static final int WITHDRAW = 6;
    /** Climbing out of the hatch to start a chase. */
    public static final int CLIMB_OUT = 7;
    public static final int CHASE = 8;
    /** Lost sight of the player; waits before heading home. */
    public static final int SEARCH = 9;
    public static final int RETURN = 10;
    /** Climbing back in through the hatch. */
    public static final int ENTER = 11;

    /** Hitbox size while crawling. */
    public static final float CRAWL_H = 0.9f;

    private static final EntityDataAccessor<Integer> SURFACE =
            SynchedEntityData.m_135353_(TrapperEntity.class, EntityDataSerializers.f_135028_);

    /** Offset in ticks between stateTicks and the animation time used for hit windows. */
    private static final int LEAD = 7;

    private static final int EMERGE_END = 99;
    private static final int RAKE_END = 139;
    private static final int SNATCH_END = 55;
    private static final int RECOIL_SHUT = 16;
    private static final int RECOIL_END = 39;
    private static final int WITHDRAW_SHUT = 79;
    private static final int WITHDRAW_END = 95;

    /** Rake timeline in seconds: hands come down, sweep across, then lift back up. */
    private static final double T_PRESS = 1.40;
    private static final double T_RAKE = 2.00;
    private static final double T_LIFT = 4.60;
    private static final double T_RETURN = 5.20;
    /** Hand path in model pixels. */
    private static final double HX = 16;
    private static final double HIGH = 38;
    private static final double LOW = 6;
    private static final double FAR = 36;
    /** Horizontal reach of a hand, in blocks, added to the player's half-width. */
    private static final double HAND_REACH = 0.75;

    private static final double WAKE = 10;

    private static final double NEAR = 14;

    private static final double TELL = 20;

    private static final int CLIMB_END = 83;

    private static final int ENTER_END = 83;

    private static final int CHASE_MAX = 1800;

    private static final int LOSE = 100;

    private static final int SEARCH_FOR = 90;

    private static final int REST = 1200;

    private static final int HOME_MAX = 900;

    private static final double HUNT_NEAR = 9;

    private static final double HUNT_FROM = 12;

    private static final double FEEL = 5;

    private static final double SIGHT = 40;

    private static final double GIVE_UP = 48;

    /** Blocks per tick while crawling home. */
    private static final double HOME_SPEED = 0.2;

    /** Crawl speed in blocks per second at which the crawl animation plays at normal speed. */
    private static final double CRAWL_BPS = 5;

    private static final int NO_Y = Integer.MIN_VALUE;

    @Nullable private BlockPos hatch;
    private boolean hasDoor;
    private boolean axisX;
    private float wantYaw;
    private boolean settled;

    private int poisedFor = 60;
    private int under;
    private boolean angry;

    private long wakeAt;
    private long nextCreak;
    private long lastNear;
    private long lastClose;

    /** Cells of the current crawl path; routeAt is the next one to reach. */
    private List<BlockPos> route = List.of();
    private int routeAt;
    private int chased;
    private int unseen;
    private int away;
    private long coolUntil;
    private long nextPath;
    @Nullable private Vec3 lastSeen;

    private boolean wasCrawling;

    private int shown = -1;
    private int shownBefore = -1;
    private int lieState = -1;

    /** Last direction of travel along the surface, used to orient the crawling body. */
    private Vec3 heading = new Vec3(0, 0, 1);

    /** Client-side body orientation while crawling, and its value on the previous tick. */
    private final Quaternionf orient = new Quaternionf();
    private final Quaternionf prevOrient = new Quaternionf();

    public TrapperEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 2;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(SURFACE, Direction.DOWN.m_122411_());
    }

    @Override
    protected void m_8099_() {}

    @Override
    protected String animPrefix() {
        return "trapper";
    }

    @Override
    protected float maxBodyTurn() {
        // Shut, it turns to face the player in one tick; otherwise at most 2.5 degrees per tick.
        return actorState() == SHUT ? 180.0f : 2.5f;
    }

    @Override
    protected double renderReach() {
        return 64.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s != this.shown) {
            this.shownBefore = this.shown;
            this.shown = s;
        }
        /* Snap instead of blending into the climbs, and into the withdraw that follows climbing back in. */
        boolean climbing = s == CLIMB_OUT || s == ENTER
                || (s == WITHDRAW && this.shownBefore == ENTER);
        state.getController().transitionLength(climbing ? 0 : 6);
        RawAnimation anim = switch (s) {
            case EMERGE -> hold("emerge");
            case POISED -> loop("poised");
            case RAKE -> hold("rake");
            case SNATCH -> hold("snatch");
            case RECOIL -> hold("recoil");
            case WITHDRAW -> hold("withdraw");
            case CLIMB_OUT -> hold("climb_out");
            case ENTER -> hold("climb_in");
            case CHASE, RETURN -> {
                state.getController().setAnimationSpeed(gaitSpeed());
                yield loop("crawl");
            }
            case SEARCH -> loop("search");
            default -> loop("shut");
        };
        return anim;
    }

    @Override
    protected double gaitSpeed() {
        double dx = this.m_20185_() - this.f_19854_;
        double dy = this.m_20186_() - this.f_19855_;
        double dz = this.m_20189_() - this.f_19856_;
        // Distance moved over one tick times 20 gives blocks per second, clamped to 0.25 to 3
        // times normal animation speed.
        double bps = Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0;
        return Mth.m_14008_(bps / CRAWL_BPS, 0.25, 3.0);
    }

    /** Movement is set directly by the server tick, never by travel. */
    @Override
    public void m_7023_(Vec3 travel) {}

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity other) {}

    @Override
    public boolean m_142535_(float distance, float mult, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        int s = actorState();
        // Shut or recoiling it cannot be hit or targeted.
        return s != SHUT && s != RECOIL && super.m_6087_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage that bypasses invulnerability, and hits from players in creative mode, are
        // applied normally.
        if (source.m_269533_(DamageTypeTags.f_268738_) || source.m_7639_() instanceof Player pl && pl.m_150110_().f_35937_) {
            return super.m_6469_(source, amount);
        }
        /* Otherwise it takes no damage; a player hitting it while it is out makes it recoil. */
        int s = actorState();
        // Only players hitting it while it is out cause a recoil, and only on the server; other
        // damage is ignored.
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof Player && (s == POISED || s == RAKE || s == SNATCH)) {
            this.recoil();
        }
        return false;
    }

    @Override
    public AABB m_6921_() {
        // Crawling needs a wide render box because it may cling to walls or ceilings around the
        // hitbox.
        if (crawling()) return m_20191_().m_82400_(5.2);
        /* Standing: wide enough for the raking arms, tall enough for the lifted body. */
        return this.m_20191_().m_82377_(2.9, 0.2, 2.9).m_82363_(0, 2.4, 0);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return crawling() ? EntityDimensions.m_20395_(CRAWL_H, CRAWL_H) : super.m_6972_(pose);
    }

    /** Large jumps are applied immediately on the client instead of being interpolated. */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // Updates further than 2 blocks (squared distance 4) snap the position and both previous
        // positions, so the crawler does not slide through walls between surfaces.
        if (this.m_20275_(x, y, z) > 4.0) {
            this.m_6034_(x, y, z);
            this.f_19790_ = x;
            this.f_19854_ = x;
            this.f_19791_ = y;
            this.f_19855_ = y;
            this.f_19792_ = z;
            this.f_19856_ = z;
        }
        super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
    }

    /** Refreshes the hitbox when crawling starts or stops, and orients the body on the client. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Crawling uses a different hitbox size, so the dimensions are refreshed on the tick the
        // state crosses CLIMB_OUT.
        if (crawling() != this.wasCrawling) {
            this.wasCrawling = crawling();
            this.m_6210_();
        }
        if (this.m_9236_().m_5776_()) this.lie();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        /* Close the hatch behind it when it is discarded. */
        if (reason.m_146965_() && !this.m_9236_().m_5776_()) this.setDoor(false, false);
        super.m_142687_(reason);
    }

    // --- The set ---------------------------------------------------------

    /** Tries to place a Trapper under a shut trapdoor in the ceiling 16 to 40 blocks from the player, out of his sight. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        Vec3 eye = owner.m_146892_();
        int ceil = ceilingOver(level, BlockPos.m_274446_(eye), 7);
        if (ceil == NO_Y) return false;
        /* Direction towards the exit of the player's current lot, to favour doors ahead of him. */
        Vec3 ahead = null;
        SetGenerator g = Sets.generator(level);
        if (g != null) {
            BlockPos ex = g.exit(SetDirector.visit(owner).lot);
            // The exit is aimed at through the block centre, ignoring height; an offset of almost
            // zero leaves no direction preference.
            Vec3 d = new Vec3(ex.m_123341_() + 0.5 - owner.m_20185_(), 0, ex.m_123343_() + 0.5 - owner.m_20189_());
            if (d.m_82556_() > 1.0E-4) ahead = d.m_82541_();
        }
        List<BlockPos> doors = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int ox = owner.m_146903_();
        int oz = owner.m_146907_();
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                int d2 = dx * dx + dz * dz;
                // Only doors in a ring 16 to 40 blocks from the player, compared as squared
                // distances.
                if (d2 < 16 * 16 || d2 > 40 * 40) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    m.m_122178_(ox + dx, ceil + dy, oz + dz);
                    if (!level.m_46749_(m) || !shutDoor(level.m_8055_(m))) continue;
                    /* Random noise plus how far the door lies towards the exit. */
                    double score = r.m_188500_() * 0.7;
                    // The dot product of the unit offset with the unit direction to the exit, from
                    // -1 to 1, added to up to 0.7 of noise; doors ahead usually win, but noise can
                    // reorder near ties.
                    if (ahead != null) score += (dx * ahead.f_82479_ + dz * ahead.f_82481_) / Math.sqrt(d2);
                    doors.add(m.m_7949_());
                    scores.add(score);
                }
            }
        }
        // Up to eight doors are tried, best score first; each is removed from both lists at once
        // so indices stay paired.
        for (int tries = 0; tries < 8 && !doors.isEmpty(); tries++) {
            /* Best-scored door first. */
            int best = 0;
            for (int i = 1; i < doors.size(); i++) if (scores.get(i) > scores.get(best)) best = i;
            BlockPos door = doors.remove(best);
            scores.remove(best);
            int floor = floorUnder(level, door);
            if (floor == NO_Y) continue;
            Vec3 at = new Vec3(door.m_123341_() + 0.5, floor, door.m_123343_() + 0.5);
            // No second Trapper within 3 blocks of the spot.
            if (!level.m_45976_(TrapperEntity.class, new AABB(at, at).m_82400_(3)).isEmpty()) continue;
            TrapperEntity e = ModEntities.TRAPPER.get().m_20615_(level);
            // A failed entity creation ends the whole attempt rather than trying another door.
            if (e == null) return false;
            e.hatch = door;
            e.hasDoor = true;
            e.axisX = openAxisX(level, door, floor, r);
            float yaw = e.yawToward(owner.m_20182_(), at);
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
            e.lockYaw(yaw);
            e.wantYaw = yaw;
            /* Only spawn where the player cannot see the spot under the door. */
            if (e.hasClearLine(eye, new Vec3(at.f_82479_, door.m_123342_() - 0.4, at.f_82481_))) continue;
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(door), MobSpawnType.EVENT, null, null);
            e.setActorState(SHUT);
            e.settled = true;
            e.lastClose = 0;
            e.lastNear = 0;
            // The spawn sets wakeAt to 40, not relative to tickCount; a new entity starts at tick
            // 0, so this means 40 ticks.
            e.wakeAt = 40;
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /** A shut trapdoor placed in the top half of its block. */
    private static boolean shutDoor(BlockState s) {
        return s.m_60734_() instanceof TrapDoorBlock && s.m_61143_(TrapDoorBlock.f_57515_) == Half.TOP && !s.m_61143_(TrapDoorBlock.f_57514_);
    }

    /** No collision shape and no fluid. */
    private static boolean clear(Level level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    /** Y of the first trapdoor or solid-bottomed block above, within reach, or NO_Y. */
    private static int ceilingOver(Level level, BlockPos pos, int reach) {
        for (int i = 1; i <= reach; i++) {
            BlockPos c = pos.m_6630_(i);
            if (!level.m_46749_(c)) return NO_Y;
            BlockState s = level.m_8055_(c);
            // A trapdoor counts as ceiling even if its underside is not full; any other block
            // needs a solid bottom face. Unloaded blocks stop the search.
            if (!s.m_60812_(level, c).m_83281_() && (s.m_60734_() instanceof TrapDoorBlock || s.m_60783_(level, c, Direction.DOWN))) return c.m_123342_();
        }
        return NO_Y;
    }

    /** Floor Y of a three-block clear shaft under the door with a solid floor, or NO_Y. */
    private static int floorUnder(Level level, BlockPos door) {
        // The shaft is the three blocks under the door, plus the block above it, all needing no
        // collision and no fluid.
        if (!level.m_46749_(door.m_6625_(4)) || !clear(level, door.m_7494_())) return NO_Y;
        for (int i = 1; i <= 3; i++) if (!clear(level, door.m_6625_(i))) return NO_Y;
        BlockPos f = door.m_6625_(4);
        // The floor is four below the door, so the feet stand at door Y - 3.
        return level.m_8055_(f).m_60783_(level, f, Direction.UP) ? door.m_123342_() - 3 : NO_Y;
    }

    /** Whether the space around the shaft is more open along X than along Z; a tie is decided at random. */
    private static boolean openAxisX(Level level, BlockPos door, int floor, RandomSource r) {
        int x = 0, z = 0;
        for (int i = -3; i <= 3; i++) {
            if (i == 0) continue;
            if (clear(level, new BlockPos(door.m_123341_() + i, floor, door.m_123343_())) && clear(level, new BlockPos(door.m_123341_() + i, floor + 1, door.m_123343_()))) x++;
            if (clear(level, new BlockPos(door.m_123341_(), floor, door.m_123343_() + i)) && clear(level, new BlockPos(door.m_123341_(), floor + 1, door.m_123343_() + i))) z++;
        }
        // Counts clear two-high cells from 1 to 3 blocks either side of the shaft along each axis.
        return x == z ? r.m_188499_() : x > z;
    }

    /** Faces along the open axis, towards whichever side the target is on. */
    private float yawToward(Vec3 target, Vec3 from) {
        // Facing on X is -90 towards +X and 90 towards -X; on Z it is 0 towards +Z and 180 towards
        // -Z.
        if (axisX) return target.f_82479_ >= from.f_82479_ ? -90 : 90;
        return target.f_82481_ >= from.f_82481_ ? 0 : 180;
    }

    private boolean doorOpen() {
        // With no door, or no hatch, the hatch always counts as open.
        if (!hasDoor || hatch == null) return true;
        BlockState s = this.m_9236_().m_8055_(hatch);
        return s.m_60734_() instanceof TrapDoorBlock && s.m_61143_(TrapDoorBlock.f_57514_);
    }

    /** Opens or closes the hatch trapdoor, with sound and dust if loud. Does nothing without a door. */
    private void setDoor(boolean open, boolean loud) {
        if (!hasDoor || hatch == null || !this.m_9236_().m_46749_(hatch)) return;
        BlockState s = this.m_9236_().m_8055_(hatch);
        // Flag 3 on the set sends a block update and syncs clients; no change is made if the block
        // is no longer a trapdoor or already in the wanted state.
        if (!(s.m_60734_() instanceof TrapDoorBlock) || s.m_61143_(TrapDoorBlock.f_57514_) == open) return;
        this.m_9236_().m_7731_(hatch, s.m_61124_(TrapDoorBlock.f_57514_, open), 3);
        if (loud && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_6263_(null, hatch.m_123341_() + 0.5, hatch.m_123342_() + 0.5, hatch.m_123343_() + 0.5, ModSounds.get("trapper.hatch"), SoundSource.HOSTILE, 1.0f,
                    open ? 0.9f + f_19796_.m_188501_() * 0.1f : 1.05f + f_19796_.m_188501_() * 0.1f);
            dust(sl, 10);
        }
    }

    /** Dust falling from under the hatch. */
    private void dust(ServerLevel level, int n) {
        if (hatch == null) return;
        /* With a door the dust is dirt; otherwise it comes from the ceiling block itself. */
        BlockState c = hasDoor ? Blocks.f_50741_.m_49966_() : level.m_8055_(hatch);
        if (c.m_60795_()) return;
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, c), hatch.m_123341_() + 0.5, hatch.m_123342_() - 0.02, hatch.m_123343_() + 0.5, n, 0.42, 0, 0.42, 0);
    }

    /** Adopts the ceiling above as its hatch and drops under it if the shaft is clear. */
    private boolean findHatch() {
        int cy = ceilingOver(m_9236_(), m_20183_(), 6);
        if (cy == NO_Y) return false;
        BlockPos c = new BlockPos(m_146903_(), cy, m_146907_());
        hatch = c;
        hasDoor = m_9236_().m_8055_(c).m_60734_() instanceof TrapDoorBlock;
        // It moves under the ceiling only when all three cells below are clear; otherwise it stays
        // and still keeps the hatch.
        if (clear(m_9236_(), c.m_7495_()) && clear(m_9236_(), c.m_6625_(2)) && clear(m_9236_(), c.m_6625_(3))) {
            m_6034_(c.m_123341_() + 0.5, cy - 3, c.m_123343_() + 0.5);
        }
        // The open axis is checked from the current foot height, which is after any move.
        axisX = openAxisX(m_9236_(), c, Mth.m_14107_(m_20186_()), f_19796_);
        return true;
    }

    // --- The performance -------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.m_20256_(Vec3.f_82478_);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // Without an owner, the nearest player within 32 blocks is adopted, but only during the
        // first 5 ticks.
        if (ownerId() == null && f_19797_ < 5) {
            Player near = level.m_45930_(this, 32);
            if (near != null) setOwner(near);
        }
        ServerPlayer p = ownerPlayer();
        // The owner must be online, in this level and within 64 blocks; otherwise it is removed.
        // m_20280_ is squared distance, so the limit is 64 squared.
        if (p == null || p.m_9236_() != level || m_20280_(p) > 64.0 * 64.0) {
            this.m_146870_();
            return;
        }
        if (hatch == null && !findHatch()) {
            m_146870_();
            return;
        }
        if (hasDoor && !(level.m_8055_(hatch).m_60734_() instanceof TrapDoorBlock)) {
            m_146870_();
            return;
        }

        // settled is false after a load from NBT or a spawn other than trySpawn, so state is reset
        // here. A crawler without its run state cannot be restored and is removed.
        if (!settled) {
            if (crawling()) {
                m_146870_();
                return;
            }
            settled = true;
            wantYaw = m_146908_();
            setDoor(false, false);
            setActorState(SHUT);
            // Gives 60 ticks before it can wake after settling.
            wakeAt = f_19797_ + 60;
        }

        long now = f_19797_;
        double h = horizontal(p.m_20182_());
        double dy = p.m_20186_() - m_20186_();
        if (h < 24) lastNear = now;
        // lastNear, within 24 blocks in any height, keeps it alive while shut; lastClose, within
        // NEAR and 4 blocks of height, keeps it poised rather than withdrawing.
        if (h < NEAR && Math.abs(dy) < 4) lastClose = now;
        /* Gone once the player has stayed away long enough while it is shut. */
        int s = actorState();
        // REST is 1200 ticks, about one minute with nobody within 24 blocks.
        if (s == SHUT && now - lastNear > REST) {
            m_146870_();
            return;
        }

        switch (s) {
            case EMERGE -> emerge(level, p);
            case POISED -> poised(level, p, h, dy);
            case RAKE -> rake(level);
            case SNATCH -> snatch(level);
            case RECOIL -> {
                if (stateTicks == RECOIL_SHUT) setDoor(false, true);
                if (stateTicks >= RECOIL_END) shut(100 + f_19796_.m_188503_(60));
            }
            case WITHDRAW -> {
                if (stateTicks == WITHDRAW_SHUT) setDoor(false, true);
                if (stateTicks >= WITHDRAW_END) shut(80);
            }
            case CLIMB_OUT -> {
                if (stateTicks >= CLIMB_END) {
                    nextPath = 0;
                    setActorState(CHASE);
                }
            }
            case CHASE, SEARCH -> chase(level, p);
            case RETURN -> homeward(level);
            case ENTER -> {
                if (stateTicks >= ENTER_END) settle();
            }
            default -> shutTick(level, p, h, dy);
        }

        // Yaw is written every server tick from wantYaw, including head and body, so rotation
        // comes only from wantYaw and lockYaw.
        m_146922_(wantYaw);
        f_20883_ = wantYaw;
        f_20885_ = wantYaw;
    }

    private double horizontal(Vec3 v) {
        double dx = v.f_82479_ - m_20185_(), dz = v.f_82481_ - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Back to waiting, not waking again for the given number of ticks. */
    private void shut(int rest) {
        wakeAt = f_19797_ + rest;
        under = 0;
        setActorState(SHUT);
    }

    private void shutTick(ServerLevel level, ServerPlayer p, double h, double dy) {
        // The shut checks run every 5 ticks only.
        if (f_19797_ % 5 != 0) return;
        // Within 1.5 blocks horizontally the direction to the player is unstable, so the current
        // yaw is kept.
        if (h > 1.5) wantYaw = yawToward(p.m_20182_(), m_20182_());

        /* Someone opened the trapdoor. */
        if (hasDoor && doorOpen()) {
            startEmerge(level, p);
            return;
        }

        if (h < TELL && f_19797_ >= nextCreak) {
            // The next creak comes 140 to 299 ticks later.
            nextCreak = f_19797_ + 140 + f_19796_.m_188503_(160);
            if (hatch != null) level.m_6263_(null, hatch.m_123341_() + 0.5, hatch.m_123342_() + 1.0, hatch.m_123343_() + 0.5, ModSounds.get("trapper.creak"),
                    SoundSource.HOSTILE, 0.9f, 0.85f + f_19796_.m_188501_() * 0.3f);
            dust(level, 4 + f_19796_.m_188503_(4));
        }

        // Spectators never wake it; the player must be within WAKE horizontally and under 3 blocks
        // of height.
        if (f_19797_ >= wakeAt && h < WAKE && Math.abs(dy) < 3 && !p.m_5833_()) startEmerge(level, p);
    }

    /** Opens the door and begins the lift. */
    private void startEmerge(ServerLevel level, ServerPlayer p) {
        setDoor(true, true);
        setActorState(EMERGE);
    }

    private void emerge(ServerLevel level, ServerPlayer p) {
        /* Write a note once the player has actually seen it come up. */
        if (stateTicks == EMERGE_END - 32 && hasClearLine(p.m_146892_(), m_20182_().m_82520_(0, 2.3, 0))) {
            PlayerLedger l = LedgerData.of(p);
            if (l.observe("trapper", "seen")) {
                Notes.writeQuietly(p, l, "Subject has been shown the understage. Something under there keeps the time.");
                LedgerData.get(p.f_8924_).m_77762_();
            }
        }
        if (stateTicks >= EMERGE_END) {
            if (hunts(p)) climbOut(level, p);
            else poise(false);
        }
    }

    /** Waits before striking; shorter when quick or angry. */
    private void poise(boolean quick) {
        // Quick or angry waits 34 to 59 ticks, otherwise 50 to 99.
        poisedFor = quick || angry ? 34 + f_19796_.m_188503_(26) : 50 + f_19796_.m_188503_(50);
        under = 0;
        setActorState(POISED);
    }

    // --- Arm, then strike ------------------------------------------------

    private void poised(ServerLevel level, ServerPlayer p, double h, double dy) {
        // With a door, a closed hatch while poised is treated as being shut on, and is checked
        // every 10 ticks.
        if (hasDoor && stateTicks % 10 == 0 && !doorOpen()) {
            recoil();
            return;
        }

        if (stateTicks % 10 == 0 && h > 1.5) wantYaw = yawToward(p.m_20182_(), m_20182_());

        /* A player standing over the hatch long enough gets snatched. */
        if (stateTicks % 2 == 0) {
            boolean below = false;
            // under rises by 2 on each tested tick with someone over it and falls by 3 otherwise,
            // floored at 0; six tested ticks in a row, about 12 ticks, lead to a snatch.
            for (Player pl : level.m_6443_(Player.class, m_20191_().m_82377_(0.6, 0.5, 0.6), this::catchable)) {
                if (horizontal(pl.m_20182_()) < 0.8 && pl.m_20186_() < m_20186_() + 1) below = true;
            }
            // Stepping off briefly costs more than stepping on gains, so standing on and off the
            // hatch builds up slowly.
            under = below ? under + 2 : Math.max(0, under - 3);
            if (under >= 12) {
                under = 0;
                setActorState(SNATCH);
                return;
            }
        }

        if (stateTicks % 5 == 0 && h < HUNT_NEAR && Math.abs(dy) < 4 && hunts(p)) {
            climbOut(level, p);
            return;
        }

        if (stateTicks < poisedFor) return;
        // A rake only starts once the smoothed body yaw is within 2 degrees of the target, since
        // maxBodyTurn limits it to 2.5 degrees per tick outside SHUT.
        boolean aligned = Math.abs(Mth.m_14177_(f_20883_ - wantYaw)) < 2f;
        if (h < NEAR && Math.abs(dy) < 4) {
            if (aligned) {
                lockYaw(wantYaw);
                setActorState(RAKE);
            }
        } else {
            /* Withdraws once the player has been away for a while, otherwise waits again. */
            if (f_19797_ - lastClose > 300) {
                angry = false;
                setActorState(WITHDRAW);
            } else {
                poise(false);
            }
        }
    }

    /** Both hands sweep across in front of the hatch; a player touched by either is caught. */
    private void rake(ServerLevel level) {
        if (stateTicks >= RAKE_END) {
            poise(false);
            return;
        }
        // LEAD shifts server ticks onto the animation clock, so t is in animation seconds; for
        // example at stateTicks 35, t is (35 - 7) / 20 = 1.4, the start of the press.
        double t = (stateTicks - LEAD) / 20.0;
        // Hands are only tested between the press and the end of the lift back up; before and
        // after they are out of reach.
        if (t < T_PRESS || t > T_RETURN) return;
        Vec3 left = handAt(t, 1);
        Vec3 right = handAt(t, -1);
        for (Player pl : level.m_6443_(Player.class, this.m_20191_().m_82377_(3.6, 0.5, 3.6), this::catchable)) {
            if (touches(pl, left) || touches(pl, right)) {
                caught(level, (ServerPlayer) pl);
                return;
            }
        }
    }

    /** World position of a hand at animation time t (seconds); sx mirrors it to the other side. */
    private Vec3 handAt(double t, int sx) {
        double x, y, z;
        if (t < T_RAKE) {
            double u = window(t, T_PRESS, T_RAKE);
            x = HX;
            // Quadratic ease down from HIGH to LOW; at u 0.5 the hand is at 38 - 32 * 0.25 = 30
            // pixels.
            y = HIGH + (LOW - HIGH) * u * u;
            z = -FAR;
        } else if (t < T_LIFT) {
            double u = window(t, T_RAKE, T_LIFT);
            double s = Math.sin(Math.PI * u);
            x = HX - 2 * s;
            y = LOW + 1.5 * s;
            // The sweep goes from -FAR to +FAR: 72 pixels is twice FAR, and smooth(1) is 1, so z
            // ends at 36, where the lift phase starts.
            z = -FAR + 72 * smooth(u);
        } else {
            double u = smooth(window(t, T_LIFT, T_RETURN));
            x = HX;
            y = LOW + (HIGH - LOW) * u;
            z = FAR;
        }
        // These offsets are added after the phase shapes, so they change the reach only during the
        // press and sweep, and the height only during the lift.
        if (t < T_LIFT) {
            y -= 3;
            z -= 3;
        } else {
            y -= 5;
        }
        return toWorld(sx * x, y, z);
    }

    /** Model pixels relative to the body, turned by the body yaw, to world coordinates. */
    private Vec3 toWorld(double mx, double my, double mz) {
        // The yaw is converted from degrees to radians; forward follows the usual Minecraft
        // convention of (-sin, cos) on X and Z.
        float yaw = f_20883_ * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double lx = Mth.m_14089_(yaw), lz = Mth.m_14031_(yaw);
        // Model pixels are 1/16 of a block; model -Z is the body's forward, so mz is negated. For
        // example mz -36 lies 2.25 blocks in front.
        double f = -mz / 16.0, l = mx / 16.0;
        return new Vec3(m_20185_() + lx * l + fx * f, m_20186_() + my / 16.0, m_20189_() + lz * l + fz * f);
    }

    /** Whether the hand is within the player's height (with some slack) and within reach horizontally. */
    private static boolean touches(Player p, Vec3 hand) {
        AABB b = p.m_20191_();
        // The hand's height must lie within the player's box widened by 0.3 above and below.
        if (hand.f_82480_ < b.f_82289_ - 0.3 || hand.f_82480_ > b.f_82292_ + 0.3) return false;
        double dx = hand.f_82479_ - p.m_20185_(), dz = hand.f_82481_ - p.m_20189_();
        // For a standard player width of 0.6 the reach is 0.75 + 0.3 = 1.05 blocks from the
        // player's centre.
        double r = HAND_REACH + p.m_20205_() / 2.0f;
        return dx * dx + dz * dz < r * r;
    }

    private static double window(double t, double t0, double t1) {
        return Mth.m_14008_((t - t0) / (t1 - t0), 0, 1);
    }

    private static double smooth(double u) { return u * u * (3 - 2 * u); }

    // --- The catch --------------------------------------------------------

    /** Grabs a player standing over the hatch during the strike frames. */
    private void snatch(ServerLevel level) {
        int t = stateTicks - LEAD;
        // Only animation ticks 19 through 25 after LEAD can catch.
        if (t >= 19 && t <= 25) {
            for (Player pl : level.m_6443_(Player.class, this.m_20191_().m_82377_(0.8, 0.3, 0.8), this::catchable)) {
                if (horizontal(pl.m_20182_()) < 1.1 && pl.m_20186_() < m_20186_() + 1.5) {
                    caught(level, (ServerPlayer) pl);
                    return;
                }
            }
        }
        if (stateTicks >= SNATCH_END) {
            // A snatch that catches no one leaves it angry and poised to strike again sooner.
            angry = true;
            poise(true);
        }
    }

    private boolean catchable(Player p) {
        return p instanceof ServerPlayer && p.m_6084_() && !p.m_7500_() && !p.m_5833_();
    }

    private void caught(ServerLevel level, ServerPlayer p) {
        level.m_6263_(null, p.m_20185_(), p.m_20188_(), p.m_20189_(), ModSounds.get("trapper.grab"), SoundSource.HOSTILE, 1.3f, 0.95f + f_19796_.m_188501_() * 0.1f);
        UsDamage.hurt(p, UsDamage.HAULED, 4.0f, this);
        if (p.m_6084_()) Jumpscare.caught(p, this);
    }

    /** Hit by a player: flinches back under and becomes angry. */
    private void recoil() {
        angry = true;
        under = 0;
        setActorState(RECOIL);
    }

    // --- The crawl ----------------------------------------------------------

    public boolean crawling() {
        // Every state from CLIMB_OUT upwards is a crawling state, so the order of the state
        // numbers matters.
        return actorState() >= CLIMB_OUT;
    }

    /** The surface the body is crawling on. */
    public Direction surface() {
        return Direction.m_122376_(this.f_19804_.m_135370_(SURFACE));
    }

    private void setSurface(Direction d) {
        if (d != surface()) this.f_19804_.m_135381_(SURFACE, d.m_122411_());
    }

    /** Body orientation interpolated between ticks. */
    public Quaternionf orientation(float partial) {
        return prevOrient.slerp(orient, partial, new Quaternionf());
    }

    /** Orients the crawling body to its surface and direction of travel. */
    private void lie() {
        prevOrient.set(orient);
        int s = actorState();
        if (s < CLIMB_OUT) {
            lieState = -1;
            return;
        }
        Direction n = surface();
        Vec3 up = new Vec3(n.m_122429_(), n.m_122430_(), n.m_122431_());
        /* While climbing it faces its yaw; otherwise the way it is moving along the surface. */
        if (s == CLIMB_OUT || s == ENTER) {
            float yaw = m_146908_() * 0.017453292F;
            heading = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        } else {
            Vec3 d = new Vec3(m_20185_() - f_19854_, m_20186_() - f_19855_, m_20189_() - f_19856_);
            // Removes the part of the motion along the normal so the heading stays in the surface
            // plane; a tick with almost no motion keeps the previous heading.
            d = d.m_82546_(up.m_82490_(d.m_82526_(up)));
            if (d.m_82556_() > 1.0E-5) heading = d.m_82541_();
        }
        Vec3 f = heading.m_82546_(up.m_82490_(heading.m_82526_(up)));
        // When heading is parallel to the surface normal, for example moving straight up a wall,
        // the projection vanishes; a forward is then built from a fixed axis that is not
        // near-parallel to up.
        if (f.m_82556_() < 1.0E-4) f = up.m_82537_(Math.abs(up.f_82479_) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1));
        f = f.m_82541_();
        heading = f;
        Vec3 right = f.m_82537_(up);
        // Rows are right, up and negated forward, which makes the body's local -Z point along the
        // heading and local +Y away from the surface.
        Quaternionf want = new Quaternionf().setFromNormalized(new Matrix3f(
                (float) right.f_82479_, (float) right.f_82480_, (float) right.f_82481_,
                (float) up.f_82479_, (float) up.f_82480_, (float) up.f_82481_,
                (float) -f.f_82479_, (float) -f.f_82480_, (float) -f.f_82481_));
        // lieState is -1 whenever the last tick was not crawling, so the first crawling tick
        // always snaps both orient and prevOrient, leaving nothing to interpolate from.
        if (lieState == -1 || (lieState != s && (s == CLIMB_OUT || s == ENTER))) {
            orient.set(want);
            prevOrient.set(want);
        } else {
            orient.slerp(want, 0.25f);
        }
        lieState = s;
    }

    // --- NBT ----------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (hatch != null) {
            tag.m_128405_("HatchX", hatch.m_123341_());
            tag.m_128405_("HatchY", hatch.m_123342_());
            tag.m_128405_("HatchZ", hatch.m_123343_());
            tag.m_128379_("HasDoor", hasDoor);
        }
        tag.m_128379_("AxisX", axisX);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("HatchY")) hatch = new BlockPos(tag.m_128451_("HatchX"), tag.m_128451_("HatchY"), tag.m_128451_("HatchZ"));
        hasDoor = tag.m_128471_("HasDoor");
        axisX = tag.m_128471_("AxisX");
        // Runtime state is not saved, so after loading the next server tick settles it as shut.
        settled = false;
    }

    /** Wakes a nearby Trapper for the player: a shut one emerges, a poised one climbs out. */
    public static boolean provoke(ServerPlayer p) {
        // coolUntil is cleared on each Trapper checked, even those not provoked.
        for (TrapperEntity e : p.m_284548_().m_45976_(TrapperEntity.class, p.m_20191_().m_82400_(48.0))) {
            e.coolUntil = 0;
            if (e.actorState() == SHUT) {
                e.setOwner(p);
                e.startEmerge(p.m_284548_(), p);
                return true;
            }
            if (e.actorState() == POISED) {
                e.climbOut(p.m_284548_(), p);
                return true;
            }
        }
        return false;
    }

    /** Whether it should climb out and chase this player. */
    private boolean hunts(ServerPlayer p) {
        return UsConfig.TRAPPER_CHASE.get()
                && f_19797_ >= coolUntil
                && catchable(p)
                && horizontal(p.m_20182_()) < HUNT_FROM
                && Math.abs(p.m_20186_() - m_20186_()) < 5;
    }

    /** Body centre for a path cell, pulled slightly away from the surface it clings to. */
    private static Vec3 spot(BlockPos cell, Direction n) {
        return CrawlPath.centre(cell).m_82520_(-n.m_122429_() * 0.05, -n.m_122430_() * 0.05, -n.m_122431_() * 0.05);
    }

    private Vec3 body() {
        return m_20191_().m_82399_();
    }

    /** Places the crawling hitbox centred on the given point. */
    private void put(Vec3 middle) {
        m_6034_(middle.f_82479_, middle.f_82480_ - CRAWL_H / 2, middle.f_82481_);
    }

    private void climbOut(ServerLevel level, ServerPlayer p) {
        route = List.of();
        routeAt = 0;
        chased = 0;
        unseen = 0;
        lastSeen = p.m_20182_();
        lockYaw(wantYaw);
        setActorState(CLIMB_OUT);
        this.m_6210_();
        setSurface(Direction.DOWN);
        // Climbing out, it starts centred in the cell under the hatch, clinging to the ceiling.
        put(spot(hatch.m_7495_(), Direction.DOWN));
        PlayerLedger l = LedgerData.of(p);
        if (l.observe("trapper", "hunted")) {
            Notes.writeQuietly(p, l, "Subject was hunted over the ceiling of the understage. It does not stay under the boards.");
            LedgerData.get(p.f_8924_).m_77762_();
        }
    }

    // --- Hunting ----------------------------------------------------------

    /** Crawls after the player; catches on hitbox overlap, searches when it loses him, goes home when done. */
    private void chase(ServerLevel level, ServerPlayer p) {
        chased++;
        Vec3 here = body();
        Vec3 mark = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
        double dist = here.m_82554_(mark);
        // Within 5 blocks it always counts as seen, even through walls.
        boolean sees = dist < FEEL || dist < SIGHT && hasClearLine(here, p.m_146892_());
        if (sees) {
            lastSeen = mark;
            unseen = 0;
        } else {
            unseen++;
        }
        if (chased >= CHASE_MAX || !p.m_6084_()) {
            goHome();
            return;
        }
        if (actorState() == SEARCH) {
            if (sees && dist < 14) {
                nextPath = 0;
                setActorState(CHASE);
                return;
            }
            if (stateTicks >= SEARCH_FOR) goHome();
            return;
        }
        // A catch needs the hitbox, widened by 0.45, to touch the player.
        if (catchable(p) && m_20191_().m_82400_(0.45).m_82381_(p.m_20191_())) {
            caught(level, p);
            goHome();
            return;
        }
        // LOSE is 100 ticks unseen; GIVE_UP is 48 blocks.
        if (unseen > LOSE || dist > GIVE_UP) {
            route = List.of();
            setActorState(SEARCH);
            return;
        }
        if (f_19797_ >= nextPath) {
            nextPath = f_19797_ + 8;
            // Re-planned every 8 ticks, towards the player if seen, else the last seen spot.
            route(level, sees ? mark : lastSeen, 1.6, null);
        }
        crawl(level, UsConfig.TRAPPER_SPEED.get() / 20.0);
    }

    private void route(ServerLevel level, Vec3 goal, double reach, @Nullable BlockPos also) {
        route = CrawlPath.find(level, BlockPos.m_274446_(body()), goal, reach, also);
        /* The first cell is the one the body is already in. */
        routeAt = Math.min(1, route.size());
    }

    /** Moves up to speed blocks along the route, switching surfaces cell by cell. */
    private void crawl(ServerLevel level, double speed) {
        Vec3 at = body();
        double left = speed;
        while (left > 1.0e-4 && routeAt < route.size()) {
            BlockPos cell = route.get(routeAt);
            Direction n = CrawlPath.surface(level, cell, surface(), CrawlPath.centre(cell).m_82546_(at));
            Vec3 to = spot(cell, n);
            // The loop may pass several cells in one tick when speed exceeds the distance to the
            // next cell; each reached cell sets its surface, and the leftover distance carries on
            // to the next.
            double d = to.m_82554_(at);
            if (d <= left) {
                at = to;
                left -= d;
                setSurface(n);
                routeAt++;
            } else {
                // Stops partway towards a cell that cannot be reached this tick, moving exactly
                // the remaining distance; routeAt stays put so the same cell is aimed for next
                // tick.
                at = at.m_82549_(to.m_82546_(at).m_82490_(left / d));
                left = 0;
            }
        }
        // The position is always set from the hitbox centre, even when the route is empty, so a
        // crawler with no route stays where it is.
        put(at);
    }

    private void goHome() {
        // Another hunt is blocked for REST ticks after heading home.
        coolUntil = f_19797_ + REST;
        route = List.of();
        routeAt = 0;
        away = 0;
        nextPath = 0;
        setActorState(RETURN);
    }

    /** Crawls back to the cell under the hatch; gives up and vanishes if it takes too long. */
    private void homeward(ServerLevel level) {
        BlockPos door = hatch.m_7495_();
        Vec3 spot = spot(door, Direction.DOWN);
        if (body().m_82554_(spot) < 0.3) {
            enter();
            return;
        }
        // HOME_MAX is 900 ticks, about 45 seconds; it is removed if not home by then.
        if (++away > HOME_MAX) {
            this.m_146870_();
            return;
        }
        if (f_19797_ >= nextPath) {
            nextPath = f_19797_ + 20;
            // The home route is re-planned every 20 ticks and must end within 0.3 of the spot.
            route(level, spot, 0.3, door);
        }
        crawl(level, HOME_SPEED);
    }

    /** Opens the hatch and climbs back in. */
    private void enter() {
        setDoor(true, false);
        lockYaw(wantYaw);
        setSurface(Direction.DOWN);
        put(spot(hatch.m_7495_(), Direction.DOWN));
        setActorState(ENTER);
    }

    /** Back under the hatch, standing; the withdraw closes the door. */
    private void settle() {
        angry = false;
        setActorState(WITHDRAW);
        this.m_6210_();
        // The standing body is placed three blocks under the hatch, matching floorUnder.
        m_6034_(hatch.m_123341_() + 0.5, hatch.m_123342_() - 3, hatch.m_123343_() + 0.5);
        lockYaw(wantYaw);
    }
}
