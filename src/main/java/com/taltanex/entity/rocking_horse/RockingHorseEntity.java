package com.taltanex.entity.rocking_horse;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * THE ROCKING HORSE
 *
 * It only moves while no player is looking at it. Watched, it holds still and its animation clock
 * stops; unwatched, it rocks toward its owner and, once close enough, rears up for a reach.
 *
 * States:
 *   0 IDLE   — standing, facing the player once near, waiting to wake
 *   1 ROCK   — rocking toward the player along a planned route, building momentum
 *   2 REACH  — the lunge; watched for too long before the hit, it is spoiled
 *   3 SETTLE — settling back down before returning to IDLE
 *
 * The server syncs an animation rate: 0 while watched, the rounded momentum while rocking and 1
 * otherwise. The client eases its animation clock toward that rate.
 */
public class RockingHorseEntity extends UsActor {

    public static final int IDLE   = 0;
    public static final int ROCK   = 1;
    public static final int REACH  = 2;
    public static final int SETTLE = 3;

    private static final EntityDataAccessor<Float> RATE =
            SynchedEntityData.m_135353_(RockingHorseEntity.class, EntityDataSerializers.f_135029_);

    // View test.
    private static final double CONE     = 0.30;
    private static final double SIGHT    = 48.0;  // farthest a player can be and still watch it
    private static final double WAKE     = 40.0;  // it faces and wakes for the player within this
    private static final double FAR      = 96.0;
    private static final double CYCLE    = 40.0;  // ticks per full rock at momentum 1
    private static final double STRIDE   = 1.2;   // body travel in one full cycle
    private static final float  RATE_MIN = 0.8F;
    private static final float  RATE_MAX = 2.0F;
    private static final double REACH_FROM = 2.4;  // distance at which a reach starts
    private static final double HIT_RANGE  = 1.9;
    private static final int LUNGE_AT      = 32;   // tick the lunge starts
    private static final int HIT_AT        = 36;
    private static final int SETTLE_LEN    = 84;   // 4.2s to settle
    private static final int SPOIL_TICKS   = 4;
    private static final int FORGET        = 6000;

    /** Remaining route nodes toward the player. */
    private final List<Vec3> route = new ArrayList<>();

    private boolean seen;
    private boolean everSeen;
    private boolean spoiled;
    private int unseenFor;
    private int clock;
    private int seenInReach;
    private int replanIn;
    private int wakeIn = 60;
    private int reachCooldown;
    private int giggleIn = 400;
    private int stopCooldown;
    private double phase;
    private float momentum = RATE_MIN;

    /** Client-side animation clock rate, eased toward the synced RATE. */
    private float clockRate = 1.0F;

    public RockingHorseEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0F);
        if (m_21573_() instanceof GroundPathNavigation gpn) {
            gpn.m_26477_(true);
            gpn.m_148214_(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(RATE, 1.0F);
    }

    @Override protected void m_8099_() {}

    @Override protected String animPrefix() { return "rocking_horse"; }
    @Override protected float maxBodyTurn() { return 3.0F; }

    @Override protected double renderReach() { return 80.0; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        StillClock main = new StillClock(this,
                state -> state.setAndContinue(scareOr(mainAnimation(state))));
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);
    }

    private void keyframeSound(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound == null || m_20145_()) return;
        m_9236_().m_7785_(m_20185_(), m_20186_() + 1.0, m_20189_(), sound, SoundSource.HOSTILE,
                0.8F, 0.95F + f_19796_.m_188501_() * 0.1F, false);
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case ROCK    -> loop("rock");
            case REACH   -> hold("reach");
            case SETTLE  -> thenLoop("settle", "idle");
            default      -> loop("idle");
        };
    }

    float clockRate() { return clockRate; }

    /**
     * A controller whose clock runs at the entity's clock rate: each tick, the share of elapsed
     * time above that rate is added to the tick offset, so at rate 0 (or while a scare puppets it)
     * the animation holds where it is. The result never goes below zero.
     */
    private static final class StillClock extends AnimationController<UsActor> {
        private final RockingHorseEntity body;
        private double last = -1.0;

        StillClock(RockingHorseEntity body, AnimationStateHandler<UsActor> handler) {
            super(body, "main", 8, handler);
            this.body = body;
        }

        @Override
        protected double adjustTick(double tick) {
            if (this.shouldResetTick) {
                // A stopped controller keeps its offset, so a reset while stopped does not jump
                // the clock forward.
                if (getAnimationState() != State.STOPPED) this.tickOffset = tick;
                this.shouldResetTick = false;
                this.last = tick;
                return 0.0;
            }
            // last starts at -1, so the first tick after construction only records the time. A
            // backwards or equal tick adds nothing.
            if (this.last >= 0.0 && tick > this.last) {
                // Each tick the offset grows by the elapsed time times (1 - rate), so the shown
                // time advances at the rate. Example: at rate 0.25, 4 ticks elapsed add 3 to the
                // offset and the shown time moves 1. At rate 0 the offset takes all elapsed time
                // and the pose holds; a rate above 1 shrinks the offset and the animation runs
                // faster.
                this.tickOffset += (tick - this.last) * (1.0 - (body.scarePuppet ? 1.0 : body.clockRate()));
            }
            this.last = tick;
            return Math.max(tick - this.tickOffset, 0.0);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().m_5776_()) {
            float want = f_19804_.m_135370_(RATE);
            // Rate 0 snaps to 0 at once so a watched horse freezes that frame; other rates ease in
            // by a quarter of the gap per tick.
            clockRate = want <= 0.0F ? 0.0F : Mth.m_14179_(0.25F, clockRate, want);
        }

        // Body and head always follow the entity's yaw.
        float y = m_146908_();
        f_20883_ = y;
        f_20885_ = y;
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity other) {}
    @Override protected void m_6138_() {}
    @Override public boolean m_6063_() { return false; }

    /** Only damage that bypasses invulnerability hurts it; anything else just rattles it. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only sources tagged as bypassing invulnerability reach the normal damage path;
        // everything else returns false.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // The rattle sounds are server-side, throttled by a 10-tick invulnerability window.
        if (!m_9236_().m_5776_() && f_19802_ <= 0) {
            f_19802_ = 10;
            m_5496_(ModSounds.get("rocking_horse.creak"), 0.8F, 1.2F + f_19796_.m_188501_() * 0.2F);
            m_5496_(ModSounds.get("rocking_horse.bell"), 0.5F, 0.9F + f_19796_.m_188501_() * 0.2F);
        }
        return false;
    }

    @Nullable @Override protected SoundEvent m_7515_() { return null; }

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // Only one per owner nearby.
        if (!level.m_6443_(RockingHorseEntity.class, owner.m_20191_().m_82400_(96.0),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;

        // Up to 40 random tries on a ring 16 to 40 blocks out, each trying heights near the
        // player's feet, nearest first.
        for (int i = 0; i < 40; i++) {
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 16.0 + r.m_188500_() * 24.0;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);

            BlockPos at = null;
            for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
                BlockPos c = new BlockPos(x, Mth.m_14107_(owner.m_20186_()) + dy, z);
                if (roomToRock(level, c)) { at = c; break; }
            }
            if (at == null) continue;

            Vec3 spot = Vec3.m_82539_(at);

            // Vertical offsets can't change this, but the block floor can pull the spot closer
            // than 16, so it is checked again.
            if (horizontal(spot, owner.m_20182_()) < 16.0) continue;
            // A spot is rejected if the owner has a clear line to it, or if any player is looking
            // at it.
            if (inViewOf(level, owner, spot)) continue;
            if (watchedAt(level, spot, 2.3, 0.9)) continue;

            RockingHorseEntity e = ModEntities.ROCKING_HORSE.get().m_20615_(level);
            if (e == null) return false;

            // Turned 30 to 80 degrees to one side of facing the player.
            float yaw = yawTo(spot, owner.m_20182_())
                    + (r.m_188499_() ? 1 : -1) * (30.0F + r.m_188501_() * 50.0F);
            e.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0F);
            e.lockYaw(yaw);
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            e.setActorState(IDLE);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    /**
     * Does this spot fit it: standable, headroom above, and a sturdy floor with two open blocks
     * over every cell of the 3x3 around it.
     */
    private static boolean roomToRock(ServerLevel level, BlockPos c) {
        if (!Transfer.standable(level, c) || !open(level, c.m_6630_(2))) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = c.m_7918_(dx, 0, dz);
                if (!level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) return false;
                if (!open(level, p) || !open(level, p.m_7494_())) return false;
            }
        }
        return true;
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** Whether the player has a clear line to any of three heights over the spot. */
    private static boolean inViewOf(ServerLevel level, ServerPlayer p, Vec3 at) {
        Vec3 eye = p.m_146892_();
        for (double h : new double[] { 0.4, 1.2, 2.1 }) {
            if (clear(level, eye, at.m_82520_(0.0, h, 0.0), p)) return true;
        }
        return false;
    }

    // --------------------------------------------------------------- the brain

    @Override
    protected void m_8024_() {
        super.m_8024_();

        if (!(m_9236_() instanceof ServerLevel level)) return;

        Vec3 dm = m_20184_();
        // Horizontal velocity is cleared every tick; all horizontal motion comes from the explicit
        // moves in carry and the lunge, while vertical velocity keeps gravity.
        m_20334_(0.0, dm.f_82480_, 0.0);

        ServerPlayer p = ownerPlayer();
        // It is discarded when the owner is gone, in another level, or beyond FAR, compared
        // squared to skip a square root.
        if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > FAR * FAR) {
            m_146870_();
            return;
        }

        boolean was = seen;
        // The view test runs on even ticks only; on odd ticks seen keeps its last value, so was
        // and seen may match on those ticks.
        if (f_19797_ % 2 == 0) {
            seen = watchedAt(level, m_20182_(), 2.3, 0.9);
        }
        if (seen) {
            everSeen = true;
            unseenFor = 0;
        } else if (++unseenFor > FORGET && m_20270_(p) > 24.0F && actorState() != REACH) {
            m_146870_();
            return;
        }

        if (reachCooldown > 0) reachCooldown--;
        if (stopCooldown > 0) stopCooldown--;

        // The stop sound plays only on the tick it becomes watched while rocking, at most once
        // every 30 ticks.
        if (seen && !was && actorState() == ROCK && stopCooldown <= 0) {
            // Caught while rocking.
            stopCooldown = 30;
            level.m_6263_(null, m_20185_(), m_20186_() + 0.5, m_20189_(), ModSounds.get("rocking_horse.stop"),
                    SoundSource.HOSTILE, 0.9F, 0.9F + f_19796_.m_188501_() * 0.15F);
        }

        switch (actorState()) {
            case ROCK    -> rocking(level, p);
            case REACH   -> reaching(level, p);
            case SETTLE  -> settling();
            default      -> standing(level, p);
        }

        // Rounded to 0.05 so the synced value only changes when momentum crosses a step, not every
        // tick. Example: momentum 1.2375 sends 1.25.
        float rate = seen ? 0.0F
                : (actorState() == ROCK ? Math.round(momentum * 20.0F) / 20.0F : 1.0F);

        // Only set when it differs, to avoid a resync every tick.
        if (f_19804_.m_135370_(RATE).floatValue() != rate) f_19804_.m_135381_(RATE, rate);
    }

    /** Standing still, facing the player once near, until it wakes. */
    private void standing(ServerLevel level, ServerPlayer p) {
        momentum = Math.max(RATE_MIN, momentum - 0.004F);
        if (seen) return;

        double d = horizontal(m_20182_(), p.m_20182_());

        if (d < WAKE) faceTowards(p.m_20182_(), 1.5F);

        giggle(level, d);

        if (wakeIn > 0) { wakeIn--; return; }

        // It only starts moving after a second of not being looked at.
        if (catchable(p) && unseenFor >= 20 && d < WAKE && (everSeen || stateTicks > 600 || d < 12.0)) {
            startRocking();
        }
    }

    private void startRocking() {
        setActorState(ROCK);
        phase = 0.0;
        replanIn = 0;
        route.clear();
    }

    /**
     * Rocking toward the player. The travel per tick follows the positive half of a sine over the
     * rock cycle, so over one full cycle the body covers STRIDE.
     */
    private void rocking(ServerLevel level, ServerPlayer p) {
        double d = horizontal(m_20182_(), p.m_20182_());

        // Past WAKE + 12 the player has escaped; it goes idle and waits 100 ticks before it can
        // wake again.
        if (!catchable(p) || d > WAKE + 12.0) {
            setActorState(IDLE);
            wakeIn = 100;
            return;
        }

        if (seen) {
            // Frozen while watched; momentum drains slowly.
            momentum = Math.max(RATE_MIN, momentum - 0.004F);
            return;
        }

        // Momentum builds while it rocks unobserved.
        momentum = Math.min(RATE_MAX, momentum + 0.0035F);

        if (d < REACH_FROM && Math.abs(p.m_20186_() - m_20186_()) < 1.6 && reachCooldown <= 0
                && phase > 0.6) {
            startReach(level, p);
            return;
        }

        giggle(level, d);

        double before = phase;
        // One cycle takes CYCLE / momentum ticks: 40 ticks at momentum 1, 20 at RATE_MAX.
        double step = momentum / CYCLE;
        phase += step;

        // Rock sound at mid-cycle, creak at the end of each cycle.
        if (before < 0.5 && phase >= 0.5) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.3, m_20189_(), ModSounds.get("rocking_horse.rock"),
                    SoundSource.HOSTILE, 1.1F, 0.92F + momentum * 0.05F + f_19796_.m_188501_() * 0.06F);
        }
        if (phase >= 1.0) {
            phase -= 1.0;
            level.m_6263_(null, m_20185_(), m_20186_() + 0.6, m_20189_(), ModSounds.get("rocking_horse.creak"),
                    SoundSource.HOSTILE, 0.75F, 0.9F + f_19796_.m_188501_() * 0.15F);
        }

        // Sample the sine at the middle of this step.
        double mid = before + step * 0.5;
        // Travel per tick is STRIDE * pi * sin(2 pi phase) * step, zero on the falling half. Since
        // the positive half of sin(2 pi x) integrates to 1/pi, one full cycle covers STRIDE.
        // Example: at momentum 1, step is 0.025 and the peak push is about 1.2 * 3.14 * 0.025,
        // roughly 0.094 a tick.
        double push = STRIDE * Math.PI * Math.max(0.0, Math.sin(mid * Math.PI * 2.0)) * step;
        if (push > 1.0E-4) carry(level, p, push);
    }

    /** Move the given distance along the route, never beyond its next node or the player. */
    private void carry(ServerLevel level, ServerPlayer p, double push) {
        // The route is replanned every 20 ticks or when empty. Hitting a wall below cuts the wait
        // to at most 4 ticks.
        if (--replanIn <= 0 || route.isEmpty()) {
            replanIn = 20;
            plan(p);
        }

        // Drop nodes already reached; aim at the next one, or at the player if none are left.
        Vec3 target = p.m_20182_();
        while (!route.isEmpty()) {
            Vec3 n = route.get(0);
            // Nodes within 0.35 horizontally count as reached. With no nodes left it heads
            // straight for the player.
            if (horizontal(n, m_20182_()) < 0.35) { route.remove(0); continue; }
            target = n;
            openAhead(level, n);
            break;
        }
        Vec3 to = new Vec3(target.f_82479_ - m_20185_(), 0.0, target.f_82481_ - m_20189_());
        double len = to.m_82553_();
        if (len < 1.0E-3) return;

        // The move is clamped to the remaining length, so it never overshoots the target node or
        // the player.
        m_6478_(MoverType.SELF, to.m_82490_(Math.min(push, len) / len));
        faceTowards(m_20182_().m_82549_(to), 3.0F);

        if (f_19862_) replanIn = Math.min(replanIn, 4);
    }

    private void plan(ServerPlayer p) {
        route.clear();
        Path path = m_21573_().m_6570_(p, 1);
        m_21573_().m_26573_();
        // The navigation is stopped right after so it only plans and never steers. A null path or
        // one over 80 nodes leaves the route empty, so this cycle goes straight at the player.
        if (path == null || path.m_77398_() > 80) return; // empty means: straight line this once

        // Starts at 1 to skip the first node. Nodes are centred on their block in x and z.
        for (int i = 1; i < path.m_77398_(); i++) {
            Node n = path.m_77375_(i);
            route.add(new Vec3(n.f_77271_ + 0.5, n.f_77272_, n.f_77273_ + 0.5));
        }
    }

    /** Opens a closed wooden door at the next route node when that node is close. */
    private void openAhead(ServerLevel level, Vec3 next) {
        // Compared squared: the node must be within about 1.6 blocks.
        if (m_20182_().m_82557_(next) > 2.6) return;

        BlockPos at = BlockPos.m_274446_(next);
        for (BlockPos b : new BlockPos[] { at, at.m_7494_() }) {
            BlockState s = level.m_8055_(b);
            // Only doors that open by hand (the wooden check) and are shut; both the node block
            // and the one above are tried, and only the first match is opened.
            if (s.m_60734_() instanceof DoorBlock door && DoorBlock.m_52817_(s)
                    && !s.m_61143_(DoorBlock.f_52727_)) {
                door.m_153165_(this, level, s, b, true);
                level.m_5594_(null, b, ModSounds.get("rocking_horse.rock"), SoundSource.HOSTILE, 0.8F, 0.8F);
                return;
            }
        }
    }

    // ------------------------------------------------------------ the reach

    private void startReach(ServerLevel level, ServerPlayer p) {
        lockYaw(yawTo(m_20182_(), p.m_20182_()));
        setActorState(REACH);
        clock = 0;
        seenInReach = 0;
        spoiled = false;
    }

    /**
     * The reach clock only advances while unwatched. Watched for SPOIL_TICKS ticks before the hit,
     * the reach is spoiled and it settles as soon as it is no longer watched.
     */
    private void reaching(ServerLevel level, ServerPlayer p) {
        if (seen) {
            // Watching only spoils the reach before the hit tick. The spoil count is never reset
            // while unwatched, so short glances add up.
            if (clock < HIT_AT && ++seenInReach >= SPOIL_TICKS) spoiled = true;
            return;
        }

        // A spoiled reach only settles once it is unwatched, since the watched branch returns
        // first.
        if (spoiled) {
            setActorState(SETTLE);
            clock = 0;
            reachCooldown = 120;
            return;
        }

        clock++;

        if (clock == 1) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(), ModSounds.get("rocking_horse.whinny"),
                    SoundSource.HOSTILE, 1.5F, 0.95F + f_19796_.m_188501_() * 0.1F);
        } else if (clock == 18) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.6, m_20189_(), ModSounds.get("rocking_horse.creak"),
                    SoundSource.HOSTILE, 1.0F, 0.8F);
        } else if (clock == LUNGE_AT) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.3, m_20189_(), ModSounds.get("rocking_horse.rock"),
                    SoundSource.HOSTILE, 1.5F, 0.85F);
        }

        // Lunge toward the player, up to 0.25 a tick, stopping 0.9 short of them.
        if (clock >= LUNGE_AT && clock < HIT_AT) {
            Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0.0, p.m_20189_() - m_20189_());
            double len = to.m_82553_();
            // It stops 0.9 short, moving at most 0.25 a tick; over the 4 lunge ticks that is up to
            // 1.0 block.
            if (len > 0.9) {
                m_6478_(MoverType.SELF, to.m_82490_(Math.min(0.25, len - 0.9) / len));
            }
        }

        // The hit is checked only on tick HIT_AT. A success returns without settling, so the state
        // stays REACH.
        if (clock == HIT_AT && catchable(p)
                && horizontal(m_20182_(), p.m_20182_()) < HIT_RANGE
                && Math.abs(p.m_20186_() - m_20186_()) < 2.0) {
            level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), ModSounds.get("rocking_horse.catch"),
                    SoundSource.HOSTILE, 1.2F, 1.0F);
            UsDamage.hurt(p, UsDamage.RIDDEN_DOWN, 6.0F, this);
            if (p.m_6084_()) Jumpscare.caught(p, this);
            return;
        }

        // With no hit the reach times out after 52 unwatched ticks; this cooldown is 60 against
        // 120 for a spoiled reach.
        if (clock > 52) {
            // It missed: settle, with a shorter cooldown than a spoiled reach.
            setActorState(SETTLE);
            clock = 0;
            reachCooldown = 60;
        }
    }

    // --------------------------------------------------------------- the pause

    private void settling() {
        // The settle only runs while unwatched.
        if (seen) return;
        // The clock counts only unwatched ticks, so watching it stretches the settle indefinitely.
        if (++clock >= SETTLE_LEN) {
            setActorState(IDLE);
            momentum = RATE_MIN;
            wakeIn = 40;
        }
    }

    private void giggle(ServerLevel level, double d) {
        if (--giggleIn > 0) return;
        // The next giggle comes 500 to 1199 ticks later. The timer resets even when the player is
        // too far to hear it.
        giggleIn = 500 + f_19796_.m_188503_(700);
        // Only heard when the player is within 22 blocks.
        if (d < 22.0) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.8, m_20189_(), ModSounds.get("rocking_horse.giggle"),
                    SoundSource.HOSTILE, 0.55F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
    }

    // ------------------------------------------------------------------ maths

    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && !Transfer.isTransferring(p);
    }

    /** Whether any non-spectator player within SIGHT has one of the marks on this spot in view. */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height, double half) {
        // Seven marks over a column of the given height: centre, top, low, and four at the sides
        // of 0.3 height offset by half.
        Vec3[] marks = {
                at.m_82520_(0.0, height * 0.5, 0.0),
                at.m_82520_(0.0, height * 0.9, 0.0),
                at.m_82520_(0.0, height * 0.15, 0.0),
                at.m_82520_(half, height * 0.3, 0.0), at.m_82520_(-half, height * 0.3, 0.0),
                at.m_82520_(0.0, height * 0.3, half), at.m_82520_(0.0, height * 0.3, -half),
        };
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            Vec3 eye = pl.m_146892_();
            // Players beyond SIGHT of the base spot are skipped; compared squared.
            if (eye.m_82557_(at) > SIGHT * SIGHT) continue;

            Vec3 view = pl.m_20252_(1.0F);
            for (Vec3 m : marks) {
                Vec3 to = m.m_82546_(eye);
                double len = to.m_82553_();
                // Marks off the view cone (cosine below CONE, roughly 72 degrees off centre) are
                // skipped. A mark almost at the eye skips the cone test.
                if (len > 1.0E-3 && view.m_82526_(to.m_82490_(1.0 / len)) < CONE) continue;
                if (clear(level, eye, m, pl)) return true;
            }
        }
        return false;
    }

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 to, Entity viewer) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, viewer)).m_6662_() == HitResult.Type.MISS;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 in degrees minus 90 turns a direction into yaw, where 0 points to +z.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.2957763671875)
                - 90.0F;
    }

    // ------------------------------------------------------------- persistence

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("EverSeen", everSeen);
        tag.m_128350_("Momentum", momentum);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        everSeen = tag.m_128471_("EverSeen");
        // Clamped in case of a missing or bad value; a missing tag reads 0 and becomes RATE_MIN.
        momentum = Mth.m_14036_(tag.m_128457_("Momentum"), RATE_MIN, RATE_MAX);
        // Loading always returns it to IDLE; route, phase and clocks are not saved.
        if (actorState() != IDLE) setActorState(IDLE); // never resume a half-run lunge
    }
}
