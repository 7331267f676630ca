/*
 * Places and runs a house of spectator mobs that belong to one owning player. trySpawn looks for
 * out-of-sight stair seats first and open-floor rows second, then spawns every member with one
 * shared random id and pins it to its anchor. On each game tick the first member to tick runs the
 * shared Group for the whole house. The Group tracks how long the player has stood still and moves
 * the house through calm, rising, standing, reaching and settling phases. Each member then steps
 * its own actor state from that phase, and only the chosen nearest member leaves its anchor to
 * walk, reach and return.
 */
package com.taltanex.entity.audience;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Audience — a house of spectators seated on stairs or standing in rows
 * near their owner. All members of a house share one {@link Group}: they rise
 * together when the owner stands still close by, and the nearest one walks
 * over to reach for the owner. A grab ends in {@link Jumpscare}.
 */
public class AudienceEntity extends UsActor {
    // ===== states =====
    public static final int REST = 0, RISE = 1, UP = 2, WALK = 3, REACH = 4,
            SETTLE = 5, RETURN = 6;

    /**
     * Action names given to the actor; ambience() starts both by these exact strings, so renaming
     * one here breaks that call.
     */
    private static final String[] ACTIONS = {"clap", "tilt"};
    /** Seated on stairs or standing on open floor, decided when the house is placed. */
    private static final EntityDataAccessor<Boolean> SEATED =
            SynchedEntityData.m_135353_(AudienceEntity.class, EntityDataSerializers.f_135035_);

    // ===== timing (ticks) =====
    static final int RISE_TICKS = 76;
    /**
     * Used both by the group when it decides that rising is over and by each member's RISE state,
     * so those two timings stay in step.
     */
    static final int ATTEND_TICKS = 60; // rise length when standing instead of seated
    /**
     * Length of the seated SETTLE state before a member returns to REST; SLACKEN_TICKS plays this
     * role for standing houses.
     */
    static final int SIT_TICKS = 72;
    /**
     * Also times the sit sound: settle() schedules it SLACKEN_TICKS - 10 = 58 ticks after settling
     * begins, and only for seated houses.
     */
    static final int SLACKEN_TICKS = 68;
    /**
     * The reach state's tick on which the grab is tested; the reacher keeps turning toward the
     * player only while stateTicks is below 32.
     */
    static final int REACH_HIT = 40;
    static final int CLAP_HIT = 17;   // from the clap animation's start to its sound
    /**
     * Counted in group ticks during which the player moves no more than 0.5 blocks horizontally
     * and 0.6 vertically from stillAt.
     */
    static final int STILL_TO_RISE = 100; // 5 s of the owner standing still
    /**
     * Counted from the start of STANDING. A seated house whose largest rise delay is 10 therefore
     * needs 100 + 10 + 76 + 60 = 246 still ticks before anyone walks.
     */
    static final int STILL_TO_REACH = 60; // standing this long before the walk begins
    /**
     * Compared squared (36) with the horizontal distance from the nearest member's anchor to the
     * player.
     */
    static final double NEAR = 6.0;
    /**
     * A walking member stops and starts its reach once it is this close horizontally.
     */
    static final double REACH_FROM = 1.9;
    /**
     * Larger than REACH_FROM, so a player who drifts up to 0.8 block away during the reach is
     * still caught.
     */
    static final double REACH_RANGE = 2.7;
    /**
     * Used here only as the nearest distance of the open-floor search, which puts rows 9 to 18
     * blocks from the owner.
     */
    static final double LEASH = 9.0;
    /** Largest head turn away from the body, in degrees. */
    private static final float MAX_TURN = 150.0F;

    // ===== the shared mind =====
    private static final Map<UUID, Group> GROUPS = new HashMap<>();

    /**
     * Null until home() or an NBT load sets it. The server tick gives a member that still has no
     * id a fresh house of its own.
     */
    @Nullable
    private UUID groupId;
    /** Where this member sits or stands, and returns to. */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Restored by pin() and hold() on every tick the member is frozen, so body and head turns
     * start from this facing.
     */
    private float anchorYaw;
    /** Ticks this one waits after the house starts rising — members farther
     *  from the owner rise later, so the move is a ripple. */
    private int riseDelay;
    /** Ticks walked in the current approach; the walk gives up after 320. */
    private int walkTicks;

    /** Rate-damped look velocities, per entity. */
    private float yawVel, pitchVel;
    /** Cached: whether the owner currently sees this member. */
    private boolean seenNow;
    /** Client-side head pose state. */
    public float clientYaw, clientPitch;
    public long clientNanos;

    // ===== phases of a house =====
    static final int CALM = 0, RISING = 1, STANDING = 2, REACHING = 3, SETTLING = 4;

    /**
     * Swaps in a look control whose per-tick update is empty, so only look() moves the head.
     */
    public AudienceEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Head turning is driven by look() instead.
        this.f_21365_ = new LookControl(this) {
            @Override
            public void m_8128_() {
            }
        };
    }

    /**
     * Starts from the default mob attributes and overrides four of them with the values below.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.1)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 8;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults to seated; home() and an NBT load overwrite it.
        this.f_19804_.m_135372_(SEATED, true);
    }

    public boolean seated() {
        return this.f_19804_.m_135370_(SEATED);
    }

    @Override
    protected void m_8099_() {
        // nothing: movement is driven by the group
    }

    /** Body yaw simply follows the entity's yaw. */
    @Override
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                // Copies the yaw to the body on every tick, so whatever hold(), pin() or goHome()
                // set for yaw is matched by the body at once.
                AudienceEntity.this.f_20883_ = AudienceEntity.this.m_146908_();
            }
        };
    }

    @Override
    protected String animPrefix() {
        return "audience";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 3.0F;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 0.6;
    }

    /**
     * Seated houses use the stair poses and standing houses use the floor poses. WALK and RETURN
     * only play the walk loop, with gait-scaled speed, while the member actually moves
     * horizontally; otherwise they show the stand loop.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> s) {
        boolean seated = this.seated();
        return switch (this.actorState()) {
            case RISE -> seated ? hold("stand_up") : hold("attend");
            case UP -> loop("stand");
            case WALK, RETURN -> {
                if (this.movingHorizontally()) {
                    s.getController().setAnimationSpeed(gaitSpeed());
                    yield loop("walk");
                }
                yield loop("stand");
            }
            case REACH -> hold("reach");
            case SETTLE -> seated ? hold("sit_down") : hold("slacken");
            default -> seated ? loop("sit") : loop("slump");
        };
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability can hurt a member.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Any other source is refused, and returning false tells the caller that no hurt happened.
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Leave the house; the house is forgotten once its last member is gone.
        if (this.groupId != null && !this.m_9236_().m_5776_()) {
            Group g = GROUPS.get(this.groupId);
            if (g != null) {
                g.members.remove(this);
                // Dropping the empty house keeps the static map from growing. A later tick from a
                // member with the same id would build a new Group through computeIfAbsent.
                if (g.members.isEmpty()) GROUPS.remove(this.groupId);
            }
        }
    }

    // ===== birth =====

    private record Place(Vec3 pos, float yaw) {
    }

    /**
     * Try to place a house near the owner: stair seats first, open-floor rows
     * otherwise. Fails if the owner is spectating, already has a house within
     * 96 blocks, or no spot is found in three tries each.
     */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        // Spectators never get a house.
        if (owner.m_5833_()) return false;
        // One house per owner in the area.
        if (!level.m_6443_(AudienceEntity.class, owner.m_20191_().m_82400_(96.0),
                a -> owner.m_20148_().equals(a.ownerId())).isEmpty()) return false;
        // Each seat attempt draws a new random centre. Rows are tried only after all three seat
        // attempts fail, and the seated flag records which search succeeded.
        List<Place> places = null;
        boolean seated = true;
        for (int attempt = 0; attempt < 3 && places == null; attempt++) {
            places = findSeats(level, owner, random);
        }
        if (places == null) {
            seated = false;
            for (int attempt = 0; attempt < 3 && places == null; attempt++) {
                places = findRows(level, owner, random);
            }
        }
        if (places == null) return false;

        // The one id given to every member is what makes them share a Group.
        UUID gid = UUID.randomUUID();
        int made = 0;
        for (Place at : places) {
            AudienceEntity m = ModEntities.AUDIENCE.get().m_20615_(level);
            // A member that could not be created is skipped. made counts only members the level
            // accepted, so one success is enough for true.
            if (m == null) continue;
            m.setOwner(owner);
            // Position and yaw are set first, then home() records the same point as the anchor and
            // pins the member there.
            m.m_7678_(at.pos.f_82479_, at.pos.f_82480_, at.pos.f_82481_, at.yaw, 0.0F);
            m.lockYaw(at.yaw);
            m.home(gid, at.pos, at.yaw, seated);
            // Runs spawn setup with the EVENT spawn type, using the level's difficulty at the
            // place's block.
            m.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at.pos)),
                    MobSpawnType.EVENT, null, null);
            if (level.m_7967_(m)) made++;
        }
        return made > 0;
    }

    /**
     * Writes everything a member returns to: house id, anchor, facing and posture. It then freezes
     * the member there in REST.
     */
    private void home(UUID gid, Vec3 at, float yaw, boolean seated) {
        this.groupId = gid;
        this.anchor = at;
        this.anchorYaw = yaw;
        this.f_19804_.m_135381_(SEATED, seated);
        pin();
        this.setActorState(REST);
    }

    /**
     * Sets the two movement flags that beginWalk() clears, zeroes velocity and snaps position and
     * facing onto the anchor. It is used after placement, after a load and when the way home ends.
     */
    private void pin() {
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_);
        this.m_146922_(this.anchorYaw);
        this.f_20883_ = this.anchorYaw;
    }

    /** Stair seats around a random point 9–20 blocks from the owner, kept
     *  more than 7 blocks away and out of the owner's view. */
    @Nullable
    private static List<Place> findSeats(ServerLevel level, ServerPlayer owner, RandomSource random) {
        // The centre lies at a random angle and 9 to 20 blocks out, at the owner's height.
        double ang = random.m_188500_() * Math.PI * 2;
        double dist = 9.0 + random.m_188500_() * 11.0;
        BlockPos center = BlockPos.m_274561_(
                owner.m_20185_() + Math.cos(ang) * dist,
                owner.m_20186_(),
                owner.m_20189_() + Math.sin(ang) * dist);
        List<Place> seats = new ArrayList<>();
        // Scans a 15 by 7 by 15 box of offsets -7..7, -3..3, -7..7 around the centre, 1575
        // positions in all.
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-7, -3, -7), center.m_7918_(7, 3, 7))) {
            Place seat = seatAt(level, p);
            if (seat == null) continue;
            // A seat is kept only when it is more than 7 blocks away (squared 49) and a point 1.3
            // above it fails the owner's sight test.
            if (seat.pos().m_82557_(owner.m_20182_()) > 7.0 * 7.0
                    && !inView(level, owner, seat.pos().m_82520_(0, 1.3, 0))) {
                seats.add(seat);
            }
        }
        // Fewer than six usable seats counts as failure, so the caller may retry or fall back to
        // rows.
        if (seats.size() < 6) return null;
        Vec3 mid = Vec3.m_82539_(center);
        // Seats nearest the scan centre come first, so the house clusters instead of spreading
        // across the box.
        seats.sort(Comparator.comparingDouble(p -> p.pos().m_82557_(mid)));
        // 6 + nextInt(7) asks for 6 to 12 members, capped by the seats found.
        int take = Math.min(seats.size(), 6 + random.m_188503_(7));
        // Copies the slice so the result does not stay a view into the larger list.
        return new ArrayList<>(seats.subList(0, take));
    }

    @Nullable
    private static Place seatAt(ServerLevel level, BlockPos p) {
        BlockState state = level.m_8055_(p);
        // Only bottom-half straight stairs qualify; upper-half and corner stairs are rejected.
        if (!(state.m_60734_() instanceof StairBlock)
                || state.m_61143_(StairBlock.f_56842_) != Half.BOTTOM
                || state.m_61143_(StairBlock.f_56843_) != StairsShape.STRAIGHT) return null;
        Direction facing = state.m_61143_(StairBlock.f_56841_);
        // The member faces away from the stair's facing, toward the open side where its feet rest.
        Direction stand = facing.m_122424_();
        if (!clear(level, p.m_7494_())) return null;
        if (!clear(level, p.m_6630_(2))) return null;
        // Room behind the seat as well.
        if (!clear(level, p.m_121945_(facing).m_7494_())) return null;
        // The feet go in front of the seat: no solid blocks there and no fluid.
        BlockPos body = p.m_121945_(stand);
        BlockState bodyState = level.m_8055_(body);
        // The block in front and the block above it must not be solid, so legs and body have room.
        if (bodyState.m_60838_(level, body) || level.m_8055_(body.m_7494_()).m_60838_(level, body.m_7494_()))
            return null;
        if (!level.m_6425_(body).m_76178_()) return null;
        // Empty space in front needs a sturdy floor beneath it.
        VoxelShape shape = bodyState.m_60812_(level, body);
        if (shape.m_83281_() && !level.m_8055_(body.m_7495_()).m_60783_(level, body.m_7495_(), Direction.UP))
            return null;
        // The place is 0.8 block from the stair's centre toward the open side. For a stair at (10,
        // 64, 5) whose open side is +z, that gives (10.5, 64, 6.3).
        return new Place(new Vec3(p.m_123341_() + 0.5 + stand.m_122429_() * 0.8, p.m_123342_(),
                p.m_123343_() + 0.5 + stand.m_122431_() * 0.8), stand.m_122435_());
    }

    /**
     * Clear means an empty collision shape and no fluid in the block.
     */
    private static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** Open-floor rows: a grid 9–18 blocks from the owner, facing the owner,
     *  kept more than 7 blocks away and out of view. */
    @Nullable
    private static List<Place> findRows(ServerLevel level, ServerPlayer owner, RandomSource random) {
        double ang = random.m_188500_() * Math.PI * 2;
        // LEASH plus 0 to 9 blocks puts the front of the rows 9 to 18 blocks from the owner.
        double dist = LEASH + random.m_188500_() * 9.0;
        BlockPos want = BlockPos.m_274561_(owner.m_20185_() + Math.cos(ang) * dist, owner.m_20186_(),
                owner.m_20189_() + Math.sin(ang) * dist);
        BlockPos front = null;
        // Searches up to 6 blocks above and below the wanted spot, trying upward before downward
        // at each step; the first standable block becomes the front.
        for (int dy = 0; dy <= 6 && front == null; dy++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                if (front == null && Transfer.standable(level, want.m_6630_(dy * sign))) {
                    front = want.m_6630_(dy * sign);
                }
            }
        }
        if (front == null) return null;

        double fx = owner.m_20185_() - (front.m_123341_() + 0.5);
        double fz = owner.m_20189_() - (front.m_123343_() + 0.5);
        // Points the rows at the owner: atan2 gives the angle from the front block to the owner,
        // and it is turned into a yaw and rounded to a horizontal direction.
        Direction facing = Direction.m_122364_((float) (Mth.m_14136_(fz, fx) * 57.2957763671875) - 90.0F);
        Direction side = facing.m_122427_();
        // 2 to 3 rows of 3 to 5 spots, at most 15 places.
        int rows = 2 + random.m_188503_(2);
        int width = 3 + random.m_188503_(3);
        List<Place> out = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < width; c++) {
                // Columns are centred on the front. Width 5 gives offsets -2..2 and width 4 gives
                // -2..1. Each later row steps one block farther from the owner.
                BlockPos b = front.m_5484_(side, c - width / 2).m_5484_(facing, -r);
                BlockPos at = null;
                // Each spot tries its own level first, then one block up, then one down, following
                // gentle slopes.
                for (int dy : new int[]{0, 1, -1}) {
                    if (at == null && Transfer.standable(level, b.m_6630_(dy))) at = b.m_6630_(dy);
                }
                if (at == null) continue;
                Vec3 pos = Vec3.m_82539_(at);
                if (pos.m_82557_(owner.m_20182_()) > 7.0 * 7.0
                        && !inView(level, owner, pos.m_82520_(0, 1.6, 0))) {
                    out.add(new Place(pos, facing.m_122435_()));
                }
            }
        }
        // Fewer than six usable spots counts as failure, as in findSeats().
        return out.size() >= 6 ? out : null;
    }

    private static boolean inView(ServerLevel level, ServerPlayer owner, Vec3 pos) {
        Vec3 eye = owner.m_146892_();
        // A dot product below 0.2 puts the point outside a cone of about 78 degrees around the
        // look direction, so it counts as unseen without a ray test.
        if (owner.m_20252_(1.0F).m_82526_(pos.m_82546_(eye).m_82541_()) < 0.2) return false;
        // Only blocks on the visual clip can hide the point; fluids are ignored. A MISS means
        // nothing blocked the line.
        HitResult hit = level.m_45547_(new ClipContext(eye, pos, ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, owner));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    // ===== the shared mind =====

    static final class Group {
        final List<AudienceEntity> members = new ArrayList<>();
        /**
         * The game time of the last run; members compare it to make sure the house runs once per
         * tick.
         */
        long lastTick = -1;
        int phase = CALM;
        int phaseTicks;
        /** Largest rise delay among members in the current rise. */
        int maxDelay;
        int still;
        @Nullable
        Vec3 stillAt;
        /**
         * Stays at Long.MAX_VALUE, so ambience() never claps, until the owner first sees a member.
         */
        long nextClap = Long.MAX_VALUE;
        /**
         * Exact game ticks at which tick() plays a delayed sound; -1 means nothing is pending.
         */
        long clapSoundAt = -1, sitSoundAt = -1;
        long nextTilt, nextCough, lastSeen;
        boolean everSeen;
        @Nullable
        AudienceEntity reacher;

        void tick(ServerLevel level, ServerPlayer player) {
            long now = level.m_46467_();
            members.removeIf(m -> m.m_213877_() || m.m_9236_() != level);
            if (members.isEmpty()) return;
            // lastSeen of 0 marks a new or rebuilt Group. The tilt and cough timers start then,
            // and the disband timer counts from this tick.
            if (lastSeen == 0) {
                lastSeen = now;
                nextTilt = now + 300 + level.f_46441_.m_188503_(400);
                nextCough = now + 1200 + level.f_46441_.m_188503_(1200);
            }
            // Counted before any change of phase. setPhase() resets it to 0, so the first full
            // tick of a new phase reads 1.
            phaseTicks++;

            Vec3 pp = player.m_20182_();
            // A missing stillAt counts as movement. So does more than 0.5 block of horizontal
            // travel (squared 0.25) or more than 0.6 of vertical travel. Any movement resets the
            // still count.
            boolean playerMoved = stillAt == null || pp.m_82546_(stillAt).m_165925_() > 0.25
                    || Math.abs(pp.f_82480_ - stillAt.f_82480_) > 0.6;
            if (playerMoved) {
                stillAt = pp;
                still = 0;
            } else {
                still++;
            }

            // The nearest member decides the trigger; the house's centre
            // carries the sounds and ambience.
            AudienceEntity nearest = null;
            double best = Double.MAX_VALUE;
            Vec3 mid = Vec3.f_82478_;
            boolean seen = false;
            for (AudienceEntity m : members) {
                double d = m.anchor.m_82546_(pp).m_165925_();
                // Only members whose anchors are within 3 blocks of the player's height can be
                // nearest, so a house on another floor never triggers.
                if (Math.abs(m.anchor.f_82480_ - pp.f_82480_) < 3 && d < best) {
                    best = d;
                    nearest = m;
                }
                // The centre averages current positions, not anchors, so sounds follow a member
                // that has walked off.
                mid = mid.m_82549_(m.m_20182_());
                seen |= m.seenNow;
            }
            mid = mid.m_82490_(1.0 / members.size());
            // With no member on the player's level, nearest stays null and close is false, which
            // keeps the house calm.
            boolean close = nearest != null && best <= NEAR * NEAR && !player.m_5833_();

            if (seen) {
                lastSeen = now;
                if (!everSeen) {
                    everSeen = true;
                    nextClap = now + 50 + level.f_46441_.m_188503_(60);
                }
            }
            // Unseen for 5 minutes with the owner more than 24 blocks away:
            // the house disbands.
            if (now - lastSeen > 6000 && mid.m_82557_(pp) > 24.0 * 24.0) {
                for (AudienceEntity m : List.copyOf(members)) m.m_146870_();
                return;
            }

            // Every member of a house spawned by trySpawn shares one seated flag, so the first
            // member speaks for all.
            boolean seated = members.get(0).seated();
            switch (phase) {
                case CALM -> {
                    if (close && still >= STILL_TO_RISE) rise(level, player, nearest, mid, seated);
                    else if (mid.m_82557_(pp) < 28.0 * 28.0) ambience(level, now, mid);
                }
                case RISING -> {
                    // Any movement during the rise cancels it. Otherwise STANDING begins after the
                    // largest delay plus the rise length, for example 12 + 76 = 88 ticks for a
                    // seated house.
                    if (playerMoved) settle(level, now, seated);
                    else if (phaseTicks >= maxDelay + (seated ? RISE_TICKS : ATTEND_TICKS)) setPhase(STANDING);
                }
                case STANDING -> {
                    if (playerMoved || !close) settle(level, now, seated);
                    else if (phaseTicks >= STILL_TO_REACH) {
                        setPhase(REACHING);
                        reacher = nearest;
                        nearest.beginWalk();
                    }
                }
                case REACHING -> {
                    // Once the reach itself has begun, movement no longer cancels it; only a
                    // walking reacher is called back when the player moves.
                    if (reacher == null || reacher.m_213877_()) settle(level, now, seated);
                    else if (playerMoved && reacher.actorState() == WALK) settle(level, now, seated);
                }
                case SETTLING -> {
                    // CALM returns only when every member is back in REST. Clearing still and
                    // stillAt here means the player must stay still for another full 100 ticks.
                    if (members.stream().allMatch(m -> m.actorState() == REST)) {
                        setPhase(CALM);
                        still = 0;
                        stillAt = pp;
                        reacher = null;
                    }
                }
            }

            // Sounds scheduled earlier by ambience() and settle().
            if (now == clapSoundAt) {
                level.m_6263_(null, mid.f_82479_, mid.f_82480_ + 1.2, mid.f_82481_, ModSounds.get("audience.clap"),
                        SoundSource.HOSTILE, 2.0F, 0.97F + level.f_46441_.m_188501_() * 0.06F);
            }
            if (now == sitSoundAt) {
                level.m_6263_(null, mid.f_82479_, mid.f_82480_ + 0.6, mid.f_82481_, ModSounds.get("audience.sit"),
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
        }

        void setPhase(int p) {
            phase = p;
            phaseTicks = 0;
        }

        /**
         * Starts the house rising and gives each member its own start delay.
         */
        private void rise(ServerLevel level, ServerPlayer player, AudienceEntity nearest,
                          Vec3 mid, boolean seated) {
            setPhase(RISING);
            // Members rise later the farther they are from the player than
            // the nearest one, up to 18 ticks.
            double near = Math.sqrt(nearest.anchor.m_82546_(player.m_20182_()).m_165925_());
            maxDelay = 0;
            for (AudienceEntity m : members) {
                double d = Math.sqrt(m.anchor.m_82546_(player.m_20182_()).m_165925_());
                // Each member's delay is 4 ticks per block farther than the nearest one, plus 0 to
                // 2 random ticks, clamped to 0..18. A member 3 blocks farther gets 12 to 14 ticks.
                m.riseDelay = Mth.m_14045_((int) ((d - near) * 4.0) + level.f_46441_.m_188503_(3), 0, 18);
                maxDelay = Math.max(maxDelay, m.riseDelay);
            }
            level.m_6263_(null, nearest.m_20185_(), nearest.m_20186_() + 1.4, nearest.m_20189_(),
                    ModSounds.get("audience.hush"), SoundSource.HOSTILE, 1.0F, 1.0F);
            if (seated) {
                level.m_6263_(null, mid.f_82479_, mid.f_82480_ + 0.6, mid.f_82481_, ModSounds.get("audience.rise"),
                        SoundSource.HOSTILE, 1.4F, 1.0F);
            }
        }

        void settle(ServerLevel level, long now, boolean seated) {
            // Calling it again while settling changes nothing, so several callers in one tick
            // cannot restart the phase or move the sit sound.
            if (phase == SETTLING) return;
            setPhase(SETTLING);
            if (seated) sitSoundAt = now + SLACKEN_TICKS - 10;
        }

        private void ambience(ServerLevel level, long now, Vec3 mid) {
            RandomSource r = level.f_46441_;
            // At most one event per tick, in this order of priority: clap, then tilt, then cough.
            if (now >= nextClap) {
                // The next clap comes 900 to 1999 ticks later. Its sound is delayed CLAP_HIT ticks
                // to match the animation, and only resting members clap.
                nextClap = now + 900 + r.m_188503_(1100);
                clapSoundAt = now + CLAP_HIT;
                for (AudienceEntity m : members) {
                    if (m.actorState() == REST) m.action("clap");
                }
            } else if (now >= nextTilt) {
                nextTilt = now + 300 + r.m_188503_(400);
                AudienceEntity m = members.get(r.m_188503_(members.size()));
                // A tilt is dropped when a clap is less than 140 ticks away, so the two animations
                // do not overlap.
                if (m.actorState() == REST && now + 140 < nextClap) m.action("tilt");
            } else if (now >= nextCough) {
                nextCough = now + 1200 + r.m_188503_(1200);
                AudienceEntity m = members.get(r.m_188503_(members.size()));
                // Even when its timer fires, a cough plays only half the time.
                if (r.m_188499_()) {
                    level.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.3, m.m_20189_(),
                            ModSounds.get("audience.cough"), SoundSource.HOSTILE,
                            0.8F, 0.9F + r.m_188501_() * 0.2F);
                }
            }
        }
    }

    @Nullable
    private Group group() {
        if (this.groupId == null) return null;
        // GROUPS is not saved, so after a load each member recreates or joins its house on its
        // first tick and adds itself once.
        Group g = GROUPS.computeIfAbsent(this.groupId, k -> new Group());
        if (!g.members.contains(this)) g.members.add(this);
        return g;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // All of the house logic runs on the server; on the client only the base tick above runs.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = this.ownerPlayer();
        // A member without a house id becomes a standing house of one at its current spot and
        // facing.
        if (this.groupId == null) this.home(UUID.randomUUID(), this.m_20182_(), this.m_146908_(), false);
        Group group = this.group();
        // The member is removed when its owner is missing, in another level or farther than 80
        // blocks away (squared 6400).
        if (player == null || player.m_9236_() != level || this.m_20280_(player) > 80.0 * 80.0
                || group == null) {
            this.m_146870_();
            return;
        }

        long now = level.m_46467_();
        // Adding the entity id spreads the sight checks, so each member tests on every fifth tick
        // and members test on different ticks.
        if ((this.f_19797_ + this.m_19879_()) % 5 == 0) {
            // Line-of-sight check, spread over ticks.
            this.seenNow = !player.m_5833_() && seenBy(player, 48.0, 0.55);
        }
        // The first member ticked this game tick runs the group for all.
        if (group.lastTick != now) {
            group.lastTick = now;
            group.tick(level, player);
            // The group may have discarded this member while disbanding, and a removed member must
            // not keep acting.
            if (this.m_213877_()) return; // the group disbanded the house
        }

        switch (this.actorState()) {
            case REST -> {
                hold();
                // A member rises once its own delay has passed in RISING. If the house is already
                // standing or reaching, it rises at once.
                boolean rising = (group.phase == RISING && group.phaseTicks >= this.riseDelay)
                        || group.phase == STANDING || group.phase == REACHING;
                if (rising) this.setActorState(RISE);
            }
            case RISE -> {
                hold();
                // The rise always plays out in full. If the house settled meanwhile, the member
                // goes straight to SETTLE instead of UP.
                if (this.stateTicks >= (this.seated() ? RISE_TICKS : ATTEND_TICKS)) {
                    this.setActorState(group.phase == SETTLING || group.phase == CALM
                            ? SETTLE : UP);
                }
            }
            case UP -> {
                hold();
                if (group.phase == SETTLING || group.phase == CALM) {
                    this.setActorState(SETTLE);
                }
            }
            case WALK -> this.walk(level, group, player);
            case REACH -> this.reach(level, group, player);
            case SETTLE -> {
                hold();
                if (this.stateTicks >= (this.seated() ? SIT_TICKS : SLACKEN_TICKS)) {
                    this.setActorState(REST);
                }
            }
            // Only the walker can be in WALK, REACH or RETURN; all others stay frozen through
            // hold().
            case RETURN -> goHome();
        }
        look(player);
    }

    /**
     * Clears any drift and forces the anchor facing on each frozen tick; position is left to
     * pin().
     */
    private void hold() {
        this.m_20256_(Vec3.f_82478_);
        this.m_146922_(this.anchorYaw);
        this.f_20883_ = this.anchorYaw;
    }

    /**
     * Clears the flags that pin() set, so the member can collide, fall and follow a path.
     */
    void beginWalk() {
        this.f_19794_ = false;
        this.m_20242_(false);
        this.walkTicks = 0;
        this.setActorState(WALK);
    }

    private void walk(ServerLevel level, Group group, ServerPlayer player) {
        this.walkTicks++;
        // Horizontal distance only; height is checked later, at the grab.
        double dist = Math.sqrt(this.m_20182_().m_82546_(player.m_20182_()).m_165925_());
        // Give up when the group left the reaching phase, after 320 ticks,
        // or when more than 9 blocks from the anchor.
        if (group.phase != REACHING || this.walkTicks > 320
                || this.m_20182_().m_82557_(this.anchor) > 9.0 * 9.0) {
            group.settle(level, level.m_46467_(), this.seated());
            this.setActorState(RETURN);
            return;
        }
        if (dist <= REACH_FROM) {
            this.m_21573_().m_26573_();
            this.setActorState(REACH);
            return;
        }
        // The path is refreshed on ticks 1, 11, 21 and so on, not on every tick, while the player
        // moves.
        if (this.walkTicks % 10 == 1) this.m_21573_().m_5624_(player, 1.0);
    }

    private void reach(ServerLevel level, Group group, ServerPlayer player) {
        this.m_21573_().m_26573_(); // the reach happens in place

        if (this.stateTicks < REACH_HIT - 8) {
            faceTowards(player.m_20182_(), 2.5F);
        }
        // The grab is tested on one tick only. Before it, the reacher faces the player through
        // tick 31 and then holds still.
        if (this.stateTicks == REACH_HIT) {
            boolean inReach = this.m_20182_().m_82546_(player.m_20182_()).m_165925_() < REACH_RANGE * REACH_RANGE
                    && Math.abs(player.m_20186_() - this.m_20186_()) < 2.0;
            // Spectators and players failing the other state check are never caught. A catch hands
            // off to Jumpscare and leaves this state unchanged here.
            if (inReach && !player.m_7500_() && !player.m_5833_()) {
                level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        ModSounds.get("audience.grab"), SoundSource.HOSTILE, 1.6F, 1.0F);
                Jumpscare.caught(player, this);
                return;
            }
        }
        // A missed reach ends 24 ticks after the hit tick; the house settles and the reacher walks
        // back.
        if (this.stateTicks >= 64) {
            group.settle(level, level.m_46467_(), this.seated());
            this.setActorState(RETURN);
        }
    }

    private void goHome() {
        Vec3 to = this.anchor.m_82546_(this.m_20182_());
        double d = Math.sqrt(to.m_165925_());
        // Farther than 0.4 block from the anchor, the member repaths every 10 ticks instead of
        // gliding.
        if (d > 0.4) {
            if (this.stateTicks % 10 == 1) {
                this.m_21573_().m_26519_(this.anchor.f_82479_, this.anchor.f_82480_, this.anchor.f_82481_, 1.0);
            }
            // Stuck for too long: snap back to the anchor while unseen.
            if (this.stateTicks > 400 && !this.seenNow) this.pin();
            return;
        }
        // Arrived: stop pathing and freeze in place.
        this.m_21573_().m_26573_();
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20256_(Vec3.f_82478_);
        // Glide the last stretch onto the anchor instead of teleporting.
        if (d > 0.02) {
            // Moves 0.04 block per tick horizontally while height sticks to the anchor. The last
            // 0.4 block takes about 10 ticks.
            Vec3 step = to.m_82542_(1, 0, 1).m_82541_().m_82490_(Math.min(d, 0.04));
            this.m_6034_(this.m_20185_() + step.f_82479_, this.anchor.f_82480_, this.m_20189_() + step.f_82481_);
        }
        float yaw = Mth.m_14148_(this.m_146908_(), this.anchorYaw, 3.0F);
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        // The member only settles once it is within 0.02 block and its facing, turning 3 degrees
        // per tick, is within half a degree of the anchor yaw.
        if (d <= 0.02 && Math.abs(Mth.m_14177_(yaw - this.anchorYaw)) < 0.5F) {
            this.pin();
            this.setActorState(SETTLE);
        }
    }

    /** Rate-damped head turn toward the player's eyes. Damping the look's own
     *  velocity (not the angles) keeps motion smooth through the ±180° wrap;
     *  it is slower while the player is watching. */
    private void look(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 me = headPos();
        double dx = eye.f_82479_ - me.f_82479_, dy = eye.f_82480_ - me.f_82480_, dz = eye.f_82481_ - me.f_82481_;
        // Converts the direction to the player's eyes into a yaw and a pitch in degrees, using the
        // same minus-90 convention as findRows().
        float wantYaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F;
        float wantPitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);

        float body = this.f_20883_;
        // Both the wanted turn and the current head turn are measured from the body and clamped to
        // ±150 degrees, so the head never turns past that limit.
        float dyaw = Mth.m_14036_(Mth.m_14177_(wantYaw - body), -MAX_TURN, MAX_TURN);
        float headNow = Mth.m_14036_(Mth.m_14177_(this.f_20885_ - body), -MAX_TURN, MAX_TURN);
        // Watched, the head turns at most 1.3 degrees per tick and changes speed by at most 0.1.
        // Unwatched, the limits are 7 and 0.8. For a 60-degree gap the wanted speed is 4.2,
        // reached in about 6 unwatched ticks.
        float cap = this.seenNow ? 1.3F : 7.0F;
        float accel = this.seenNow ? 0.1F : 0.8F;
        float wantVel = Mth.m_14036_((dyaw - headNow) * 0.07F, -cap, cap);
        yawVel += Mth.m_14036_(wantVel - yawVel, -accel, accel);
        this.f_20885_ = body + headNow + yawVel;

        float pitch = this.m_146909_();
        // Pitch is held between -40 and 50 degrees, with a speed limit of 0.6 times the yaw limit.
        float wantP = Mth.m_14036_(wantPitch, -40.0F, 50.0F);
        float wantPV = Mth.m_14036_((wantP - pitch) * 0.07F, -cap * 0.6F, cap * 0.6F);
        pitchVel += Mth.m_14036_(wantPV - pitchVel, -accel, accel);
        this.m_146926_(pitch + pitchVel);
    }

    private Vec3 headPos() {
        // While sitting the head is lower and slightly forward along the seat's yaw.
        boolean lower = this.seated() && (this.actorState() == REST
                || (this.actorState() == SETTLE && this.stateTicks > 40)
                || (this.actorState() == RISE && this.stateTicks < 30));
        if (!lower) return this.m_20182_().m_82520_(0, 1.86, 0);
        float r = this.anchorYaw * (float) (Math.PI / 180.0);
        // With anchorYaw 0 the lowered head point is 1.34 up and 0.47 toward -z.
        return this.m_20182_().m_82520_(Mth.m_14031_(r) * 0.47, 1.34, -Mth.m_14089_(r) * 0.47);
    }

    // ===== nbt =====

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The house id is written only when set; the anchor and posture are written on every save.
        if (groupId != null) tag.m_128362_("House", groupId);
        tag.m_128347_("AnchorX", anchor.f_82479_);
        tag.m_128347_("AnchorY", anchor.f_82480_);
        tag.m_128347_("AnchorZ", anchor.f_82481_);
        tag.m_128350_("AnchorYaw", anchorYaw);
        tag.m_128379_("Seated", this.seated());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("House")) groupId = tag.m_128342_("House");
        // Older tags without an anchor keep the defaults. With an anchor, the member restarts
        // frozen in REST, whatever state it was in when saved.
        if (tag.m_128441_("AnchorX")) {
            anchor = new Vec3(tag.m_128459_("AnchorX"), tag.m_128459_("AnchorY"), tag.m_128459_("AnchorZ"));
            anchorYaw = tag.m_128457_("AnchorYaw");
            this.f_19804_.m_135381_(SEATED, tag.m_128471_("Seated"));
            this.pin();
            this.setActorState(REST);
        }
    }
}
