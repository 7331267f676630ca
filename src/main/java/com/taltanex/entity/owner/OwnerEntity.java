package com.taltanex.entity.owner;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Transfer;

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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * THE OWNER. It moves between gaps in the walls around its owner, peers through them, and
 * reaches an arm through an open gap to press down on the player.
 *
 * The arm is not an entity of its own: the server steers a wrist point relative to the gap and
 * syncs it to clients as aim yaw, aim pitch, reach and roll.
 */
public class OwnerEntity extends UsActor {

    // ---- states (synced) -----------------------------------------------------------------------

    /** Waiting out of sight, moving between gaps. */
    public static final int LURK = 0;
    /** Looking through a gap at the player. */
    public static final int PEER = 1;
    /** Drawing back before the arm comes through. */
    public static final int WITHDRAW = 2;
    /** The player came too close to the gap: it snaps and leaves. */
    public static final int SNAP = 3;
    /** The arm sliding out through the gap. */
    public static final int ARM_IN = 4;
    /** The hand following the player from above. */
    public static final int HOVER = 5;
    /** The hand pressing down toward the floor over the player. */
    public static final int PRESS = 6;
    /** The hand feeling along the floor after a press. */
    public static final int FEEL = 7;
    /** The arm sliding back through the gap. */
    public static final int RETRACT = 8;
    /** Peering again after the arm is back. */
    public static final int RETURN = 9;

    private static final String[] ACTIONS = {"grab", "tilt", "snap"};

    private static final EntityDataAccessor<Boolean> ARM = SynchedEntityData.m_135353_(OwnerEntity.class, EntityDataSerializers.f_135035_);
    // The arm's pose relative to the gap, synced to clients.
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.m_135353_(OwnerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.m_135353_(OwnerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> REACH = SynchedEntityData.m_135353_(OwnerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(OwnerEntity.class, EntityDataSerializers.f_135029_);

    // ---- the shape, in blocks ------------------------------------------------------------------

    /** How far behind the gap the body stands. */
    public static final double BACK = 0.6;
    /** Height of the gap centre above the body's feet. */
    public static final double EYE = 1.0;

    /** Arm length. */
    private static final double HAND_LEN = 2.0;
    /** Half the hand's width. */
    private static final double HAND_HALF = 0.56;
    /** Offset of the palm centre from the wrist. */
    private static final double PALM = 0.5625;
    /** Half the palm's thickness. */
    private static final double PALM_HALF = 0.1875;

    /** Closest the wrist is aimed to the gap. */
    private static final double REACH_MIN = 1.0;
    /** Farthest the wrist is held from the gap. */
    private static final double REACH_MAX = 4.4;
    /** Widest sideways angle of the arm, in degrees. */
    private static final double CONE = 26.0;
    /** How far it can raise the hand above level, in degrees. */
    private static final double PITCH_UP = 20.0;
    /** How far it can drop the hand below level, in degrees. */
    private static final double PITCH_DOWN = 40.0;
    /** Reach at which the arm is fully withdrawn. */
    private static final double HIDDEN = -2.0;

    // ---- motion, in blocks per tick -------------------------------------------------------------

    /** The slide out. */
    private static final double SLIDE_IN = 0.07;
    /** The slide back. */
    private static final double SLIDE_OUT = 0.08;
    /** Pursuit of the player while hovering. */
    private static final double HOVER_SPEED = 0.065;
    /** Pursuit of the player during the first part of a press. */
    private static final double PRESS_TRACK = 0.045;
    /** Movement while feeling along the floor. */
    private static final double FEEL_SPEED = 0.025;

    private static final int PRESS_TICKS = 40;
    /** Press tick on which the hit is checked. */
    private static final int CONTACT = 38;
    private static final int FEEL_TICKS = 50;
    /** Presses per reach. */
    private static final int PRESSES = 3;
    private static final int WITHDRAW_TICKS = 44;
    private static final int SNAP_TICKS = 18;
    private static final int RETURN_TICKS = 52;
    /** Ticks unseen after which it gives up if it was never seen. */
    private static final int FORGET = 4800;
    /** Age after which it leaves once it has gone unseen for a while. */
    private static final int LIFETIME = 12000;

    private @Nullable BlockPos gap;
    private Direction out = Direction.NORTH;
    private boolean window;
    private double gapY;

    /** Wrist position relative to the gap centre: forward, left and up. */
    private double wf;
    private double wl;
    private double wu;
    /** Bearing and length of the straight slide in or out. */
    private double slideYaw;
    private double slidePitch;
    private double slide;
    /** Height the press starts from, and the height it lifts to before dropping. */
    private double pressStart;
    private double pressFrom;

    private int presses;
    private int reaches;
    /** How long it peers through this gap before giving up. */
    private int peerLimit;
    private int lookTicks;
    private int unseenTicks;
    /** Ticks the player has been out of view or out of reach. */
    private int offTicks;
    private int moveIn = 40;
    private int soundIn = 200;
    private int shoveCool;
    private int scanIn;
    /** Game time before which it will neither peer nor reach again. */
    private long reachAfter;
    private boolean everSeen;
    private boolean noted;
    private boolean tilted;

    private double ceilCache = Double.NaN;
    private double floorCache = Double.NaN;

    // ---- client-side arm state (never synced; never read by the server) ------------------------

    public float cEyeX;
    public float cEyeY;
    public boolean cArm;
    public long cNanos;

    public OwnerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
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
        this.f_19804_.m_135372_(ARM, false);
        this.f_19804_.m_135372_(AIM_YAW, 0f);
        this.f_19804_.m_135372_(AIM_PITCH, 0f);
        this.f_19804_.m_135372_(REACH, (float) HIDDEN);
        // The hand's roll in degrees.
        this.f_19804_.m_135372_(ROLL, 90.0F);
    }

    public boolean armOut() {
        return this.f_19804_.m_135370_(ARM);
    }

    public float aimYaw() {
        return this.f_19804_.m_135370_(AIM_YAW);
    }

    public float aimPitch() {
        return this.f_19804_.m_135370_(AIM_PITCH);
    }

    public float reach() {
        return this.f_19804_.m_135370_(REACH);
    }

    public float roll() {
        return this.f_19804_.m_135370_(ROLL);
    }

    @Override
    protected void m_8099_() {
    }

    @Override
    protected String animPrefix() {
        return "owner";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 180;
    }

    @Override
    protected double renderReach() {
        return 96;
    }

    /** Inflated so the outstretched arm is not culled. */
    @Override
    public AABB m_6921_() {
        // Grown by 7 blocks each way, more than the 4.4 reach plus the palm and hand length.
        return this.m_20191_().m_82400_(7.0);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return 1.0F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<UsActor> main = new AnimationController(this, "main", 12, state -> {
            state.getController().setAnimationSpeed(1.0);
            return state.setAndContinue(scareOr(mainAnimation(state)));
        });
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);

        AnimationController<UsActor> action = new AnimationController(this, "action", 2, state -> PlayState.STOP);
        for (String name : actions()) {
            action.triggerableAnim(name, once(name));
        }
        action.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(action);
    }

    private void keyframeSound(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // Unknown or malformed sound ids play nothing.
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound != null && !m_20145_()) {
            m_9236_().m_7785_(m_20185_(), m_20188_(), m_20189_(), sound, SoundSource.HOSTILE, 1.0F,
                    0.97F + this.f_19796_.m_188501_() * 0.06F, false);
        }
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PEER -> loop("peer");
            case WITHDRAW -> hold("withdraw");
            case SNAP -> hold("snap");
            case ARM_IN, HOVER -> loop("grope");
            case PRESS -> hold("press");
            case FEEL -> loop("feel");
            case RETRACT -> loop("retract");
            case RETURN -> thenLoop("return", "peer");
            default -> loop("lurk");
        };
    }

    // ------------------------------------------------------------------------------------------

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
    public boolean m_6063_() {
        return false;
    }

    @Override
    public void m_7023_(Vec3 movement) {
    }

    @Override
    protected float m_5632_(float yRot, float animStep) {
        return animStep;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage tagged f_268738_ hurts it; everything else is ignored.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    /**
     * A break in the wall: a single pane, or a two-tall opening.
     *
     * @param out     the side of the gap the body stands on.
     * @param centreY the height of the gap's centre.
     */
    private record Gap(BlockPos pos, Direction out, boolean window, double centreY) {
        Vec3 middle() {
            return new Vec3(pos.m_123341_() + 0.5, centreY, pos.m_123343_() + 0.5);
        }

        /** Where the body stands: behind the gap, at floor height. */
        Vec3 stand() {
            Vec3 m = middle();
            return new Vec3(m.f_82479_ + out.m_122429_() * BACK, m.f_82480_ - 1.0, m.f_82481_ + out.m_122431_() * BACK);
        }

        /** A point just in front of the gap, on the player's side. */
        Vec3 front() {
            Vec3 m = middle();
            return new Vec3(m.f_82479_ - out.m_122429_() * 0.45, m.f_82480_, m.f_82481_ - out.m_122431_() * 0.45);
        }
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
    }

    private static boolean pane(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof IronBarsBlock;
    }

    /**
     * A gap at {@code pos}: a pane over solid ground, or a two-tall opening with solid blocks above
     * and below, walled on both sides along one axis and open on both sides across it. The player
     * must be clearly on one side of it, and the body needs room to stand on the other.
     */
    private static @Nullable Gap gapAt(ServerLevel level, BlockPos pos, Vec3 from) {
        if (!level.m_46749_(pos)) {
            return null;
        }
        boolean isPane = pane(level, pos);
        if (!isPane) {
            // An opening needs two open blocks with solid blocks directly above and below; a pane
            // only needs solid ground.
            if (!open(level, pos) || !open(level, pos.m_7494_()) || !solid(level, pos.m_6630_(2)) || !solid(level, pos.m_7495_())) {
                return null;
            }
        } else if (!solid(level, pos.m_7495_())) {
            return null;
        }
        // Checks both horizontal axes; along is the wall's direction, through (turned clockwise
        // from along) is the direction across the wall.
        for (Direction along : new Direction[]{Direction.EAST, Direction.SOUTH}) {
            Direction through = along.m_122427_();
            if (!solid(level, pos.m_121945_(along)) || !solid(level, pos.m_121945_(along.m_122424_()))) {
                continue;
            }
            if (!isPane && (!solid(level, pos.m_7494_().m_121945_(along)) || !solid(level, pos.m_7494_().m_121945_(along.m_122424_())))) {
                continue;
            }
            if (!open(level, pos.m_121945_(through)) || !open(level, pos.m_121945_(through.m_122424_()))) {
                continue;
            }
            if (!isPane && (!open(level, pos.m_7494_().m_121945_(through)) || !open(level, pos.m_7494_().m_121945_(through.m_122424_())))) {
                continue;
            }
            // Signed distance of the player across the wall; within 0.4 of the gap's plane the
            // player is on neither side and no gap is returned.
            double side = (pos.m_123341_() + 0.5 - from.f_82479_) * through.m_122429_()
                    + (pos.m_123343_() + 0.5 - from.f_82481_) * through.m_122431_();
            if (Math.abs(side) < 0.4) {
                return null;
            }
            // The body stands on the side away from the player.
            Direction o = side > 0 ? through : through.m_122424_();
            // Centre height: mid-pane, or the top of the lower block for a tall pane or an opening.
            double centre = isPane ? pos.m_123342_() + (pane(level, pos.m_7494_()) ? 1.0 : 0.5) : pos.m_123342_() + 1.0;
            Gap g = new Gap(pos, o, isPane, centre);
            Vec3 st = g.stand();
            // Only the block at the stand point at gap-centre height is checked for room.
            if (!open(level, BlockPos.m_274561_(st.f_82479_, centre, st.f_82481_))) {
                return null;
            }
            return g;
        }
        return null;
    }

    /** A gap in this column at {@code feet}, or a pane one block above it. */
    private static @Nullable Gap gapNear(ServerLevel level, int x, int z, int feet, Vec3 from) {
        // Tries the player's feet row first, then a pane one block above.
        Gap g = gapAt(level, new BlockPos(x, feet, z), from);
        if (g != null) {
            return g;
        }
        BlockPos up = new BlockPos(x, feet + 1, z);
        return pane(level, up) ? gapAt(level, up, from) : null;
    }

    /** Whether the player is looking toward the front of the gap, within the cone, with a clear line to it. */
    private static boolean seesGap(ServerPlayer player, Gap g, double cone) {
        Vec3 eye = player.m_146892_();
        Vec3 f = g.front();
        Vec3 to = f.m_82546_(eye);
        double d = to.m_82553_();
        // Beyond 48 blocks it counts as not seen; when the eye is at the front point it counts as
        // seen without a cone or line check.
        if (d > 48 || d < 0.001) {
            return d < 0.001;
        }
        // cone is a cosine threshold on the view direction: 0.965 is about 15 degrees, 0.5 is 60,
        // 0.3 about 73.
        if (player.m_20252_(1).m_82526_(to.m_82490_(1 / d)) < cone) {
            return false;
        }
        return clear(player.m_9236_(), eye, f, player);
    }

    private static boolean clear(Level level, Vec3 a, Vec3 b, Entity who) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, who))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** Spawns at a gap the owner is not looking at, unless the owner already has one nearby. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        // At most one per owner within 96 blocks.
        if (!level.m_6443_(OwnerEntity.class, owner.m_20191_().m_82400_(96), e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        // The 0.01 lifts a player standing exactly on a block top into that block's row.
        int feet = Mth.m_14107_(owner.m_20186_() + 0.01);
        // Try random spots 16 to 40 blocks away.
        for (int i = 0; i < 64; i++) {
            double a = random.m_188500_() * Math.PI * 2;
            double d = 16 + random.m_188500_() * 24;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(a) * d);
            Gap g = gapNear(level, x, z, feet, owner.m_20182_());
            // Skips gaps the owner is facing within about 73 degrees.
            if (g == null || seesGap(owner, g, 0.3)) {
                continue;
            }
            OwnerEntity e = ModEntities.OWNER.get().m_20615_(level);
            if (e == null) {
                return false;
            }
            e.setOwner(owner);
            e.place(g);
            e.m_6518_(level, level.m_6436_(g.pos()), MobSpawnType.EVENT, null, null);
            e.setActorState(LURK);
            // Overrides the field default so the first move comes after 60 to 119 ticks.
            e.moveIn = 60 + random.m_188503_(60);
            level.m_7967_(e);
            return true;
        }
        return false;
    }

    private void place(Gap g) {
        this.gap = g.pos();
        this.out = g.out();
        this.window = g.window();
        this.gapY = g.centreY();
        Vec3 st = g.stand();
        // Yaw faces from the body toward the player's side, converting atan2 radians to degrees
        // with the game's -90 offset; the yaw is then locked.
        float yaw = (float) (Mth.m_14136_(-g.out().m_122431_(), -g.out().m_122429_()) * 57.2957763671875) - 90;
        this.m_7678_(st.f_82479_, st.f_82480_, st.f_82481_, yaw, 0);
        this.lockYaw(yaw);
        this.m_146926_(0);
        this.floorCache = Double.NaN;
        this.ceilCache = Double.NaN;
    }

    private @Nullable Gap current() {
        return gap == null ? null : new Gap(gap, out, window, gapY);
    }

    // ---- master loop ---------------------------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Zero velocity every tick; the body only moves by place().
        this.m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer player = ownerPlayer();
        Gap g = current();
        // Removed when the owner is gone, in another level, more than 72 blocks away, or no gap is
        // loaded.
        if (player == null || player.m_9236_() != level || player.m_213877_() || g == null || m_20280_(player) > 72 * 72) {
            this.m_146870_();
            return;
        }
        if (shoveCool > 0) {
            shoveCool--;
        }
        this.m_21563_().m_24950_(player.m_20185_(), player.m_20188_(), player.m_20189_(), 3, 30);

        // A player who comes through the gap to its side makes it leave.
        if (walkedIn(player, g)) {
            level.m_5594_(null, m_20183_(), ModSounds.get("owner.shift"), SoundSource.HOSTILE, 0.7F, 1.1F);
            this.m_146870_();
            return;
        }

        // Runs every fourth tick, which is why watch() counts in steps of 4.
        if (this.f_19797_ % 4 == 0) {
            watch(player, g);
        }
        // Gives up after LIFETIME ticks of age once unseen for 200, or after FORGET unseen ticks
        // if never seen outside LURK.
        if ((this.f_19797_ > LIFETIME && unseenTicks > 200) || (unseenTicks > FORGET && !everSeen)) {
            this.m_146870_();
            return;
        }

        switch (actorState()) {
            case LURK -> lurking(level, player, g);
            case PEER -> peering(level, player, g, false);
            case WITHDRAW -> {
                if (stateTicks >= WITHDRAW_TICKS) {
                    armIn(level, player, g);
                }
            }
            case SNAP -> {
                // Leaves early, after 8 ticks, if the player is within 2.6 blocks of the gap
                // front; otherwise after SNAP_TICKS.
                if ((stateTicks >= 8 && flat(player.m_20182_(), g.front()) < 2.6) || stateTicks >= SNAP_TICKS) {
                    this.m_146870_();
                    return;
                }
            }
            case ARM_IN -> sliding(player, g);
            case HOVER -> hovering(player, g);
            case PRESS -> pressing(level, player, g);
            case FEEL -> feeling(level, player, g);
            case RETRACT -> retracting(g);
            case RETURN -> peering(level, player, g, true);
            default -> lurking(level, player, g);
        }

        if (armOut()) {
            guardDoor(player, g);
        }
    }

    private void watch(ServerPlayer player, Gap g) {
        boolean looking = seesGap(player, g, 0.965);
        // A wider cone counts as merely on screen.
        boolean onScreen = looking || seesGap(player, g, 0.5);
        // Looking adds 4 per call and looking away removes 2, so sustained looking builds up
        // faster than it fades.
        lookTicks = looking ? lookTicks + 4 : Math.max(0, lookTicks - 2);
        // Seen while lurking does not count as seen; unseenTicks keeps rising.
        if (onScreen && actorState() != LURK) {
            everSeen = true;
            unseenTicks = 0;
            if (!noted) {
                noted = true;
                // Logged once, the first time it is seen outside LURK.
                Notes.writeQuietly(player, LedgerData.of(player),
                        "Something looked in at subject through a gap in the wall. The eye was bigger than the gap.");
            }
        } else {
            unseenTicks += 4;
        }
    }

    // ---- the states ----------------------------------------------------------------------------

    private void lurking(ServerLevel level, ServerPlayer player, Gap g) {
        if (--soundIn <= 0) {
            soundIn = 500 + f_19796_.m_188503_(700);
            // Only audible when the player is near.
            if (m_20280_(player) < 28 * 28) {
                level.m_5594_(null, BlockPos.m_274446_(g.middle()),
                        ModSounds.get(f_19796_.m_188503_(3) == 0 ? "owner.shift" : "owner.knock"), SoundSource.HOSTILE, 0.9F, 0.9F + f_19796_.m_188501_() * 0.15F);
            }
        }
        if (--moveIn > 0) {
            return;
        }
        moveIn = 50 + f_19796_.m_188503_(50);

        // Uses the wider 0.5 cone; after two reaches once seen it stays put while watched and
        // removes itself only when not.
        if (seesGap(player, g, 0.5) || (reaches >= 2 && everSeen)) {
            // Seen, or done reaching: stay put, and leave once done and unseen.
            if (reaches >= 2 && !seesGap(player, g, 0.5)) {
                m_146870_();
            }
            return;
        }

        // Peering spots are searched only once the reach cooldown has passed.
        Gap next = level.m_46467_() >= reachAfter ? peerSpot(level, player) : null;
        if (next != null) {
            move(level, next, PEER);
            return;
        }
        // No spot to peer from: move to a nearer gap instead.
        next = closer(level, player, g);
        if (next != null) {
            move(level, next, LURK);
        }
    }

    private void move(ServerLevel level, Gap next, int state) {
        place(next);
        setActorState(state);
        lookTicks = 0;
        tilted = false;
        peerLimit = 160 + f_19796_.m_188503_(140);
        if (f_19796_.m_188503_(3) == 0) {
            level.m_5594_(null, BlockPos.m_274446_(next.middle()), ModSounds.get("owner.shift"), SoundSource.HOSTILE, 0.8F, 0.85F + f_19796_.m_188501_() * 0.2F);
        }
    }

    /** The best nearby gap to peer from: outside the player's view but with a clear line to their
     *  eyes, about 4.5 blocks away, open gaps preferred over panes. */
    private @Nullable Gap peerSpot(ServerLevel level, ServerPlayer player) {
        int px = Mth.m_14107_(player.m_20185_());
        int pz = Mth.m_14107_(player.m_20189_());
        int feet = Mth.m_14107_(player.m_20186_() + 0.01);
        Vec3 look = player.m_20252_(1);
        Gap best = null;
        double bestScore = -100;
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                Gap g = gapNear(level, px + dx, pz + dz, feet, player.m_20182_());
                if (g == null) {
                    continue;
                }
                Vec3 f = g.front();
                double d = flat(player.m_20182_(), f);
                // Only gaps whose front is 2.4 to 8.5 blocks away horizontally are candidates.
                if (d < 2.4 || d > 8.5) {
                    continue;
                }
                // Not where the player is looking, but able to see them.
                Vec3 to = f.m_82546_(player.m_146892_()).m_82541_();
                // A dot product above 0.4 means the gap is too close to the player's view
                // direction.
                if (look.m_82526_(to) > 0.4 || !clear(level, f, player.m_146892_(), player)) {
                    continue;
                }
                // Open gaps get 3 points over panes, one point lost per block from 4.5, and up to
                // 1 random point to break ties; e.g. an opening at 5.5 blocks scores 2 to 3.
                double score = (g.window() ? 0 : 3) - Math.abs(d - 4.5) + f_19796_.m_188500_();
                if (score > bestScore) {
                    bestScore = score;
                    best = g;
                }
            }
        }
        return best;
    }

    /** Another gap nearer the player that the player is not looking at. */
    private @Nullable Gap closer(ServerLevel level, ServerPlayer player, Gap g) {
        double now = flat(player.m_20182_(), g.middle());
        // 4 to 14 blocks nearer, but never closer than 3 to 5 blocks.
        double hi = Math.max(5, now - 4);
        double lo = Math.max(3, now - 14);
        int feet = Mth.m_14107_(player.m_20186_() + 0.01);
        for (int i = 0; i < 24; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double d = lo + f_19796_.m_188500_() * (hi - lo);
            Gap n = gapNear(level, Mth.m_14107_(player.m_20185_() + Math.cos(a) * d),
                    Mth.m_14107_(player.m_20189_() + Math.sin(a) * d), feet, player.m_20182_());
            // Excludes the current gap and any the player is roughly facing.
            if (n != null && !n.pos().equals(g.pos()) && !seesGap(player, n, 0.3)) {
                return n;
            }
        }
        return null;
    }

    private void peering(ServerLevel level, ServerPlayer player, Gap g, boolean returning) {
        double d = flat(player.m_20182_(), g.front());
        // Within 1.6 blocks of the front and at about floor height it snaps; on RETURN this waits
        // 40 ticks so the player standing where the arm was is not snapped at once.
        if (d < 1.6 && Math.abs(player.m_20186_() - (g.centreY() - 1.0)) < 1.6 && (!returning || stateTicks > 40)) {
            setActorState(SNAP);
            action("snap");
            return;
        }

        // Leave once the gap has had no line to the player's eyes for three seconds.
        boolean inView = clear(level, g.front(), player.m_146892_(), this);
        // Uses this entity in the clip context; the line runs from the gap front to the player's
        // eyes.
        offTicks = inView ? 0 : offTicks + 1;
        if (offTicks > 60) {
            leaveGap(level, 100);
            return;
        }

        // Tilt the head once, after being looked at for a while.
        if (lookTicks >= 32 && !tilted) {
            tilted = true;
            action("tilt");
        }
        if (--soundIn <= 0) {
            soundIn = 240 + f_19796_.m_188503_(260);
            level.m_5594_(null, BlockPos.m_274446_(g.middle()),
                    ModSounds.get(f_19796_.m_188499_() ? "owner.hum" : "owner.giggle"),
                    SoundSource.HOSTILE, 0.8F, 0.92F + f_19796_.m_188501_() * 0.1F);
        }

        if (returning) {
            // After the arm is back, watch a while, then leave the gap.
            if (stateTicks > RETURN_TICKS + 60 + f_19796_.m_188503_(4)) {
                leaveGap(level, 600);
            }
            return;
        }

        // Tired after the per-gap peerLimit of 160 to 299 ticks, or after more than 60 accumulated
        // looking ticks.
        boolean tired = stateTicks > peerLimit || lookTicks > 60;
        if (!tired) {
            return;
        }
        // The arm only comes through an open gap, never a pane.
        if (!window && level.m_46467_() >= reachAfter && reachable(player, g)) {
            setActorState(WITHDRAW);
            return;
        }
        level.m_5594_(null, BlockPos.m_274446_(g.middle()), ModSounds.get("owner.knock"), SoundSource.HOSTILE, 1, 0.95F);
        leaveGap(level, 300);
    }

    private void leaveGap(ServerLevel level, int rest) {
        setActorState(LURK);
        moveIn = 40 + f_19796_.m_188503_(40);
        // Only ever extends the cooldown, never shortens one set by a finished reach.
        reachAfter = Math.max(reachAfter, level.m_46467_() + rest);
        lookTicks = 0;
    }

    // ---- the arm -------------------------------------------------------------------------------

    /** Direction from the gap toward the player's side, in the level plane. */
    private Vec3 fwd() {
        return new Vec3(-out.m_122429_(), 0, -out.m_122431_());
    }

    private Vec3 left() {
        Vec3 f = fwd();
        return new Vec3(f.f_82481_, 0, -f.f_82479_);
    }

    /** A position in the gap's frame: forward, left, height over the gap centre. */
    private static double[] local(Vec3 v, Gap g, Vec3 f, Vec3 lft) {
        Vec3 rel = v.m_82546_(g.middle());
        return new double[]{rel.m_82526_(f), rel.m_82526_(lft), rel.f_82480_};
    }

    /** Whether the player stands where the arm can reach: in front of the gap, in range, inside
     *  the cone and near the gap's floor level. */
    private boolean reachable(ServerPlayer player, Gap g) {
        double[] q = local(player.m_20182_(), g, fwd(), left());
        // Sideways angle of the player from straight out; a forward distance of 0 or less is
        // treated as 0.01 so players behind the gap get about 90 degrees and fail.
        double ang = Math.toDegrees(Math.atan2(Math.abs(q[1]), Math.max(0.01, q[0])));
        // Accepts 8 degrees more than the arm's cone and up to 5.4 forward, so a player can be
        // reachable yet beyond the palm's clamped position.
        return q[0] > BACK + 0.2 && q[0] < 5.4 && ang < CONE + 8 && Math.abs(player.m_20186_() - (g.centreY() - EYE)) < 1.3;
    }

    // ---- reaching ------------------------------------------------------------------------------

    /** Starts the slide out, aimed at the current hover target. */
    private void armIn(ServerLevel level, ServerPlayer player, Gap g) {
        double[] t = hoverTarget(level, player, g);
        slideYaw = Math.toDegrees(Math.atan2(t[1], t[0]));
        slidePitch = Math.toDegrees(Math.atan2(t[2], Math.hypot(t[0], t[1])));
        // The slide always starts fully hidden; presses and offTicks reset so each reach gets its
        // full PRESSES count and a fresh out-of-reach timer.
        slide = HIDDEN;
        presses = 0;
        offTicks = 0;
        // Pushes the slide pose before setting ARM true, so clients see the arm appear already at
        // the hidden reach rather than at a stale pose.
        syncSlide();
        this.f_19804_.m_135381_(ARM, true);
        setActorState(ARM_IN);
        level.m_5594_(null, BlockPos.m_274446_(g.front()), ModSounds.get("owner.reach"), SoundSource.HOSTILE, 1, 0.95F);
    }

    /** Slides the arm out along its fixed bearing; once it is through, the wrist takes over. */
    private void sliding(ServerPlayer player, Gap g) {
        // At 0.07 per tick from HIDDEN (-2) the slide reaches 1.0 in about 43 ticks; only then
        // does the wrist take over from the fixed bearing.
        slide += SLIDE_IN;
        syncSlide();
        if (slide >= 1.0) {
            // Turn the slide's bearing and length into a wrist position.
            double yr = Math.toRadians(slideYaw);
            double pr = Math.toRadians(slidePitch);
            // Spherical to local conversion: at slide 1, yaw 0, pitch 0 this gives wf=1, wl=0,
            // wu=0, one block straight out of the gap.
            wf = Math.cos(pr) * Math.cos(yr) * slide;
            wl = Math.cos(pr) * Math.sin(yr) * slide;
            wu = Math.sin(pr) * slide;
            setActorState(HOVER);
        }
    }

    // ---- the hand ------------------------------------------------------------------------------

    /** Follows the player from above until it settles or time runs out, then starts a press. */
    private void hovering(ServerPlayer player, Gap g) {
        ServerLevel level = (ServerLevel) m_9236_();
        double[] t = hoverTarget(level, player, g);
        double moved = approach(t, HOVER_SPEED, HOVER_SPEED);
        syncWrist();
        // Give up once the player has been out of reach for a while.
        offTicks = reachable(player, g) ? 0 : offTicks + 1;
        if (offTicks > 50) {
            startRetract();
            return;
        }
        if (--soundIn <= 0) {
            soundIn = 160 + f_19796_.m_188503_(200);
            level.m_5594_(null, BlockPos.m_274446_(handCentre(g)),
                    ModSounds.get(f_19796_.m_188503_(3) == 0 ? "owner.giggle" : "owner.hum"),
                    SoundSource.HOSTILE, 0.8F, 0.95F + f_19796_.m_188501_() * 0.1F);
        }
        // Settled means barely moving after 30 ticks; a random extra 0 to 19 ticks follows, and 90
        // ticks starts the press regardless.
        boolean over = moved < 0.01 && stateTicks > 30;
        if ((over && stateTicks > 30 + f_19796_.m_188503_(20)) || stateTicks > 90) {
            // The press starts from the current height, lifted a little but kept under the ceiling.
            pressStart = wu;
            // Lift is 0.22 above the current height, but at least 0.3 under the ceiling measured
            // relative to the gap centre; with a low ceiling pressFrom can be below pressStart,
            // making the lift a dip.
            pressFrom = Math.min(wu + 0.22, ceilingAt(level, g, handCentre(g)) - 0.3 - g.centreY());
            setActorState(PRESS);
        }
    }

    /**
     * The press: a short lift to {@code pressFrom}, then an accelerating drop to the floor over the
     * player. The hand follows the player sideways only until shortly before contact.
     */
    private void pressing(ServerLevel level, ServerPlayer player, Gap g) {
        int t = stateTicks;
        double[] goal = floorTarget(level, player, g);
        double track = t < 28 ? PRESS_TRACK : 0;
        double y;
        if (t < 10) {
            double u = t / 10.0;
            // Smoothstep over ticks 0 to 9: e.g. at t=5, u=0.5 gives halfway between pressStart
            // and pressFrom.
            y = pressStart + (pressFrom - pressStart) * (u * u * (3 - 2 * u));
        } else {
            double u = Mth.m_14008_((t - 10) / 28.0, 0, 1);
            // From tick 10 the drop runs over 28 ticks with exponent 1.7, slow at first and
            // fastest at the end; at t=38 (CONTACT) u reaches 1 and the hand is at the floor goal.
            y = pressFrom + (goal[2] - pressFrom) * Math.pow(u, 1.7);
        }
        // Passes the current wu as the height goal with vspeed 0, so approach only moves sideways;
        // the height is then set from the press curve below. track drops to 0 from tick 28, fixing
        // the landing spot ten ticks before contact.
        approach(new double[]{goal[0], goal[1], wu}, track, 0);
        // Height follows the press curve, kept within the pitch limits.
        double h = Math.hypot(wf, wl);
        // Clamped after the curve so a low floor cannot drop the hand past the pitch-down limit.
        wu = Mth.m_14008_(y, minUp(h), maxUp(h));
        syncWrist();
        if (t == CONTACT) {
            contact(level, player, g);
        }
        // The state check skips FEEL when contact() already changed or removed this entity on this
        // tick.
        if (t >= PRESS_TICKS && actorState() == PRESS) {
            setActorState(FEEL);
        }
    }

    /** Moves the hand along the floor toward the player, shoving them if it touches, then presses
     *  again or withdraws. */
    private void feeling(ServerLevel level, ServerPlayer player, Gap g) {
        double[] goal = floorTarget(level, player, g);
        approach(goal, FEEL_SPEED, FEEL_SPEED * 2);
        syncWrist();
        // Touching along the floor uses a tighter box than contact's near miss and respects the
        // shove cooldown.
        if (shoveCool == 0 && touches(player, g, 0.15, 0.1)) {
            shove(player, g, 2.0f);
        }
        if (stateTicks >= FEEL_TICKS) {
            presses++;
            // A new press cycle needs fewer than PRESSES presses and the player still in reach.
            if (presses < PRESSES && reachable(player, g)) {
                setActorState(HOVER); // hover and press again
            } else {
                startRetract();
            }
        }
    }

    private void startRetract() {
        // Converts the wrist back into bearing and length so retracting() can slide straight back
        // along the current line of the arm.
        this.slide = Math.sqrt(wf * wf + wl * wl + wu * wu);
        this.slideYaw = Math.toDegrees(Math.atan2(wl, wf));
        this.slidePitch = Math.toDegrees(Math.atan2(wu, Math.hypot(wf, wl)));
        setActorState(RETRACT);
    }

    private void retracting(Gap g) {
        slide -= SLIDE_OUT;
        syncSlide();
        // Slides until reach reaches HIDDEN (-2), i.e. fully behind the gap, before hiding the
        // arm; at 0.08 per tick a 4.4-long arm takes about 80 ticks.
        if (slide <= HIDDEN) {
            this.f_19804_.m_135381_(ARM, false);
            reaches++;
            // Sets, rather than extends, the cooldown to 600 to 1199 ticks, blocking both peering
            // and reaching.
            reachAfter = m_9236_().m_46467_() + 600L + f_19796_.m_188503_(600);
            this.soundIn = 80;
            setActorState(RETURN);
        }
    }

    // ---- contact -------------------------------------------------------------------------------

    /** The moment the press lands: a direct hit catches the player, a near miss shoves them. */
    private void contact(ServerLevel level, ServerPlayer player, Gap g) {
        level.m_5594_(null, BlockPos.m_274446_(handCentre(g)),
                ModSounds.get("owner.press"), SoundSource.HOSTILE, 1, 0.9F + f_19796_.m_188501_() * 0.15F);
        if (touches(player, g, 0.3, 0.3)) {
            if (catchable(player)) {
                action("grab");
                level.m_5594_(null, player.m_20183_(), ModSounds.get("owner.grab"), SoundSource.HOSTILE, 1, 1);
                Notes.writeQuietly(player, LedgerData.of(player), "Subject was picked up and put back at the start of the room.");
                // The entity removes itself unless the caught handling already removed it.
                Jumpscare.caught(player, this);
                if (!m_213877_()) {
                    m_146870_();
                }
            }
        } else if (touches(player, g, 1.1, 1.0)) {
            shove(player, g, 3.0f);
        }
    }

    private boolean touches(ServerPlayer player, Gap g, double grow, double ends) {
        Vec3 f = fwd();
        Vec3 lft = left();
        Vec3 wrist = g.middle().m_82549_(f.m_82490_(wf)).m_82549_(lft.m_82490_(wl)).m_82520_(0, wu, 0);
        double h = Math.hypot(wf, wl);
        // With the wrist at the gap centre there is no arm direction, so nothing is touched.
        if (h < 0.001) {
            return false;
        }
        // The player's position along and across the hand's direction.
        Vec3 along = f.m_82490_(wf / h).m_82549_(lft.m_82490_(wl / h));
        Vec3 across = new Vec3(along.f_82481_, 0, -along.f_82479_);
        Vec3 rel = player.m_20182_().m_82546_(wrist);
        double a = rel.f_82479_ * along.f_82479_ + rel.f_82481_ * along.f_82481_;
        double b = rel.f_82479_ * across.f_82479_ + rel.f_82481_ * across.f_82481_;
        // Vertical overlap with the space just under and around the palm.
        double bottom = wrist.f_82480_ - PALM_HALF;
        // The box runs from 0.3 behind the wrist to 2.3 ahead along the arm (HAND_LEN plus 0.3),
        // 0.86 to each side (HAND_HALF plus 0.3), each widened by ends and grow; e.g. contact's
        // direct-hit check uses grow 0.3, ends 0.3.
        return a > -0.3 - ends && a < 2.3 + ends && Math.abs(b) < 0.8600000000000001 + grow
                && player.m_20186_() < bottom + 0.6 && player.m_20186_() + player.m_20206_() > bottom;
    }

    private void shove(ServerPlayer player, Gap g, float amount) {
        // Creative and spectator players are never shoved or hurt.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        // Shoves and guardDoor share one 20-tick cooldown, so a player is hurt at most once a
        // second by either.
        shoveCool = 20;
        // Push away from the hand's centre.
        Vec3 c = handCentre(g);
        Vec3 away = new Vec3(player.m_20185_() - c.f_82479_, 0, player.m_20189_() - c.f_82481_);
        // A player exactly at the hand centre has no horizontal direction away, so they are pushed
        // along fwd(), toward the player's side of the gap.
        if (away.m_82556_() < 1.0E-4) {
            away = fwd();
        }
        away = away.m_82541_().m_82490_(0.7);
        UsDamage.hurt(player, UsDamage.REARRANGED, amount, null);
        player.m_5997_(away.f_82479_, 0.22, away.f_82481_);
        // Marks the velocity change so the server sends it to the client.
        player.f_19864_ = true;
    }

    // ---- the gap -------------------------------------------------------------------------------

    /** While the arm is out, shoves back and hurts a player stepping into the gap. */
    private void guardDoor(ServerPlayer player, Gap g) {
        double[] q = local(player.m_20182_(), g, fwd(), left());
        // Only right at the gap's plane.
        if (q[0] < 0.75 && q[0] > -0.6 && Math.abs(q[1]) < 0.9 && shoveCool == 0 && !player.m_7500_() && !player.m_5833_()) {
            shoveCool = 20;
            UsDamage.hurt(player, UsDamage.REARRANGED, 2.0f, null);
            Vec3 f = fwd().m_82490_(0.8);
            // Pushes toward the player's side, out of the gap.
            player.m_5997_(f.f_82479_, 0.15, f.f_82481_);
            player.f_19864_ = true;
        }
    }

    /** Whether the player has come through the gap onto its side. */
    private boolean walkedIn(ServerPlayer player, Gap g) {
        // Beyond 8 blocks of the body, nothing counts as walking in.
        if (m_20280_(player) > 8 * 8) {
            return false;
        }
        double[] q = local(player.m_20182_(), g, fwd(), left());
        // A player more than 0.55 behind the gap plane, within 7 blocks back, roughly at the gap's
        // floor height, and not more than 1.2 to the left counts as having come through.
        return q[0] < -0.55 && q[0] > -7 && Math.abs(q[2] + EYE) < 2.5 && q[1] < 1.2 && q[1] > -7;
    }

    // ---- where the hand is told to be ------------------------------------------------------------

    /** The hover target {wf, wl, wu}: over the player, below the ceiling and within the pitch limits. */
    private double[] hoverTarget(ServerLevel level, ServerPlayer player, Gap g) {
        double[] t = overYou(player, g);
        // The ceiling is sampled over the palm centre, not the wrist.
        Vec3 c = toWorld(g, t[0] + t[3] * PALM, t[1] + t[4] * PALM, 0);
        double ceil = ceilingAt(level, g, c);
        // Kept 0.42 under the ceiling and within the pitch-up limit; the max with minUp below wins
        // if the ceiling is very low.
        double up = Math.min(ceil - 0.42 - g.centreY(), maxUp(Math.hypot(t[0], t[1])));
        return new double[]{t[0], t[1], Math.max(up, minUp(Math.hypot(t[0], t[1])))};
    }

    /** The press target {wf, wl, wu}: over the player, with the palm resting on the floor. */
    private double[] floorTarget(ServerLevel level, ServerPlayer player, Gap g) {
        double[] t = overYou(player, g);
        Vec3 c = toWorld(g, t[0] + t[3] * PALM, t[1] + t[4] * PALM, 0);
        double floor = floorAt(level, g, c);
        // Palm underside rests 0.01 above the floor top.
        double up = floor + PALM_HALF + 0.01 - g.centreY();
        return new double[]{t[0], t[1], Mth.m_14008_(up, minUp(Math.hypot(t[0], t[1])), maxUp(Math.hypot(t[0], t[1])))};
    }

    /** {wf, wl, 0, dirCos, dirSin}: the wrist position that puts the palm centre over the player,
     *  clamped into the cone and the reach range, plus the arm's direction. */
    private double[] overYou(ServerPlayer player, Gap g) {
        double[] q = local(player.m_20182_(), g, fwd(), left());
        double h = Math.hypot(q[0], q[1]);
        // A player right at the gap centre gets a straight-ahead direction instead of dividing by
        // zero.
        double ux = h < 0.001 ? 1 : q[0] / h;
        double uy = h < 0.001 ? 0 : q[1] / h;
        // Aim the wrist a palm's offset short of the player, so the palm centre is over them.
        double wf = q[0] - ux * PALM;
        double wl = q[1] - uy * PALM;
        // The clamp keeps the aim within 26 degrees sideways and 1 to 4.4 blocks out, so the palm
        // may stop short of a distant player.
        double ang = Mth.m_14008_(Math.toDegrees(Math.atan2(wl, Math.max(0.01, wf))), -CONE, CONE);
        double dist = Mth.m_14008_(Math.hypot(wf, wl), REACH_MIN, REACH_MAX);
        wf = Math.cos(Math.toRadians(ang)) * dist;
        wl = Math.sin(Math.toRadians(ang)) * dist;
        return new double[]{wf, wl, 0, Math.cos(Math.toRadians(ang)), Math.sin(Math.toRadians(ang))};
    }

    private static double maxUp(double h) {
        return Math.tan(Math.toRadians(PITCH_UP)) * h;
    }

    private static double minUp(double h) {
        return -Math.tan(Math.toRadians(PITCH_DOWN)) * h;
    }

    private Vec3 toWorld(Gap g, double f, double l, double u) {
        return g.middle().m_82549_(fwd().m_82490_(f)).m_82549_(left().m_82490_(l)).m_82520_(0, u, 0);
    }

    /** World position of the palm centre. */
    private Vec3 handCentre(Gap g) {
        double h = Math.hypot(wf, wl);
        double ux = h < 0.001 ? 1 : wf / h;
        double uy = h < 0.001 ? 0 : wl / h;
        return toWorld(g, wf + ux * PALM, wl + uy * PALM, wu);
    }

    /** Bottom of the first solid block above the gap centre at this column, re-read every five
     *  ticks. */
    private double ceilingAt(ServerLevel level, Gap g, Vec3 c) {
        // Cached between re-reads: a NaN cache forces a fresh scan, and place() resets it to NaN
        // so a new gap never reuses the old column's ceiling. Otherwise the scan runs only on
        // ticks divisible by 5, so the hand may use a ceiling up to four ticks stale.
        if (!Double.isNaN(ceilCache) && f_19797_ % 5 != 0) {
            return ceilCache;
        }
        int x = Mth.m_14107_(c.f_82479_);
        int z = Mth.m_14107_(c.f_82481_);
        int y0 = Mth.m_14107_(g.centreY());
        // Default when nothing solid is found within five blocks up: 1.2 above the centre.
        double top = g.centreY() + 1.2;
        for (int y = y0; y <= y0 + 4; y++) {
            BlockPos bp = new BlockPos(x, y, z);
            VoxelShape s = level.m_8055_(bp).m_60812_(level, bp);
            if (!s.m_83281_()) {
                top = y + s.m_83288_(Direction.Axis.Y);
                break;
            }
        }
        ceilCache = top;
        return top;
    }

    /** Top of the first solid block downward from the gap centre at this column, re-read every
     *  five ticks. */
    private double floorAt(ServerLevel level, Gap g, Vec3 c) {
        // Same caching rule as ceilingAt: NaN forces a scan, otherwise the floor is re-read only
        // every fifth tick.
        if (!Double.isNaN(floorCache) && f_19797_ % 5 != 0) {
            return floorCache;
        }
        int x = Mth.m_14107_(c.f_82479_);
        int z = Mth.m_14107_(c.f_82481_);
        // Starts half a block above the centre so that the lower block of an opening, whose top is
        // at the centre height, is found as floor.
        int y0 = Mth.m_14107_(g.centreY() + 0.5);
        // Default when nothing solid is found within five blocks down: one block under the gap
        // centre, i.e. the body's floor level.
        double top = g.centreY() - 1.0;
        for (int y = y0; y >= y0 - 4; y--) {
            BlockPos bp = new BlockPos(x, y, z);
            BlockState st = level.m_8055_(bp);
            VoxelShape s = st.m_60812_(level, bp);
            if (!s.m_83281_()) {
                top = y + s.m_83297_(Direction.Axis.Y);
                break;
            }
        }
        floorCache = top;
        return top;
    }

    /** Moves the wrist toward {@code t} at a capped horizontal and vertical speed, then clamps it
     *  into the cone, the reach range and the pitch limits. Returns the distance moved. */
    private double approach(double[] t, double speed, double vspeed) {
        double df = t[0] - wf;
        double dl = t[1] - wl;
        double h = Math.hypot(df, dl);
        // Horizontal step is capped at speed; the vertical step is capped separately by vspeed, so
        // a vspeed of 0 freezes height.
        if (h > speed) {
            df *= speed / h;
            dl *= speed / h;
        }
        wf += df;
        wl += dl;
        double du = Mth.m_14008_(t[2] - wu, -vspeed, vspeed);
        wu += du;
        // Forward distance is floored at 0.01 so the angle stays defined and a wrist behind the
        // gap plane is folded to the cone edge rather than pointing back.
        double ang = Mth.m_14008_(Math.toDegrees(Math.atan2(wl, Math.max(0.01, wf))), -CONE, CONE);
        // Keeps at least 0.9 horizontally, slightly under REACH_MIN, so the hand can drift a
        // little closer than a fresh target would be aimed.
        double dist = Mth.m_14008_(Math.hypot(wf, wl), 0.9, REACH_MAX);
        wf = Math.cos(Math.toRadians(ang)) * dist;
        wl = Math.sin(Math.toRadians(ang)) * dist;
        // Height limits scale with horizontal distance: at 4.4 blocks out, up to about 1.60 above
        // and 3.69 below the gap centre.
        wu = Mth.m_14008_(wu, minUp(dist), maxUp(dist));
        // Returns the step actually taken before clamping; hovering() treats under 0.01 as
        // settled.
        return Math.hypot(df, dl) + Math.abs(du);
    }

    private void syncWrist() {
        double h = Math.hypot(wf, wl);
        setIfChanged(AIM_YAW, (float) Math.toDegrees(Math.atan2(wl, wf)));
        setIfChanged(AIM_PITCH, (float) Math.toDegrees(Math.atan2(wu, h)));
        setIfChanged(REACH, (float) Math.sqrt(h * h + wu * wu));
        // The hand holds a fixed roll while it tracks.
        setIfChanged(ROLL, 0.0F);
    }

    /** Reach at which the hand starts rolling flat during a slide. */
    private static final double SLIDE_FLAT = 0.10;

    private void syncSlide() {
        setIfChanged(AIM_YAW, (float) slideYaw);
        setIfChanged(AIM_PITCH, (float) slidePitch);
        setIfChanged(REACH, (float) slide);
        // Roll eases from 90 to 0 over the end of the slide.
        double u = Mth.m_14008_((slide - SLIDE_FLAT) / 0.7, 0, 1);
        setIfChanged(ROLL, (float) (90 * (1 - u * u * (3 - 2 * u))));
    }

    private void setIfChanged(EntityDataAccessor<Float> key, float v) {
        // Writes only on a change above 0.001, so a still arm does not resend synced data every
        // tick.
        if (Math.abs(this.f_19804_.m_135370_(key) - v) > 1.0E-3F) {
            this.f_19804_.m_135381_(key, v);
        }
    }

    // ---- predicates ----------------------------------------------------------------------------

    private static boolean catchable(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_() && !Transfer.isTransferring(player);
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ---- persistence ---------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (gap != null) {
            // The gap fields are written only with a gap, and read back only when present.
            tag.m_128356_("Gap", gap.m_121878_());
            tag.m_128405_("Out", out.m_122411_());
            tag.m_128379_("Window", window);
            tag.m_128347_("GapY", gapY);
        }
        // The reach count survives reloads.
        tag.m_128405_("Reaches", reaches);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Gap")) {
            gap = BlockPos.m_122022_(tag.m_128454_("Gap"));
            out = Direction.m_122376_(tag.m_128451_("Out"));
            window = tag.m_128471_("Window");
            gapY = tag.m_128459_("GapY");
        }
        reaches = tag.m_128451_("Reaches");
        // A reload always drops the arm and restarts in LURK; the reach count is kept so the
        // two-reach limit still applies.
        this.f_19804_.m_135381_(ARM, false);
        setActorState(LURK);
    }

    // ------------------------------------------------------------------------------------------

    /** Client-side arm interpolation state. */
    public float cYaw;
    public float cPitch;
    public float cReach;
    public float cRoll;
}
