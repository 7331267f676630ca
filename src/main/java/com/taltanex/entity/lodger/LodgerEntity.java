/*
 * Runs a hostile, server-driven lurker that belongs to one player. It spawns out of that player's
 * sight, stalks to concealed spots or behind doors, freezes and backs away while watched, and when
 * close snuffs its own light and lunges for a grab. Each call of m_8024_ polls visibility through
 * watch, closes doors it opened, then dispatches on the actor state to one handler per state. The
 * handlers move between states and call plan, planDoor, planRoom and route, which fill the private
 * waypoint list that follow walks by a fixed distance per call. The synced LIT and LOW flags
 * choose clips in mainAnimation, and updateLight places or removes a real light block beside the
 * body.
 */
package com.taltanex.entity.lodger;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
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
 * Only LIT and LOW are synced. Every other field lives on the server instance, and m_7380_ writes
 * only the light position, so after a reload the lodger restarts in WAIT with an empty path, no
 * door and no opened-door list.
 */
public class LodgerEntity extends UsActor {

    // actor states
    public static final int WAIT = 0;
    /**
     * Following a planned path toward a spot beside a door or toward hidden cover.
     */
    public static final int PROWL = 1;
    /**
     * Parked on the far side of a closed wooden door, breathing and rattling the handle.
     */
    public static final int LISTEN = 2;
    /**
     * Retreating slowly while facing the player, after a freeze ended in a successful retreat
     * plan.
     */
    public static final int BACK = 3;
    /**
     * Snuff-then-grab sequence, timed by stateTicks against BLOW, GRAB and LUNGE.
     */
    public static final int CATCH = 4;
    /**
     * Unlit after a catch failed; it can still grab at close range and relights once hidden long
     * enough.
     */
    public static final int DARK = 5;
    /**
     * Relight clip: the light returns at stateTicks 46 and WAIT resumes at 68.
     */
    public static final int RELIGHT = 6;

    /**
     * One-shot clips registered as triggerable on the action controller; each name passed to
     * action(...) must appear here.
     */
    private static final String[] ACTIONS = new String[]{"snuff", "grab", "relight"};

    /**
     * Read by mainAnimation and updateLight and written through setLit, so the clients and the
     * placed light block follow the same flag.
     */
    private static final EntityDataAccessor<Boolean> LIT =
            SynchedEntityData.m_135353_(LodgerEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set by updateHeadroom when a solid block sits 2.2 above the feet, either here or 0.9 ahead
     * along heading; it selects the crouched clips.
     */
    private static final EntityDataAccessor<Boolean> LOW =
            SynchedEntityData.m_135353_(LodgerEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Distance per follow call while prowling or dark.
     */
    private static final double STEP = 0.060D;
    /**
     * Replaces STEP only when the player is more than FAR + 4 = 19 blocks away on the flat and
     * hiddenTicks exceeds 20.
     */
    private static final double HURRY = 0.120D;
    private static final double BACK_STEP = 0.035D;
    /**
     * Base distance: planRoom aims 8 to 13 blocks ahead, the snuff gives its effect within NEAR +
     * 3 = 10, a grab starts only within NEAR - 0.5 = 6.5, and listening ends beyond NEAR + 9 = 16.
     */
    private static final double NEAR = 7.0D;
    private static final double FAR = 15.0D;
    /**
     * Flat distance under which a lit lodger with a clear eye line starts a catch from any state
     * except CATCH and RELIGHT.
     */
    private static final double CLOSE = 3.0D;
    /**
     * Hit range of the grab; the lunge slide stops at REACH - 1.2 = 1.2 blocks.
     */
    private static final double REACH = 2.4D;
    /**
     * stateTicks value in a snuff catch at which the light goes out.
     */
    private static final int BLOW = 26;
    /**
     * stateTicks value in a snuff catch, 18 after BLOW, at which the lodger either knocks on a
     * shut door, starts the grab or goes dark.
     */
    private static final int GRAB = 44;
    /**
     * Calls after grabAt before the slide starts; the hit window opens two calls later.
     */
    private static final int LUNGE = 9;
    /**
     * 20 * 60 * 6 = 7200 unseen ticks, after which the lodger removes itself unless it is
     * mid-catch.
     */
    private static final int FORGET = 20 * 60 * 6;
    private static final int LIFE = 24000;
    private static final int LIGHT_LEVEL = 11;

    /**
     * Block-centred waypoints consumed from the front by follow; empty means arrival or no plan.
     */
    private final List<Vec3> path = new ArrayList<>();
    /**
     * Lower halves of the doors openAhead opened, each listed once; closeBehind shuts them once
     * both the lodger and players are clear.
     */
    private final List<BlockPos> opened = new ArrayList<>();
    /**
     * Door being lurked behind, or the door a catch started at; if that door is still shut at
     * GRAB, the catch becomes a knock.
     */
    @Nullable private BlockPos door;
    @Nullable private BlockPos lightPos;
    /**
     * Light position read from saved data; m_8024_ removes that block once and then clears this
     * field.
     */
    @Nullable private BlockPos staleLight;
    /**
     * True when the current path ends beside door, so arrival leads to LISTEN rather than WAIT.
     */
    private boolean goalIsDoor;
    /**
     * Limits the ledger lookup to sightings up to the first one.
     */
    private boolean everSeen;
    /**
     * True when CATCH began with the snuff clip; a direct grab leaves it false, which skips the
     * BLOW and GRAB steps.
     */
    private boolean snuffing;
    /**
     * Unit horizontal direction of the last horizontal move; used for facing and for the headroom
     * look-ahead.
     */
    private Vec3 heading = Vec3.f_82478_;
    /**
     * Grows by 4 on each watch call that finds the lodger off screen and resets to 0 when it is on
     * screen, so zero means currently visible.
     */
    private int hiddenTicks;
    /**
     * Counted exactly like hiddenTicks but compared only with FORGET.
     */
    private int unseenTicks;
    /**
     * Direct-gaze meter: +4 per watch call while looked at, -6 otherwise, floored at 0.
     */
    private int lookTicks;
    /**
     * Consecutive freeze calls; 16 triggers a retreat attempt, and any unseen call resets it.
     */
    private int freezeTicks;
    /**
     * Countdown in WAIT to the next placement check.
     */
    private int planIn;
    private int breathIn = 100;
    /**
     * Countdown to the next hum; it only decreases once hiddenTicks reaches 60.
     */
    private int humIn = 400;
    /**
     * Countdown to the next handle rattle; it only decreases while the player is within NEAR + 2
     * of the door.
     */
    private int rattleIn = 300;
    /**
     * Consecutive prowl calls in which the path is not empty but nothing moved; more than 100
     * drops the plan.
     */
    private int stuck;
    /**
     * Keeps the walking clip for 5 calls after horizontal motion stops, so short pauses don't drop
     * to idle.
     */
    private int walkHold;
    /**
     * stateTicks value at which the grab clip started, or -1 while no grab runs.
     */
    private int grabAt = -1;

    /**
     * Position changes only through direct calls such as follow and the lunge. The navigation
     * serves only as a path finder in route, so the options set on it here shape which paths route
     * can accept.
     */
    public LodgerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
            nav.m_148214_(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 40.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Fixed count of one; trySpawn also refuses a second lodger for the same owner within 96
     * blocks.
     */
    public static int wanted() {
        return 1;
    }

    /**
     * Registers both synced flags with their starting values: lit and upright.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LIT, true);
        this.f_19804_.m_135372_(LOW, false);
    }

    /**
     * Empty override; all behaviour comes from the state handlers.
     */
    @Override
    protected void m_8099_() {
    }

    @Override protected String animPrefix() { return "lodger"; }

    @Override protected String[] actions() { return ACTIONS; }

    @Override protected float maxBodyTurn() { return 3.0F; }

    /**
     * Lower rate while backing, used for gait speed alongside the slower BACK_STEP.
     */
    @Override
    protected double strideBlocksPerSecond() {
        return actorState() == BACK ? 0.7D : 1.2D;
    }

    @Override protected double renderReach() { return 96.0D; }

    public boolean lit() {
        return this.f_19804_.m_135370_(LIT);
    }

    /**
     * main picks a looping clip through animation(state) on every evaluation, blending over 12
     * ticks; action plays only the one-shot clips triggered from ACTIONS and otherwise stops.
     * Sound keyframes from both controllers go to keyframeSound.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<UsActor> main = new AnimationController<>(this, "main", 12, state -> {
            // Reset on every evaluation, because mainAnimation raises the speed only for the
            // walking clips.
            state.getController().setAnimationSpeed(1.0D);
            return state.setAndContinue(animation(state));
        });
        main.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);
        AnimationController<UsActor> action =
                new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
        for (String anim : actions()) {
            action.triggerableAnim(anim, once(anim));
        }
        action.setSoundKeyframeHandler(e -> keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(action);
    }

    // a model clip cue, slight random pitch so repeats don't read canned
    private void keyframeSound(String id) {
        // Ids that fail to parse, or that name no registered sound, play nothing.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        // Pitch is 0.97 plus up to 0.06, so it spans 0.97 to 1.03; nothing plays while m_20145_ is
        // true.
        if (sound != null && !this.m_20145_()) {
            this.m_9236_().m_7785_(this.m_20185_(), this.m_20188_(), this.m_20189_(), sound,
                    SoundSource.HOSTILE, 1.0F, 0.97F + this.f_19796_.m_188501_() * 0.06F, false);
        }
    }

    /**
     * Checks in priority order: a lit LISTEN shows the listen clip. Otherwise, while walkHold is
     * positive, the walking clip at gait speed is chosen (dark first, then backing, then crouched
     * or upright). Otherwise an idle clip is shown, dark or crouched or upright. An unlit listener
     * falls through to these later checks.
     */
    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        boolean lit = lit();
        boolean low = this.f_19804_.m_135370_(LOW);
        int s = actorState();
        if (s == LISTEN && lit) {
            return loop("listen");
        }
        if (walkHold > 0) {
            state.getController().setAnimationSpeed(gaitSpeed());
            if (!lit) {
                return loop("walk_dark");
            }
            if (s == BACK) {
                return loop("back");
            }
            return loop(low ? "walk_low" : "walk");
        }
        if (!lit) {
            return loop("idle_dark");
        }
        return loop(low ? "idle_low" : "idle");
    }

    /**
     * Any horizontal motion resets walkHold to 5; otherwise it counts down to 0.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (movingHorizontally()) {
            this.walkHold = 5;
        } else if (this.walkHold > 0) {
            this.walkHold--;
        }
        this.f_20885_ = this.f_20883_;
    }

    @Override public boolean m_6094_() { return false; }
    @Override public void m_7334_(Entity e) { }
    @Override protected void m_6138_() { }
    @Override public boolean m_6063_() { return false; }
    @Override public void m_7023_(Vec3 v) { }

    /**
     * Damage carrying the tag goes to the base handling. Every other hit returns false and deals
     * nothing, but a hit from the owner, while that owner is catchable and the code runs on the
     * server, provokes the lodger. From a calm state it starts a catch, and while dark with no
     * grab running it starts an immediate grab. During CATCH, RELIGHT or a running dark grab the
     * hit is ignored.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (!this.m_9236_().m_5776_() && source.m_7639_() instanceof ServerPlayer p
                && p.m_20148_().equals(ownerId()) && catchable(p)) {
            int s = actorState();
            if (s != CATCH && s != DARK && s != RELIGHT) {
                startCatch(p, null);
            } else if (s == DARK && grabAt < 0) {
                startGrab(p);
            }
        }
        return false;
    }

    // places one hidden lodger near the owner, preferably beside a door
    public static boolean trySpawn(ServerLevel level, ServerPlayer owner, RandomSource random) {
        // Refuses outright when any lodger owned by this player is already within 96 blocks of
        // that player.
        if (!level.m_6443_(LodgerEntity.class, owner.m_20191_().m_82400_(96.0D),
                e -> owner.m_20148_().equals(e.ownerId())).isEmpty()) {
            return false;
        }
        Vec3 eye = owner.m_146892_();
        // Up to 40 attempts on a ring 16 to 34 blocks from the owner. The first 28 also require a
        // wooden door near the cell; the last 12 accept any hidden spot.
        for (int i = 0; i < 40; i++) {
            boolean needDoor = i < 28;
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double dist = 16.0D + random.m_188500_() * 18.0D;
            int x = Mth.m_14107_(owner.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(owner.m_20189_() + Math.sin(angle) * dist);
            BlockPos at = null;
            // Heights are tried nearest first, from the owner's feet level out to three blocks up
            // or down.
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                BlockPos cell = new BlockPos(x, Mth.m_14107_(owner.m_20186_()) + dy, z);
                if (Transfer.standable(level, cell)) {
                    at = cell;
                    break;
                }
            }
            if (at == null || !hidden(level, owner, eye, at)) {
                continue;
            }
            if (needDoor && nearestDoor(level, at, 2) == null) {
                continue;
            }
            LodgerEntity lodger = ModEntities.LODGER.get().m_20615_(level);
            // A null entity ends the whole call rather than trying another spot.
            if (lodger == null) {
                return false;
            }
            lodger.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
            // A last view test on the created entity; if the owner can see it, the loop moves on
            // and the entity is never added.
            if (!lodger.seenBy(owner, 72.0D, 0.25D)) {
                lodger.setOwner(owner);
                double dx = owner.m_20185_() - lodger.m_20185_();
                double dz = owner.m_20189_() - lodger.m_20189_();
                // The angle of (dx, dz) in degrees (57.2957... degrees per radian), less 90. An
                // owner due east, with dz 0 and dx positive, gives an angle of 0 and a yaw of -90.
                lodger.lockYaw((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F);
                lodger.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
                lodger.setActorState(WAIT);
                // The first placement check comes 20 calls after spawning.
                lodger.planIn = 20;
                level.m_7967_(lodger);
                return true;
            }
        }
        return false;
    }

    // hidden only when all three body heights are behind scenery
    private static boolean hidden(ServerLevel level, ServerPlayer p, Vec3 eye, BlockPos at) {
        // Each height is tested with clear; one unobstructed ray makes the spot not hidden.
        Vec3 base = Vec3.m_82539_(at);
        return !clear(level, p, eye, base.m_82520_(0.0D, 0.6D, 0.0D))
                && !clear(level, p, eye, base.m_82520_(0.0D, 1.4D, 0.0D))
                && !clear(level, p, eye, base.m_82520_(0.0D, 2.2D, 0.0D));
    }

    /**
     * Ray from the viewer's eye to the point, using visual block shapes and ignoring fluids; a
     * miss means nothing blocks the view.
     */
    private static boolean clear(ServerLevel level, Entity by, Vec3 from, Vec3 to) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, by))
                .m_6662_() == HitResult.Type.MISS;
    }

    private static boolean solid(ServerLevel l, BlockPos p) {
        // Solid means the shape returned for this position is not empty.
        return !l.m_8055_(p).m_60812_(l, p).m_83281_();
    }

    private static boolean woodenDoor(BlockState s) {
        // Every door test in this class goes through this check.
        return s.m_60734_() instanceof DoorBlock && DoorBlock.m_52817_(s);
    }

    @Nullable
    private static BlockPos nearestDoor(ServerLevel level, BlockPos c, int r) {
        for (BlockPos pos : BlockPos.m_121940_(c.m_7918_(-r, 0, -r), c.m_7918_(r, 1, r))) {
            if (woodenDoor(level.m_8055_(pos))) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        this.m_20256_(Vec3.f_82478_);
        this.m_6853_(true);
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The saved light block is removed before updateLight can place a new one.
        if (this.staleLight != null) {
            clearLightAt(level, this.staleLight);
            this.staleLight = null;
        }
        ServerPlayer p = ownerPlayer();
        if (p == null || p.m_9236_() != level || p.m_213877_() || p.m_5833_()
                || this.m_20280_(p) > 72.0D * 72.0D || this.f_19797_ > LIFE) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ % 4 == 0) {
            watch(p);
        }
        // A lodger mid-catch is kept, so a running grab finishes first.
        if (this.unseenTicks > FORGET && actorState() != CATCH) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ % 5 == 0) {
            closeBehind(level);
        }
        switch (actorState()) {
            case WAIT -> waiting(level, p);
            case PROWL -> prowling(level, p);
            case LISTEN -> listening(level, p);
            case BACK -> backing(level, p);
            case CATCH -> catching(level, p);
            case DARK -> dark(level, p);
            case RELIGHT -> relighting(level, p);
            default -> setActorState(WAIT);
        }
        // Handlers can discard the lodger, for example after a landed grab or a long retreat;
        // return before touching the world again.
        if (this.m_213877_()) {
            return;
        }
        // lit and right beside the player with a clear line: start the catch
        int s = actorState();
        if (lit() && s != CATCH && s != RELIGHT && flatDist(p) < CLOSE
                && Math.abs(p.m_20186_() - this.m_20186_()) < 2.0D && catchable(p) && hasClearLine(this.m_146892_(), p.m_146892_())) {
            startCatch(p, null);
        }
        if (this.f_19797_ % 4 == 0) {
            updateLight(level);
        }
        if (this.f_19797_ % 2 == 0) {
            updateHeadroom(level);
        }
    }

    /**
     * While seen it freezes. Otherwise it faces the player, may hum, and every 40 calls checks its
     * spot. It replans when the player is nearer than 5 or farther than 18 on the flat, when the
     * spot is no longer hidden, or after 1200 state ticks; a failed plan stays in WAIT and retries
     * 40 calls later.
     */
    private void waiting(ServerLevel level, ServerPlayer p) {
        if (seenNow(p)) {
            freeze(level, p);
            return;
        }
        // Any unseen call resets the freeze count, so a freeze needs 16 consecutive seen calls.
        this.freezeTicks = 0;
        faceTowards(p.m_20182_(), 1.2F);
        hum(level, p);
        if (--this.planIn > 0) {
            return;
        }
        this.planIn = 40;
        double d = flatDist(p);
        if (d < 5.0D || d > 18.0D || !hidden(level, p, p.m_146892_(), m_20183_())
                || this.stateTicks > 1200) {
            plan(level, p);
        }
    }

    /**
     * Movement resets stuck. An empty path means arrival: LISTEN if the goal was a door that is
     * still a wooden door, WAIT otherwise, with the next check 40 calls later. A path that yields
     * no movement for over 100 calls is dropped and replanned at once.
     */
    private void prowling(ServerLevel level, ServerPlayer p) {
        if (seenNow(p)) {
            freeze(level, p);
            return;
        }
        this.freezeTicks = 0;
        double d = flatDist(p);
        // At 25 blocks with 24 hidden ticks the step is 0.12; at 18 blocks it stays at 0.06.
        double step = d > FAR + 4.0D && this.hiddenTicks > 20 ? HURRY : STEP;
        if (follow(level, step, false)) {
            this.stuck = 0;
        } else if (this.path.isEmpty()) {
            if (this.goalIsDoor && this.door != null && woodenDoor(level.m_8055_(this.door))) {
                setActorState(LISTEN);
            } else {
                setActorState(WAIT);
            }
            this.planIn = 40;
        } else if (++this.stuck > 100) {
            this.path.clear();
            setActorState(WAIT);
            this.planIn = 0;
        }
        hum(level, p);
    }

    /**
     * Returns to WAIT when the door is gone, or when watched with lookTicks over 20. An open door
     * with the player within 4.5 blocks and catchable starts a catch at that door; this runs
     * before the exits for an open door, a player beyond 16 blocks, a player on the wrong side, or
     * 900 state ticks.
     */
    private void listening(ServerLevel level, ServerPlayer p) {
        BlockPos dp = this.door;
        if (dp == null || !woodenDoor(level.m_8055_(dp))) {
            setActorState(WAIT);
            this.planIn = 0;
            return;
        }
        if (seenNow(p) && this.lookTicks > 20) {
            setActorState(WAIT);
            return;
        }
        faceTowards(Vec3.m_82539_(dp), 2.0F);
        boolean open = level.m_8055_(dp).m_61143_(DoorBlock.f_52727_);
        double pd = p.m_20182_().m_82554_(Vec3.m_82539_(dp));
        if (open && pd < 4.5D && catchable(p)) {
            startCatch(p, dp);
            return;
        }
        Vec3 out = Vec3.m_82539_(dp).m_82546_(m_20182_());
        Vec3 toP = p.m_20182_().m_82546_(Vec3.m_82539_(dp));
        // Negative horizontal dot product of lodger-to-door and door-to-player means the player is
        // not beyond the door. With the lodger at x 0, the door at x 1 and the player at x 3:
        // out.x is 1, toP.x is 2, the dot is 2, and listening continues.
        boolean wrongSide = out.f_82479_ * toP.f_82479_ + out.f_82481_ * toP.f_82481_ < 0.0D;
        if (pd > NEAR + 9.0D || wrongSide || open || this.stateTicks > 900) {
            setActorState(WAIT);
            this.planIn = 0;
            return;
        }
        if (--this.breathIn <= 0) {
            // Next breath after 140 to 259 calls.
            this.breathIn = 140 + this.f_19796_.m_188503_(120);
            level.m_5594_(null, m_20183_(), ModSounds.get("lodger.breath"),
                    SoundSource.HOSTILE, 0.7F, 0.95F + this.f_19796_.m_188501_() * 0.1F);
        }
        if (pd < NEAR + 2.0D && --this.rattleIn <= 0) {
            // Next rattle after 320 to 719 calls.
            this.rattleIn = 320 + this.f_19796_.m_188503_(400);
            level.m_5594_(null, dp, ModSounds.get("lodger.handle"),
                    SoundSource.HOSTILE, 0.9F, 0.9F + this.f_19796_.m_188501_() * 0.15F);
        }
    }

    /**
     * After 16 calls it tries a retreat and switches to BACK on success. On failure it sets planIn
     * to 60 and counts the freeze from zero again, keeping its current state.
     */
    private void freeze(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 2.0F);
        if (++this.freezeTicks < 16) {
            return;
        }
        this.freezeTicks = 0;
        if (planAway(level, p)) {
            setActorState(BACK);
        } else {
            this.planIn = 60;
        }
    }

    /**
     * Moves at BACK_STEP without turning to face the path. Once hidden for 30 ticks it returns to
     * WAIT. If the path has run out while still seen, it retries the retreat every 40 state ticks,
     * and if that fails while lookTicks exceeds 200 it turns on the player. After 1200 state ticks
     * it discards itself.
     */
    private void backing(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 2.0F);
        boolean moved = follow(level, BACK_STEP, true);
        if (this.hiddenTicks >= 30 || (!moved && this.path.isEmpty())) {
            if (this.hiddenTicks >= 30) {
                setActorState(WAIT);
                this.planIn = 20;
            } else if (this.stateTicks % 40 == 0 && !planAway(level, p)) {
                if (this.lookTicks > 200) {
                    startCatch(p, null);
                }
            }
        }
        if (this.stateTicks > 1200) {
            this.m_146870_();
        }
    }

    // snuffs the light first, then grabs if the player is still close;
    // a door that stayed shut only gets a knock
    private void startCatch(ServerPlayer p, @Nullable BlockPos at) {
        // With a null door, the GRAB step skips the knock and goes straight to the distance check.
        this.door = at;
        this.path.clear();
        this.grabAt = -1;
        this.snuffing = true;
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        // Same yaw formula as trySpawn.
        this.lockYaw((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F);
        setActorState(CATCH);
        action("snuff");
    }

    /**
     * Snuff timeline in state ticks: at BLOW 26 the light goes out, and a catchable player within
     * 10 blocks gets a 70-tick MobEffects effect. At GRAB 44 a shut door ends in a knock and DARK;
     * otherwise a player within 6.5 flat blocks starts the grab, and anyone farther sends the
     * lodger dark.
     */
    private void catching(ServerLevel level, ServerPlayer p) {
        int t = this.stateTicks;
        // turn faster once the lunge is under way
        faceTowards(p.m_20182_(), this.grabAt >= 0 && t >= this.grabAt + LUNGE ? 8.0F : 2.0F);
        if (this.snuffing && t == BLOW) {
            setLit(false);
            if (catchable(p) && m_20270_(p) < NEAR + 3.0D) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 70, 0, false, false));
            }
        }
        if (this.snuffing && t == GRAB) {
            if (this.door != null && woodenDoor(level.m_8055_(this.door))
                    && !level.m_8055_(this.door).m_61143_(DoorBlock.f_52727_)) {
                level.m_5594_(null, this.door, ModSounds.get("lodger.knock"),
                        SoundSource.HOSTILE, 1.0F, 0.95F);
                goDark(level, p);
                return;
            }
            if (flatDist(p) < NEAR - 0.5D && catchable(p)) {
                startGrabAt(t);
            } else {
                goDark(level, p);
                return;
            }
        }
        // Runs every call, but does nothing until grabAt is set.
        grabbing(level, p, t);
    }

    /**
     * Direct grab with no snuff. snuffing is false, so catching skips BLOW and GRAB and only
     * grabbing's timing applies.
     */
    private void startGrab(ServerPlayer p) {
        double dx = p.m_20185_() - m_20185_();
        double dz = p.m_20189_() - m_20189_();
        this.lockYaw((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F);
        this.path.clear();
        this.snuffing = false;
        setActorState(CATCH);
        startGrabAt(WAIT);
    }

    private void startGrabAt(int t) {
        this.grabAt = t;
        action("grab");
    }

    /**
     * Windows measured from grabAt: the slide runs from 9 to 14 elapsed, the hit from 11 to 18,
     * and at 32 the grab is given up for DARK.
     */
    private void grabbing(ServerLevel level, ServerPlayer p, int t) {
        if (this.grabAt < 0) {
            return;
        }
        int elapsed = t - this.grabAt;
        double d = flatDist(p);
        // The slide moves only while farther than 1.2 and with a clear line at half-block height,
        // at most 0.22 per call and never past the 1.2 gap; at 2.0 flat it moves min(0.22, 0.8) =
        // 0.22.
        if (elapsed >= LUNGE && elapsed < 15 && d > REACH - 1.2D
                && hasClearLine(m_20182_().m_82520_(0.0D, 0.5D, 0.0D), p.m_20182_().m_82520_(0.0D, 0.5D, 0.0D))) {
            Vec3 to = new Vec3(p.m_20185_() - m_20185_(), 0.0D, p.m_20189_() - m_20189_()).m_82541_()
                    .m_82490_(Math.min(0.22D, d - (REACH - 1.2D)));
            this.m_6034_(m_20185_() + to.f_82479_, m_20186_(), m_20189_() + to.f_82481_);
        }
        if (elapsed >= LUNGE + 2 && elapsed < 19 && flatDist(p) < REACH
                && Math.abs(p.m_20186_() - this.m_20186_()) < 2.0D && catchable(p)
                && hasClearLine(m_146892_(), p.m_146892_())) {
            // The scare plays only if the player survives the damage; the lodger removes itself in
            // either case.
            UsDamage.hurt(p, UsDamage.SNUFFED, 6.0F, this);
            if (p.m_6084_()) {
                Jumpscare.caught(p, this);
            }
            if (!m_213877_()) {
                this.m_146870_();
            }
            return;
        }
        if (elapsed >= 32) {
            goDark(level, p);
        }
    }

    /**
     * A failed retreat leaves the path empty, and dark() retries the retreat later.
     */
    private void goDark(ServerLevel level, ServerPlayer p) {
        this.grabAt = -1;
        this.door = null;
        setLit(false);
        setActorState(DARK);
        planAway(level, p);
    }

    /**
     * Walks any retreat path at STEP and faces the player when idle. Within 2.2 flat and 2
     * vertical of a catchable player, after 20 state ticks and with a clear eye line, it grabs
     * directly. With no path it relights after 100 hidden ticks and 160 state ticks, and while
     * still seen it retries the retreat every 60 state ticks.
     */
    private void dark(ServerLevel level, ServerPlayer p) {
        follow(level, STEP, false);
        if (this.path.isEmpty()) {
            faceTowards(p.m_20182_(), 1.5F);
        }
        if (flatDist(p) < 2.2D && Math.abs(p.m_20186_() - this.m_20186_()) < 2.0D && catchable(p) && this.stateTicks > 20
                && hasClearLine(m_146892_(), p.m_146892_())) {
            startGrab(p);
            return;
        }
        if (this.path.isEmpty() && this.hiddenTicks > 100 && this.stateTicks > 160) {
            setActorState(RELIGHT);
            action("relight");
        } else if (this.path.isEmpty() && this.stateTicks % 60 == 0 && this.hiddenTicks == 0) {
            planAway(level, p);
        }
    }

    private void relighting(ServerLevel level, ServerPlayer p) {
        faceTowards(p.m_20182_(), 1.0F);
        if (this.stateTicks == 46) {
            setLit(true);
        }
        if (this.stateTicks >= 68) {
            setActorState(WAIT);
            this.planIn = 10;
        }
    }

    /**
     * Only the unlit case touches the world here; placing a block for the lit case is left to
     * updateLight's next run.
     */
    private void setLit(boolean lit) {
        this.f_19804_.m_135381_(LIT, lit);
        if (!lit && this.m_9236_() instanceof ServerLevel serverLevel) {
            // a dark lodger gives no light
            clearLight(serverLevel);
        }
    }

    /**
     * Excludes players failing m_6084_, passing m_7500_ or m_5833_, or mid-transfer.
     */
    private static boolean catchable(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && !Transfer.isTransferring(p);
    }

    // plan a lurk: a spot behind a door first, failing that hidden cover
    // in the direction the player is looking
    private void plan(ServerLevel level, ServerPlayer p) {
        // planRoom runs only when no door spot could be routed; either success sets path, door and
        // goalIsDoor before PROWL.
        if (planDoor(level, p) || planRoom(level, p, false)) {
            setActorState(PROWL);
        }
    }

    /**
     * Scans 21 x 5 x 21 blocks around the player for closed lower door halves with solid blocks on
     * both sides along one horizontal axis, which fixes the crossing axis. The door must be 2.5 to
     * 14 flat blocks away and at least 0.4 off the player along that axis. The stand spot is the
     * neighbour on the side away from the player, and it must be standable and hidden.
     */
    private boolean planDoor(ServerLevel level, ServerPlayer p) {
        BlockPos c = p.m_20183_();
        Vec3 look = p.m_20252_(1.0F).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 eye = p.m_146892_();
        BlockPos best = null;
        BlockPos bestSpot = null;
        // Starting at -0.4 rejects doors well behind the player: one straight behind scores about
        // -1 before the small terms.
        double bestScore = -0.4D;
        for (BlockPos pos : BlockPos.m_121940_(c.m_7918_(-10, -2, -10), c.m_7918_(10, 2, 10))) {
            BlockState s = level.m_8055_(pos);
            if (!woodenDoor(s) || s.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || s.m_61143_(DoorBlock.f_52727_)) {
                continue;
            }
            Direction axis;
            if (solid(level, pos.m_122029_()) && solid(level, pos.m_122024_())) {
                axis = Direction.SOUTH;
            } else if (solid(level, pos.m_122012_()) && solid(level, pos.m_122019_())) {
                axis = Direction.EAST;
            } else {
                continue;
            }
            Vec3 dc = Vec3.m_82539_(pos);
            Vec3 toDoor = dc.m_82546_(p.m_20182_());
            double dist = toDoor.m_165924_();
            if (dist < 2.5D || dist > 14.0D) {
                continue;
            }
            // Signed offset of the door from the player along the crossing axis; its sign picks
            // the far side. With axis SOUTH and the door 3 blocks south, along is 3 and the spot
            // is the block south of the door.
            double along = toDoor.f_82479_ * axis.m_122429_() + toDoor.f_82481_ * axis.m_122431_();
            if (Math.abs(along) < 0.4D) {
                continue;
            }
            Direction far = along > 0.0D ? axis : axis.m_122424_();
            BlockPos spot = pos.m_121945_(far);
            if (!Transfer.standable(level, spot) || !hidden(level, p, eye, spot)) {
                continue;
            }
            // Favours doors along the view (dot up to 1) and about 6 blocks away (0.05 lost per
            // block off), plus up to 0.3 at random. A door dead ahead at 8 blocks scores 1 - 0.1
            // plus the random part.
            double score = look.m_82526_(toDoor.m_82541_())
                    - Math.abs(dist - 6.0D) * 0.05D
                    + this.f_19796_.m_188500_() * 0.3D;
            if (score > bestScore) {
                bestScore = score;
                best = pos.m_7949_();
                bestSpot = spot.m_7949_();
            }
        }
        // Only the best door is routed; if its path fails, no other door is tried.
        if (best != null && route(level, bestSpot)) {
            this.door = best;
            this.goalIsDoor = true;
            return true;
        }
        return false;
    }

    // pick a hidden stand point ahead of the player, or beyond the lodger when moving away
    private boolean planRoom(ServerLevel level, ServerPlayer p, boolean away) {
        Vec3 eye = p.m_146892_();
        // Ahead: ±1.3 rad around the look direction at 8 to 13 blocks. Away: ±0.6 rad around
        // player-to-lodger at 10 to 16 blocks.
        double base = away
                ? Math.atan2(this.m_20189_() - p.m_20189_(), this.m_20185_() - p.m_20185_())
                : Math.atan2(p.m_20252_(1.0F).f_82481_, p.m_20252_(1.0F).f_82479_);
        double spread = away ? 1.2D : 2.6D;
        int tries = 0;
        // Up to 16 samples, but it stops after 3 hidden candidates fail to route.
        for (int i = 0; i < 16 && tries < 3; i++) {
            double angle = base + (this.f_19796_.m_188500_() - 0.5D) * spread;
            double dist = away ? 10.0D + this.f_19796_.m_188500_() * 6.0D
                    : NEAR + 1.0D + this.f_19796_.m_188500_() * 5.0D;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(angle) * dist);
            BlockPos at = null;
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos cell = new BlockPos(x, Mth.m_14107_(p.m_20186_()) + dy, z);
                if (Transfer.standable(level, cell)) {
                    at = cell;
                    break;
                }
            }
            if (at == null || !hidden(level, p, eye, at)) {
                continue;
            }
            tries++;
            // Success clears door and goalIsDoor, so arrival leads to WAIT.
            if (route(level, at)) {
                this.door = null;
                this.goalIsDoor = false;
                return true;
            }
        }
        return false;
    }

    // retreat to a hidden spot farther from the player
    private boolean planAway(ServerLevel level, ServerPlayer p) {
        return planRoom(level, p, true);
    }

    private boolean route(ServerLevel level, BlockPos to) {
        // Accepts only a found path that passes m_77403_ and has at most 64 nodes. Node 0 is
        // skipped and the rest become block-centred waypoints; the navigation itself is halted, so
        // follow walks the copy.
        Path found = this.m_21573_().m_7864_(to, 0);
        if (found == null || !found.m_77403_() || found.m_77398_() > 64) {
            return false;
        }
        this.path.clear();
        for (int i = 1; i < found.m_77398_(); i++) {
            Node node = found.m_77375_(i);
            this.path.add(new Vec3(node.f_77271_ + 0.5D, node.f_77272_, node.f_77273_ + 0.5D));
        }
        this.stuck = 0;
        this.m_21573_().m_26573_();
        return true;
    }

    // false when there was nothing left to move along
    private boolean follow(ServerLevel level, double step, boolean backwards) {
        Vec3 pos = m_20182_();
        double left = step;
        while (left > 0.0001D && !this.path.isEmpty()) {
            Vec3 next = this.path.get(0);
            openAhead(level, next);
            double dd = pos.m_82554_(next);
            if (dd <= left) {
                pos = next;
                left -= dd;
                this.path.remove(0);
            } else {
                pos = pos.m_82549_(next.m_82546_(pos).m_82490_(left / dd));
                left = 0.0D;
            }
        }
        Vec3 delta = pos.m_82546_(m_20182_());
        // False only for negligible motion on all axes; a purely vertical move still counts.
        if (delta.m_165925_() < 0.000001D && Math.abs(delta.f_82480_) < 0.0001D) {
            return false;
        }
        // heading changes only on horizontal motion, keeping the last direction through vertical
        // steps.
        if (delta.m_165925_() > 0.000001D) {
            this.heading = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_).m_82541_();
        }
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        if (!backwards) {
            faceTowards(m_20182_().m_82549_(this.heading), 4.0F);
        }
        return true;
    }

    private void openAhead(ServerLevel level, Vec3 next) {
        // Acts only when the waypoint is within about 1.6 blocks (2.6 squared). It checks that
        // cell and the one above for a shut wooden door, opens it, and records the lower half
        // once.
        if (m_20182_().m_82557_(next) > 2.6D) {
            return;
        }
        BlockPos at = BlockPos.m_274446_(next);
        for (BlockPos b : new BlockPos[]{at, at.m_7494_()}) {
            BlockState s = level.m_8055_(b);
            if (woodenDoor(s) && !s.m_61143_(DoorBlock.f_52727_)) {
                BlockPos lower = s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? b : b.m_7495_();
                ((DoorBlock) s.m_60734_()).m_153165_(this, level, s, b, true);
                if (!this.opened.contains(lower)) {
                    this.opened.add(lower);
                }
                return;
            }
        }
    }

    private void closeBehind(ServerLevel level) {
        // Walks the list backwards, so removals keep the remaining indices valid. Entries that are
        // no longer doors are dropped. A door stays as it is while the lodger is within 2.2 or a
        // player stands in the slightly widened box two blocks tall; otherwise it is shut if open
        // and then forgotten.
        for (int i = this.opened.size() - 1; i >= 0; i--) {
            BlockPos b = this.opened.get(i);
            BlockState s = level.m_8055_(b);
            if (!woodenDoor(s)) {
                this.opened.remove(i);
                continue;
            }
            Vec3 c = Vec3.m_82539_(b);
            if (m_20182_().m_82557_(c) < 2.2D * 2.2D) {
                continue;
            }
            if (!level.m_45976_(ServerPlayer.class, new AABB(b).m_82377_(0.6D, 0.0D, 0.6D).m_82363_(0.0D, 1.0D, 0.0D)).isEmpty()) {
                continue;
            }
            if (s.m_61143_(DoorBlock.f_52727_)) {
                ((DoorBlock) s.m_60734_()).m_153165_(this, level, s, b, false);
            }
            this.opened.remove(i);
        }
    }

    private void hum(ServerLevel level, ServerPlayer p) {
        // The countdown does not advance until hiddenTicks reaches 60; the next hum comes after
        // 600 to 1499 calls.
        if (this.hiddenTicks < 60 || --this.humIn > 0) {
            return;
        }
        this.humIn = 600 + this.f_19796_.m_188503_(900);
        level.m_5594_(null, m_20183_(), ModSounds.get("lodger.hum"), SoundSource.HOSTILE, 0.8F,
                0.94F + this.f_19796_.m_188501_() * 0.1F);
    }

    // a lit lodger carries a light block at head height, or at his feet when listening or cramped
    private void updateLight(ServerLevel level) {
        // The head cell is preferred, or the feet cell while listening. If that cell is neither
        // free nor already a light block, the feet cell is tried, and failing that no position is
        // used. An unchanged position is left alone; otherwise the old block goes first and a new
        // one is placed only in a free cell.
        BlockPos want = null;
        if (lit()) {
            BlockPos feet = m_20183_();
            want = actorState() == LISTEN ? feet : feet.m_7494_();
            if (!level.m_8055_(want).m_60795_() && !level.m_8055_(want).m_60713_(Blocks.f_152480_)) {
                want = level.m_8055_(feet).m_60795_() || level.m_8055_(feet).m_60713_(Blocks.f_152480_)
                        ? feet : null;
            }
        }
        if (want != null && want.equals(this.lightPos)) {
            return;
        }
        clearLight(level);
        if (want != null && level.m_8055_(want).m_60795_()) {
            level.m_7731_(want, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, LIGHT_LEVEL), 3);
            this.lightPos = want;
        }
    }

    private void clearLight(ServerLevel level) {
        if (this.lightPos != null) {
            clearLightAt(level, this.lightPos);
        }
        this.lightPos = null;
    }

    /**
     * Removes a block only if the position is loaded and it is still a light block, so whatever
     * has replaced it stays.
     */
    private static void clearLightAt(ServerLevel level, BlockPos at) {
        if (level.m_46749_(at) && level.m_8055_(at).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (!this.m_9236_().m_5776_() && this.m_9236_() instanceof ServerLevel serverLevel
                && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            clearLight(serverLevel);
        }
        super.m_142687_(reason);
    }

    private void watch(ServerPlayer p) {
        // Direct gaze uses the tighter test (40, 0.8) and on-screen the wider one (56, 0.5).
        // Counters change by 4 because m_8024_ calls this every 4th count. The first on-screen
        // sighting writes a ledger observation and a note, at most once per player.
        boolean looking = seenBy(p, 40.0D, 0.8D);
        boolean onScreen = looking || seenBy(p, 56.0D, 0.5D);
        this.lookTicks = looking ? this.lookTicks + 4 : Math.max(0, this.lookTicks - 6);
        if (onScreen) {
            if (!this.everSeen && this.m_9236_() instanceof ServerLevel) {
                PlayerLedger ledger = LedgerData.of(p);
                if (!ledger.hasObserved("lodger", "met")) {
                    ledger.observe("lodger", "met");
                    Notes.writeQuietly(p, ledger, "Subject saw a light under a door. The Lodger keeps late hours.");
                }
            }
            this.everSeen = true;
            this.hiddenTicks = 0;
            this.unseenTicks = 0;
        } else {
            this.hiddenTicks += 4;
            this.unseenTicks += 4;
        }
    }

    private boolean seenNow(ServerPlayer p) {
        // Visible on the last watch call with some gaze left in lookTicks; a decaying gaze still
        // counts while the lodger stays on screen.
        return this.hiddenTicks == 0 && this.lookTicks > 0;
    }

    private void updateHeadroom(ServerLevel level) {
        // Crouches when a solid block sits 2.2 above the feet, or, while moving, 0.9 ahead along
        // heading at that height; the flag is written only when it changes.
        BlockPos here = BlockPos.m_274561_(m_20185_(), m_20186_() + 2.2D, m_20189_());
        boolean low = solid(level, here);
        if (!low && this.heading.m_82556_() > 0.0D && movingHorizontally()) {
            BlockPos ahead = BlockPos.m_274561_(m_20185_() + this.heading.f_82479_ * 0.9D, m_20186_() + 2.2D,
                    m_20189_() + this.heading.f_82481_ * 0.9D);
            low = solid(level, ahead);
        }
        if (this.f_19804_.m_135370_(LOW) != low) {
            this.f_19804_.m_135381_(LOW, low);
        }
    }

    /**
     * Horizontal distance only; callers that care about height check it separately.
     */
    private double flatDist(Entity e) {
        double dx = e.m_20185_() - this.m_20185_();
        double dz = e.m_20189_() - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Lit", lit());
        if (this.lightPos != null) {
            tag.m_128405_("LightX", this.lightPos.m_123341_());
            tag.m_128405_("LightY", this.lightPos.m_123342_());
            tag.m_128405_("LightZ", this.lightPos.m_123343_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("LightX")) {
            this.staleLight = new BlockPos(tag.m_128451_("LightX"), tag.m_128451_("LightY"), tag.m_128451_("LightZ"));
        }
        this.f_19804_.m_135381_(LIT, true);
        if (actorState() != WAIT) {
            setActorState(WAIT);
        }
    }
}
