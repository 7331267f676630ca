package com.taltanex.entity.topiary;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Topiary: a hedge figure that only moves while no player is watching it. Unwatched, it
 * creeps toward its owner in short lurches; once close it reaches for them. Being seen freezes
 * it in place and spoils a reach in progress.
 */
public class TopiaryEntity extends UsActor {

    public static final int KNEEL = 0;
    public static final int CREEP = 1;
    public static final int REACH = 2;
    public static final int SETTLE = 3;

    private static final EntityDataAccessor<Boolean> STILL = SynchedEntityData.m_135353_(TopiaryEntity.class,
            EntityDataSerializers.f_135035_);

    /** Minimum dot product between a player's view vector and the ray to a sample point. */
    private static final double CONE = 0.3;
    /** Players farther away than this never count as watching. */
    private static final double SIGHT = 64;
    /** Beyond this distance from its owner it despawns. */
    private static final double FAR = 72;
    /** Creeping only starts within this horizontal distance of the owner. */
    private static final double WAKE = 40;
    private static final double REACH_FROM = 2.3;
    private static final double REACH_HITS = 2.9;
    private static final double STEP = 0.095;
    private static final double STEP_FAR = 0.12;
    private static final double STRIDE = 1.0;
    private static final int STRIKE_AT = 30;
    private static final int FORGET = 3600;

    private boolean seen;
    /** Whether any player has ever watched it; saved with the entity. */
    private boolean everSeen;
    private boolean spoiled;
    private boolean struck;
    private int unseenFor;
    /**
     * Remaining ticks in the current lurch.
     */
    private int lurch;
    /**
     * Standstill ticks between lurches.
     */
    private int rest = 20;
    private int reachCooldown;
    /**
     * Ticks until the next clipper sound while kneeling unwatched.
     */
    private int snipIn = 200;

    /** Animation play-rate, written client-side each tick; 0 freezes the clip. */
    private float clockRate = 1.0F;

    public TopiaryEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // noPhysics and no-gravity: position is set directly each tick, ignoring collisions.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60)
                .m_22268_(Attributes.f_22279_, 0)
                .m_22268_(Attributes.f_22277_, 64)
                .m_22268_(Attributes.f_22278_, 1);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(STILL, false);
    }

    @Override
    protected void m_8099_() {
        // No goals; the state machine in the server AI step drives it.
    }

    @Override
    protected String animPrefix() {
        return "topiary";
    }

    @Override
    protected float maxBodyTurn() {
        return 5;
    }

    @Override
    protected double renderReach() {
        return 96;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        StillClock main = new StillClock(this, state -> state.setAndContinue(scareOr(mainAnimation(state))));
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);
    }

    /** Plays the sound named by an animation keyframe at eye height. */
    private void keyframeSound(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound != null && !m_20145_()) {
            m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound, SoundSource.HOSTILE, 1,
                    0.95F + f_19796_.m_188501_() * 0.1F, false);
        }
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case CREEP -> loop("creep");
            case REACH -> hold("reach");
            case SETTLE -> thenLoop("settle", "kneel");
            default -> loop("kneel");
        };
    }

    /** Client-side play-rate for the main controller: 0 while watched. */
    float clockRate() {
        return clockRate;
    }

    /** An animation controller whose clock advances at {@link #clockRate}: each forward tick delta
     *  is partly absorbed into the tick offset, so rate 0 freezes the clip in place. While a scare
     *  is playing the clock is fully stopped instead. */
    private static final class StillClock extends AnimationController<UsActor> {
        private final TopiaryEntity body;
        /** Last raw tick reading; deltas are only taken when the tick moves forward. */
        private double last = -1;

        StillClock(TopiaryEntity body, AnimationStateHandler<UsActor> handler) {
            super(body, "main", 8, handler);
            this.body = body;
        }

        @Override
        protected double adjustTick(double tick) {
            // On a reset the offset is not re-anchored while the controller is STOPPED. The last
            // reading is taken either way, so the next delta never spans the reset.
            if (shouldResetTick) {
                if (getAnimationState() != AnimationController.State.STOPPED) {
                    tickOffset = tick;
                }
                shouldResetTick = false;
                last = tick;
                return 0;
            }
            // Shift the offset by the part of the elapsed time that should not play.
            if (last >= 0 && tick > last) {
                // Shifting the offset by delta*(1-rate) makes the clip advance at rate times real
                // time. For example, a 2-tick step at rate 0.3 adds 1.4 to the offset, so the clip
                // moves 0.6 ticks. A scare forces rate 0, freezing the clip, and rates above 1
                // make the offset shrink so the clip runs faster.
                tickOffset += (tick - last) * (1.0 - (body.scarePuppet ? 1.0 : body.clockRate()));
            }
            last = tick;
            // A shrinking offset could otherwise push the result below 0, so it is clamped there.
            return Math.max(tick - tickOffset, 0);
        }
    }

    /**
     * Client side, derives {@link #clockRate} from the synced STILL flag and, while creeping, from
     * horizontal movement since the last tick. On both sides body and head are kept on the entity's yaw.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            float want;
            if (this.f_19804_.m_135370_(STILL)) {
                want = 0;
            } else if (actorState() == CREEP) {
                double dx = m_20185_() - f_19854_, dz = m_20189_() - f_19856_;
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // Horizontal blocks per tick times 20 gives blocks per second, relative to one
                // stride per second. For example, STEP 0.095 gives about 1.9 and STEP_FAR 0.12
                // gives 2.4, which is capped at 2.2.
                want = (float) Mth.m_14008_(horiz * 20 / STRIDE, 0, 2.2);
            } else {
                want = 1;
            }
            // Being watched drops the rate straight to 0 so the figure freezes on the spot. Any
            // other target is eased toward with lerp factor 0.3 per tick.
            clockRate = want == 0 ? 0 : Mth.m_14179_(0.3F, clockRate, want);
        }
        // Body and head always follow the entity's yaw.
        f_20883_ = f_20885_ = m_146908_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity e) {
        // Not pushed by other entities.
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public void m_7023_(Vec3 input) {
        // Scripted motion only.
    }

    /**
     * Only damage in the bypassing tag actually hurts it; any other hit just rustles the leaves
     * (at most every 10 ticks) and is refused.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only the tagged damage bypasses the refusal. Everything else returns false with no
        // health change.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // The f_19802_ timer limits the rustle effect to once per 10 ticks.
        if (m_9236_() instanceof ServerLevel server && this.f_19802_ <= 0) {
            this.f_19802_ = 10;
            m_5496_(ModSounds.get("topiary.rustle"), 0.7F, 1.1F + f_19796_.m_188501_() * 0.2F);
            server.m_8767_(
                    new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50055_.m_49966_()),
                    m_20185_(), m_20186_() + 1.2, m_20189_(), 10, 0.4, 0.5, 0.4, 0.05);
        }
        return false;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    /**
     * Tries to place one 16 to 40 blocks from the owner, in a corner between walls and out of
     * every player's sight. Fails if the owner is spectating or already has one within 96 blocks.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource r) {
        if (owner.m_5833_()) return false;
        // At most one per owner is allowed within 96 blocks, keyed by owner UUID.
        if (!level.m_6443_(TopiaryEntity.class, owner.m_20191_().m_82400_(96),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) return false;
        for (int i = 0; i < 40; i++) {
            // The first 30 tries only accept leaf walls; the rest accept any solid wall.
            boolean hedgeOnly = i < 30;
            double a = r.m_188500_() * Math.PI * 2;
            double d = 16 + r.m_188500_() * 24;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            BlockPos foot = null;
            // Heights are tried nearest-first around the owner's feet, alternating up and down
            // within 3 blocks.
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                BlockPos p = new BlockPos(x, Mth.m_14107_(owner.m_20186_()) + dy, z);
                // The block two above the foot must be free of collision so the figure fits
                // upright.
                if (Transfer.standable(level, p) && open(level, p.m_6630_(2))) {
                    foot = p;
                    break;
                }
            }
            if (foot == null) continue;
            // Needs a wall on an x side and on a z side: a corner.
            int wx = wall(level, foot.m_122029_(), hedgeOnly) ? 1 : wall(level, foot.m_122024_(), hedgeOnly) ? -1 : 0;
            int wz = wall(level, foot.m_122019_(), hedgeOnly) ? 1 : wall(level, foot.m_122012_(), hedgeOnly) ? -1 : 0;
            if (wx == 0 || wz == 0) continue;
            Vec3 spot = Vec3.m_82539_(foot).m_82520_(wx * 0.15, 0, wz * 0.15);
            // The nudge or rounding can bring the spot just under 16 blocks horizontally even
            // though d was at least 16, so this is checked again.
            if (horizontal(spot, owner.m_20182_()) < 16) continue;
            // This uses a 2.3-high, 0.6-half-width probe, the same sample pattern used to test
            // visibility of the living entity.
            if (watchedAt(level, spot, 2.3, 0.6)) continue;
            TopiaryEntity e = ModEntities.TOPIARY.get().m_20615_(level);
            if (e == null) return false;
            // This converts atan2 in radians to degrees and subtracts 90 so the yaw faces away
            // from the corner walls. For example, wx=1 and wz=1 gives 45-90, which is -45.
            float yaw = (float) (Mth.m_14136_(wz, wx) * 57.2957763671875) - 90;
            e.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
            e.lockYaw(yaw);
            e.setOwner(owner);
            e.m_6518_(level, level.m_6436_(foot), MobSpawnType.EVENT, null, null);
            e.setActorState(KNEEL);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    private static boolean solid(ServerLevel level, BlockPos p) {
        return !level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /** A wall: solid at foot and head height. Optionally leaves only. */
    private static boolean wall(ServerLevel level, BlockPos foot, boolean hedgeOnly) {
        if (!solid(level, foot) || !solid(level, foot.m_7494_())) return false;
        return !hedgeOnly || level.m_8055_(foot).m_204336_(BlockTags.f_13035_);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Motion is cleared every tick, so all movement comes from the direct position sets.
        this.m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = ownerPlayer();
        // Despawns when the owner is missing, removed, in another level, or more than FAR blocks
        // away (squared comparison).
        if (p == null || p.m_213877_() || p.m_9236_() != level || m_20280_(p) > FAR * FAR) {
            this.m_146870_();
            return;
        }
        // Visibility is sampled every other tick to halve the raycasts. The flag in between holds
        // the last result, and the synced STILL matches it.
        if (f_19797_ % 2 == 0) {
            seen = watchedAt(level, m_20182_(), m_20206_(), m_20205_() * 0.45);
            this.f_19804_.m_135381_(STILL, seen);
        }
        if (seen) {
            everSeen = true;
            unseenFor = 0;
        } else if (++unseenFor > FORGET && actorState() != REACH) {
            this.m_146870_();
            return;
        }
        if (reachCooldown > 0) reachCooldown--;

        switch (actorState()) {
            case CREEP -> creeping(level, p);
            case REACH -> reaching(level, p);
            default -> kneeling(level, p);
        }
    }

    private void kneeling(ServerLevel level, ServerPlayer p) {
        double d = horizontal(m_20182_(), p.m_20182_());
        // An occasional clipper sound while unwatched, audible only within 36 blocks.
        if (!seen && --snipIn <= 0) {
            snipIn = 220 + f_19796_.m_188503_(320);
            if (d < 36) {
                level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(), ModSounds.get("topiary.snip"),
                        SoundSource.HOSTILE, 0.55F, 0.9F + f_19796_.m_188501_() * 0.15F);
            }
        }
        // Let the settle animation play out before waking again.
        if (actorState() == SETTLE && stateTicks < 64) return;
        // Waking needs the owner catchable, the figure unwatched for at least 30 ticks, and the
        // owner within WAKE.
        if (!catchable(p) || seen) return;
        if (unseenFor < 30 || d >= WAKE) return;
        // Never seen yet: wake only after 900 ticks or when the player is within 10 blocks.
        if (!everSeen && stateTicks <= 900 && d >= 10) return;
        setActorState(CREEP);
        lurch = 0;
        rest = 12;
        level.m_6263_(null, m_20185_(), m_20186_() + 1.2, m_20189_(), ModSounds.get("topiary.creak"),
                SoundSource.HOSTILE, 0.9F, 0.85F);
    }

    private void creeping(ServerLevel level, ServerPlayer p) {
        if (!catchable(p)) {
            setActorState(SETTLE);
            return;
        }
        // While watched, creeping leaves every counter unchanged, so the lurch or rest resumes
        // exactly where it froze.
        if (seen) return;

        double d = horizontal(m_20182_(), p.m_20182_());
        double dy = p.m_20186_() - m_20186_();
        // Vertical gap under 2 keeps it from reaching through floors. The cooldown from backOff
        // blocks an immediate retry.
        if (d < REACH_FROM && Math.abs(dy) < 2 && reachCooldown <= 0) {
            startReach(level, p);
            return;
        }
        if (rest > 0) {
            rest--;
            faceTowards(p.m_20182_(), 2.5F);
            return;
        }
        // A new lurch of 18 to 39 ticks starts with a rustle. When it ends, rest runs for 8 to 27
        // ticks of standing still, facing the player.
        if (lurch <= 0) {
            lurch = 18 + f_19796_.m_188503_(22);
            level.m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), ModSounds.get("topiary.rustle"),
                    SoundSource.HOSTILE, 1, 0.85F + f_19796_.m_188501_() * 0.25F);
        }

        Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0, p.m_20189_() - m_20189_());
        double len = to.m_82553_();
        // The step never carries it closer than 1.2 blocks to the player, so the remaining length
        // minus 1.2 caps it. At 1.25 blocks away the step is 0.05, and inside 1.2 it is 0.
        double step = Math.min(d > 16 ? STEP_FAR : STEP, Math.max(0, len - 1.2));
        double y = m_20186_();
        // Vertical drift follows the player only while they are on the ground, at most 0.08 per
        // tick, so it does not chase jumps.
        if (p.m_20096_()) y += Mth.m_14008_(p.m_20186_() - y, -0.08, 0.08);
        // This guards the division by len when it stands right on the player's column.
        if (len > 0.001) {
            m_6034_(m_20185_() + to.f_82479_ / len * step, y, m_20189_() + to.f_82481_ / len * step);
        }
        faceTowards(p.m_20182_(), 6F);
        if (--lurch <= 0) rest = 8 + f_19796_.m_188503_(20);
        if (f_19797_ % 3 == 0) shake(level);
    }

    /** Leaf particles from the first leaf block it is standing in, at leg or chest height. */
    private void shake(ServerLevel level) {
        for (double h : new double[]{0.6, 1.6}) {
            BlockPos bp = BlockPos.m_274561_(m_20185_(), m_20186_() + h, m_20189_());
            BlockState s = level.m_8055_(bp);
            if (s.m_204336_(BlockTags.f_13035_)) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, s),
                        m_20185_(), m_20186_() + h, m_20189_(), 3, 0.45, 0.35, 0.45, 0.02);
                return;
            }
        }
    }

    private void startReach(ServerLevel level, ServerPlayer p) {
        float yaw = (float) (Mth.m_14136_(p.m_20189_() - m_20189_(), p.m_20185_() - m_20185_()) * 57.2957763671875) - 90;
        lockYaw(yaw);
        setActorState(REACH);
        spoiled = false;
        struck = false;
        level.m_6263_(null, m_20185_(), m_20186_() + 1.4, m_20189_(), ModSounds.get("topiary.reach"),
                SoundSource.HOSTILE, 1.3F, 0.95F + f_19796_.m_188501_() * 0.1F);
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50055_.m_49966_()),
                m_20185_(), m_20186_() + 1.4, m_20189_(), 18, 0.6, 0.7, 0.6, 0.08);
    }

    private void reaching(ServerLevel level, ServerPlayer p) {
        // Being seen at any point during a reach spoils it. The spoil is acted on only once
        // unwatched, by backing off.
        if (seen) {
            spoiled = true;
            return;
        }
        if (spoiled) {
            backOff();
            return;
        }
        // The strike is evaluated once, at tick STRIKE_AT, with a reach of 2.9 that is a bit
        // longer than the 2.3 trigger. On a hit the state is left as REACH.
        if (!struck && stateTicks >= STRIKE_AT) {
            struck = true;
            double d = horizontal(m_20182_(), p.m_20182_());
            if (catchable(p) && d < REACH_HITS && Math.abs(p.m_20186_() - m_20186_()) < 2.2) {
                level.m_6263_(null, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), ModSounds.get("topiary.catch"),
                        SoundSource.HOSTILE, 1, 1);
                UsDamage.hurt(p, UsDamage.PRUNED, 4, this);
                // The jumpscare runs only if the 4 damage did not kill.
                if (p.m_6084_()) Jumpscare.caught(p, this);
                return;
            }
        }
        // A missed or declined strike gives up after 50 ticks.
        if (stateTicks > 50) backOff();
    }

    private void backOff() {
        reachCooldown = 50;
        rest = 20;
        lurch = 0;
        setActorState(CREEP);
    }

    /** Alive, neither creative nor spectating, and not in the middle of a transfer. */
    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && !Transfer.isTransferring(p);
    }

    /**
     * True if any non-spectator within {@link #SIGHT} blocks has an unobstructed line of sight to
     * one of the sample points inside their view cone.
     */
    private static boolean watchedAt(ServerLevel level, Vec3 at, double height, double half) {
        // With half at 0, only the three axis points are sampled, at heights 0.15, 0.6 and 0.95.
        Vec3[] marks = half > 0
                ? new Vec3[]{at.m_82520_(0, height * 0.6, 0), at.m_82520_(0, height * 0.95, 0), at.m_82520_(0, height * 0.15, 0),
                at.m_82520_(half, height * 0.5, 0), at.m_82520_(-half, height * 0.5, 0),
                at.m_82520_(0, height * 0.5, half), at.m_82520_(0, height * 0.5, -half)}
                : new Vec3[]{at.m_82520_(0, height * 0.6, 0), at.m_82520_(0, height * 0.95, 0), at.m_82520_(0, height * 0.15, 0)};
        for (ServerPlayer pl : level.m_6907_()) {
            if (pl.m_5833_()) continue;
            Vec3 eye = pl.m_146892_();
            if (eye.m_82557_(at) > SIGHT * SIGHT) continue;
            Vec3 view = pl.m_20252_(1);
            for (Vec3 m : marks) {
                Vec3 to = m.m_82546_(eye);
                double len = to.m_82553_();
                // Points behind or outside the cone (dot below 0.3) are skipped. A point at the
                // eye itself is never skipped by this test.
                if (len > 0.001 && view.m_82526_(to.m_82490_(1 / len)) < CONE) continue;
                // A single clear line to any point counts as watched. VISUAL clipping lets
                // see-through shapes pass.
                if (level.m_45547_(new ClipContext(eye, m, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, pl)).m_6662_() == HitResult.Type.MISS) return true;
            }
        }
        return false;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("EverSeen", everSeen);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        everSeen = tag.m_128471_("EverSeen");
        // A reach does not survive reloading; resume creeping.
        if (actorState() == REACH) setActorState(CREEP);
    }
}
