/*
 * A ghost-like mob bound to one owner player. It spawns out of sight, trails behind the owner
 * along the exact path they walked, and reacts to being watched. trySpawn places it and seeds its
 * retreat path. m_8024_ then runs a state machine (WAIT, then FOLLOW, then RETREAT or CATCH)
 * driven by the look and hidden counters that watch updates. following feeds owner positions into
 * trail, advance consumes the front of trail and pushes each passed point onto behind, and
 * retreating walks behind in reverse. The synced LOW and TRAY flags only choose animation clips;
 * TRAY alone is saved.
 */
package com.taltanex.entity.host;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.world.Transfer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The Host: follows its owner along the path they walked, keeping its distance and advancing
 * mostly while unobserved. Stared at for too long it backs away and vanishes; if the owner comes
 * within reach it turns and tries to catch them.
 *
 * {@link #m_6469_} never kills it; a hit from its owner starts a catch instead.
 */
public class HostEntity extends UsActor {

    /**
     * Values stored through setActorState. CATCH is handled before the switch in m_8024_, so that
     * switch's default branch is what covers it.
     */
    public static final int WAIT = 0, FOLLOW = 1, RETREAT = 2, CATCH = 3;

    /**
     * Names of the one-shot clips registered on the action controller. startCatch triggers "drop"
     * while the tray is held and "lunge" once it is gone.
     */
    private static final String[] ACTIONS = {"drop", "lunge"};

    /**
     * True when a solid cell sits 2.2 blocks above the feet, or, while moving in FOLLOW or
     * RETREAT, 0.9 blocks ahead at that height. It selects the "_low" clip variants.
     */
    private static final EntityDataAccessor<Boolean> LOW =
            SynchedEntityData.m_135353_(HostEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Starts true and is cleared only when a catch misses. It is persisted under "Tray" and picks
     * both the catch animation and its timings.
     */
    private static final EntityDataAccessor<Boolean> TRAY =
            SynchedEntityData.m_135353_(HostEntity.class, EntityDataSerializers.f_135035_);

    private static final double KEEP = 8.0;          // holds this far behind you
    private static final double REACH = 2.5;         // owner this close: catch/retreat
    private static final double BACK_STEP = 0.0325;  // per-tick step while backing away (0.65 b/s)
    private static final int LOOK_LIMIT = 80;        // ~4s of sustained staring -> it backs away
    private static final int FORGET = 6000;          // unseen this long -> it leaves for good
    /**
     * following removes the entity once the unwalked trail holds more than this many points while
     * it is unseen.
     */
    private static final int MAX_TRAIL = 600;

    /** The owner's recorded path, oldest first. It walks from the front. */
    private final List<Vec3> trail = new ArrayList<>();
    /** Points it has passed, most recent first; retreating walks them back. */
    private final ArrayDeque<Vec3> behind = new ArrayDeque<>();
    /**
     * Unit horizontal direction of the last move. It stays zero until the first move, and
     * updateHeadroom skips its look-ahead while it is zero.
     */
    private Vec3 heading = Vec3.f_82478_;
    /**
     * Owner position from the previous following call, used to measure how far they just moved.
     * waiting sets it before switching to FOLLOW.
     */
    @Nullable private Vec3 lastOwnerPos;

    /**
     * Each watch call, lookTicks rises by 4 while the owner looks straight at it and otherwise
     * falls by 6, never below 0. The other two counters grow by 4 per unseen watch and drop to 0
     * whenever it is on screen. Because watch runs every fourth tick, these counts read roughly as
     * ticks.
     */
    private int lookTicks, hiddenTicks, unseenTicks;
    /**
     * Countdown to the next hum, decremented only on unseen following calls. The first hum comes
     * after 300 such calls, and each later one after 400 to 1099.
     */
    private int humIn = 300;
    /**
     * Offsets into stateTicks set by startCatch: 21 and 40 with the tray, 10 and 28 without it.
     */
    private int lungeAt, catchEnd;
    /**
     * Refreshed to 5 while moving horizontally and counted down otherwise, so walk clips keep
     * playing through pauses of a few calls.
     */
    private int walkHold;
    /**
     * Latched true the first time it is on screen. Until then waiting holds longer, and m_8024_
     * makes it leave after 2400 unseen ticks instead of FORGET.
     */
    private boolean everSeen;

    public HostEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0)
                // No ground pathing: it walks the recorded trail, not a guessed route.
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22277_, 64.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    public static int wanted() {
        return 1;
    }

    /**
     * Registers the two synced flags after super, with LOW false and TRAY true as defaults.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOW, false);
        this.f_19804_.m_135372_(TRAY, true);
    }

    /**
     * Overridden as empty so the superclass version does not run; all behaviour comes from
     * m_8024_.
     */
    @Override
    protected void m_8099_() {}

    @Override
    protected String animPrefix() {
        return "host";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 3.0f;
    }

    // Backing away moves BACK_STEP per tick, i.e. 0.65 blocks per second.
    @Override
    protected double strideBlocksPerSecond() {
        return actorState() == RETREAT ? 0.65 : 1.875;
    }

    @Override
    protected double renderReach() {
        return 96.0;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The speed is reset to 1.0 on every evaluation so idle clips do not keep the gait speed
        // that mainAnimation sets for its walking branches.
        AnimationController<UsActor> main = new AnimationController<>(this, "main", 12,
                state -> {
                    state.getController().setAnimationSpeed(1.0);
                    return state.setAndContinue(scareOr(mainAnimation(state)));
                });
        main.setSoundKeyframeHandler(e ->
                keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(main);

        // This controller returns STOP on its own, so it plays only when one of the actions()
        // names is triggered.
        AnimationController<UsActor> action =
                new AnimationController<>(this, "action", 0, state -> PlayState.STOP);
        for (String name : actions()) {
            action.triggerableAnim(name, once(name));
        }
        action.setSoundKeyframeHandler(e ->
                keyframeSound(e.getKeyframeData().getSound()));
        controllers.add(action);
    }

    /**
     * Resolves a keyframe's sound id through the Forge sound registry and plays it at the entity
     * with a pitch between 0.97 and 1.03. An id that does not parse or is not registered plays
     * nothing, and nothing plays while m_20145_() is true.
     */
    private void keyframeSound(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        SoundEvent sound = key == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(key);
        if (sound != null && !this.m_20145_()) {
            this.m_9236_().m_7785_(this.m_20185_(), this.m_20188_(), this.m_20189_(), sound,
                    SoundSource.HOSTILE, 1.0f, 0.97f + this.f_19796_.m_188501_() * 0.06f, false);
        }
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // Example: FOLLOW while moving but without the tray skips the walk branch and shows
        // "idle_empty". Retreating has separate tray and empty back-away clips.
        boolean low = this.f_19804_.m_135370_(LOW);
        boolean tray = this.f_19804_.m_135370_(TRAY);
        int s = actorState();
        if (walkHold > 0 && s == RETREAT) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop(tray ? (low ? "back_low" : "back") : (low ? "back_empty_low" : "back_empty"));
        }
        if (walkHold > 0 && s == FOLLOW && tray) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop(low ? "walk_low" : "walk");
        }
        return loop(tray ? (low ? "idle_low" : "idle") : (low ? "idle_empty_low" : "idle_empty"));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (movingHorizontally()) {
            walkHold = 5;
        } else if (walkHold > 0) {
            walkHold--;
        }
        this.f_20885_ = this.f_20883_;
    }

    // -- No pushing and no physics-driven travel: it moves only where it places itself --

    @Override public boolean m_6094_() { return false; }

    @Override protected void m_6138_() {}

    @Override public boolean m_6063_() { return false; }
    @Override public void m_7334_(Entity entity) {}

    @Override public void m_7023_(Vec3 movement) {}

    // -- Damage --

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        if (this.m_9236_().m_5776_() || !(source.m_7639_() instanceof ServerPlayer player)) return false;
        if (!player.m_20148_().equals(this.ownerId()) || !catchable(player)) return false;
        if (actorState() == CATCH) return false; // mid-catch: taking hits must not re-start it
        if (this.m_9236_() instanceof ServerLevel level) startCatch(level, player);
        return false;
    }

    // -- Spawn: 16-32 blocks away, off-screen, in a doorway or against a wall --

    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        // One per player.
        if (!level.m_6443_(HostEntity.class, player.m_20191_().m_82400_(96.0),
                host -> player.m_20148_().equals(host.ownerId())).isEmpty()) {
            return false;
        }
        // Up to 48 random spots, each 16 to 32 blocks out. The first 34 attempts accept only a
        // doorway; the last 14 also accept a wall behind the spot.
        for (int attempt = 0; attempt < 48; attempt++) {
            // Most attempts insist on a doorway; the rest settle for a wall.
            boolean needDoor = attempt < 34;
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dist = 16.0 + random.m_188500_() * 16.0;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            BlockPos at = null;
            // Probes heights around the player's feet, nearest first, and takes the first
            // standable cell.
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
                BlockPos candidate = new BlockPos(x, Mth.m_14107_(player.m_20186_()) + dy, z);
                if (Transfer.standable(level, candidate)) { at = candidate; break; }
            }
            if (at == null) continue;

            BlockPos back = doorwayBack(level, at, player.m_20182_());
            // A doorway always qualifies. Without one, the spot is rejected during the door-only
            // attempts, or later when no wall stands behind it.
            if (back == null && (needDoor || !againstWall(level, at, player.m_20182_()))) continue;

            HostEntity host = ModEntities.HOST.get().m_20615_(level);
            if (host == null) return false;
            host.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0f, 0.0f);
            // Spots the player could see are rejected. The unplaced host is simply dropped, and
            // the next attempt creates a fresh one.
            if (host.seenBy(player, 72.0, 0.25)) continue;

            host.setOwner(player);
            // Face the owner.
            double dx = player.m_20185_() - host.m_20185_();
            double dz = player.m_20189_() - host.m_20189_();
            host.lockYaw((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f);
            if (back != null) {
                // Seed the retreat path back through the doorway.
                BlockPos in = BlockPos.m_274561_(
                        (at.m_123341_() + back.m_123341_()) / 2.0 + 0.5, at.m_123342_(),
                        (at.m_123343_() + back.m_123343_()) / 2.0 + 0.5);
                host.behind.push(Vec3.m_82539_(back));
                if (!in.equals(back) && !in.equals(at) && Transfer.standable(level, in)) {
                    host.behind.push(Vec3.m_82539_(in));
                }
            }
            host.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            // Starts in WAIT; updateHeadroom runs so LOW is correct before the entity is added.
            host.setActorState(WAIT);
            host.updateHeadroom();
            level.m_7967_(host);
            return true;
        }
        return false;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * A standable cell behind a doorway at {@code at}, on the far side from {@code owner}, or
     * null if {@code at} is not such a doorway.
     */
    @Nullable
    private static BlockPos doorwayBack(ServerLevel level, BlockPos at, Vec3 owner) {
        // Axis 0 needs solid cells on both x sides, two high, with the passage running along z;
        // axis 1 is the same turned. side is the owner-to-spot offset projected on the passage, so
        // dir points away from the owner. Example: at (0,64,0), walls at x=±1, owner at z=-10:
        // side is 10.5, dir 1, front (0,64,-1), in (0,64,1), far (0,64,2). The cell two past is
        // preferred when it is standable.
        for (int axis = 0; axis < 2; axis++) {
            int wx = axis == 0 ? 1 : 0, wz = axis == 0 ? 0 : 1;
            BlockPos sideA = at.m_7918_(wx, 0, wz), sideB = at.m_7918_(-wx, 0, -wz);
            if (!solid(level, sideA) || !solid(level, sideB)
                    || !solid(level, sideA.m_7494_()) || !solid(level, sideB.m_7494_())) continue;
            int tx = wz, tz = wx; // direction through the opening
            double side = (at.m_123341_() + 0.5 - owner.f_82479_) * tx
                    + (at.m_123343_() + 0.5 - owner.f_82481_) * tz;
            int dir = side >= 0.0 ? 1 : -1;
            BlockPos front = at.m_7918_(-tx * dir, 0, -tz * dir);
            BlockPos in = at.m_7918_(tx * dir, 0, tz * dir);
            BlockPos far = at.m_7918_(2 * tx * dir, 0, 2 * tz * dir);
            if (!Transfer.standable(level, front) || !Transfer.standable(level, in)) continue;
            return Transfer.standable(level, far) ? far : in;
        }
        return null;
    }

    /** Stands flush against something solid on the side away from the owner. */
    private static boolean againstWall(ServerLevel level, BlockPos at, Vec3 owner) {
        // Uses the larger horizontal component of the owner-to-spot offset. Example: dx 5, dz -2
        // checks the cell one step toward +x and the cell above it.
        double dx = at.m_123341_() + 0.5 - owner.f_82479_;
        double dz = at.m_123343_() + 0.5 - owner.f_82481_;
        BlockPos behind = Math.abs(dx) > Math.abs(dz)
                ? at.m_7918_(dx > 0 ? 1 : -1, 0, 0) : at.m_7918_(0, 0, dz > 0 ? 1 : -1);
        return solid(level, behind) && solid(level, behind.m_7494_());
    }

    // -- Brain -----------------------------------------------------------------

    @Override
    protected void m_8024_() {
        // Velocity is zeroed on every call, since this entity only moves by setting its position.
        // It is removed when its owner is missing, in another level, removed, or farther away than
        // m_20280_ 6400.
        super.m_8024_();
        m_20256_(Vec3.f_82478_);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        if (player == null || player.m_9236_() != level || player.m_213877_()
                || m_20280_(player) > 6400.0) {
            this.m_146870_();
            return;
        }
        // While catching, watch does not run, so the look and hidden counters stay where they
        // were.
        if (actorState() == CATCH) {
            catching(level, player);
            return;
        }

        if (this.f_19797_ % 4 == 0) watch(player);
        // Unseen too long, or never seen at all while waiting: leave.
        if (unseenTicks > FORGET || (actorState() == WAIT && !everSeen && unseenTicks > 2400)) {
            this.m_146870_();
            return;
        }

        double dist = flatDist(player);
        // Within 2.5 blocks flat and 2 vertically. An owner who cannot be caught makes it back
        // away instead, and retreating then runs in this same call through the switch.
        if (dist < REACH && Math.abs(player.m_20186_() - this.m_20186_()) < 2.0) {
            if (catchable(player)) {
                startCatch(level, player);
                return;
            }
            if (actorState() != RETREAT) retreat(level);
        }

        switch (actorState()) {
            case WAIT -> waiting(player);
            case FOLLOW -> following(level, player, dist);
            case RETREAT -> retreating(player);
            default -> {}
        }
        // LOW is refreshed every other call, after this call's movement.
        if (this.f_19797_ % 2 == 0) updateHeadroom();
    }

    /** Waits facing the owner until it has been out of sight long enough to start following. */
    private void waiting(ServerPlayer player) {
        faceTowards(player.m_20182_(), 1.5f);
        if (lookTicks >= LOOK_LIMIT) { retreat((ServerLevel) this.m_9236_()); return; }
        if (hiddenTicks < 30 || (!everSeen && stateTicks <= 400)) return;
        if (!canJoin(player)) return;
        trail.clear();
        trail.add(player.m_20182_());
        behind.push(this.m_20182_());
        lastOwnerPos = player.m_20182_();
        setActorState(FOLLOW);
    }

    /**
     * Example: 11 blocks away, so want is 3. An owner moving 0.3 per call while it is seen gives a
     * step of 0.3. If it is unseen and the owner stands still, the cap becomes 0.16, or 0.05 once
     * want is 2 or less. step never exceeds want, but dist is a straight line while it walks the
     * trail, so the gap along the path can differ.
     */
    private void following(ServerLevel level, ServerPlayer player, double dist) {
        record(player);
        Vec3 now = player.m_20182_();
        // Straight-line horizontal distance the owner moved since last tick.
        double ownerStep = lastOwnerPos == null ? 0.0
                : Math.sqrt(Math.pow(now.f_82479_ - lastOwnerPos.f_82479_, 2)
                + Math.pow(now.f_82481_ - lastOwnerPos.f_82481_, 2));
        lastOwnerPos = now;
        boolean seen = hiddenTicks == 0;

        // Trail used up while the owner is beyond the keep distance: re-anchor on them.
        if (trail.isEmpty() && dist > KEEP + 1.0 && canJoin(player)) trail.add(now);

        double want = dist - KEEP;
        double step = 0.0;
        if (want > 0.01) {
            // Keep pace with the owner, capped; out of sight it creeps on even if they stand still.
            double cap = Math.min(0.45, ownerStep);
            if (!seen) cap = Math.max(cap, want > 2.0 ? 0.16 : 0.05);
            step = Math.min(want, cap);
        }
        if (step > 0.0 && advance(step)) {
            faceTowards(this.m_20182_().m_82549_(heading), 3.0f);
        } else {
            // Holding position, watching the owner.
            faceTowards(now, 2.0f);
        }

        // Checked after moving, so the staring call still took its step.
        if (lookTicks >= LOOK_LIMIT) { retreat(level); return; }

        if (!seen && --humIn <= 0) {
            humIn = 400 + this.f_19796_.m_188503_(700);
            level.m_5594_(null, this.m_20183_(), ModSounds.get("host.hum"), SoundSource.HOSTILE,
                    0.8f, 0.96f + this.f_19796_.m_188501_() * 0.08f);
        }
        // The trail outgrows MAX_TRAIL when the owner walks much faster than the step cap allows.
        if (trail.size() > MAX_TRAIL && !seen) this.m_146870_();
    }

    /**
     * Every path into RETREAT goes through here, so the bag sound plays exactly once per retreat.
     */
    private void retreat(ServerLevel level) {
        setActorState(RETREAT);
        level.m_5594_(null, this.m_20183_(), ModSounds.get("host.bag"), SoundSource.HOSTILE, 0.9f, 0.8f);
    }

    private void retreating(ServerPlayer player) {
        faceTowards(player.m_20182_(), 2.0f);
        // behind is most recent first, so this retraces its own walk in reverse, ending at the
        // spawn doorway seed when it is still present.
        Vec3 target = behind.peekFirst();
        if (target != null) {
            Vec3 to = target.m_82546_(this.m_20182_());
            double len = to.m_82553_();
            // Within one step of the point it snaps onto it and pops it; heading only changes on
            // partial steps.
            if (len <= BACK_STEP) {
                this.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
                behind.pollFirst();
            } else {
                Vec3 at = this.m_20182_().m_82549_(to.m_82490_(BACK_STEP / len));
                this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                heading = new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_();
            }
        }
        // Gone once out of sight for a while, sooner when the path back is spent, or after too long.
        if (hiddenTicks >= 40 || (target == null && hiddenTicks >= 8) || stateTicks > 1600) {
            this.m_146870_();
        }
    }

    // -- The catch --

    private void startCatch(ServerLevel level, ServerPlayer player) {
        boolean tray = this.f_19804_.m_135370_(TRAY);
        double dx = player.m_20185_() - this.m_20185_();
        double dz = player.m_20189_() - this.m_20189_();
        // Snap to face the owner.
        lockYaw((float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0f);
        setActorState(CATCH);
        action(tray ? "drop" : "lunge");
        lungeAt = tray ? 21 : 10;
        catchEnd = tray ? 40 : 28;
    }

    private void catching(ServerLevel level, ServerPlayer player) {
        int t = stateTicks;
        faceTowards(player.m_20182_(), t < lungeAt ? 2.0f : 8.0f);
        double dist = flatDist(player);
        // Each lunge call moves at most 0.5 blocks flat toward the owner and stops 1.1 short.
        // Example: 1.4 away gives a 0.3 move.
        if (t >= lungeAt && t < lungeAt + 6 && dist > 1.1) {
            // The lunge: close the gap, stopping short of the owner.
            Vec3 to = new Vec3(player.m_20185_() - this.m_20185_(), 0,
                    player.m_20189_() - this.m_20189_()).m_82541_().m_82490_(Math.min(0.5, dist - 1.1));
            this.m_6034_(this.m_20185_() + to.f_82479_, this.m_20186_(), this.m_20189_() + to.f_82481_);
        }
        // Distance is measured again after the lunge move, and catchable is checked again, so an
        // owner who stops qualifying mid-catch escapes.
        if (t >= lungeAt + 2 && t < lungeAt + 12 && flatDist(player) < 2.2
                && Math.abs(player.m_20186_() - this.m_20186_()) < 2.0 && catchable(player)) {
            Jumpscare.caught(player, this);
            if (!this.m_213877_()) this.m_146870_();
            return;
        }
        // After a miss, later catches use the tray-less lunge timings.
        if (t >= catchEnd) {
            // Missed: the tray is gone, and it backs away.
            this.f_19804_.m_135381_(TRAY, false);
            lookTicks = 0;
            retreat(level);
        }
    }

    /**
     * Combines three player-state checks with Transfer.isTransferring; it is consulted before
     * starting a catch and again at the moment of catching.
     */
    private static boolean catchable(ServerPlayer player) {
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !Transfer.isTransferring(player);
    }

    // -- Perception --

    private void watch(ServerPlayer player) {
        // The direct-look test uses a tighter view threshold over a shorter range than the
        // on-screen test. Example: 20 direct-look watches in a row reach LOOK_LIMIT, while a
        // single glance away takes off 6.
        boolean looking = seenBy(player, 48.0, 0.94);  // looked at directly
        boolean onScreen = looking || seenBy(player, 64.0, 0.55); // anywhere in view
        lookTicks = looking ? lookTicks + 4 : Math.max(0, lookTicks - 6);
        if (onScreen) { everSeen = true; hiddenTicks = 0; unseenTicks = 0; }
        else { hiddenTicks += 4; unseenTicks += 4; }
    }

    /** Same floor, within range, and in clear line of sight. */
    private boolean canJoin(ServerPlayer player) {
        // Both clear lines must pass: a low one at 0.4 blocks on both ends, and one from 1.5
        // blocks up to the player's m_146892_ point.
        return Math.abs(player.m_20186_() - this.m_20186_()) <= 1.2
                && flatDist(player) < 40.0
                && hasClearLine(this.m_20182_().m_82520_(0, 0.4, 0), player.m_20182_().m_82520_(0, 0.4, 0))
                && hasClearLine(this.m_20182_().m_82520_(0, 1.5, 0), player.m_146892_());
    }

    // -- The trail --

    private void record(ServerPlayer player) {
        if (!player.m_20096_() && !player.m_20069_()) return; // mid-fall: nowhere real to stand
        Vec3 at = player.m_20182_();
        // Positions too close to the last recorded point are ignored, so standing still does not
        // grow the trail.
        if (!trail.isEmpty() && trail.get(trail.size() - 1).m_82557_(at) < 0.09) return;

        // The owner doubled back onto an older point: cut off the loop.
        for (int k = 0; k < trail.size() - 8; k++) {
            if (trail.get(k).m_82557_(at) < 0.64) {
                trail.subList(k + 1, trail.size()).clear();
                break;
            }
        }
        trail.add(at);
    }

    /** Walk {@code step} blocks along the recorded path. Returns false if it did not move. */
    private boolean advance(double step) {
        Vec3 pos = this.m_20182_();
        while (step > 1.0e-4 && !trail.isEmpty()) {
            Vec3 next = trail.get(0);
            double dist = pos.m_82554_(next);
            if (dist <= step) {
                pos = next;
                step -= dist;
                trail.remove(0);
                behind.push(next);
                if (behind.size() > 240) behind.pollLast();
            } else {
                pos = pos.m_82549_(next.m_82546_(pos).m_82490_(step / dist));
                step = 0.0;
            }
        }
        Vec3 delta = pos.m_82546_(this.m_20182_());
        // No real movement leaves heading unchanged and reports false, so following faces the
        // owner instead.
        if (delta.m_165925_() < 1.0e-6) return false;
        heading = new Vec3(delta.f_82479_, 0, delta.f_82481_).m_82541_();
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        return true;
    }

    private void updateHeadroom() {
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        BlockPos here = BlockPos.m_274561_(this.m_20185_(), this.m_20186_() + 2.2, this.m_20189_());
        boolean low = solid(level, here);
        if (!low && heading.m_82556_() > 0.0 && (actorState() == FOLLOW || actorState() == RETREAT)) {
            BlockPos ahead = BlockPos.m_274561_(this.m_20185_() + heading.f_82479_ * 0.9,
                    this.m_20186_() + 2.2, this.m_20189_() + heading.f_82481_ * 0.9);
            low = solid(level, ahead);
        }
        // Written only when the value changes.
        if (this.f_19804_.m_135370_(LOW) != low) this.f_19804_.m_135381_(LOW, low);
    }

    /**
     * Horizontal distance only; the callers check height separately.
     */
    private double flatDist(Entity other) {
        double dx = other.m_20185_() - this.m_20185_();
        double dz = other.m_20189_() - this.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    // -- Persistence --

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Tray", this.f_19804_.m_135370_(TRAY));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Tray")) this.f_19804_.m_135381_(TRAY, tag.m_128471_("Tray"));
        // Trail and retreat path are not saved: start over waiting.
        if (actorState() != WAIT) setActorState(WAIT);
    }
}
