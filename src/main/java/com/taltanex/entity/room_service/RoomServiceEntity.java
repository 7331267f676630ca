/*
 * Runs a door-knocking actor as a per-tick state machine on the server. It waits and knocks at a
 * door, walks to another door or trails its owner, and when the owner comes close and in clear
 * sight it offers, then lifts. A lift ends in a serve (damage) or a decline. trySpawn, doorAt,
 * nearDoor and nextDoor find a door and the standing spot beside it; setDoor and goTo store that
 * target in fields that every tick handler reads. Declines after a lift feed the synced HASTE
 * value, which shortens the lift and speeds up its clip and sound. Only the door target, declines
 * and cooldown are saved, and loading drops any offer in progress back to WAIT.
 */
package com.taltanex.entity.room_service;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Knocks at doors near its owner. When the player comes close it offers a
 * cloche; a player who keeps watching through the lift gets served, one who
 * looks away or leaves declines, and the next lift comes faster.
 */
public class RoomServiceEntity extends UsActor {

    /**
     * State ids read through actorState(); both mainAnimation and the tick switch dispatch on
     * them, and the tick resets any other value to WAIT.
     */
    public static final int WAIT = 0, WALK = 1, OFFER = 2, LIFT = 3, SERVE = 4, DECLINE = 5;

    /**
     * Synced so the client plays the lift clip at the same speed the server times the lift; it is
     * written only as min(2, declines).
     */
    private static final EntityDataAccessor<Integer> HASTE =
            SynchedEntityData.m_135353_(RoomServiceEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Distances in blocks, compared as squares: an offer starts within 5, is lost beyond 9, and
     * the lift only ends in a serve within 7.
     */
    private static final double OFFER_RANGE = 5.0;
    private static final double LEAVE_RANGE = 9.0;
    private static final double SERVE_RANGE = 7.0;
    private static final double FOLLOW_GAP = 4.0;
    private static final double FOLLOW_SPEED = 1.25;

    /**
     * Tick counts measured against stateTicks; LIFT_TICKS is indexed by haste(), so 0 declines
     * give a 64-tick lift, 1 gives 52 and 2 or more give 42.
     */
    private static final int OFFER_TICKS = 52;
    private static final int[] LIFT_TICKS = {64, 52, 42};
    /**
     * Consecutive unwatched ticks during OFFER or LIFT that end the offer.
     */
    private static final int LOOK_AWAY = 12;
    /**
     * The one SERVE tick on which the hit is tried; missing it means no hit for that serve.
     */
    private static final int GRAB_AT = 10;
    private static final int SERVE_TICKS = 36;
    private static final int LID_AT = 18;
    private static final int DECLINE_TICKS = 60;

    /**
     * Ticks from starting the knock animation to the knock sound; a call follows 12 ticks after
     * that sound.
     */
    private static final int KNOCK_DELAY = 22;

    /**
     * Current target: door is the lower door block, spot the standing block beside it, out the
     * side from door to spot, stage whether it is a StageDoorBlock; a null spot means no target.
     */
    private BlockPos door;
    private BlockPos spot;
    private Direction out = Direction.NORTH;
    private boolean stage;

    /**
     * followUntil is compared with the tick counter f_19797_, whereas nextKnock is compared with
     * stateTicks; knockLimit is reset to 2 or 3 in setDoor.
     */
    private boolean following;
    private int followUntil;
    private int nextKnock = 40;
    private int knocks, knockLimit = 2;

    /** Whether the cloche was lifted during the current offer. */
    private boolean lifted;
    /**
     * Tick-counter values at which the knock and call sounds play; -1 keeps them from firing until
     * set.
     */
    private int knockAt = -1;
    private int callAt = -1;
    /**
     * Counts down once per tick; canOffer refuses while it is above zero.
     */
    private int cooldown;
    private int declines;
    private int lookAway;
    /**
     * Grows by 20 for each once-a-second check on which the owner does not see the actor, and
     * resets on any check where they do.
     */
    private int unseen;
    /**
     * Path retries toward the current spot; reset by goTo.
     */
    private int repath;

    public RoomServiceEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.13)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    /**
     * Registers HASTE in the synced data with a starting value of 0.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(HASTE, 0);
    }

    /** Declines after a lift, clamped to 0-2; indexes LIFT_TICKS. */
    private int haste() {
        return Mth.m_14045_(this.f_19804_.m_135370_(HASTE), 0, LIFT_TICKS.length - 1);
    }

    @Override
    protected void m_8099_() { }

    @Override
    protected String animPrefix() {
        return "room_service";
    }

    @Override
    protected String[] actions() {
        return new String[] { "knock" };
    }

    @Override
    protected float maxBodyTurn() {
        return 3.0F;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.0;
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> animation) {
        // WALK plays idle while standing still, so a stalled path does not show walking in place.
        return switch (actorState()) {
            case WALK -> {
                if (!movingHorizontally()) {
                    yield loop("idle");
                }
                animation.getController().setAnimationSpeed(gaitSpeed());
                yield loop("walk");
            }
            case OFFER -> hold("offer");
            // With haste 2 the speed is 64 / 42, about 1.52, so the clip finishes in step with the
            // shorter lift.
            case LIFT -> {
                // Faster lifts play the clip faster.
                animation.getController().setAnimationSpeed((double) LIFT_TICKS[0] / LIFT_TICKS[haste()]);
                yield hold("lift");
            }
            case SERVE -> hold("serve");
            case DECLINE -> hold("decline");
            default -> loop("idle");
        };
    }

    // --- Only damage in the tag is handled normally; everything else is ignored. ---

    @Override
    public boolean m_6673_(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6673_(source);
        }
        return true;
    }

    @Override
    public boolean m_6094_() { return false; }
    @Override
    protected void m_7324_(Entity entity) { }

    // --- Spawning. ---

    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        // Gives up for a spectator owner, or when another RoomServiceEntity is within the owner's
        // box grown by 64 blocks, so one never spawns near another.
        if (owner.m_5833_()) return false;
        if (!level.m_45976_(RoomServiceEntity.class, owner.m_20191_().m_82400_(64.0)).isEmpty()) {
            return false;
        }

        BlockPos feet = owner.m_20183_();
        Door best = null;
        int bestScore = Integer.MIN_VALUE;
        // Samples 24 random points on a ring 16 to 40 blocks out at foot height; nearDoor can
        // shift the result by up to 2 blocks, so the spot's distance is checked again.
        for (int i = 0; i < 24; i++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double reach = 16.0 + random.m_188500_() * 24.0;
            BlockPos candidate = BlockPos.m_274561_(
                    owner.m_20185_() + Math.cos(angle) * reach,
                    feet.m_123342_(),
                    owner.m_20189_() + Math.sin(angle) * reach);
            Door found = nearDoor(level, candidate, 2);
            if (found == null) continue;

            double dist = Math.sqrt(found.spot.m_123331_(feet));
            if (dist < 16.0 || dist > 40.0) continue;
            if (inView(level, owner, found.spot)) continue;

            // Random 0 to 3, plus 3 when the spot's light value is below 8, plus 2 when it lies
            // behind the owner (negative dot with their facing). Example: a dark spot behind them
            // scores 5 to 8. Ties keep the earlier sample.
            int score = random.m_188503_(4)
                    + (level.m_46803_(found.spot) < 8 ? 3 : 0)
                    + (owner.m_20154_().m_82526_(
                            Vec3.m_82512_(found.spot).m_82546_(owner.m_20182_()).m_82541_()) < 0.0 ? 2 : 0);
            if (score > bestScore) {
                best = found;
                bestScore = score;
            }
        }
        if (best == null) return false;

        RoomServiceEntity waiter = ModEntities.ROOM_SERVICE.get().m_20615_(level);
        // Creation can return null; the spawn then reports failure.
        if (waiter == null) return false;
        waiter.setDoor(best);
        Vec3 at = waiter.knockPos();
        // Placed at the knock position but at the spot's height, with yaw taken from the side
        // opposite out, so it faces the door.
        waiter.m_7678_(at.f_82479_, best.spot.m_123342_(), at.f_82481_,
                best.out.m_122424_().m_122435_(), 0.0F);
        waiter.lockYaw(best.out.m_122424_().m_122435_());
        waiter.setOwner(owner);
        waiter.m_6518_(level, level.m_6436_(best.spot), MobSpawnType.EVENT, null, null);
        waiter.setActorState(WAIT);
        // The first knock comes 10 to 39 ticks after spawning rather than after the usual long
        // delay.
        waiter.nextKnock = 10 + random.m_188503_(30);
        level.m_7967_(waiter);
        return true;
    }

    /**
     * Aims at a point 1.4 above the block centre. A blocked ray means not seen, and a dot below
     * 0.2 is outside the view cone. Inside the cone, the point counts as seen within 26 blocks of
     * the eye or at a light value of 8 or more.
     */
    private static boolean inView(ServerLevel level, ServerPlayer p, BlockPos at) {
        Vec3 eye = p.m_146892_();
        Vec3 mid = new Vec3(at.m_123341_() + 0.5, at.m_123342_() + 1.4, at.m_123343_() + 0.5);
        if (level.m_45547_(new ClipContext(eye, mid, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, p)).m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        double dot = p.m_20252_(1.0F).m_82526_(mid.m_82546_(eye).m_82541_());
        if (dot < 0.2) return false;
        // In the view cone: counts as seen when close enough or lit.
        return eye.m_82554_(mid) < 26.0 || level.m_46803_(at) >= 8;
    }

    // --- Door discovery. ---

    private record Door(BlockPos door, BlockPos spot, Direction out, boolean stage) { }

    /**
     * Accepts only a loaded position holding a DoorBlock or StageDoorBlock that has the half and
     * facing properties, and only its lower half. The positions stored are immutable copies
     * because nearDoor and nextDoor pass a mutable cursor that keeps moving.
     */
    @Nullable
    private static Door doorAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos)) return null;
        BlockState state = level.m_8055_(pos);
        boolean real = state.m_60734_() instanceof DoorBlock;
        boolean painted = state.m_60734_() instanceof StageDoorBlock;
        if (!real && !painted) return null;
        if (!state.m_61138_(BlockStateProperties.f_61401_)
                || !state.m_61138_(BlockStateProperties.f_61374_)) {
            return null;
        }
        if (state.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) return null;

        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        // The facing side first, then the opposite side.
        for (Direction o : new Direction[] { facing, facing.m_122424_() }) {
            BlockPos spotPos = pos.m_121945_(o);
            if (roomFor(level, spotPos)) {
                return new Door(pos.m_7949_(), spotPos.m_7949_(), o, painted);
            }
        }
        return null;
    }

    /**
     * The spot must pass Transfer.standable, and the block two above it must have an empty
     * collision shape.
     */
    private static boolean roomFor(ServerLevel level, BlockPos sp) {
        return Transfer.standable(level, sp) && clear(level, sp.m_6630_(2));
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_();
    }

    /**
     * Scans a (2r+1)² square on the same layer first, then one below, then one above, and returns
     * the first hit. With r = 2 that is 5x5x3 blocks.
     */
    @Nullable
    private static Door nearDoor(ServerLevel level, BlockPos c, int r) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy : new int[] { 0, -1, 1 }) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    Door found = doorAt(level, cursor.m_122178_(
                            c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz));
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /**
     * A new door always starts with no knocks and a fresh limit of 2 or 3.
     */
    private void setDoor(Door target) {
        this.door = target.door;
        this.spot = target.spot;
        this.out = target.out;
        this.stage = target.stage;
        this.knocks = 0;
        this.knockLimit = 2 + this.f_19796_.m_188503_(2);
    }

    /**
     * Example: out NORTH with spot (10, 64, 5) puts the door at z 6, and the knock position at
     * (10.5, 64, 5.95), right against it.
     */
    private Vec3 knockPos() {
        // Shifted from the spot toward the door; less for stage doors.
        double inset = stage ? 0.20 : 0.45;
        return new Vec3(spot.m_123341_() + 0.5 - out.m_122429_() * inset,
                spot.m_123342_(),
                spot.m_123343_() + 0.5 - out.m_122431_() * inset);
    }

    /**
     * Another door within 20 blocks: scored randomly, pulled toward the player
     * when they are within 48 blocks but penalised within 7 blocks of them.
     * The best or second best is returned if a path to it is found.
     */
    @Nullable
    private Door nextDoor(ServerLevel level, @Nullable ServerPlayer p) {
        // Scans 41x41x3 blocks, skipping the current door and spots nearer than 3 or beyond 22
        // blocks. Example with the owner near: a spot 10 blocks from them scores 0 to 4 minus 6,
        // and one 5 away also loses 100. Only the best two are kept, and a candidate counts only
        // if a path to its spot can reach it.
        BlockPos here = m_20183_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Door best = null, second = null;
        double bestScore = -1e9, secondScore = -1e9;
        boolean toward = p != null && p.m_20280_(this) < 48.0 * 48.0;
        for (int dy : new int[] { 0, -1, 1 }) {
            for (int dx = -20; dx <= 20; dx++) {
                for (int dz = -20; dz <= 20; dz++) {
                    Door found = doorAt(level, cursor.m_122178_(
                            here.m_123341_() + dx, here.m_123342_() + dy, here.m_123343_() + dz));
                    if (found == null || found.door.equals(door)) continue;
                    double fromMe = Math.sqrt(found.spot.m_123331_(here));
                    if (fromMe < 3.0 || fromMe > 22.0) continue;

                    double score = this.f_19796_.m_188500_() * 4.0;
                    if (toward) {
                        double toThem = Math.sqrt(found.spot.m_123331_(p.m_20183_()));
                        score -= toThem * 0.6;
                        if (toThem < 7.0) score -= 100.0;
                    }
                    if (score > bestScore) {
                        second = best;
                        secondScore = bestScore;
                        best = found;
                        bestScore = score;
                    } else if (score > secondScore) {
                        second = found;
                        secondScore = score;
                    }
                }
            }
        }
        for (Door candidate : new Door[] { best, second }) {
            if (candidate == null) continue;
            Path path = this.m_21573_().m_7864_(candidate.spot, 0);
            if (path == null || !path.m_77403_()) continue; // unreachable
            return candidate;
        }
        return null;
    }

    // --- Brain. ---

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer p = this.ownerPlayer();
        // During the first 40 ticks an ownerless actor adopts the nearest non-spectator player
        // within 48 blocks.
        if (p == null && this.ownerId() == null && this.f_19797_ < 40) {
            Player near = level.m_45930_(this, 48.0);
            if (near instanceof ServerPlayer sp && !sp.m_5833_()) {
                this.setOwner(sp);
                p = sp;
            }
        }
        if (p == null || p.m_9236_() != level || this.m_20280_(p) > 96.0 * 96.0) {
            // With no owner at all it waits out those 40 ticks before being removed; a known owner
            // who leaves the level or goes beyond 96 blocks removes it at once.
            if (p != null || this.f_19797_ > 40) this.m_146870_();
            return;
        }

        // Every 20 ticks: after 12000 ticks, more than 10 unseen checks in a row remove it; after
        // 3600 ticks, more than 120 do.
        if (this.f_19797_ % 20 == 0) {
            this.unseen = this.seenBy(p, 64.0, 0.5) ? 0 : this.unseen + 20;
            if ((this.f_19797_ > 12_000 && this.unseen > 200)
                    || (this.f_19797_ > 3_600 && this.unseen > 2_400)) {
                this.m_146870_();
                return;
            }
        }
        if (this.cooldown > 0) this.cooldown--;

        // Sounds run before the state handler so a knockAt set this tick is still checked against
        // the counter.
        this.sounds(level);

        switch (this.actorState()) {
            case WAIT -> this.waiting(level, p);
            case WALK -> this.walking(level, p);
            case OFFER, LIFT -> this.offering(level, p);
            case SERVE -> this.serving(level, p);
            case DECLINE -> this.declining(level, p);
            default -> this.setActorState(WAIT);
        }
    }

    private void sounds(ServerLevel level) {
        if (this.f_19797_ == this.knockAt) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.4, this.m_20189_(),
                    ModSounds.get("room_service.knock"), SoundSource.HOSTILE, 1.6F,
                    0.95F + this.f_19796_.m_188501_() * 0.10F);
            // Sometimes the knock is followed by a call.
            if (this.f_19796_.m_188501_() < 0.4F) {
                // The call lands 34 ticks after the knock sound.
                this.callAt = this.f_19797_ + KNOCK_DELAY + 12;
            }
        }
        if (this.f_19797_ == this.callAt) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.2, this.m_20189_(),
                    ModSounds.get("room_service.call"), SoundSource.HOSTILE, 1.0F,
                    0.96F + this.f_19796_.m_188501_() * 0.06F);
        }
    }

    private void waiting(ServerLevel level, ServerPlayer p) {
        if (canOffer(p)) {
            this.startOffer(level, p);
            return;
        }

        if (this.spot == null) {
            // No door: search again every 100 ticks.
            if (this.stateTicks % 100 == 20) {
                Door next = this.nextDoor(level, p);
                if (next != null) this.goTo(next);
            }
            return;
        }

        // Creep onto the knock position; if too far off, walk back to the door.
        this.m_21573_().m_26573_();
        Vec3 want = this.knockPos();
        double dx = want.f_82479_ - this.m_20185_();
        double dz = want.f_82481_ - this.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // More than 1.5 blocks off horizontally or 1.2 vertically counts as pushed away, and the
        // actor walks back to the same door.
        if (dist >= 1.5 || Math.abs(want.f_82480_ - this.m_20186_()) > 1.2) {
            this.goTo(new Door(this.door, this.spot, this.out, this.stage));
            return;
        }
        if (dist > 0.02) {
            double step = Math.min(dist, 0.035);
            this.m_6034_(this.m_20185_() + dx / dist * step, this.m_20186_(),
                    this.m_20189_() + dz / dist * step);
        }
        this.faceTowards(Vec3.m_82512_(this.door), 3.0F);

        if (this.stateTicks == this.nextKnock) {
            this.action("knock");
            this.knockAt = this.f_19797_ + KNOCK_DELAY;
            this.knocks++;
            // The next knock comes 140 to 259 state ticks later.
            this.nextKnock = this.stateTicks + 140 + this.f_19796_.m_188503_(120);
        }
        // Knocked enough: move on to another door.
        if (this.knocks >= this.knockLimit && this.stateTicks > this.nextKnock - 60) {
            Door next = this.nextDoor(level, p);
            if (next != null) this.goTo(next);
            else this.knocks = 0;
        }
    }

    /**
     * Sets the door first so knocks and knockLimit reset, and drops following so walking heads for
     * the spot.
     */
    private void goTo(Door target) {
        this.setDoor(target);
        this.following = false;
        this.repath = 0;
        this.m_21573_().m_26519_(
                target.spot.m_123341_() + 0.5,
                target.spot.m_123342_(),
                target.spot.m_123343_() + 0.5,
                1.0);
        this.setActorState(WALK);
    }

    private void walking(ServerLevel level, ServerPlayer p) {
        if (this.canOffer(p)) {
            this.startOffer(level, p);
            return;
        }

        // The trail ends at followUntil or beyond 32 blocks. The path to the player is renewed
        // every 10 ticks at speed 1.25 while the gap exceeds 4.6 blocks; inside that gap it stops
        // and faces them.
        if (this.following) {
            // Trail the player until the time runs out or they get too far away.
            double dist = this.m_20270_(p);
            if (this.f_19797_ > this.followUntil || dist > 32.0) {
                this.following = false;
                Door next = this.nextDoor(level, p);
                if (next != null) this.goTo(next);
                else this.setActorState(WAIT);
                return;
            }
            if (dist > FOLLOW_GAP + 0.6) {
                if (this.stateTicks % 10 == 0) {
                    this.m_21573_().m_5624_(p, FOLLOW_SPEED);
                }
            } else {
                this.m_21573_().m_26573_();
                this.faceTowards(p.m_20182_(), 2.0F);
            }
            return;
        }

        if (this.spot == null) {
            this.setActorState(WAIT);
            return;
        }
        double dx = this.spot.m_123341_() + 0.5 - this.m_20185_();
        double dz = this.spot.m_123343_() + 0.5 - this.m_20189_();
        // Arrival means within 0.8 blocks horizontally and 1.2 vertically; the first knock then
        // comes 30 to 69 ticks into WAIT.
        if (dx * dx + dz * dz < 0.8 * 0.8 && Math.abs(this.spot.m_123342_() - this.m_20186_()) < 1.2) {
            this.m_21573_().m_26573_();
            this.knocks = 0;
            this.nextKnock = 30 + this.f_19796_.m_188503_(40);
            this.setActorState(WAIT);
            return;
        }
        if (this.m_21573_().m_26571_()) {
            // After 6 finished-but-short paths or 600 ticks the target is dropped, leaving WAIT to
            // search every 100 ticks.
            if (++this.repath > 6 || this.stateTicks > 600) {
                // Give up on this door.
                this.spot = null;
                this.door = null;
                this.setActorState(WAIT);
            } else {
                // Retry the path to the same spot.
                this.m_21573_().m_26519_(this.spot.m_123341_() + 0.5, this.spot.m_123342_(),
                        this.spot.m_123343_() + 0.5, 1.0);
            }
        }
    }

    private boolean canOffer(ServerPlayer p) {
        // Tested only every fourth tick. It also needs the eyes within 2.5 blocks vertically, the
        // owner within 5 blocks and a clear line between the two eyes.
        if (this.cooldown > 0 || p.m_5833_() || Transfer.isTransferring(p)) return false;
        if (this.f_19797_ % 4 != 0) return false;
        if (Math.abs(p.m_20186_() - this.m_20186_()) > 2.5) return false;
        if (this.m_20280_(p) > OFFER_RANGE * OFFER_RANGE) return false;
        return this.hasClearLine(this.m_146892_(), p.m_146892_());
    }

    private boolean watching(ServerPlayer p) {
        return this.seenBy(p, 10.0, 0.5);
    }

    private void startOffer(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        this.following = false;
        this.lookAway = 0;
        this.lifted = false;
        this.setActorState(OFFER);

        // The note is written only when ledger.observe returns true for this key.
        PlayerLedger ledger = LedgerData.of(p);
        if (ledger.observe("room_service", "offered")) {
            Notes.writeQuietly(p, ledger, "Subject was offered something under a cloche.");
        }
    }

    private void offering(ServerLevel level, ServerPlayer p) {
        // Horizontal motion is zeroed every tick so knockback cannot slide it during the offer.
        this.m_21573_().m_26573_();
        // Keep only vertical motion.
        this.m_20256_(this.m_20184_().m_82542_(0.0, 1.0, 0.0));
        this.faceTowards(p.m_20182_(), 5.0F);
        this.lookAway = this.watching(p) ? 0 : this.lookAway + 1;

        boolean lost = this.lookAway >= LOOK_AWAY
                || this.m_20280_(p) > LEAVE_RANGE * LEAVE_RANGE
                || Transfer.isTransferring(p) || p.m_5833_();
        if (lost) {
            this.decline(level, p);
            return;
        }

        // OFFER turns into LIFT after 52 ticks. The lift sound's pitch uses the same ratio as the
        // lift clip; lifted marks that this offer reached a lift, which the decline count depends
        // on.
        if (this.actorState() == OFFER) {
            if (this.stateTicks >= OFFER_TICKS) {
                this.setActorState(LIFT);
                this.lifted = true;
                level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                        ModSounds.get("room_service.lift"), SoundSource.HOSTILE, 1.3F,
                        (float) LIFT_TICKS[0] / LIFT_TICKS[this.haste()]);
            }
            return;
        }

        // The lift lasts 64, 52 or 42 ticks by haste; only at its end are the watch and the
        // 7-block range checked.
        if (this.stateTicks < LIFT_TICKS[this.haste()]) return;

        // Served only if still watched and within range.
        if (this.watching(p) && this.m_20280_(p) <= SERVE_RANGE * SERVE_RANGE) {
            this.setActorState(SERVE);
        } else {
            this.decline(level, p);
        }
    }

    private void serving(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        this.faceTowards(p.m_20182_(), 6.0F);
        // The grab sound plays on tick 1; the hit is tried only on tick 10, within 8.5 blocks
        // (72.25 squared) and while the target is not transferring.
        if (this.stateTicks == 1) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(),
                    ModSounds.get("room_service.grab"), SoundSource.HOSTILE, 1.6F, 1.0F);
        }
        if (this.stateTicks == GRAB_AT
                && this.catchable(p) && this.m_20280_(p) <= 72.25
                && !Transfer.isTransferring(p)) {
            this.served(level, p);
            return;
        }
        // A serve that missed or finished goes to DECLINE without a ledger note; lifted is still
        // true, so it also raises declines.
        if (this.stateTicks >= SERVE_TICKS) this.setActorState(DECLINE);
    }

    /**
     * Deals 4 damage and writes a note; the jumpscare runs only when Sets.generator returns
     * non-null for the level.
     */
    private void served(ServerLevel level, ServerPlayer p) {
        UsDamage.hurt(p, UsDamage.SERVED, 4.0F, this);

        PlayerLedger ledger = LedgerData.of(p);
        Notes.writeQuietly(p, ledger, "Subject watched the cloche come off. Subject was served.");

        if (Sets.generator(level) != null) {
            Jumpscare.caught(p, this);
        }
    }

    /**
     * False for any player for whom m_7500_ or m_5833_ holds.
     */
    private static boolean catchable(ServerPlayer p) {
        return !p.m_7500_() && !p.m_5833_();
    }

    private void decline(ServerLevel level, ServerPlayer p) {
        this.setActorState(DECLINE);
        PlayerLedger ledger = LedgerData.of(p);
        if (ledger.observe("room_service", "declined")) {
            Notes.writeQuietly(p, ledger,
                    "Subject looked away in time. Room service will call again.");
        }
    }

    /**
     * The lid sound plays at tick 18; the rest waits until tick 60.
     */
    private void declining(ServerLevel level, ServerPlayer p) {
        this.m_21573_().m_26573_();
        if (this.stateTicks == LID_AT) {
            level.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                    ModSounds.get("room_service.lid"), SoundSource.HOSTILE, 1.1F,
                    0.97F + this.f_19796_.m_188501_() * 0.06F);
        }
        if (this.stateTicks < DECLINE_TICKS) return;

        // Only declines after a lift raise the haste.
        if (this.lifted) this.declines++;
        this.lifted = false;
        // Example: the second decline after a lift sets HASTE to 1. The cooldown is then 130 to
        // 189 ticks, and at haste 2 it is 100 to 159.
        this.f_19804_.m_135381_(HASTE, Math.min(LIFT_TICKS.length - 1, this.declines));
        this.cooldown = 160 - 30 * this.haste() + this.f_19796_.m_188503_(60);
        // Then trail the player for a while.
        this.following = true;
        // Trails the player for 600 to 999 ticks before heading to a door again.
        this.followUntil = this.f_19797_ + 600 + this.f_19796_.m_188503_(400);
        this.setActorState(WALK);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Door data is written only when both positions exist, so a load without it keeps spot
        // null and WAIT searches again.
        if (this.door != null && this.spot != null) {
            tag.m_128356_("Door", this.door.m_121878_());
            tag.m_128356_("Spot", this.spot.m_121878_());
            tag.m_128405_("Out", this.out.m_122411_());
            tag.m_128379_("Stage", this.stage);
        }
        tag.m_128405_("Declines", this.declines);
        tag.m_128405_("Cooldown", this.cooldown);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Door") && tag.m_128441_("Spot")) {
            this.door = BlockPos.m_122022_(tag.m_128454_("Door"));
            this.spot = BlockPos.m_122022_(tag.m_128454_("Spot"));
            this.out = Direction.m_122376_(tag.m_128451_("Out"));
            this.stage = tag.m_128471_("Stage");
        }
        this.declines = tag.m_128451_("Declines");
        // HASTE is rebuilt from the saved declines, since synced data is not written to the tag
        // here.
        this.f_19804_.m_135381_(HASTE, Math.min(LIFT_TICKS.length - 1, this.declines));
        this.cooldown = tag.m_128451_("Cooldown");
        // lifted, lookAway and stateTicks are not saved, so an offer, lift, serve or decline in
        // progress restarts from WAIT.
        if (this.actorState() != WAIT && this.actorState() != WALK) {
            this.setActorState(WAIT);
        }
    }
}
