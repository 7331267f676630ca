package com.taltanex.entity.drain;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * THE DRAIN — a figure standing in shallow water. It spawns out of its owner's sight, wades
 * between pockets, notices the owner, and when they come close it pulls them in. Close enough
 * and it catches them; a hit or enough distance breaks the pull.
 *
 * Animations ("drain"):
 *   idle  — standing in the water
 *   wade  — moving between spots
 *   pull  — pulling the player in
 *   catch — the catch
 *   notice, flinch — triggerable actions
 */
public class DrainEntity extends UsActor {

    public static final int WADE = 0;
    public static final int PULL = 1;
    public static final int CATCH = 2;

    private static final String[] ACTIONS = {"notice", "flinch"};

    private static final double SURFACE = 0.8888888888888888; // water surface height above the feet
    private static final double PULL_RANGE = 6.0;
    private static final double LET_GO = 7.5;        // hysteresis: pull drops only beyond this
    private static final double REACH = 1.6;         // catch distance, flat
    private static final double CLOSE_REACH = 2.6;   // reach of the catch strike
    private static final int PULL_PULSE = 5;         // ticks between pull tugs
    private static final int CATCH_STRIKE = 25;      // the catch's strike tick
    private static final int CATCH_END = 48;
    private static final int NOTICE_DWELL = 64;

    // ── server simulation state ───────────────────────────────────────
    private boolean noticed;       // has noticed the player
    private boolean seen;          // the player can see us this moment
    private boolean sees;          // we can see the player
    private int unseenTicks;       // despawn timer while unseen
    private int lostTicks;         // how long since we last saw the player
    private int holdTicks;         // standing still (noticed reaction window)
    private int pullRest;          // cooldown after a broken/finished pull
    private int flinchRest;        // flinch animations don't chain
    private int pulledTicks;
    private int wanderIn = 40;     // ticks until the next spot-to-spot move

    /**
     * Wade-gait stickiness: {@code walkHold} is set to 5 every tick the drain is moving and counts
     * down only when it isn't, so brief stops don't flicker the wade animation on and off.
     */
    private int walkHold = 0;

    /** Last tick's owner position. */
    @Nullable
    private Vec3 ownerLast;

    /** Damped estimate of the owner's per-tick movement. */
    private Vec3 ownerDrift = Vec3.f_82478_;

    public DrainEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Water and water-edge path types cost nothing, so paths run through water instead of
        // around it.
        m_21441_(BlockPathTypes.WATER, 0.0F);
        m_21441_(BlockPathTypes.WATER_BORDER, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.11)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override protected String animPrefix() { return "drain"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 2.5F; }
    @Override protected double strideBlocksPerSecond() { return 0.706; }
    @Override protected double renderReach() { return 96.0; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<UsActor> main = new AnimationController<>(this, "main", 10, state -> {
                state.getController().setAnimationSpeed(1.0); // plays as authored
                return state.setAndContinue(scareOr(mainAnimation(state)));
            });
        // Authored sound cues play at their keyframes.
        main.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
        controllers.add(main);

        AnimationController<UsActor> action = new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
        for (String trigger : actions()) action.triggerableAnim(trigger, once(trigger));
        action.setSoundKeyframeHandler(event -> keyframeSound(event.getKeyframeData().getSound()));
        controllers.add(action);
    }

    /**
     * Play an animation keyframe's sound at the entity's eyes. Unknown ids are ignored, and
     * nothing plays while the entity is invisible.
     */
    private void keyframeSound(String name) {
        ResourceLocation n = ResourceLocation.m_135820_(name);
        SoundEvent sound = n == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(n);
        if (sound == null || m_20145_()) return;
        m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound, SoundSource.HOSTILE,
                1.0F, 0.95F + f_19796_.m_188501_() * 0.08F, false);
    }

    /** Pull and catch play as authored; while wading the gait speed drives the wade loop. */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PULL -> loop("pull");
            case CATCH -> hold("catch");
            default -> {
                // The wade loop's speed follows the gait; pull and catch keep the 1.0 set above.
                if (walkHold > 0) state.getController().setAnimationSpeed(gaitSpeed());
                yield walkHold > 0 ? loop("wade") : loop("idle");
            }
        };
    }

    @Override protected void m_8099_() {}               // no goals: the server tick drives it
    @Override protected boolean m_6129_() { return false; }
    @Override public boolean m_6040_() { return true; }
    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity entity) {}        // no entity pushing
    @Override protected void m_6138_() {}

    /**
     * Damage tagged as bypassing invulnerability goes through the normal path; all other damage is
     * handled below.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability actually hurts it.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // A player's hit makes it flinch and clang, and breaks a pull or an early catch.
        if (!m_9236_().m_5776_() && m_9236_() instanceof ServerLevel sl
                && source.m_7639_() instanceof ServerPlayer && flinchRest <= 0) {
            // 140 ticks before another player hit can flinch; hits inside that window do nothing.
            flinchRest = 140;
            action("flinch");
            sl.m_6263_(null, m_20185_(), m_20186_() + 2.3, m_20189_(),
                    ModSounds.get("drain.clang"), SoundSource.HOSTILE,
                    1.0F, 0.9F + f_19796_.m_188501_() * 0.15F);
            // Only the first 20 ticks of a catch can be broken, well before the strike at
            // CATCH_STRIKE = 25.
            if (actorState() == PULL || (actorState() == CATCH && stateTicks < 21)) {
                pullRest = 60;
                holdTicks = 30;
                setActorState(WADE);         // the grip slips
            }
        }
        // Every hit that doesn't bypass invulnerability deals no damage, whether or not it
        // flinched.
        return false;
    }

    // ── client: the water pour ────────────────────────────────────────
    @Override
    public void m_8119_() {
        super.m_8119_();
        // walkHold is refreshed to 5 while moving, giving the wade animation five ticks of grace
        // after a stop.
        if (movingHorizontally()) walkHold = 5;
        else if (walkHold > 0) walkHold--;

        // Only the client shows particles, and nothing shows while invisible.
        if (!m_9236_().m_5776_() || m_20145_()) return;
        pour();
    }

    /** Water pouring off the body, surface splashes, and the pour and gurgle sounds. */
    private void pour() {
        RandomSource r = f_19796_;
        // Body yaw in degrees to radians. fx, fz is the facing direction on the ground plane.
        float yaw = f_20883_ * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        if (f_19797_ % 2 == 0) {
            // Drips spread around the body, a little ahead or behind it.
            double a = r.m_188500_() * Math.PI * 2.0;
            double spread = 0.2 + r.m_188500_() * 0.12;
            double side = (r.m_188500_() - 0.5) * 0.45;
            double fwd = r.m_188499_() ? 0.2 : -0.17;
            m_9236_().m_7106_(ParticleTypes.f_123804_,
                    m_20185_() + fx * fwd + fz * side + Math.cos(a) * spread * 0.3,
                    m_20186_() + 1.4 + r.m_188500_() * 0.6,
                    m_20189_() + fz * fwd - fx * side + Math.sin(a) * spread * 0.3, 0, 0, 0);
        }
        if (f_19797_ % 7 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123769_,
                    m_20185_() + (r.m_188500_() - 0.5) * 0.7, m_20186_() + SURFACE + 0.05,
                    m_20189_() + (r.m_188500_() - 0.5) * 0.7, 0, 0, 0);
        }
        if (f_19797_ % 64 == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 1.8, m_20189_(),
                    ModSounds.get("drain.pour"), SoundSource.HOSTILE, 0.55F, 0.95F + r.m_188501_() * 0.1F, false);
        }
        if (r.m_188503_(220) == 0) {
            m_9236_().m_7785_(m_20185_(), m_20186_() + 0.9, m_20189_(),
                    ModSounds.get("drain.gurgle"), SoundSource.HOSTILE, 0.8F, 0.85F + r.m_188501_() * 0.2F, false);
        }
    }

    // ── server simulation ─────────────────────────────────────────────

    /** A wadeable pocket: still water on a sturdy floor, with two clear blocks of air above. */
    public static boolean wadeable(ServerLevel level, BlockPos p) {
        // An unloaded position is rejected before any block or fluid is read.
        if (!level.m_46749_(p)) return false;
        FluidState fluid = level.m_6425_(p);
        // Only source water counts; flowing water is rejected.
        if (!fluid.m_205070_(FluidTags.f_13131_) || !fluid.m_76170_()) return false;
        if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) return false;       // nothing solid in the spot
        BlockPos floor = p.m_7495_();
        // The floor must be sturdy on its top face.
        if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) return false;
        for (int i = 1; i <= 2; i++) {
            BlockPos above = p.m_6630_(i);
            // Both blocks above must hold no fluid, so deep water is not wadeable.
            if (!level.m_6425_(above).m_76178_()) return false;
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) return false;
        }
        return true;
    }

    /** The highest wadeable block in a column, scanning from {@code up} above down to {@code down} below. */
    @Nullable
    private static BlockPos wadeableNear(ServerLevel level, BlockPos column, int up, int down) {
        // Scans top-down, so the highest pocket in the column wins.
        for (int dy = up; dy >= -down; dy--) {
            BlockPos p = column.m_7918_(0, dy, 0);
            if (wadeable(level, p)) return p;
        }
        return null;
    }

    /** True if this exact point is theirs to witness right now (facing + clear ray). */
    private static boolean spotSeen(ServerLevel level, ServerPlayer player, Vec3 pt) {
        Vec3 eye = player.m_146892_();
        // 0.35 is the cosine of about 70 degrees; points further off the look direction count as
        // unseen without a raycast.
        if (player.m_20252_(1.0F).m_82526_(pt.m_82546_(eye).m_82541_()) < 0.35) return false;
        // Fluids are ignored, so water doesn't hide the body.
        return level.m_45547_(new ClipContext(eye, pt, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /** A wadeable pocket minDist–maxDist from the player where the player can't see a body standing. */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, ServerPlayer player, double minDist, double maxDist,
                                     RandomSource r, int tries) {
        for (int i = 0; i < tries; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double dist = minDist + r.m_188500_() * (maxDist - minDist);
            BlockPos col = BlockPos.m_274561_(player.m_20185_() + Math.cos(ang) * dist, player.m_20186_(),
                    player.m_20189_() + Math.sin(ang) * dist);
            // Searches 3 blocks up and 4 down from the player's feet height, so spots match
            // terrain near the player's level.
            BlockPos p = wadeableNear(level, col, 3, 4);
            if (p == null) continue;
            Vec3 torso = Vec3.m_82539_(p).m_82520_(0, 1.3, 0);
            // Both the torso and a point 1.2 blocks higher must be hidden, so a head above a low
            // wall still rules the spot out.
            if (!spotSeen(level, player, torso) && !spotSeen(level, player, torso.m_82520_(0, 1.2, 0))) return p;
        }
        return null;
    }

    /**
     * The spawn rule: in-set, a pocket 16–40 blocks out that the player can't see, and fewer
     * drains for this player than {@link #wanted()}.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource r) {
        if (player.m_5833_() || !Sets.isSet(level)) return false;
        // Only drains with this player as owner, within 96 blocks, count toward wanted().
        if (level.m_6443_(DrainEntity.class, player.m_20191_().m_82400_(96),
                d -> player.m_20148_().equals(d.ownerId())).size() >= wanted()) return false;
        BlockPos spot = findSpot(level, player, 16, 40, r, 24);
        if (spot == null) return false;

        DrainEntity drain = ModEntities.DRAIN.get().m_20615_(level);
        if (drain == null) return false;
        drain.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                r.m_188501_() * 360F, 0);
        drain.lockYaw(drain.m_146908_());
        drain.setOwner(player);
        // The spot's local difficulty is passed so spawn setup matches a natural spawn there.
        drain.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
        drain.setActorState(WADE);
        // The first wander waits 20 to 79 ticks, overriding the default of 40.
        drain.wanderIn = 20 + r.m_188503_(60);
        level.m_7967_(drain);
        return true;
    }

    private static boolean catchable(ServerPlayer player) {
        return !player.m_7500_() && !player.m_5833_();
    }

    private double flatDistance(ServerPlayer player) {
        double dx = player.m_20185_() - m_20185_(), dz = player.m_20189_() - m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer player = ownerPlayer();
        // Leaving the owner's level or going past 96 blocks removes it at once. 96 matches the
        // search radius in trySpawn and renderReach.
        if (player == null || player.m_9236_() != level || m_20280_(player) > 96.0 * 96.0) { m_146870_(); return; }

        trackOwner(player);
        if (f_19797_ % 4 == 0) {   // sample sight sparsely, not per tick
            seen = seenBy(player, 48.0, 0.6);
            sees = canSeePlayer(player, 28.0);
            // Sight is sampled every 4 ticks, so the counter advances by 4 to stay in ticks.
            unseenTicks = seen ? 0 : unseenTicks + 4;
        }
        // Despawn after long unseen at a distance, or after 15 minutes whenever not in view.
        if ((unseenTicks > 3600 && flatDistance(player) > 20) || (f_19797_ > 20 * 900 && !seen)) {
            m_146870_();
            return;
        }

        if (flinchRest > 0) flinchRest--;
        if (pullRest > 0) pullRest--;
        switch (actorState()) {
            case PULL -> pull(level, player);
            case CATCH -> caught(level, player);
            default -> wade(level, player);
        }
    }

    /** Damped owner-drift sense: small steps feed a smoothed drift, teleport-sized jumps are ignored. */
    private void trackOwner(ServerPlayer player) {
        Vec3 now = player.m_20182_();
        if (ownerLast != null) {
            Vec3 frame = now.m_82546_(ownerLast);
            // Per-tick moves of one block or more are dropped as teleports. Otherwise drift = 0.6
            // * old + 0.4 * step; a steady 0.2-block step settles near 0.2.
            if (frame.m_82556_() < 1.0) ownerDrift = ownerDrift.m_82490_(0.6).m_82549_(frame.m_82490_(0.4));
        }
        // Updated even when a jump was ignored, so the next step is measured from the new
        // position.
        ownerLast = now;
    }

    private void wade(ServerLevel level, ServerPlayer player) {
        // While this runs, sight checks, pulls and wandering are all held back.
        if (holdTicks > 0) {                         // the reaction window
            holdTicks--;
            m_21573_().m_26573_();
            if (noticed) faceTowards(player.m_20182_(), 1.5F);
            return;
        }

        double d = flatDistance(player);
        // The notice opens with a NOTICE_DWELL of 64 ticks standing still before any pull can
        // start.
        if (!noticed && sees && d < 28) {            // first sighting opens with the notice beat
            noticed = true;
            lostTicks = 0;
            m_21573_().m_26573_();
            action("notice");
            holdTicks = NOTICE_DWELL;
            return;
        }

        if (noticed) {
            lostTicks = sees ? 0 : lostTicks + 1;
            // lostTicks counts every wade tick without sight, so 600 ticks, about 30 seconds,
            // unseen forgets the player.
            if (lostTicks > 20 * 30) noticed = false;   // lost them
            else if (catchable(player) && pullRest <= 0 && d <= PULL_RANGE && Math.abs(player.m_20186_() - m_20186_()) < 2.5 && sees) {
                m_21573_().m_26573_();
                pulledTicks = 0;
                setActorState(PULL);
            } else if (f_19797_ % 20 == 0 && d > 2.5) {
                m_21573_().m_5624_(player, 1.0);     // close in
            }
            return;
        }

        // Unnoticed: now and then wade to another pocket nearby.
        if (--wanderIn <= 0) {
            // The first move comes after the spawn delay; every later move waits 120 to 279 ticks.
            wanderIn = 120 + f_19796_.m_188503_(160);
            BlockPos spot = wanderSpot(level);
            if (spot != null) m_21573_().m_26519_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.85);
        }
    }

    /** A wadeable pocket 6–14 blocks from here, or null after a few misses. */
    @Nullable
    private BlockPos wanderSpot(ServerLevel level) {
        for (int i = 0; i < 8; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0;
            double d = 6.0 + f_19796_.m_188500_() * 8.0;
            BlockPos s = wadeableNear(level,
                    BlockPos.m_274561_(m_20185_() + Math.cos(a) * d, m_20186_(), m_20189_() + Math.sin(a) * d), 1, 1);
            if (s != null) return s;
        }
        return null;
    }

    private void pull(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 3.0F);
        double d = flatDistance(player);
        // The raycast only runs every fourth tick; on the other ticks the line is assumed clear. A
        // corner therefore breaks the pull within at most four ticks.
        boolean line = f_19797_ % 4 != 0 || hasClearLine(m_146892_(), player.m_146892_()); // breaks around corners
        // LET_GO is larger than PULL_RANGE, so a player hovering around 6 blocks doesn't start and
        // break a pull every tick.
        if (!catchable(player) || d > LET_GO || !line || Math.abs(player.m_20186_() - m_20186_()) > 3.0) {
            // Broken: the grip slips, and a long pull escaped leaves its trace.
            if (pulledTicks > 60 && catchable(player)) Notes.writeQuietly(player, LedgerData.of(player),
                    "Subject waded out of the current.");
            pullRest = 40;
            setActorState(WADE);
            return;
        }

        pulledTicks++;
        // Entering CATCH resets stateTicks through setActorState, which is what caught() counts
        // from.
        if (d < REACH && Math.abs(player.m_20186_() - m_20186_()) < 2.0) {
            setActorState(CATCH);
            return;
        }

        // The pull ramps up over two seconds, stronger up close, and is added on top of the
        // player's own damped drift.
        if (stateTicks > 20 && stateTicks % PULL_PULSE == 0 && player.m_20096_() && !player.m_20159_()) {
            // Tugs start after tick 20 and reach full force at tick 60. At tick 40 the ramp is
            // 0.5.
            double ramp = Math.min(1.0, (stateTicks - 20) / 40.0);
            // Strength runs from 0.04 at 6 blocks out to 0.095 at 1.5 blocks or closer, times the
            // ramp. At d = 3.75 the clamp gives 0.5, so 0.04 + 0.0275 = 0.0675 per tug at full
            // ramp.
            double strength = (0.04 + 0.055 * Mth.m_14008_(1.0 - (d - 1.5) / 4.5, 0, 1)) * ramp;
            Vec3 toward = new Vec3(m_20185_() - player.m_20185_(), 0, m_20189_() - player.m_20189_()).m_82541_();
            // The player's own smoothed motion is carried into the new velocity, so a tug adds to
            // their walking instead of stopping them dead. Vertical motion is zeroed.
            Vec3 slip = ownerDrift.m_82542_(0.85, 0, 0.85);
            player.m_20334_(slip.f_82479_ + toward.f_82479_ * strength, 0,
                    slip.f_82481_ + toward.f_82481_ * strength);
            // Marks the velocity change so the server sends it to the client; without it the
            // player's client would not feel the tug.
            player.f_19864_ = true;
        }

        // Rings of bubbles closing in on the drain.
        if (stateTicks % 6 == 0) {
            // The ring radius steps 6.0, 4.85, 3.7, 2.55, 1.4 and repeats, one step every 6 ticks,
            // so the rings seem to close in.
            double ring = 6.0 - ((stateTicks / 6) % 5) * 1.15;
            for (int seg = 0; seg < 10; seg++) {
                double a = (seg + f_19796_.m_188500_() * 0.6) * Math.PI * 2 / 10.0;
                level.m_8767_(ParticleTypes.f_123816_,
                        m_20185_() + Math.cos(a) * ring, m_20186_() + SURFACE + 0.02,
                        m_20189_() + Math.sin(a) * ring, 1, 0, 0, 0, 0);
            }
        }
        if (stateTicks % 50 == 25) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.5, m_20189_(),
                    ModSounds.get("drain.gurgle"), SoundSource.HOSTILE, 0.9F, 0.75F + f_19796_.m_188501_() * 0.15F);
        }
    }

    private void caught(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        int t = stateTicks;
        if (t < CATCH_STRIKE) faceTowards(player.m_20182_(), 6.0F); // wheeling with them

        // The strike is checked on this single tick only. A player outside CLOSE_REACH or 2.2
        // blocks of height at that moment is missed.
        if (t == CATCH_STRIKE) {                     // the strike
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + SURFACE + 0.1, m_20189_(),
                    40, 0.8, 0.1, 0.8, 0.2);
            if (catchable(player) && flatDistance(player) < CLOSE_REACH && Math.abs(player.m_20186_() - m_20186_()) < 2.2) {
                // The return skips the whiff reset below.
                Jumpscare.caught(player, this);
                return;
            }
        }
        // A missed catch sets a 50-tick cooldown before the next pull and a 20-tick stand-still.
        if (t >= CATCH_END) {                        // whiffed: back to wading
            pullRest = 50;
            holdTicks = 20;
            setActorState(WADE);
        }
    }

    // ── persistence ───────────────────────────────────────────────────
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the noticed flag is saved here; timers and cooldowns start fresh after a load.
        tag.m_128379_("Noticed", noticed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noticed = tag.m_128471_("Noticed");
        // A catch in progress doesn't survive a reload.
        if (actorState() == CATCH) setActorState(WADE);
    }
}
