/*
 * Runs a neighbour mob on the server that never walks. Each time he has gone unwatched long
 * enough, he teleports to a spot chosen on a street grid, moving closer to his owner at each step.
 * The tick method feeds shared counters: watch() updates seenTicks and unseenTicks every second
 * tick, and advance() reads them every tenth tick to pick the next spot. The spot finders score or
 * sample candidates and reject any the player could see, with a view-cone test whose ray passes
 * through glass. When the player is caught within reach, a timed greeting runs; afterwards he
 * falls back to CLOSE for a cooldown, and only his held yaw and the one-time note flag are saved.
 */
package com.taltanex.entity.neighbour;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Notes;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Transfer;
import com.taltanex.world.set.SetGenerator;
import com.taltanex.world.set.Sets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A neighbour who is first seen waving from a window and, whenever the player
 * stops watching him, turns up closer: a window, a doorstep, a lawn, the
 * pavement behind the player, and finally a handshake.
 */
public class NeighbourEntity extends UsActor {

    /** Escalation stages; GREET is the handshake. */
    public static final int WINDOW = 0, DOOR = 1, LAWN = 2, PAVE = 3, CLOSE = 4, GREET = 5;

    /**
     * The only named action; it is returned by actions() and played when a player strikes him.
     */
    private static final String[] ACTIONS = { "tilt" };

    /** Synced: he stands still while watched up close. */
    private static final EntityDataAccessor<Boolean> STILL =
            SynchedEntityData.m_135353_(NeighbourEntity.class, EntityDataSerializers.f_135035_);

    /** Width of the road along a street block's low edges. */
    private static final int ROAD = 5;
    /** Local offsets of a house's north/west and south/east walls within a street block. */
    private static final int H0 = 9, H1 = 18;
    /** Local x of the front door within a street block. */
    private static final int DOOR_X = 13;
    /** Local offsets of the windows along each wall. */
    private static final int[] WINDOWS = { 12, 15 };

    /** How far to scan up or down for ground from the player's height. */
    private static final int[] DY = { 0, 1, -1, 2, -2, 3, -3 };

    /** Ticks unwatched before he moves on from each stage. */
    private static final int[] UNSEEN = { 40, 40, 40, 50, 60 };
    /** Ticks he must hold a position before he moves again. */
    private static final int[] DWELL = { 160, 120, 120, 90, 70 };

    /**
     * The value of stateTicks during GREET on which reach is tested; it is below GREET_LEN (72),
     * so the test happens before the greeting ends.
     */
    private static final int SHAKE_AT = 34;
    private static final int GREET_LEN = 72;
    /**
     * CATCH limits both the horizontal and the vertical gap for a catch; REACH is the 3D distance
     * allowed when the hand lands.
     */
    private static final double CATCH = 2.0, REACH = 2.7;
    /**
     * That is 6000 ticks in a row unwatched, or a lifetime of 24000 ticks, after which he is
     * removed (the lifetime case also needs 200 unwatched ticks).
     */
    private static final int MAX_UNSEEN = 20 * 300, MAX_LIFE = 20 * 1200;

    /** Ticks in a row he has been watched. */
    private int seenTicks;
    /** Ticks in a row unwatched. */
    private int unseenTicks;
    /**
     * cooldown blocks new greetings and is set to 80 after each one; nextSound counts down in
     * ambience(); nextTilt keeps tilts at least 80 ticks apart.
     */
    private int cooldown, nextSound = 120, nextTilt;
    /** Ticks the player has been far away. */
    private int farTicks;
    /**
     * seenThisStage is cleared by place(); noted is saved, so the window note is written only once
     * per entity.
     */
    private boolean seenThisStage, noted;
    /** The yaw he is stood at, held frozen while he watches. */
    private float holdYaw;

    public NeighbourEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_274367_(0.6F);
    }

    /**
     * Starts from the pathfinder mob defaults and overrides four attribute values for this type.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // STILL starts false and is changed only on the server, in watch() and startGreet();
        // mainAnimation reads it.
        f_19804_.m_135372_(STILL, false);
    }

    @Override
    protected void m_8099_() {
        // Floating is his only goal; all of his movement is teleporting through move(), and
        // navigation is stopped every tick.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected String animPrefix() {
        return "neighbour";
    }

    @Override
    protected String[] actions() {
        return ACTIONS;
    }

    @Override
    protected float maxBodyTurn() {
        return 40f;
    }

    @Override
    protected double renderReach() {
        return 80.0;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        // GREET, CLOSE and WINDOW are checked before STILL, so the hold pose can only show in
        // DOOR, LAWN or PAVE, the same stages for which watch() sets STILL.
        int s = actorState();
        if (s == GREET) return hold("greet");
        if (s == CLOSE) return loop("offer");
        if (s == WINDOW) return loop("window");
        if (f_19804_.m_135370_(STILL)) return loop("hold");
        return s == LAWN ? loop("water") : loop("wave");
    }

    // --- Spawning ----------------------------------------------------------

    public static int wanted() { return 1; }

    /** One per player: at a window, else at a door. */
    public static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Spectators never get a neighbour.
        if (player.m_5833_()) return false;
        // Stops if a neighbour owned by this player already exists within 128 blocks of the
        // player's box.
        if (!level.m_6443_(NeighbourEntity.class, player.m_20191_().m_82400_(128),
                n -> player.m_20148_().equals(n.ownerId())).isEmpty()) return false;

        // A window 16 to 40 blocks away is tried first, then a doorstep 16 to 32 blocks away.
        Spot spot = windowSpot(level, player, random, 16, 40);
        if (spot == null) spot = doorSpot(level, player, random, 16, 32);
        if (spot == null) return false;

        NeighbourEntity n = ModEntities.NEIGHBOUR.get().m_20615_(level);
        if (n == null) return false;
        n.place(spot);
        n.setOwner(player);
        // Spawn setup uses the difficulty at the chosen spot rather than at the player.
        n.m_6518_(level, level.m_6436_(BlockPos.m_274446_(spot.at)),
                MobSpawnType.EVENT, null, null);
        level.m_7967_(n);
        // The door is opened only after the entity has been added, and only for a doorstep spot.
        if (spot.door != null) n.openDoor(level, spot.door);
        return true;
    }

    /**
     * Puts him at the spot and starts the stage over: his yaw is fixed to the spot's yaw, velocity
     * is cleared, and the watch counters and the STILL flag are reset.
     */
    private void place(Spot spot) {
        m_7678_(spot.at.f_82479_, spot.at.f_82480_, spot.at.f_82481_, spot.yaw, 0f);
        lockYaw(spot.yaw);
        holdYaw = spot.yaw;
        m_20256_(Vec3.f_82478_);
        setActorState(spot.stage);
        seenTicks = 0;
        unseenTicks = 0;
        // Without this reset, a sighting at an earlier stage would let the WINDOW stage skip its
        // lingering check.
        seenThisStage = false;
        f_19804_.m_135381_(STILL, false);
    }

    // --- Behaviour ---------------------------------------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Navigation is stopped and horizontal velocity dropped each tick, so he can fall but
        // never drift.
        m_21573_().m_26573_();
        m_20256_(m_20184_().m_82542_(0, 1, 0));

        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        // If the owner is gone, dead or in another level, he is removed once he is more than 5
        // ticks old.
        if (player == null || player.m_213877_() || player.m_9236_() != level) {
            if (f_19797_ > 5) m_146870_();
            return;
        }
        double d = m_20270_(player);
        SetGenerator set = Sets.generator(level);
        // He is removed when more than 96 blocks from the owner, below the set's fall limit,
        // unwatched for over 6000 ticks, or past his lifetime while unwatched for over 200 ticks.
        if (d > 96 || (set != null && m_20186_() < set.layout.fallLimit())
                || unseenTicks > MAX_UNSEEN || (f_19797_ > MAX_LIFE && unseenTicks > 200)) {
            m_146870_();
            return;
        }

        if (cooldown > 0) cooldown--;
        if (nextTilt > 0) nextTilt--;

        int s = actorState();
        // While greeting, watch and advance are skipped, so the counters stay frozen until he is
        // back at CLOSE.
        if (s == GREET) {
            greeting(level, player);
            return;
        }
        lockYaw(holdYaw);
        // watch runs on even ticks only, which is why it steps its counters by 2.
        if (f_19797_ % 2 == 0) watch(level, player, d);

        // fair is false for these players; it only stops the handshake step from CLOSE in
        // advance(), not the catch test below.
        boolean spectating = player.m_7500_() || player.m_5833_();
        // A catch needs no cooldown, a 3D gap under 2.6, horizontal and vertical gaps under 2, and
        // sight within 3; it works in any stage, the window included.
        if (cooldown <= 0 && d < 2.6 && horizontal(m_20182_(), player.m_20182_()) < CATCH
                && Math.abs(player.m_20186_() - m_20186_()) < CATCH && canSeePlayer(player, 3)) {
            startGreet(level, player);
            return;
        }

        ambience(level, player, d, s);
        // advance runs every 10 ticks, which is why farTicks steps by 10.
        if (f_19797_ % 10 == 0) advance(level, player, d, s, !spectating);
    }

    private void watch(ServerLevel level, ServerPlayer player, double d) {
        // The cone has cos 0.5, about 60 degrees either side of the look direction, and a range of
        // 72 blocks.
        boolean seen = !player.m_5833_() && watched(level, player, m_20182_(), 0.5, 72);
        if (seen) {
            seenTicks += 2;
            unseenTicks = 0;
            seenThisStage = true;
            // The note is written after more than 40 watched ticks in a row, which means 21
            // sightings, in any stage.
            if (!noted && seenTicks > 40) {
                noted = true;
                Notes.writeQuietly(player, LedgerData.of(player),
                        "A neighbour waved at subject from a window. Every house on the street is"
                        + " the same house.");
            }
        } else {
            unseenTicks += 2;
            seenTicks = 0;
        }
        int s = actorState();
        // Watched up close, away from the window, he stands still.
        boolean still = seen && d < 16 && (s == DOOR || s == LAWN || s == PAVE);
        // The synced flag is written only when it changes, so no update goes out each call.
        if (f_19804_.m_135370_(STILL) != still) f_19804_.m_135381_(STILL, still);
        // Unwatched and away from the window, he turns to face the player.
        if (!seen && s != WINDOW) {
            float want = yawTo(m_20182_(), player.m_20182_());
            // A 4-degree dead band: with holdYaw 10 and want 12 the wrapped difference is 2, so he
            // does not turn.
            if (Math.abs(Mth.m_14177_(want - holdYaw)) > 4f) {
                holdYaw = want;
                lockYaw(want);
            }
        }
    }

    private void advance(ServerLevel level, ServerPlayer player, double d, int s, boolean fair) {
        // This keeps GREET out and keeps s a valid index into UNSEEN and DWELL, which have five
        // entries each for stages 0 to 4.
        if (s > CLOSE) return;
        // farTicks grows by 10 per call while the player is over 44 blocks away and resets
        // otherwise; more than 100 takes 11 calls in a row.
        farTicks = d > 44 ? farTicks + 10 : 0;
        // Both gates must pass; at DOOR, for example, that means 40 ticks unwatched and 120 ticks
        // in the stage.
        if (unseenTicks < UNSEEN[s] || stateTicks < DWELL[s]) return;
        RandomSource random = f_19796_;

        // The player has been far off for a while: back to a window near them.
        if (farTicks > 20 * 5 && s != WINDOW) {
            // It returns even if no window is found, so he stays where he is until the next call.
            Spot door = windowSpot(level, player, random, 16, 40);
            if (door != null) move(level, player, door);
            return;
        }

        Spot next = null;
        switch (s) {
            case WINDOW -> {
                // Unless he was seen or the player is near, he lingers at the window.
                boolean near = d < 26;
                // The limit is 900 ticks; seeing him, or a player within 26 blocks, ends the wait
                // early.
                if (!seenThisStage && !near && stateTicks < 20 * 45) return;
                // A doorstep, else a lawn.
                next = doorSpot(level, player, random, 8, 24);
                if (next == null) next = lawnSpot(level, player, random, 7, 16);
            }
            case DOOR -> {
                next = lawnSpot(level, player, random, 6, 15);
                if (next == null) next = behindSpot(level, player, random, 8, 12, PAVE, true);
            }
            case LAWN -> next = behindSpot(level, player, random, 8, 12, PAVE, true);
            // Beyond 16 blocks he takes another pavement spot 8 to 12 blocks away; within 16 he
            // moves to CLOSE, 3.6 to 5 blocks behind.
            case PAVE -> next = d > 16
                    ? behindSpot(level, player, random, 8, 12, PAVE, true)
                    : behindSpot(level, player, random, 3.6, 5, CLOSE, false);
            case CLOSE -> {
                // More than 7 blocks away, he repositions at CLOSE range.
                if (d > 7) {
                    next = behindSpot(level, player, random, 3.6, 5, CLOSE, false);
                    break;
                }
                // Close enough: step in for the handshake.
                if (!fair || cooldown > 0) break;
                // The greeting spot is 1.4 to 1.8 blocks behind, in a narrower cone; it returns
                // even when none is found, so nothing else moves him this call.
                Spot at = behindSpot(level, player, random, 1.4, 1.8, GREET, false);
                if (at != null) {
                    move(level, player, at);
                    startGreet(level, player);
                }
                return;
            }
            default -> { }
        }
        if (next != null) move(level, player, next);
    }

    /**
     * Teleports him, opens the spot's door if there is one, and plays a sound for the new stage;
     * LAWN and GREET moves are silent.
     */
    private void move(ServerLevel level, ServerPlayer player, Spot spot) {
        place(spot);
        if (spot.door != null) openDoor(level, spot.door);
        if (spot.stage == PAVE || spot.stage == CLOSE) {
            // A step sound at the spot, louder for CLOSE (0.9 against 0.7), with the pitch between
            // 0.95 and 1.05.
            level.m_6263_(null, spot.at.f_82479_, spot.at.f_82480_, spot.at.f_82481_,
                    ModSounds.get("neighbour.step"), SoundSource.HOSTILE,
                    spot.stage == CLOSE ? 0.9f : 0.7f, 0.95f + f_19796_.m_188501_() * 0.1f);
        } else if (spot.stage == DOOR || spot.stage == WINDOW) {
            level.m_6263_(null, spot.at.f_82479_, spot.at.f_82480_ + 1.6, spot.at.f_82481_,
                    ModSounds.get("neighbour.whistle"), SoundSource.HOSTILE, 1.1f, 1f);
        }
        if (spot.stage == CLOSE) {
            // This note is written on every move into CLOSE, not just the first.
            Notes.writeQuietly(player, LedgerData.of(player),
                    "The neighbour was behind subject on the pavement. He had his hand out.");
        }
    }

    /**
     * Opens the door at pos only when that block is a door and is currently closed; otherwise it
     * does nothing.
     */
    private void openDoor(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock door && !state.m_61143_(DoorBlock.f_52727_)) {
            door.m_153165_(null, level, state, pos, true);
        }
    }

    /** Spray while watering, a whistle from the window, a drip up close. */
    private void ambience(ServerLevel level, ServerPlayer player, double d, int s) {
        // Spray only happens on every fourth tick, with the owner within 40 blocks.
        if (s == LAWN && d < 40 && f_19797_ % 4 == 0) {
            // Spray ahead of him and off to one side.
            float yaw = holdYaw * 0.017453292F;
            // Minecraft's forward vector for the yaw; with yaw 0 it is (0, 1), so the spray lands
            // 0.5 to the side in x and 1.4 ahead in z.
            double x = -Mth.m_14031_(yaw), z = Mth.m_14089_(yaw);
            double rx = m_20185_() + x * 1.4 + z * 0.5, rz = m_20189_() + z * 1.4 - x * 0.5;
            level.m_8767_(ParticleTypes.f_123769_, rx, m_20186_() + 0.1, rz, 3, 0.25, 0.02, 0.25, 0.05);
        }
        // The countdown runs every tick in every stage except GREET, which returns before reaching
        // here.
        if (--nextSound > 0) return;
        // The next sound comes 200 to 399 ticks later; the drip below shortens this to 60 to 119.
        nextSound = 200 + f_19796_.m_188503_(200);
        if (s == WINDOW && d < 40) {
            level.m_6263_(null, m_20185_(), m_20186_() + 1.6, m_20189_(),
                    ModSounds.get("neighbour.whistle"), SoundSource.HOSTILE, 0.9f, 0.97f + f_19796_.m_188501_() * 0.06f);
        } else if (s >= PAVE && d < 10) {
            level.m_6263_(null, m_20185_(), m_20186_() + 0.6, m_20189_(),
                    ModSounds.get("neighbour.drip"), SoundSource.HOSTILE, 0.6f, 0.9f + f_19796_.m_188501_() * 0.2f);
            nextSound = 60 + f_19796_.m_188503_(60);
        }
    }

    // --- The greeting ------------------------------------------------------

    private void startGreet(ServerLevel level, ServerPlayer player) {
        // Called by both the catch test and the step in from CLOSE; it turns him to the player,
        // clears STILL and enters GREET.
        float facing = yawTo(m_20182_(), player.m_20182_());
        holdYaw = facing;
        lockYaw(facing);
        f_19804_.m_135381_(STILL, false);
        setActorState(GREET);
    }

    /** Faces the player; at SHAKE_AT the handshake lands if they are in reach. */
    private void greeting(ServerLevel level, ServerPlayer player) {
        faceTowards(player.m_20182_(), 5);
        // holdYaw takes his current yaw, so lockYaw keeps the same heading once the greeting ends.
        holdYaw = m_146908_();
        f_20885_ = f_20883_;
        // Reach is tested on this one tick only; a player who has stepped away by then is spared.
        if (stateTicks == SHAKE_AT) {
            boolean fair = !player.m_7500_() && !player.m_5833_();
            // A hit needs 3D distance under 2.7, a vertical gap under 2 and sight within 3.7.
            if (fair && player.m_6084_() && m_20270_(player) < REACH
                    && Math.abs(player.m_20186_() - m_20186_()) < CATCH && canSeePlayer(player, 3.7)) {
                PlayerLedger ledger = LedgerData.of(player);
                Notes.writeQuietly(player, ledger,
                        "Subject shook hands with the neighbour. He did not let go.");
                UsDamage.hurt(player, UsDamage.WELCOMED, 3, this);
                // The jumpscare runs only if the player survived the damage.
                if (player.m_6084_()) Jumpscare.caught(player, this);
                // He stays in GREET; later ticks pass GREET_LEN and drop him back to CLOSE.
                return;
            }
        }
        if (stateTicks >= GREET_LEN) {
            // The 80-tick cooldown stops an immediate catch or another handshake step.
            cooldown = 20 * 4;
            setActorState(CLOSE);
        }
    }

    // --- The set -----------------------------------------------------------

    private record Spot(Vec3 at, float yaw, int stage, @Nullable BlockPos door) {
        @Nullable
        public BlockPos door() { return door; }
    }

    /** The street block size, or 0 outside a suburb set. */
    private static int street(ServerLevel level) {
        SetGenerator set = Sets.generator(level);
        if (set == null || !"suburb".equals(set.spec.archetype())) return 0;
        return Math.max(22, set.spec.i("block", 24));
    }

    /** A spot inside a house behind a window that faces the player. */
    @Nullable
    private static Spot windowSpot(ServerLevel level, ServerPlayer player, RandomSource random,
            double minDist, double maxDist) {
        int b = street(level);
        // Outside a suburb set, a free spot around the player is used, still tagged WINDOW.
        if (b == 0) return behindSpot(level, player, random, minDist, maxDist, WINDOW, false);
        Vec3 pos = player.m_20182_();
        Vec3 look = flatLook(player);
        Spot best = null;
        double bestScore = -1e9;
        // All set-based spots use this fixed standing height.
        int y = 65;
        // This covers the grid cells overlapped by a square of half-width maxDist; at x 100 with
        // maxDist 40 and b 24, that is cells 2 to 5.
        for (int bx = Math.floorDiv(Mth.m_14107_(pos.f_82479_ - maxDist), b);
                bx <= Math.floorDiv(Mth.m_14107_(pos.f_82479_ + maxDist), b); bx++) {
            for (int bz = Math.floorDiv(Mth.m_14107_(pos.f_82481_ - maxDist), b);
                    bz <= Math.floorDiv(Mth.m_14107_(pos.f_82481_ + maxDist), b); bz++) {
                int x0 = bx * b, z0 = bz * b;
                for (Direction out : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
                    boolean alongX = out == Direction.NORTH || out == Direction.SOUTH;
                    for (int u : WINDOWS) {
                        // The window block is at along-wall offset u and on wall H0 or H1; stand
                        // is one block inside the house, and at is nudged 0.14 toward the glass.
                        int gx = alongX ? x0 + u : x0 + (out == Direction.WEST ? H0 : H1);
                        int gz = alongX ? z0 + (out == Direction.NORTH ? H0 : H1) : z0 + u;
                        BlockPos stand = new BlockPos(gx - out.m_122429_(), y, gz - out.m_122431_());
                        Vec3 at = Vec3.m_82539_(stand).m_82520_(out.m_122429_() * 0.14, 0, out.m_122431_() * 0.14);
                        double d = horizontal(at, pos);
                        if (d < minDist || d > maxDist) continue;
                        // Cosine between the wall's outward normal and the direction to the
                        // player; under 0.35 means the window faces away from them.
                        double facingOut = ((pos.f_82479_ - at.f_82479_) * out.m_122429_()
                                + (pos.f_82481_ - at.f_82481_) * out.m_122431_()) / d;
                        if (facingOut < 0.35) continue;
                        // The chunk must be loaded, the block above the standing spot must be
                        // glass in the wall, and the spot must be standable.
                        if (!level.m_46749_(stand) || !glassy(level.m_8055_(new BlockPos(gx, y + 1, gz)))
                                || !Transfer.standable(level, stand)) continue;
                        // Projects the spot onto the player's flat look; 1 is dead ahead, -1
                        // behind.
                        double ahead = ((at.f_82479_ - pos.f_82479_) * look.f_82479_
                                + (at.f_82481_ - pos.f_82481_) * look.f_82481_) / d;
                        // This favours spots ahead, facing out, and near 26 blocks; ahead 1,
                        // facing 1 at d 26 scores 1.3 plus up to 0.7 of noise.
                        double score = ahead * 0.8 + facingOut * 0.5 - Math.abs(d - 26) / 24 + random.m_188500_() * 0.7;
                        if (score <= bestScore) continue;
                        // Only candidates that would win get the costly sight test.
                        if (watched(level, player, at, 0.3, 96)) continue;
                        bestScore = score;
                        // He faces out through the window along the wall's normal.
                        best = new Spot(at, out.m_122435_(), WINDOW, null);
                    }
                }
            }
        }
        return best;
    }

    /** A spot in a front doorway, preferably off to the player's side. */
    @Nullable
    private static Spot doorSpot(ServerLevel level, ServerPlayer player, RandomSource random,
            double minDist, double maxDist) {
        int b = street(level);
        if (b == 0) return behindSpot(level, player, random, minDist, maxDist, DOOR, false);
        Vec3 pos = player.m_20182_();
        Vec3 look = flatLook(player);
        Spot best = null;
        double bestScore = -1e9;
        int y = 65;
        for (int bx = Math.floorDiv(Mth.m_14107_(pos.f_82479_ - maxDist), b);
                bx <= Math.floorDiv(Mth.m_14107_(pos.f_82479_ + maxDist), b); bx++) {
            for (int bz = Math.floorDiv(Mth.m_14107_(pos.f_82481_ - maxDist), b);
                    bz <= Math.floorDiv(Mth.m_14107_(pos.f_82481_ + maxDist), b); bz++) {
                // The door is at local x 13, z 9, on the H0 wall; he stands on the block north of
                // it, moved 0.2 back toward the door.
                BlockPos door = new BlockPos(bx * b + DOOR_X, y, bz * b + DOOR_X - 4);
                BlockPos stand = door.m_122012_();
                Vec3 at = Vec3.m_82539_(stand).m_82520_(0, 0, 0.2);
                double d = horizontal(at, pos);
                if (d < minDist || d > maxDist) continue;
                if (!level.m_46749_(door)) continue;
                BlockState ds = level.m_8055_(door);
                // Only the lower half of a door counts, so a door found here is opened at its
                // base.
                if (!(ds.m_60734_() instanceof DoorBlock)
                        || ds.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                        || !Transfer.standable(level, stand)) continue;
                double ahead = ((at.f_82479_ - pos.f_82479_) * look.f_82479_
                        + (at.f_82481_ - pos.f_82481_) * look.f_82481_) / d;
                // This favours doorways off to the player's side and near 14 blocks; ahead 0 at d
                // 14 scores just its noise, up to 0.5.
                double score = -Math.abs(ahead) * 0.8 - Math.abs(d - 14) / 10 + random.m_188500_() * 0.5;
                if (score <= bestScore) continue;
                if (watched(level, player, at, 0.3, 96)) continue;
                bestScore = score;
                // He faces the player rather than the street.
                best = new Spot(at, yawTo(at, pos), DOOR, door);
            }
        }
        return best;
    }

    /** A patch of lawn near the player, out of their sight. */
    @Nullable
    private static Spot lawnSpot(ServerLevel level, ServerPlayer player, RandomSource random,
            double minDist, double maxDist) {
        int b = street(level);
        if (b == 0) return behindSpot(level, player, random, minDist, maxDist, LAWN, false);
        SetGenerator set = Sets.generator(level);
        // The ground block comes from the set spec, defaulting to grass; plain grass is accepted
        // as well below.
        BlockState grass = set == null ? Blocks.f_50440_.m_49966_()
                : set.spec.block("ground", Blocks.f_50440_.m_49966_());
        Vec3 pos = player.m_20182_();
        int y = 65;
        // 48 random tries in a ring, and the first valid unseen spot wins, with no scoring.
        for (int i = 0; i < 48; i++) {
            double ang = random.m_188500_() * Math.PI * 2;
            double d = minDist + random.m_188500_() * (maxDist - minDist);
            int gx = Mth.m_14107_(pos.f_82479_ + Math.cos(ang) * d);
            int gz = Mth.m_14107_(pos.f_82481_ + Math.sin(ang) * d);
            // Inside the plot, clear of the road and the far edges.
            int cx = Math.floorMod(gx, b), cz = Math.floorMod(gz, b);
            // Skips the road strip (local x up to 5, z up to 6) and the last row and column of the
            // block.
            if (cx <= ROAD || cz <= ROAD + 1
                    || cx >= b - 1 || cz >= b - 1) continue;
            if (cx >= 8 && cx <= 19 && cz >= 8 && cz <= 19) continue; // inside the house
            if (cx == DOOR_X && cz < H0) continue; // the path to the front door
            BlockPos stand = new BlockPos(gx, y, gz);
            if (!level.m_46749_(stand) || !Transfer.standable(level, stand)) continue;
            BlockState below = level.m_8055_(stand.m_7495_());
            // Only a spot on lawn ground qualifies.
            if (!below.m_60713_(grass.m_60734_()) && !below.m_60713_(Blocks.f_50440_)) continue;
            Vec3 at = Vec3.m_82539_(stand);
            if (watched(level, player, at, 0.3, 96)) continue;
            return new Spot(at, yawTo(at, pos), LAWN, null);
        }
        return null;
    }

    /** A spot around or behind the player, out of their sight; with preferVerge, one at a block's edge wins. */
    @Nullable
    private static Spot behindSpot(ServerLevel level, ServerPlayer player, RandomSource random,
            double minDist, double maxDist, int stage, boolean preferVerge) {
        int b = street(level);
        Vec3 pos = player.m_20182_();
        Vec3 look = flatLook(player);
        // The angle pointing straight behind the player, in the same convention as the cos/sin
        // offsets below.
        double back = Math.atan2(-look.f_82481_, -look.f_82479_);
        // Early stages may be anywhere around the player; later ones keep behind them.
        double spread = switch (stage) {
            case WINDOW, DOOR, LAWN -> Math.PI * 2;
            case GREET -> 1.6;
            // Spreads are full width: 2.2 radians is about 63 degrees either side of straight
            // behind, and 1.6 is about 46.
            default -> 2.2;
        };
        Spot verge = null;
        // 28 random tries; the ground search starts at the player's feet height.
        for (int i = 0; i < 28; i++) {
            double ang = back + (random.m_188500_() - 0.5) * spread;
            double d = minDist + random.m_188500_() * (maxDist - minDist);
            BlockPos found = ground(level, Mth.m_14107_(pos.f_82479_ + Math.cos(ang) * d),
                    Mth.m_14107_(pos.f_82480_), Mth.m_14107_(pos.f_82481_ + Math.sin(ang) * d));
            if (found == null) continue;
            Vec3 at = Vec3.m_82539_(found);
            double dd = horizontal(at, pos);
            // Rejects spots where the ground search drifted out of the distance band or more than
            // 2.5 blocks vertically.
            if (dd < minDist - 0.3 || dd > maxDist + 0.6 || Math.abs(at.f_82480_ - pos.f_82480_) > 2.5) continue;
            // The greeting spot uses a wider cone (cos 0.15), so it must be further out of view.
            if (watched(level, player, at, stage == GREET ? 0.15 : 0.3, 96)) continue;
            // From PAVE on, there must be a clear line at body height between the player and the
            // spot.
            if (stage >= PAVE && !reachable(level, player, at)) continue;
            Spot spot = new Spot(at, yawTo(at, pos), stage, null);
            if (!preferVerge || b == 0) return spot;
            int cx = Math.floorMod(found.m_123341_(), b), cz = Math.floorMod(found.m_123343_(), b);
            // A verge has both local coordinates at least 5 and one of them on the road edge or
            // the last row; with b 24, local (5, 10) and (23, 12) both count.
            if (cx >= 5 && cz >= 5 && (cx == ROAD || cz == ROAD || cx == b - 1 || cz == b - 1)) return spot;
            // Only the first non-verge spot is kept in reserve.
            if (verge == null) verge = spot;
        }
        // No spot at a block's edge: take the first one found.
        return verge;
    }

    @Nullable
    private static BlockPos ground(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Tries the player's height first, then the nearest offsets up to 3 above or below.
        for (int dy : DY) {
            m.m_122178_(x, y + dy, z);
            // Returns an immutable copy, since m is reused for each offset.
            if (Transfer.standable(level, m)) return m.m_7949_();
        }
        return null;
    }

    private static boolean reachable(ServerLevel level, ServerPlayer player, Vec3 at) {
        // Both ends are raised 1 block; a MISS on the collision shapes means the path is clear.
        Vec3 from = player.m_20182_().m_82520_(0, 1, 0), to = at.m_82520_(0, 1, 0);
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * True when the player, not in spectator mode, is within range of the body point and has the
     * head or body point inside the cone given by cos, with only glass in between.
     */
    private static boolean watched(ServerLevel level, ServerPlayer player, Vec3 feet, double cos, double range) {
        if (player.m_5833_()) return false;
        Vec3 eye = player.m_146892_(), look = player.m_20252_(1);
        Vec3 head = feet.m_82520_(0, 1.9, 0);
        Vec3 mid = feet.m_82520_(0, 1.0, 0);
        // Range is measured to the body point, 1 block above the feet.
        if (eye.m_82557_(mid) > range * range) return false;
        // Head or body inside the view cone, with nothing but glass in between.
        return (look.m_82526_(head.m_82546_(eye).m_82541_()) >= cos
                        && clearThroughGlass(level, player, eye, head))
                || (look.m_82526_(mid.m_82546_(eye).m_82541_()) >= cos
                        && clearThroughGlass(level, player, eye, mid));
    }

    /** Is nothing solid in the way? Glass and bars do not count as in the way. */
    private static boolean clearThroughGlass(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to) {
        Vec3 start = from;
        Vec3 dir = to.m_82546_(from).m_82541_();
        // At most six panes are passed through; running out of tries counts as blocked.
        for (int i = 0; i < 6; i++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(start, to,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.MISS) return true;
            BlockPos pos = hit.m_82425_();
            // Any block hit that is not glass ends the view.
            if (!glassy(level.m_8055_(pos))) return false;
            // Step out of the pane before looking again.
            Vec3 out = hit.m_82450_();
            // Steps along the ray in 0.1 increments, up to 2 blocks, until it leaves the pane's
            // block.
            for (int k = 0; k < 20 && BlockPos.m_274446_(out).equals(pos); k++) out = out.m_82549_(dir.m_82490_(0.1));
            // Having stepped past the target means nothing else lies in the way.
            if (out.m_82557_(from) >= to.m_82557_(from)) return true;
            start = out;
        }
        return false;
    }

    /**
     * Glass, glass panes, and anything built on the iron bars block class count as see-through.
     */
    private static boolean glassy(BlockState s) {
        return s.m_204336_(Tags.Blocks.GLASS) || s.m_204336_(Tags.Blocks.GLASS_PANES)
                || s.m_60734_() instanceof IronBarsBlock;
    }

    private static Vec3 flatLook(ServerPlayer player) {
        // The look vector without its vertical part; when the player looks straight up or down,
        // the yaw direction is used instead.
        Vec3 v = player.m_20252_(1).m_82542_(1, 0, 1);
        if (v.m_82556_() < 0.0001) v = Vec3.m_82498_(0f, player.m_146908_());
        return v.m_82541_();
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        // Yaw in Minecraft's convention: a target due +z gives atan2 90 degrees, minus 90, so yaw
        // 0.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * 57.295776F) - 90f;
    }

    // --- Persistence and melee --------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only these two fields are saved here; the watch counters and timers start from zero
        // after a load.
        tag.m_128350_("HoldYaw", holdYaw);
        tag.m_128379_("Noted", noted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without a saved value, the current yaw is used.
        holdYaw = tag.m_128441_("HoldYaw") ? tag.m_128457_("HoldYaw") : m_146908_();
        noted = tag.m_128471_("Noted");
        // A greeting does not survive a reload.
        if (actorState() == GREET) setActorState(CLOSE);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage of the tagged types goes through the normal hurt; all other damage is refused.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return super.m_6469_(source, amount);
        // A player's blow does no harm; he only tilts his head.
        if (source.m_7639_() instanceof Player && nextTilt <= 0 && actorState() != GREET) {
            nextTilt = 80;
            action("tilt");
        }
        return false;
    }

}
