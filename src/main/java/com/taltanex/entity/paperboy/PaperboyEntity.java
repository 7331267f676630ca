/*
 * Runs a hostile visitor on the server that rides toward its owner player, throws one named paper,
 * spirals in around the player, and then either catches them or rides off, all as a state machine
 * stepped once per tick. m_8024_ checks that the owner is still near, records sightings and
 * advances any throw through tickThrow, then dispatches on actorState to ride, circle, close or
 * leave. Those handlers share the heading, the circle fields and the throw counters, and they
 * change state only through startCircle, setActorState(CLOSE) and startLeave. He moves only by
 * being placed directly each tick over ground found by floorAt. trySpawn must set up a new
 * instance, because it supplies the owner, heading and RIDE state that the tick relies on.
 */
package com.taltanex.entity.paperboy;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetDirector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The paperboy. He rides toward his owner, throws an evening paper with a
 * headline about them (at the player, or at a nearby door when there is no
 * clear line), then circles the player in a tightening spiral. If the circle
 * closes on the player he catches them; otherwise he rides away.
 * Riding into the player knocks them back and hurts them.
 */
public class PaperboyEntity extends UsActor {

    /**
     * Values stored through setActorState and read back by actorState. A reload turns CIRCLE and
     * CLOSE back into RIDE, so only RIDE and LEAVE survive one.
     */
    public static final int RIDE = 0, CIRCLE = 1, CLOSE = 2, LEAVE = 3;

    /**
     * Names passed to action(): "throw" from startThrow, "bell" from ringBell, and "wobble" when
     * the owner hits him.
     */
    private static final String[] ACTIONS = {"throw", "bell", "wobble"};

    // ---- tuning ----

    private static final double RIDE_SPEED = 0.14;   // blocks/tick
    /**
     * Upper bound on the starting radius, and also the cap when an owner's hit widens the circle.
     * ride() only starts a circle under 12 blocks, so the starting radius is in practice the
     * player's distance.
     */
    private static final double CIRCLE_START = 12.0;
    /**
     * Radius lost per tick once widening is done. Going from 12 down to CLOSED takes about (12 -
     * 1.35) / 0.016 ≈ 666 ticks.
     */
    private static final double SHRINK = 0.016;
    /**
     * circle() floors the radius at 1.3, which is below this value, so a circle that is not broken
     * always reaches the close check.
     */
    private static final double CLOSED = 1.35;       // the bag comes down here

    // ---- motion cues ----

    private static final double STRIDE_RIDE = 2.75;
    /**
     * strideBlocksPerSecond returns this value only in CIRCLE. RIDE, CLOSE and LEAVE all use
     * STRIDE_RIDE.
     */
    private static final double STRIDE_COAST = 2.2;

    // ---- the throw ----

    private static final int THROW_RELEASE = 33;
    /**
     * throwTicks is cleared once it reaches max(THROW_DONE, landAt + 1). With a release at 33 and
     * FLIGHT 14, landAt is 47, so 52 decides the end unless FLIGHT grows past 18.
     */
    private static final int THROW_DONE = 52;
    /**
     * Ticks of flight, used both by lob() to size the launch velocity and to schedule landAt.
     */
    private static final int FLIGHT = 14;
    /**
     * Value of stateTicks in CLOSE on which the catch is tested. It is a single tick, so the
     * player has to be in range at exactly that moment.
     */
    private static final int CLOSE_CATCH = 22;

    // ---- live state ----

    private float heading;
    /**
     * Circle state. cx/cz is the centre, fixed at the player's position when the circle starts.
     * theta is his angle around it in radians. swept is the angle turned since the last bell.
     * widen is radius still to be added before shrinking begins.
     */
    private double cx, cz, radius, theta, swept, widen;

    /**
     * -1 means no throw is running. Otherwise it counts ticks since startThrow, and tickThrow
     * increments it before its checks.
     */
    private int throwTicks = -1;
    /**
     * Value of throwTicks on which the paper lands. It stays -1 until the release tick sets it.
     */
    private int landAt = -1;
    /**
     * Counts every startThrow call, including those that found neither a line nor a door. More
     * than 6 lets ride() start circling without a throw.
     */
    private int throwTries;
    /**
     * Set on release and never cleared here, so ride() starts no second throw.
     */
    private boolean thrown;
    /**
     * When true, aim is refreshed to the player's position at release. When false, aim stays on
     * the door chosen in startThrow.
     */
    private boolean atPlayer;
    private Vec3 aim = Vec3.f_82478_;
    /**
     * Ticks left before runDown may hit again. It is set to 30 on each hit and counted down every
     * tick in m_8024_.
     */
    private int hitCooldown;
    /**
     * Countdown to the next bell. It is decremented only in ride(), so a value set during CIRCLE
     * or LEAVE matters only if he returns to RIDE, as after a reload.
     */
    private int bellIn = 40;
    /**
     * Tick of the last 20-tick check on which the player saw him. It starts at 0, so the 3600-tick
     * rule first measures from spawn.
     */
    private int lastSeen;
    /**
     * Counts ride ticks on which rideToward refused to step, and is reset by any successful step.
     */
    private int stuckTicks;

    /**
     * Destination for LEAVE, 40 blocks out, set by startLeave or rebuilt on reload.
     */
    private Vec3 away = Vec3.f_82478_;

    public PaperboyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // He has no pathfinding and no melee.
    }

    // ---- unit contract ----

    @Override
    protected String animPrefix() {
        return "paperboy";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 12.0F;
    }

    @Override
    protected double strideBlocksPerSecond() {
        // Stride rate: the coasting value while circling, the riding value in every other state.
        return actorState() == CIRCLE ? STRIDE_COAST : STRIDE_RIDE;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    /**
     * CLOSE holds the end frame of "close". CIRCLE always loops "circle" at gait speed. RIDE and
     * LEAVE loop "ride" only while moving horizontally, and fall back to "idle" when a step is
     * refused.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> event) {
        return switch (actorState()) {
            case CLOSE -> hold("close"); // the bag comes down on its end frame
            case CIRCLE -> {
                event.getController().setAnimationSpeed(gaitSpeed());
                yield loop("circle");
            }
            default -> {
                if (movingHorizontally()) {
                    event.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("ride");
                }
                yield loop("idle");
            }
        };
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(1.2, 0.4, 1.2);
    }

    // Movement is driven directly by the server tick.
    @Override
    public void m_7023_(Vec3 input) {
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity other) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_142535_(float distance, float mult, DamageSource source) {
        return false;
    }

    // ---- spawning ----

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource rng) {
        // Makes up to 24 attempts. Each picks a random direction and a distance in [16, 40) from
        // the owner, then searches that column from 4 blocks above to 6 below the owner's feet
        // height.
        for (int i = 0; i < 24; i++) {
            double angle = rng.m_188500_() * Math.PI * 2.0;
            double dist = 16.0 + rng.m_188500_() * 24.0;
            BlockPos column = BlockPos.m_274561_(owner.m_20185_() + Math.cos(angle) * dist,
                    owner.m_20186_(), owner.m_20189_() + Math.sin(angle) * dist);
            BlockPos at = streetNear(level, column, 4, 6);
            if (at == null) {
                continue;
            }
            Vec3 spot = Vec3.m_82539_(at);
            // Rejects a spot if the owner could see either his body height (1.2) or head height
            // (2.0) there, within 64 blocks and a 0.3 view cone.
            if (spotSeen(level, owner, spot.m_82520_(0.0, 1.2, 0.0), 64.0, 0.3)
                    || spotSeen(level, owner, spot.m_82520_(0.0, 2.0, 0.0), 64.0, 0.3)) {
                continue;
            }
            PaperboyEntity paperboy = ModEntities.PAPERBOY.get().m_20615_(level);
            // A null entity ends spawning at once with false, rather than trying another spot.
            if (paperboy == null) {
                return false;
            }
            // Faces the owner from the chosen spot. heading and the locked yaw must agree, or
            // rideToward would begin by turning away.
            float yaw = yawBetween(spot.f_82479_, spot.f_82481_, owner.m_20185_(), owner.m_20189_());
            paperboy.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0.0F);
            paperboy.heading = yaw;
            paperboy.lockYaw(yaw);
            paperboy.setOwner(owner);
            paperboy.m_6518_(level, level.m_6436_(at),
                    MobSpawnType.EVENT, null, null);
            paperboy.setActorState(RIDE);
            // The first bell comes 30 to 69 ticks after spawn, sooner than the 160 to 279 of later
            // rings.
            paperboy.bellIn = 30 + rng.m_188503_(40);
            level.m_7967_(paperboy);
            return true;
        }
        return false;
    }

    /** Scans the column downward for a water block on a solid bed with open,
     *  dry air above; failing that, the first standable spot found. */
    @Nullable
    private static BlockPos streetNear(ServerLevel level, BlockPos column, int up, int down) {
        // Scans from the top down, so the highest qualifying water spot wins. dry keeps the
        // highest standable spot only as a fallback.
        BlockPos dry = null;
        for (int y = up; y >= -down; y--) {
            BlockPos p = column.m_7918_(0, y, 0);
            // Any unloaded position in the scan makes the whole column fail, even when a dry spot
            // was already found.
            if (!level.m_46749_(p)) {
                return null;
            }
            BlockPos under = p.m_7495_();
            BlockPos head = p.m_7494_();
            // Needs the water block itself, a bed whose top face is solid, a head block with empty
            // collision, and no fluid at head height.
            if (level.m_8055_(p).m_60713_(Blocks.f_49990_)
                    && level.m_8055_(under).m_60783_(level, under, Direction.UP)
                    && level.m_8055_(head).m_60812_(level, head).m_83281_()
                    && level.m_6425_(head).m_76178_()) {
                return p;
            }
            if (dry == null && Transfer.standable(level, p)) {
                dry = p;
            }
        }
        return dry;
    }

    private static boolean spotSeen(ServerLevel level, ServerPlayer player, Vec3 spot,
                                    double maxDist, double cone) {
        // Three gates, each of which can return false. The spot must lie within maxDist of the
        // eyes. Its direction must have a dot product of at least cone with the view vector: 0.3
        // allows about 72° off centre. A visual ray from the eyes, ignoring fluids, must reach it
        // without hitting a block.
        Vec3 eye = player.m_146892_();
        if (eye.m_82554_(spot) > maxDist) {
            return false;
        }
        if (player.m_20252_(1.0F).m_82526_(spot.m_82546_(eye).m_82541_()) < cone) {
            return false;
        }
        return level.m_45547_(new ClipContext(eye, spot, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    private static float yawBetween(double fx, double fz, double tx, double tz) {
        // A target straight along +z gives atan2 of π/2, which scales to 90, and minus 90 gives
        // yaw 0. Vec3.m_82498_(0, 0) points back along +z, so the two stay consistent.
        return (float) (Mth.m_14136_(tz - fz, tx - fx) * 57.2957763671875) - 90.0F;
    }

    private static boolean catchable(ServerPlayer player) {
        // Shared gate for throw hits, runDown, the circle-exit note, the close decision and the
        // catch.
        return !player.m_7500_() && !player.m_5833_() && player.m_6084_();
    }

    // ---- the route ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // All logic below is server-only.
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = ownerPlayer();
        // The visit ends if the owner is gone, in another level, or more than 96 blocks away. The
        // check compares squared distance against 96².
        if (player == null || player.m_9236_() != level
                || m_20280_(player) > 96.0 * 96.0) {
            m_146870_();
            return;
        }
        // Velocity is zeroed every tick, so only the direct placements in rideToward and circle
        // move him.
        m_20256_(Vec3.f_82478_);
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        // Sightings are sampled every 20 ticks, so lastSeen moves in steps of 20.
        if (f_19797_ % 20 == 0 && seenBy(player, 64.0, 0.6)) {
            lastSeen = f_19797_;
        }
        int state = actorState();
        // Unwatched too long, or out too long: he leaves.
        if (state == RIDE && (f_19797_ - lastSeen > 3600 || f_19797_ > 12000)) {
            startLeave(player);
            return;
        }
        // Runs before the state handler and whatever the state, so a started throw always
        // finishes, including its landing damage.
        tickThrow(level, player);
        // Dispatches on the state read above. A change made inside a handler takes effect from the
        // next tick.
        switch (state) {
            case RIDE -> ride(level, player);
            case CIRCLE -> circle(level, player);
            case CLOSE -> close(level, player);
            case LEAVE -> leave(level, player);
            default -> {
            }
        }
        // Splashing while riding through water.
        if (state != CLOSE && f_19797_ % 24 == 0 && movingHorizontally()
                && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_)) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("paperboy.swish"),
                    SoundSource.HOSTILE, 0.7F, 0.85F + f_19796_.m_188501_() * 0.25F);
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.15, m_20189_(), 6,
                    0.3, 0.05, 0.6, 0.05);
        }
    }

    /** Horizontal gap to a point. */
    private double flatDistance(Vec3 from, double x, double z) {
        double dx = from.f_82479_ - x;
        double dz = from.f_82481_ - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void ringBell(int ticks) {
        // Restarts the countdown as well as playing the bell action, so each ring spaces out the
        // next automatic one.
        bellIn = ticks;
        action("bell");
    }

    // ---- ride ----

    private void ride(ServerLevel level, ServerPlayer player) {
        double dist = flatDistance(player.m_20182_(), m_20185_(), m_20189_());
        // The timer keeps counting down out of earshot. Once it is at or below zero, he rings on
        // the first tick the player comes within 48 blocks.
        if (--bellIn <= 0 && dist < 48.0) {
            // Ring again when the timer runs out and the player is in earshot.
            ringBell(160 + f_19796_.m_188503_(120));
        }
        // One throw per visit, only at middling range.
        if (!thrown && throwTicks < 0 && dist < 17.0 && dist > 4.5
                && stateTicks > 30 && f_19797_ % 10 == 0) {
            startThrow(level, player);
        }
        // Once thrown, after enough failed tries, or when very close: start circling.
        boolean throwing = throwTicks >= 0 && throwTicks < THROW_DONE;
        // throwTries > 6 means seven attempts, so about 70 ticks of failures at middling range end
        // the wait. Circling never starts mid-throw, because the throw would otherwise keep
        // running unchanged into CIRCLE.
        if (!throwing && dist < 12.0 && (thrown || throwTries > 6 || dist < 4.5)) {
            startCircle(player, dist);
            return;
        }
        // Slows from 0.14 to 0.098 blocks per tick inside 6 blocks. A successful step also checks
        // for contact, pushing sideways to his heading.
        if (rideToward(level, player.m_20185_(), player.m_20189_(), dist < 6.0 ? 0.098 : RIDE_SPEED)) {
            stuckTicks = 0;
            runDown(level, player, Vec3.m_82498_(0.0F, heading + 90.0F));
            return;
        }
        // Stuck: every 100 ticks, try to reappear on a street spot near the
        // player, out of sight.
        if (++stuckTicks % 100 == 0) {
            for (int i = 0; i < 12; i++) {
                double angle = f_19796_.m_188500_() * Math.PI * 2.0;
                double r = 12.0 + f_19796_.m_188500_() * 10.0;
                BlockPos at = streetNear(level, BlockPos.m_274561_(
                        player.m_20185_() + Math.cos(angle) * r, player.m_20186_(),
                        player.m_20189_() + Math.sin(angle) * r), 3, 4);
                if (at != null && !spotSeen(level, player,
                        Vec3.m_82539_(at).m_82520_(0.0, 1.2, 0.0), 64.0, 0.3)
                        && !seenBy(player, 64.0, 0.5)) {
                    m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                    heading = yawBetween(m_20185_(), m_20189_(), player.m_20185_(), player.m_20189_());
                    lockYaw(heading);
                    stuckTicks = 0;
                    return;
                }
            }
            // Still stuck far past that: give up.
            if (stuckTicks > 600) {
                m_146870_();
            }
        }
    }

    private void startThrow(ServerLevel level, ServerPlayer player) {
        // Counted before any check, so attempts that find no target still move ride() toward
        // circling.
        throwTries++;
        Vec3 hand = m_20182_().m_82520_(0.0, 1.9, 0.0);
        // A clear line to either the eyes or mid-body makes the player the target.
        if (hasClearLine(hand, player.m_146892_())
                || hasClearLine(hand, player.m_20182_().m_82520_(0.0, 0.9, 0.0))) {
            atPlayer = true;
        } else {
            // No line to the player: aim at a nearby door instead.
            BlockPos door = doorNear(level, player.m_20183_());
            if (door == null) {
                return;
            }
            atPlayer = false;
            // The door aim is fixed now. A player aim is set only at release.
            aim = Vec3.m_82512_(door);
        }
        // Restarting the count from 0 arms tickThrow, and also blocks another startThrow in ride()
        // until throwTicks returns to -1.
        throwTicks = 0;
        action("throw");
    }

    @Nullable
    private static BlockPos doorNear(ServerLevel level, BlockPos at) {
        // Searches a 15 × 5 × 15 box around the player's block for lower door halves and keeps the
        // nearest by squared distance. On a tie, the first one found stays.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-7, -2, -7), at.m_7918_(7, 2, 7))) {
            BlockState state = level.m_8055_(p);
            if (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                double dist = p.m_123331_(at);
                if (dist < bestD) {
                    bestD = dist;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    /** Runs the throw: on the release tick a named paper is launched on a lob
     *  that lands on the aim after {@link #FLIGHT} ticks; on the landing tick
     *  the player is hurt if they are still at the aim. */
    private void tickThrow(ServerLevel level, ServerPlayer player) {
        // When no throw is running, the function returns at once.
        if (throwTicks < 0) {
            return;
        }
        throwTicks++;
        if (throwTicks == THROW_RELEASE) {
            // Re-aims at the player's current feet plus 0.3. The paper therefore flies to where
            // they stand at release, not where they stood at startThrow.
            if (atPlayer) {
                aim = player.m_20182_().m_82520_(0.0, 0.3, 0.0);
            }
            // Launches from 0.35 blocks to his right and 2.0 above his feet.
            Vec3 right = Vec3.m_82498_(0.0F, heading - 90.0F);
            Vec3 hand = m_20182_().m_82549_(right.m_82490_(0.35)).m_82520_(0.0, 2.0, 0.0);
            Vec3 velocity = lob(hand, aim, FLIGHT);
            PlayerLedger ledger = LedgerData.of(player);
            // A new headline is drawn at release, and the same text names the item and goes into
            // the note.
            String line = headline(player, ledger, f_19796_);
            ItemStack stack = new ItemStack(Items.f_42516_);
            stack.m_41714_(Component.m_237113_(line));
            ItemEntity paper = new ItemEntity(level, hand.f_82479_, hand.f_82480_, hand.f_82481_, stack,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            paper.m_32062_();
            // The dropped paper is given a lifespan of 400 ticks.
            paper.lifespan = 400;
            level.m_7967_(paper);
            thrown = true;
            // With a release at 33 and FLIGHT 14, the paper lands at throwTicks 47.
            landAt = throwTicks + FLIGHT;
            Notes.write(player, ledger, (atPlayer
                    ? "The evening paper was thrown at subject. "
                    : "The evening paper was left on subject's step. ")
                    + "Headline: \"" + line + "\"");
        }
        if (throwTicks == landAt) {
            // The slap sounds where the paper lands, or on the player if it hit.
            boolean hit = atPlayer && catchable(player)
                    && flatDistance(player.m_20182_(), aim.f_82479_, aim.f_82481_) < 1.3
                    && Math.abs(player.m_20186_() - aim.f_82480_) < 2.0;
            Vec3 at = hit ? player.m_20182_().m_82520_(0.0, 1.0, 0.0) : aim;
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.get("paperboy.slap"),
                    SoundSource.HOSTILE, 1.0F, 0.9F + f_19796_.m_188501_() * 0.2F);
            level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.25, 0.2, 0.25, 0.1);
            if (hit) {
                UsDamage.hurt(player, UsDamage.LATE_EDITION, 2.0F, this);
            }
        }
        // Clears the throw at tick 52, which frees ride() to start circling.
        if (throwTicks >= Math.max(THROW_DONE, landAt + 1)) {
            throwTicks = -1;
        }
    }

    /** Initial velocity that carries an item from {@code from} to {@code to} in
     *  {@code steps} ticks, with 0.04 gravity and 2% drag per tick. */
    private static Vec3 lob(Vec3 from, Vec3 to, int steps) {
        // Models per-tick travel as the sum of 0.98^i for i below steps. For 14 steps that is (1 -
        // 0.98^14) / 0.02 ≈ 12.32, so 10 blocks horizontally needs about 0.81 blocks per tick.
        // fall is the accumulated gravity drop, added to the vertical gap so the paper still
        // arrives at the target height.
        double sum = 0.0;
        double fall = 0.0;
        double decay = 1.0;
        double acc = 0.0;
        for (int i = 0; i < steps; i++) {
            acc += decay;
            sum += decay;
            fall += 0.04 * acc;
            decay *= 0.98;
        }
        return new Vec3((to.f_82479_ - from.f_82479_) / sum, (to.f_82480_ - from.f_82480_ + fall) / sum,
                (to.f_82481_ - from.f_82481_) / sum);
    }

    private static String headline(ServerPlayer player, PlayerLedger ledger, RandomSource rng) {
        // Locale.ROOT keeps the upper-casing independent of the server's locale.
        String name = player.m_36316_().getName().toUpperCase(Locale.ROOT);
        List<String> pool = new ArrayList<>();
        // Day number is the level time divided by 24000, minus firstDay, where a negative firstDay
        // counts as 0. For example, time 72000 with firstDay 1 gives "DAY 2".
        long day = player.m_284548_().m_46468_() / 24000L - Math.max(0L, ledger.firstDay);
        // Five headlines are always available. The rest join only when the ledger or set director
        // has matching data. The pick is uniform, so each extra entry lowers the odds of every
        // other.
        pool.add(name + " STILL NOT HOME");
        pool.add("WATER STOPS AT " + name + "'S DOOR. WAITS");
        pool.add("DAY " + day + ": " + name + " SEEN OUT AFTER DARK");
        pool.add("REPLACEMENT FOUND FOR " + name);
        pool.add("PART OF " + name + " RECAST; " + name + " NOT INFORMED");
        if (ledger.bed != null) {
            pool.add("BED AT " + ledger.bed.m_123341_() + ", " + ledger.bed.m_123343_() + " NOT SLEPT IN");
        }
        if (ledger.refuge != null) {
            pool.add("HOUSE AT " + ledger.refuge.m_123341_() + ", " + ledger.refuge.m_123343_() + " FOUND EMPTY");
        }
        if (!ledger.deaths.isEmpty()) {
            pool.add(name + " DIES " + ledger.deaths.size() + (ledger.deaths.size() == 1 ? " TIME" : " TIMES") + "; NOBODY TOLD");
        }
        int resets = SetDirector.visit(player).resets;
        if (resets > 0) {
            pool.add(name + " SENT BACK TO THE TOP " + resets + (resets == 1 ? " TIME" : " TIMES"));
        }
        int seen = 0;
        for (int count : ledger.sightings.values()) {
            seen += count;
        }
        // Totals all sighting counts, and offers the line only from 4 upward.
        if (seen > 3) {
            pool.add(name + " SEES " + seen + " THINGS THAT WERE NOT THERE");
        }
        return pool.get(rng.m_188503_(pool.size()));
    }

    // ---- circle: spiral in around the player ----

    private void startCircle(ServerPlayer player, double dist) {
        // Centres on the player's position at this moment. The player may then move, and the
        // break-out test measures from this fixed point.
        cx = player.m_20185_();
        cz = player.m_20189_();
        radius = Math.min(dist, CIRCLE_START);
        // A circle started closer than 5 blocks first widens to 5. For example, dist 3 gives widen
        // 2, added at 0.06 per tick over about 34 ticks.
        widen = Math.max(0.0, 5.0 - radius);
        // Starts the angle where he already is, so the first circle step does not jump.
        theta = Math.atan2(m_20189_() - cz, m_20185_() - cx);
        swept = 0.0;
        setActorState(CIRCLE);
        ringBell(200);
    }

    private void circle(ServerLevel level, ServerPlayer player) {
        // Linear speed grows with radius, and the angle step is that speed over the radius. At
        // radius 12 the step is 0.21 / 12 ≈ 0.0175 rad, about 180 ticks per half turn. At radius 2
        // it is 0.11 / 2 = 0.055 rad. The 0.8 floor caps the step at small radii.
        double v = 0.09 + 0.01 * radius;
        double step = v / Math.max(radius, 0.8);
        theta -= step;
        swept += step;
        if (widen > 0.0) {
            double w = Math.min(widen, 0.06);
            widen -= w;
            radius += w;
        } else {
            radius = Math.max(1.3, radius - SHRINK);
        }
        double nx = cx + Math.cos(theta) * radius;
        double nz = cz + Math.sin(theta) * radius;
        // Keep to the ground while circling.
        double floorY = floorAt(level, nx, nz, m_20186_());
        // Without a floor he keeps his height. Otherwise approach limits each tick to 0.12 up or
        // 0.2 down.
        m_6034_(nx, Double.isNaN(floorY) ? m_20186_() : approach(m_20186_(), floorY), nz);
        // Turns at most 10° per tick toward θ + 180°.
        heading = Mth.m_14148_(heading, (float) Math.toDegrees(theta) + 180.0F, 10.0F);
        lockYaw(heading);
        // Subtracting π rather than zeroing keeps the bell spacing at an exact half turn.
        if (swept >= Math.PI) {
            swept -= Math.PI;
            ringBell(200);
        }
        double centerDist = flatDistance(player.m_20182_(), cx, cz);
        Vec3 inward = new Vec3(cx - player.m_20185_(), 0.0, cz - player.m_20189_());
        // Pushes the player toward the centre. A player standing within 0.01 of the centre gets
        // the sideways push instead, avoiding normalising a near-zero vector.
        runDown(level, player, inward.m_82556_() > 1.0E-4 ? inward.m_82541_()
                : Vec3.m_82498_(0.0F, heading + 90.0F));
        // Break-out margin is 1.3 past the radius. At radius 5, a player more than 6.3 blocks from
        // the centre ends the circle.
        if (centerDist > radius + 1.3) {
            // The player broke out of the circle.
            if (catchable(player)) {
                Notes.writeQuietly(player, LedgerData.of(player),
                        "Subject stepped out of the paperboy's circle.");
            }
            startLeave(player);
            return;
        }
        if (radius <= CLOSED && widen <= 0.0) {
            // Even once the circle is fully shrunk, a catch needs the player within 2.35 of the
            // centre. Otherwise he leaves.
            if (catchable(player) && centerDist < 2.35) {
                lockYaw(heading);
                setActorState(CLOSE);
            } else {
                startLeave(player);
            }
        }
    }

    // ---- close ----

    private void close(ServerLevel level, ServerPlayer player) {
        lockYaw(heading);
        // The catch is tested on the single CLOSE_CATCH tick, within 2.6 blocks flat and 2
        // vertical of him.
        if (stateTicks == CLOSE_CATCH && catchable(player)
                && flatDistance(player.m_20182_(), m_20185_(), m_20189_()) < 2.6
                && Math.abs(player.m_20186_() - m_20186_()) < 2.0) {
            Notes.writeQuietly(player, LedgerData.of(player),
                    "The paperboy's circle closed on subject.");
            Jumpscare.caught(player, this);
            return;
        }
        // After 50 ticks in CLOSE, he leaves.
        if (stateTicks > 50) {
            // The catch missed: ride off.
            startLeave(player);
        }
    }

    // ---- leave ----

    private void startLeave(ServerPlayer player) {
        // Flat direction away from the player. If they share a position, he uses his heading
        // instead, avoiding a zero vector.
        Vec3 off = m_20182_().m_82546_(player.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (off.m_82556_() < 1.0E-4) {
            off = Vec3.m_82498_(0.0F, heading);
        }
        away = m_20182_().m_82549_(off.m_82541_().m_82490_(40.0));
        setActorState(LEAVE);
    }

    private void leave(ServerLevel level, ServerPlayer player) {
        // The result is ignored. A blocked route leaves him in place until the 500-tick limit.
        rideToward(level, away.f_82479_, away.f_82481_, RIDE_SPEED);
        if (stateTicks == 30) {
            ringBell(400); // one last ring, down the street
        }
        double dist = flatDistance(player.m_20182_(), m_20185_(), m_20189_());
        // Gone once far and unwatched, or after a while regardless.
        if ((stateTicks > 60 && dist > 20.0 && !seenBy(player, 64.0, 0.5))
                || stateTicks > 500) {
            m_146870_();
        }
    }

    // ---- motion ----

    /** Feet Y of the standable spot nearest {@code nearY}, scanning two blocks
     *  up and down: room for body and head over a solid floor. NaN if there is
     *  none or the column is not loaded. */
    private double floorAt(ServerLevel level, double x, double z, double nearY) {
        // The +0.05 counts feet just below a block top as standing on it. For example, nearY 64.0
        // scans floors 62 to 66. Ties in distance go to the lower floor, since dy runs upward and
        // only a strictly smaller distance replaces the best.
        int ix = Mth.m_14107_(x);
        int iz = Mth.m_14107_(z);
        int base = Mth.m_14107_(nearY + 0.05);
        double best = Double.NaN;
        int bestD = 9;
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos foot = new BlockPos(ix, base + dy, iz);
            // One unloaded position in the five-block scan returns NaN, even if another spot would
            // do.
            if (!level.m_46749_(foot)) {
                return Double.NaN;
            }
            BlockPos under = foot.m_7495_();
            BlockPos head = foot.m_7494_();
            if (level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                    && level.m_8055_(head).m_60812_(level, head).m_83281_()
                    && level.m_8055_(under).m_60783_(level, under, Direction.UP)
                    && Math.abs(dy) < bestD) {
                bestD = Math.abs(dy);
                best = foot.m_123342_();
            }
        }
        return best;
    }

    private double approach(double y, double want) {
        // Climbs at most 0.12 and drops at most 0.2 per tick. For example, y 64 wanting 65 becomes
        // 64.12.
        return want > y ? Math.min(want, y + 0.12) : Math.max(want, y - 0.2);
    }

    /** True if the ground 0.8 and {@code dist} blocks ahead along {@code yaw}
     *  is standable within about a block of his height. */
    private boolean clearAhead(ServerLevel level, float yaw, double dist) {
        // Checks two sample points, 0.8 blocks and dist blocks ahead. Either one lacking a floor
        // within 1.1 of his height refuses the direction.
        Vec3 d = Vec3.m_82498_(0.0F, yaw);
        for (double t : new double[]{0.8, dist}) {
            double floorY = floorAt(level, m_20185_() + d.f_82479_ * t, m_20189_() + d.f_82481_ * t, m_20186_());
            if (Double.isNaN(floorY) || Math.abs(floorY - m_20186_()) > 1.1) {
                return false;
            }
        }
        return true;
    }

    /** Steers toward the target, falling back to the best clear cardinal
     *  heading when the way ahead is blocked, then steps only onto standable
     *  ground. Returns false if the step was refused. */
    private boolean rideToward(ServerLevel level, double tx, double tz, double speed) {
        // The blocked check runs only on even ticks. On odd ticks he steers straight at the target
        // even when it is blocked.
        float want = yawBetween(m_20185_(), m_20189_(), tx, tz);
        float steer = want;
        if (f_19797_ % 2 == 0 && !clearAhead(level, want, 2.2)) {
            float bestYaw = Float.NaN;
            double best = -9.0;
            // Tries the four cardinal yaws. Candidates more than 150° from the heading, meaning a
            // reversal, are allowed only in the second pass, which runs only when the first pass
            // found none.
            for (int pass = 0; pass < 2 && Float.isNaN(bestYaw); pass++) {
                for (int k = 0; k < 4; k++) {
                    float cand = -180.0F + 90.0F * k;
                    // First pass: no sharp turn-arounds.
                    if (pass == 0 && Math.abs(Mth.m_14177_(cand - heading)) > 150.0F) {
                        continue;
                    }
                    if (clearAhead(level, cand, 2.2)) {
                        // Scores closeness to the target plus a smaller pull toward the current
                        // heading. With want 45° and heading 0°, yaw 0 scores 0.707 + 0.3 = 1.007
                        // against 0.707 for yaw 90, so 0 is chosen.
                        double score = Math.cos(Math.toRadians(Mth.m_14177_(cand - want)))
                                + 0.3 * Math.cos(Math.toRadians(Mth.m_14177_(cand - heading)));
                        if (score > best) {
                            best = score;
                            bestYaw = cand;
                        }
                    }
                }
            }
            if (!Float.isNaN(bestYaw)) {
                steer = bestYaw;
            }
        }
        // Turns at most 5° per tick, so a chosen detour takes several ticks to reach.
        heading = Mth.m_14148_(heading, steer, 5.0F);
        lockYaw(heading);
        Vec3 d = Vec3.m_82498_(0.0F, heading);
        double nx = m_20185_() + d.f_82479_ * speed;
        double nz = m_20189_() + d.f_82481_ * speed;
        // Probes the floor half a block past the new position, then applies that floor height at
        // the new position.
        double floorY = floorAt(level, nx + d.f_82479_ * 0.5, nz + d.f_82481_ * 0.5, m_20186_());
        if (Double.isNaN(floorY) || Math.abs(floorY - m_20186_()) > 1.1) {
            return false;
        }
        m_6034_(nx, approach(m_20186_(), floorY), nz);
        return true;
    }

    /** Runs into the player if they are in his path: damage, a knock along
     *  {@code push} and a brief slowness, at most once per cooldown. */
    private void runDown(ServerLevel level, ServerPlayer player, Vec3 push) {
        // Needs a catchable player within 1.6 vertically, and no active cooldown.
        if (hitCooldown > 0 || !catchable(player)
                || Math.abs(player.m_20186_() - m_20186_()) > 1.6) {
            return;
        }
        // Distance from the player to a short segment along his heading.
        Vec3 forward = Vec3.m_82498_(0.0F, heading);
        Vec3 rel = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Projects the player onto a segment from -0.85 to 0.85 along his heading, and hits if the
        // player lies within 0.6 of it. A player 1.2 blocks straight ahead clamps to 0.85, with a
        // gap of 0.35, and is hit. At 1.5 blocks the gap is 0.65, and they are missed.
        double along = Mth.m_14008_(rel.m_82526_(forward), -0.85, 0.85);
        if (rel.m_82546_(forward.m_82490_(along)).m_82553_() > 0.6) {
            return;
        }
        // The 30-tick cooldown is set before any effects, so one contact gives exactly one hit.
        hitCooldown = 30;
        UsDamage.hurt(player, UsDamage.LATE_EDITION, 5.0F, this);
        // Knock is 0.6 of the push direction horizontally, plus 0.25 upward.
        player.m_20334_(push.f_82479_ * 0.6, 0.25, push.f_82481_ * 0.6);
        player.f_19864_ = true;
        // Slowness lasts 30 ticks at amplifier 2, matching the hit cooldown.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.get("paperboy.brake"),
                SoundSource.HOSTILE, 1.0F, 1.1F);
        Notes.writeQuietly(player, LedgerData.of(player), "Subject was ridden down on the round.");
    }

    // ---- reactions ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage carrying this tag goes straight to the normal handling, with no owner reaction.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Reacts only on the server, and only to damage from the player whose UUID matches
        // ownerId().
        if (!m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer player
                && player.m_20148_().equals(ownerId())) {
            int state = actorState();
            // Hit by his owner: a wider circle, and a wobble.
            if (state == CIRCLE) {
                // Adding 2.5, capped at 12, delays closing. For example, radius 1.8 becomes 4.3,
                // costing about 156 more ticks of shrinking.
                radius = Math.min(12.0, radius + 2.5);
            }
            if (state == CIRCLE || state == RIDE || state == LEAVE) {
                action("wobble");
            }
        }
        // Whatever the reaction, the hit is still passed to the normal damage handling.
        return super.m_6469_(source, amount);
    }

    /** No step sounds. */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.get("paperboy.hurt");
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.get("paperboy.death");
    }

    // ---- persistence ----

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Rebuilds heading from the loaded yaw, so movement resumes facing the same way.
        heading = m_146908_();
        // Mid-circle reloads as a plain ride.
        if (actorState() == CIRCLE || actorState() == CLOSE) {
            // The circle fields are set only by startCircle, so a reloaded circle or close falls
            // back to riding and must form a new circle.
            setActorState(RIDE);
        }
        // Reloaded while leaving: head on from where he faces.
        if (actorState() == LEAVE) {
            // Rebuilds the leave target 40 blocks along his facing, since no player offset is at
            // hand here.
            away = m_20182_().m_82549_(Vec3.m_82498_(0.0F, heading).m_82490_(40.0));
        }
    }
}
