/*
 * Haunts one player's refuge, the home position stored in their ledger. The static schedule
 * method, polled for each player, records when they go beyond the away radius. When they come back
 * inside the nearer radius after long enough, homecoming may change one block near the refuge
 * through the restoration log, and may spawn a tenant facing a wall or holding a door. Each
 * spawned tenant then runs a per-tick state machine keyed on its actor state: it looks round,
 * walks off and vanishes, and from act 3 a reach interrupts when its owner corners it. Visibility
 * counters, refreshed every four ticks, drive those changes.
 */
package com.taltanex.entity.tenant;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Drift;
import com.taltanex.director.Notes;
import com.taltanex.director.RestorationLog;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Appears in the player's refuge after they come home from a long trip: either standing
 * facing a wall, or (from act 3) holding a door shut from the inside. When watched it looks
 * round, then walks off and vanishes once unseen. From act 3 it reaches for a player who
 * corners it indoors.
 */
public class TenantEntity extends UsActor {

    /**
     * Actor state codes, stored through setActorState. Both mainAnimation and the per-tick
     * dispatch branch on them, so a new state needs a case in each.
     */
    public static final int WALL = 0;
    public static final int LOOK_LEFT = 1;
    public static final int LEAVE = 2;
    public static final int HOLD = 3;
    public static final int REACH = 4;
    public static final int LOOK_RIGHT = 5;

    /**
     * Returned by actions(). startReach plays the first name and holding plays the second.
     */
    private static final String[] ACTIONS = {"reach", "brace"};

    /** Beyond this distance from the refuge the player counts as away; within the second, home again. */
    private static final int AWAY_DIST = 56;
    /**
     * Between 36 and 56 blocks a trip neither starts nor ends, so a player standing near one edge
     * does not start and end trips on every check.
     */
    private static final int RETURN_DIST = 36;
    /** Minimum ticks away before a return counts as a homecoming. */
    private static final long AWAY_MIN = 24_000L / 10;

    /** Ticks of being watched before it looks round. */
    private static final int LOOK_AFTER = 24;
    /** Ticks unseen after which one that was never noticed goes. */
    private static final int FORGET = 3600;
    /** Age after which it goes as soon as it is unwatched. */
    private static final int MAX_LIFE = 9600;

    /** Ticks between the start of the reach and the hit. */
    private static final int REACH_WINDUP = 23;
    /** How close the player must be for the reach to land. */
    private static final double REACH_RANGE = 3.2;
    /** How close the player must be for it to count as cornered. */
    private static final double CORNER = 2.4;

    /** Game time at which each player left the refuge. */
    private static final Map<UUID, Long> AWAY = new HashMap<>();

    /**
     * Lower half of the door being held, set by lockOut or read back from saved data. It is
     * cleared when the hold ends, and after that it is no longer saved.
     */
    @Nullable private BlockPos door;
    /** Where it is walking to when it leaves. */
    @Nullable private BlockPos leaveTo;
    /**
     * Total ticks spent watched, in steps of 4. Nothing shown here resets it, so looks already
     * watched carry into later states.
     */
    private int seenTicks;
    /**
     * Length of the current unseen streak in ticks. It drops to 0 whenever a check finds the
     * tenant watched.
     */
    private int hiddenTicks;
    /**
     * Compared with FORGET while facing the wall. Like hiddenTicks it is reset on every sighting.
     */
    private int unseenTotal;

    /**
     * Ticks left before the reach lands, or -1 when no reach is pending. startReach sets it to
     * REACH_WINDUP and reaching counts it down.
     */
    private int reachIn = -1;
    /**
     * Blocks cornering and damage-triggered reaches while above 0. It drops by one each tick and
     * is set to 50 when a reach ends.
     */
    private int cooldown;
    private int strikes;

    /**
     * Ticks until an opened door is shut again, or -1 when no shut is pending. pushes counts how
     * often the door was found open, for the note written when the hold ends.
     */
    private int slamIn = -1;
    private int pushes;
    /**
     * Hold length in ticks. lockOut replaces this default with a value from 600 to 999.
     */
    private int holdFor = 700;
    /**
     * Countdown until the leave target is requested again.
     */
    private int repath;

    /**
     * everSeen keeps a tenant that was noticed from the FORGET removal. seenNow holds the result
     * of the latest visibility check.
     */
    private boolean everSeen;
    private boolean seenNow;
    /**
     * Position at the last progress check, and how many ticks it has spent almost still. Both feed
     * the leave logic.
     */
    private Vec3 lastPos = Vec3.f_82478_;
    private int stuckTicks;

    public TenantEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(1.0f);
        // The two navigation flags are set only when the navigator is ground navigation.
        if (m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
            nav.m_148214_(true);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.14D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.8D);
    }

    public static int wanted() {
        return 1;
    }

    @Override
    protected void m_8099_() {
        // The lower number gives floating priority over the door goal. The door goal lets paths
        // chosen while leaving pass through doors.
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new OpenDoorGoal(this, true));
    }

    @Override protected String animPrefix() { return "tenant"; }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        // The turn limit doubles while reaching so the body can swing toward the player during the
        // wind-up.
        return actorState() == REACH ? 6.0f : 3.0f;
    }

    @Override
    protected int headLagTicks() {
        return 6;
    }

    @Override
    protected double strideBlocksPerSecond() {
        return 1.125;
    }

    @Override
    protected double renderReach() {
        return 64.0;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        int s = actorState();
        if (s == WALL) return loop("wall");
        if (s == LOOK_LEFT) return hold("look_left");
        if (s == LOOK_RIGHT) return hold("look_right");
        if (s == HOLD) return loop("hold_door");
        // Walking plays only while it moves sideways in the LEAVE state, at a rate taken from
        // gaitSpeed. REACH, and LEAVE while standing still, fall through to the idle loop.
        if (s == LEAVE && movingHorizontally()) {
            state.getController().setAnimationSpeed(gaitSpeed());
            return loop("walk");
        }
        return loop("idle");
    }

    /**
     * Tracks trips away from the refuge and runs a homecoming when the player returns after
     * being away long enough.
     */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
        // Checked once every 60 ticks of the player's own tick count, and never before act 1.
        if (act < 1 || player.f_19797_ % 60 != 0) return;
        if (player.m_7500_() || player.m_5833_() || ledger.refuge == null) return;
        ServerLevel level = player.m_284548_();
        // Trips are tracked only in this one dimension. In any other level the record is left
        // unchanged.
        if (level.m_46472_() != Level.f_46428_) return;
        long now = level.m_46467_();
        UUID id = player.m_20148_();

        // Squared distances avoid a square root: 56*56 = 3136 and 36*36 = 1296.
        double distSq = player.m_20183_().m_123331_(ledger.refuge);
        if (distSq > AWAY_DIST * AWAY_DIST) {
            // putIfAbsent keeps the first departure time, so staying away does not push it later.
            // The map lives only in memory, so a server restart loses any trip in progress.
            AWAY.putIfAbsent(id, now);
            return;
        }
        Long since = AWAY.get(id);
        if (since == null || distSq > RETURN_DIST * RETURN_DIST) return;
        // The record is removed before the length check, so a short trip is thrown away rather
        // than extended. For example, leaving at 10000 and returning at 11500 gives 1500, which is
        // below AWAY_MIN (2400), so nothing happens.
        AWAY.remove(id);
        if (now - since < AWAY_MIN) return;

        homecoming(level, player, ledger, act);
    }

    /**
     * On the player's return: maybe leaves a small sign of a visit, and from act 2, at most
     * once per day, maybe places a tenant in the house.
     */
    private static void homecoming(ServerLevel level, ServerPlayer player, PlayerLedger ledger, int act) {
        // Nothing happens unless the refuge position is loaded, because every later step reads or
        // edits blocks around it.
        if (!level.m_46749_(ledger.refuge)) return;
        // A sign of a visit is tried in about 60% of homecomings, only when Drift allows it.
        if (Drift.allowed() && player.m_217043_().m_188501_() < 0.6f) {
            leaveSign(level, player, ledger);
        }

        // Whole-day index used as the observation key. For example, a day time of 50000 gives day
        // 2, so a tenant can be placed at most once per day.
        long day = level.m_46468_() / 24_000L;
        if (act >= 2 && !ledger.hasObserved("tenant", Long.toString(day))) {
            // Gives up if a tenant owned by this player already exists within 128 blocks of them.
            if (!level.m_6443_(TenantEntity.class, player.m_20191_().m_82400_(128.0),
                    t -> player.m_20148_().equals(t.ownerId())).isEmpty()) return;
            // A tenant is placed in about 45% of cases from act 3 and about 30% in act 2.
            if (player.m_217043_().m_188501_() > (act >= 3 ? 0.45f : 0.3f)) return;

            // In act 3 or later a coin flip tries the door hold first. moveIn runs when the hold
            // was not chosen or found no door. The day is marked only on success, so a failed
            // attempt may run again at a later homecoming that same day.
            boolean placed = act >= 3 && player.m_217043_().m_188499_()
                    && lockOut(level, player, ledger);
            if (!placed) placed = moveIn(level, player, ledger);
            if (placed) ledger.observe("tenant", Long.toString(day));
        }
    }

    @Nullable
    private static TenantEntity create(ServerLevel level, ServerPlayer owner, Vec3 at, float yaw) {
        // Builds an entity without adding it to the level, so callers must add it. It returns null
        // if creation fails, or if the owner can already see the chosen spot, so a tenant never
        // appears in plain view.
        TenantEntity tenant = ModEntities.TENANT.get().m_20615_(level);
        if (tenant == null) return null;
        tenant.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0f);
        tenant.lockYaw(yaw);
        if (tenant.seenBy(owner, 96.0, 0.0)) return null;
        tenant.setOwner(owner);
        tenant.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)),
                MobSpawnType.EVENT, null, null);
        return tenant;
    }

    private static boolean indoors(ServerLevel level, BlockPos pos) {
        // Counts as indoors only if neither the feet block nor the block above can see the sky.
        return !level.m_45527_(pos) && !level.m_45527_(pos.m_7494_());
    }

    /** A solid block that is not a door. */
    private static boolean fullWall(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !(state.m_60734_() instanceof DoorBlock) && state.m_60838_(level, pos);
    }

    private static boolean moveIn(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
        RandomSource random = player.m_217043_();
        for (int i = 0; i < 64; i++) {
            // Random spot within 10 blocks of the refuge on each horizontal axis and 3 vertically.
            // There are 64 tries before giving up.
            BlockPos pos = ledger.refuge.m_7918_(random.m_188503_(21) - 10, random.m_188503_(7) - 3, random.m_188503_(21) - 10);
            if (!Transfer.standable(level, pos) || !indoors(level, pos)) continue;
            // The spot must be at least 8 blocks from the player (8 squared is 64).
            if (pos.m_123331_(player.m_20183_()) < 64.0) continue;
            // A random starting side, wrapped with & 3 into the four horizontal directions, so the
            // wall it faces varies between placements.
            int start = random.m_188503_(4);
            for (int turn = 0; turn < 4; turn++) {
                Direction dir = Direction.m_122407_((start + turn) & 3);
                // Stands facing a solid, two-high wall on this side.
                BlockPos wall = pos.m_121945_(dir);
                if (!fullWall(level, wall) || !fullWall(level, wall.m_7494_())) continue;
                // Moved 0.18 blocks from the block centre toward the wall, so it stands close
                // against it.
                Vec3 at = Vec3.m_82539_(pos).m_82520_(dir.m_122429_() * 0.18, 0.0, dir.m_122431_() * 0.18);
                TenantEntity tenant = create(level, player, at, dir.m_122435_());
                // If the owner could see this spot, the other sides are skipped too, and a new
                // random spot is tried.
                if (tenant == null) break;
                tenant.setActorState(WALL);
                level.m_7967_(tenant);
                Notes.writeQuietly(player, ledger,
                        "Someone was in subject's house while it was out. Still there when it came back.");
                return true;
            }
        }
        return false;
    }

    /**
     * Places a tenant on the inner side of a wooden door near the refuge, shutting the door
     * if it is open, so it can hold it against the player.
     */
    private static boolean lockOut(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
        List<BlockPos> doors = new ArrayList<>();
        // Scans a 21 by 7 by 21 box around the refuge. Only the lower half of a door is taken, so
        // each door is listed once, and it is copied because the iterator reuses one mutable
        // position.
        for (BlockPos pos : BlockPos.m_121940_(ledger.refuge.m_7918_(-10, -3, -10), ledger.refuge.m_7918_(10, 3, 10))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof DoorBlock && state.m_204336_(BlockTags.f_13095_)
                    && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                doors.add(pos.m_7949_());
            }
        }
        // Shuffled with a seed from the level's random, so doors are tried in an unpredictable
        // order.
        Collections.shuffle(doors, new Random(level.f_46441_.m_188505_()));
        for (BlockPos pos : doors) {
            // Doors within 8 blocks of the player are skipped.
            if (pos.m_123331_(player.m_20183_()) < 64.0) continue;
            BlockState state = level.m_8055_(pos);
            Direction facing = state.m_61143_(DoorBlock.f_52726_);
            BlockPos front = pos.m_121945_(facing);
            BlockPos back = pos.m_121945_(facing.m_122424_());
            BlockPos inside = null;
            Direction toDoor = null;
            // The indoor side; if both are indoors, the one farther from the player.
            if (Transfer.standable(level, front) && indoors(level, front)
                    && (!indoors(level, back) || front.m_123331_(player.m_20183_()) > back.m_123331_(player.m_20183_()))) {
                inside = front;
                toDoor = facing.m_122424_();
            } else if (Transfer.standable(level, back) && indoors(level, back)
                    && (!indoors(level, front) || back.m_123331_(player.m_20183_()) > front.m_123331_(player.m_20183_()))) {
                inside = back;
                toDoor = facing;
            }
            if (inside == null) continue;
            // The door is closed before spawning, so the player finds it shut.
            if (state.m_61143_(DoorBlock.f_52727_) && state.m_60734_() instanceof DoorBlock doorBlock) {
                doorBlock.m_153165_(null, level, state, pos, false);
            }
            // Moved 0.2 blocks toward the door from the centre of the inside block.
            Vec3 at = Vec3.m_82539_(inside).m_82520_(toDoor.m_122429_() * 0.2, 0.0, toDoor.m_122431_() * 0.2);
            TenantEntity tenant = create(level, player, at, toDoor.m_122435_());
            // A spot the owner can see is skipped, and the next door is tried.
            if (tenant == null) continue;
            tenant.door = pos;
            // Holds the door for 600 to 999 ticks.
            tenant.holdFor = 600 + player.m_217043_().m_188503_(400);
            tenant.setActorState(HOLD);
            level.m_7967_(tenant);
            Notes.writeQuietly(player, ledger, "Subject came home. The door was held shut from inside.");
            return true;
        }
        return false;
    }

    /** Whether another block stands between the player's eyes and the centre of {@code pos}. */
    private static boolean hiddenFrom(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 center = Vec3.m_82512_(pos);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, center,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // A miss, or a hit on pos itself, counts as visible.
        return hit.m_6662_() == HitResult.Type.BLOCK && !hit.m_82425_().equals(pos);
    }

    private static void leaveSign(ServerLevel level, ServerPlayer player, PlayerLedger ledger) {
        List<Runnable> options = new ArrayList<>();
        // Collects possible disturbances in a 17 by 8 by 17 box: open wooden doors, wall torches
        // and wooden stairs. Each option captures an immutable copy of its position.
        for (BlockPos pos : BlockPos.m_121940_(ledger.refuge.m_7918_(-8, -3, -8), ledger.refuge.m_7918_(8, 4, 8))) {
            BlockState state = level.m_8055_(pos);
            BlockPos at = pos.m_7949_();
            if (state.m_60734_() instanceof DoorBlock && state.m_204336_(BlockTags.f_13095_)
                    && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    && state.m_61143_(DoorBlock.f_52727_)) {
                options.add(() -> shutDoor(level, player, ledger, at, state));
                continue;
            }
            if (state.m_60713_(Blocks.f_50082_)) {
                options.add(() -> moveTorch(level, player, ledger, at, state));
                continue;
            }
            if (state.m_60734_() instanceof StairBlock && state.m_204336_(BlockTags.f_13096_)) {
                options.add(() -> turnChair(level, player, ledger, at, state));
            }
        }
        if (options.isEmpty()) return;
        Collections.shuffle(options, new Random(level.f_46441_.m_188505_()));
        RestorationLog log = RestorationLog.get(player.f_8924_);
        // Each option may return without doing anything, for example when the player could see it.
        // Success is detected by the edit log growing, so at most one sign is left and at most 12
        // options are tried.
        int before = log.edits.size();
        for (int i = 0; i < options.size() && i < 12; i++) {
            options.get(i).run();
            if (log.edits.size() > before) return;
        }
    }

    private static void shutDoor(ServerLevel level, ServerPlayer player, PlayerLedger ledger,
                                 BlockPos pos, BlockState state) {
        // Both halves of the door must be hidden from the player.
        if (!hiddenFrom(level, player, pos) || !hiddenFrom(level, player, pos.m_7494_())) return;
        BlockState shut = state.m_61124_(DoorBlock.f_52727_, false);
        RestorationLog log = RestorationLog.get(player.f_8924_);
        // Only the lower half goes into the log. The upper half is set directly on the next line
        // to match, so the door stays consistent.
        log.record(level, player.m_20148_(), pos, state, shut);
        level.m_7731_(pos, shut, 10);
        level.m_7731_(pos.m_7494_(), level.m_8055_(pos.m_7494_()).m_61124_(DoorBlock.f_52727_, false),
                10);
        Notes.writeQuietly(player, ledger, "A door subject left open was shut while it was out.");
    }

    private static void moveTorch(ServerLevel level, ServerPlayer player, PlayerLedger ledger,
                                  BlockPos pos, BlockState state) {
        // One block along the wall it is on.
        Direction facing = state.m_61143_(WallTorchBlock.f_58119_);
        // A clockwise or counter-clockwise turn from the torch's facing gives a neighbouring block
        // along the same wall.
        Direction side = level.f_46441_.m_188499_() ? facing.m_122427_() : facing.m_122428_();
        BlockPos to = pos.m_121945_(side);
        // The target must be air and must be able to hold the torch, and both blocks must be
        // hidden from the player.
        if (!level.m_8055_(to).m_60795_() || !state.m_60710_(level, to)) return;
        if (!hiddenFrom(level, player, pos) || !hiddenFrom(level, player, to)) return;
        // Recorded as one edit with two positions, so both are restored together.
        RestorationLog log = RestorationLog.get(player.f_8924_);
        RestorationLog.Edit edit = log.record(level, player.m_20148_(),
                pos, state, Blocks.f_50016_.m_49966_());
        edit.pos2 = to.m_7949_();
        edit.before2 = Blocks.f_50016_.m_49966_();
        edit.after2 = state;
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(to, state, 3);
        // Flags the log after the second position has been written onto the returned edit.
        log.m_77762_();
        Notes.writeQuietly(player, ledger, "A torch in subject's house was moved one block along the wall.");
    }

    private static void turnChair(ServerLevel level, ServerPlayer player, PlayerLedger ledger,
                                  BlockPos pos, BlockState state) {
        if (!hiddenFrom(level, player, pos)) return;
        Direction facing = state.m_61143_(StairBlock.f_56841_);
        BlockState turned = state.m_61124_(StairBlock.f_56841_,
                level.f_46441_.m_188499_() ? facing.m_122427_() : facing.m_122424_());
        RestorationLog.get(player.f_8924_).record(level, player.m_20148_(), pos, state, turned);
        level.m_7731_(pos, turned, 3);
        Notes.writeQuietly(player, ledger, "A seat in subject's house was turned to face the other way.");
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;

        ServerPlayer player = ownerPlayer();
        // A missing, removed or elsewhere owner leaves the tenant alone for its first 40 ticks.
        // After that it is discarded.
        if (player == null || player.m_9236_() != level || player.m_213877_()) {
            if (f_19797_ > 40) m_146870_();
            return;
        }
        // Gone once out of range, or once past its lifetime while unwatched.
        double dist = m_20270_(player);
        // MAX_LIFE is 9600 ticks. hiddenTicks > 0 means the latest check found it unwatched.
        if (dist > 96.0 || (f_19797_ > MAX_LIFE && hiddenTicks > 0)) {
            m_146870_();
            return;
        }
        if (cooldown > 0) cooldown--;
        // The visibility check runs every fourth tick, and watch adds 4 each time, so its counters
        // stay in ticks.
        if (f_19797_ % 4 == 0) watch(player);

        int act = LedgerData.of(player).act;
        boolean fair = !player.m_7500_() && !player.m_5833_();
        // Cornering needs act 3, a player not in an exempt mode, under 2.4 blocks away, within 1.6
        // vertically, indoors, no cooldown and a clear view. A tenant walking to a target does not
        // count unless it has been stuck for more than 30 ticks, and a holding tenant counts only
        // from its own side of the door.
        boolean cornered = act >= 3 && fair
                && dist < CORNER && Math.abs(player.m_20186_() - m_20186_()) < 1.6
                && indoors(level, player.m_20183_()) && cooldown <= 0
                && !((actorState() == LEAVE) && stuckTicks <= 30 && leaveTo != null)
                && !(actorState() == HOLD && !sameSideOfDoor(player))
                && canSeePlayer(player, CORNER + 1.0);

        int state = actorState();
        if (state == WALL) wall(level, player, dist, cornered);
        else if (state == LOOK_LEFT || state == LOOK_RIGHT)
            looking(level, player, cornered);
        else if (state == LEAVE) leaving(level, player, cornered);
        else if (state == HOLD) holding(level, player, dist, cornered);
        else if (state == REACH) reaching(level, player, fair);
    }

    /**
     * Whether the player is on the same side of the held door as it. Without a door this is
     * always true.
     */
    private boolean sameSideOfDoor(ServerPlayer player) {
        if (door == null) return true;
        // Both positions are measured from the door's bottom centre with height removed. A dot
        // product above 0.15 means the same side: a tenant 0.3 blocks east with the player 1 block
        // east gives 0.3. Standing right at the door's centre gives a product near 0, so it counts
        // as a different side.
        Vec3 c = Vec3.m_82539_(door);
        Vec3 me = m_20182_().m_82546_(c).m_82542_(1.0, 0.0, 1.0);
        Vec3 them = player.m_20182_().m_82546_(c).m_82542_(1.0, 0.0, 1.0);
        return me.m_82526_(them) > 0.15;
    }

    private void watch(ServerPlayer player) {
        seenNow = seenBy(player, 40.0, 0.6);
        if (seenNow) {
            seenTicks += 4;
            hiddenTicks = 0;
            unseenTotal = 0;
            everSeen = true;
        } else {
            hiddenTicks += 4;
            unseenTotal += 4;
        }
    }

    private void wall(ServerLevel level, ServerPlayer player, double dist, boolean cornered) {
        // Navigation is stopped and yaw re-locked every tick, so it keeps facing the wall.
        m_21573_().m_26573_();
        lockYaw(m_146908_());
        if (cornered) {
            startReach(level, player);
            return;
        }
        // It looks round after 24 watched ticks (six checks), or at once if the player comes
        // within 4.5 blocks.
        if (seenTicks >= LOOK_AFTER || dist < 4.5) {
            startLook(player);
            return;
        }
        // Hums now and then while unwatched and nearby.
        if (!seenNow && dist < 20.0 && stateTicks % 700 == 350) {
            level.m_5594_(null, m_20183_(), ModSounds.get("tenant.hum"), SoundSource.HOSTILE,
                    0.55f, 0.95f + f_19796_.m_188501_() * 0.1f);
        }
        // A tenant nobody noticed is removed after 3600 unseen ticks.
        if (unseenTotal > FORGET && !everSeen) m_146870_();
    }

    private void startLook(ServerPlayer player) {
        float yaw = m_146908_() * ((float) Math.PI / 180f);
        double lx = Mth.m_14089_(yaw);
        double lz = Mth.m_14031_(yaw);
        // (cos yaw, sin yaw) is perpendicular to the entity facing vector (-sin yaw, cos yaw). The
        // sign of this dot product therefore tells which side the player is on. At yaw 0 it faces
        // +z, and a player to the +x side gives a positive value and LOOK_LEFT.
        double side = (player.m_20185_() - m_20185_()) * lx + (player.m_20189_() - m_20189_()) * lz;
        setActorState(side >= 0.0 ? LOOK_LEFT : LOOK_RIGHT);
        Notes.writeQuietly(player, LedgerData.of(player),
                "It was facing the wall. It looked round at subject.");
    }

    private void looking(ServerLevel level, ServerPlayer player, boolean cornered) {
        m_21573_().m_26573_();
        lockYaw(m_146908_());
        if (cornered) {
            startReach(level, player);
            return;
        }
        // After looking for a while, it leaves.
        if (stateTicks > 80) startLeave(level, player);
    }

    private void startLeave(ServerLevel level, ServerPlayer player) {
        setActorState(LEAVE);
        // The target may be null. leaving then tries again every 40 ticks.
        leaveTo = pickRoom(level, player);
        repath = 0;
        stuckTicks = 0;
        lastPos = m_20182_();
    }

    /**
     * The nearest of 40 random indoor spots, at least four blocks away, that the player
     * cannot see and that can be reached by path. Null if none qualifies.
     */
    @Nullable
    private BlockPos pickRoom(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos here = m_20183_();
        for (int i = 0; i < 40; i++) {
            BlockPos c = here.m_7918_(f_19796_.m_188503_(25) - 12, f_19796_.m_188503_(5) - 2, f_19796_.m_188503_(25) - 12);
            double d = c.m_123331_(here);
            // Spots within 4 blocks (16 squared) are skipped. So is any spot no nearer than the
            // best so far, before the costly line and path checks run.
            if (d < 16.0 || d >= bestD) continue;
            if (!Transfer.standable(level, c) || !indoors(level, c)) continue;
            // Both line checks, at 1.0 and 1.8 blocks above the floor, must be blocked, so neither
            // its legs nor its head would be in view.
            if (hasClearLine(eye, Vec3.m_82539_(c).m_82520_(0.0, 1.0, 0.0))) continue;
            if (hasClearLine(eye, Vec3.m_82539_(c).m_82520_(0.0, 1.8, 0.0))) continue;
            Path path = m_21573_().m_7864_(c, 0);
            // Only a path that reaches the spot itself counts, not one ending short of it.
            if (path == null || !path.m_77403_()) continue;
            best = c;
            bestD = d;
        }
        return best;
    }

    private void leaving(ServerLevel level, ServerPlayer player, boolean cornered) {
        if (cornered) {
            startReach(level, player);
            return;
        }
        if (leaveTo == null && stateTicks % 40 == 0) leaveTo = pickRoom(level, player);
        // Repaths every 30 ticks, or sooner once the current path is done.
        if (leaveTo != null && (repath-- <= 0 || m_21573_().m_26571_())) {
            repath = 30;
            // No path is requested once within about 1.4 blocks, since a squared distance of 2
            // counts as arrived.
            if (m_20183_().m_123331_(leaveTo) > 2.0) {
                m_21573_().m_26519_(leaveTo.m_123341_() + 0.5, leaveTo.m_123342_(), leaveTo.m_123343_() + 0.5, 1.0D);
            }
        }
        // Counts how long it has made no progress.
        if (stateTicks % 20 == 0) {
            // Less than 0.2 blocks of movement (0.04 squared) over 20 ticks adds 20 stuck ticks.
            // Any more movement resets the count.
            stuckTicks = m_20182_().m_82557_(lastPos) < 0.04 ? stuckTicks + 20 : 0;
            lastPos = m_20182_();
        }
        boolean arrived = leaveTo == null || m_20183_().m_123331_(leaveTo) <= 2.0;
        // Once unwatched long enough, it disappears.
        if ((hiddenTicks >= 16 && (arrived || stateTicks > 60)) || (hiddenTicks >= 8 && stateTicks > 1200)) {
            vanish(level);
        }
    }

    private void vanish(ServerLevel level) {
        level.m_5594_(null, m_20183_(), ModSounds.get("tenant.close"), SoundSource.HOSTILE,
                0.6f, 0.95f + f_19796_.m_188501_() * 0.1f);
        m_146870_();
    }

    private void holding(ServerLevel level, ServerPlayer player, double dist, boolean cornered) {
        m_21573_().m_26573_();
        lockYaw(m_146908_());
        if (cornered) {
            startReach(level, player);
            return;
        }
        BlockState state = door == null ? null : level.m_8055_(door);
        // If the door is gone or replaced by another block, it stops holding and leaves.
        if (state == null || !(state.m_60734_() instanceof DoorBlock)) {
            startLeave(level, player);
            return;
        }
        // An opened door is shut again five ticks later.
        if (state.m_61143_(DoorBlock.f_52727_) && slamIn < 0) {
            slamIn = 5;
            action("brace");
            pushes++;
        }
        // Tracing slamIn: it is set to 5 and drops to 4 in the same tick, then reaches -1 five
        // ticks later. The door is shut then, but only if it is still an open door.
        if (slamIn >= 0 && --slamIn < 0) {
            BlockState now = level.m_8055_(door);
            if (now.m_60734_() instanceof DoorBlock dd && now.m_61143_(DoorBlock.f_52727_)) {
                dd.m_153165_(null, level, now, door, false);
                level.m_5594_(null, door, ModSounds.get("tenant.door"), SoundSource.HOSTILE, 1.2f,
                        0.9f + f_19796_.m_188501_() * 0.15f);
            }
        }
        // Audible breathing when the player is near.
        if (stateTicks % 160 == 80 && dist < 12.0) {
            level.m_5594_(null, m_20183_(), ModSounds.get("tenant.breath"), SoundSource.HOSTILE,
                    0.8f, 0.9f);
        }
        // The hold ends after holdFor ticks, or when the player goes more than 40 blocks away.
        // Clearing door keeps sameSideOfDoor from blocking cornering after that.
        if (stateTicks > holdFor || dist > 40.0) {
            if (pushes > 0) {
                Notes.writeQuietly(player, LedgerData.of(player),
                        "Subject tried its own door " + pushes + " times. It was let in eventually.");
            }
            door = null;
            startLeave(level, player);
        }
    }

    private void startReach(ServerLevel level, ServerPlayer player) {
        m_21573_().m_26573_();
        setActorState(REACH);
        // The hit is resolved REACH_WINDUP (23) ticks later in reaching, and the reach state ends
        // once stateTicks passes 38.
        reachIn = REACH_WINDUP;
        action("reach");
        level.m_5594_(null, m_20183_(), ModSounds.get("tenant.reach_warn"), SoundSource.HOSTILE,
                1.3f, 1.0f);
    }

    private void reaching(ServerLevel level, ServerPlayer player, boolean fair) {
        m_21573_().m_26573_();
        faceTowards(player.m_20182_(), 5.0f);
        m_21563_().m_24960_(player, 10.0f, 10.0f);
        // The checks run once, on the tick reachIn reaches 0.
        if (reachIn > 0 && --reachIn == 0) {
            Vec3 look = Vec3.m_82498_(0.0f, m_146908_());
            Vec3 to = player.m_20182_().m_82546_(m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
            // The hit lands only if the player is still within 3.2 blocks and in view. The facing
            // test needs a dot product above 0.3, which is roughly within 72 degrees of its
            // heading.
            if (fair && m_20270_(player) < REACH_RANGE && look.m_82526_(to) > 0.3
                    && canSeePlayer(player, REACH_RANGE + 1.0)) {
                Director.sting(player);
                level.m_5594_(null, m_20183_(), ModSounds.get("tenant.strike"), SoundSource.HOSTILE,
                        1.5f, 1.0f);
                // Knockback is applied only when the strike returns true: 0.75 horizontally away
                // from it and 0.3 up. The player is flagged so the new velocity is sent to them.
                if (Jumpscare.strike(player, this, UsDamage.SHOWN_OUT, 7.0F)) {
                    Vec3 push = to.m_82490_(0.75);
                    player.m_5997_(push.f_82479_, 0.3, push.f_82481_);
                    player.f_19864_ = true;
                }
                strikes++;
                Notes.write(player, LedgerData.of(player), "Subject cornered it in the house. It took hold.");
            }
        }
        // Ends the reach whether or not it landed, and blocks another one for 50 ticks.
        if (stateTicks > 38) {
            cooldown = 50;
            startLeave(level, player);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Reacts only when damage was actually applied, it is still alive, on the server, and its
        // owner dealt the damage.
        if (hurt && m_6084_() && !m_9236_().m_5776_() && m_9236_() instanceof ServerLevel serverLevel
                && source.m_7639_() instanceof ServerPlayer player
                && player.m_20148_().equals(ownerId())) {
            int s = actorState();
            // Hitting it from close range in act 3 or later makes it reach back, unless it is
            // already reaching or cooling down. Otherwise a tenant at the wall or holding a door
            // only looks round.
            if (LedgerData.of(player).act >= 3 && s != REACH && cooldown <= 0 && m_20270_(player) < REACH_RANGE) {
                startReach(serverLevel, player);
            } else if (s == WALL || s == HOLD) {
                startLook(player);
            }
        }
        return hurt;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The door position is stored as a packed long and read back by the loader.
        if (door != null) tag.m_128356_("Door", door.m_121878_());
        tag.m_128405_("HoldFor", holdFor);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Door")) door = BlockPos.m_122022_(tag.m_128454_("Door"));
        if (tag.m_128441_("HoldFor")) holdFor = tag.m_128451_("HoldFor");
    }
}
