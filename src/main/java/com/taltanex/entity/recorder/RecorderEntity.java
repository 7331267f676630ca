/*
 * Runs a small flock of birds tied to one player's refuge. schedule, called periodically, places
 * birds on random perches 12 to 32 blocks from the refuge. Each bird's m_8024_ then picks one of
 * five state values from the owner's distance, and mainAnimation turns that state into a clip.
 * replayNear either plays a recorded door sound at the refuge or has one owned bird replay a voice
 * or recorded sound, using what Recordings has stored for that player. After a replay it sets
 * REPLAY, which holds the bird still for 40 ticks.
 */
package com.taltanex.entity.recorder;

import com.taltanex.compat.voice.VoiceEcho;
import com.taltanex.core.ModEntities;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerEvents;
import com.taltanex.ledger.PlayerLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * RECORDER: a small flock of birds that perch around the subject's refuge and
 * watch. Getting too close makes them take off. Sometimes one replays a sound
 * it heard near the subject.
 */
public class RecorderEntity extends UsActor {

    /**
     * These state values go in through setActorState and come back from actorState(); m_8024_
     * moves between them and mainAnimation maps each one to a clip.
     */
    public static final int PERCH = 0;
    public static final int STARE = 1;
    public static final int WALK = 2;   // move away along the ground
    public static final int FLEE = 3;   // took off
    public static final int REPLAY = 4;

    /**
     * This is the only action clip, fired once by m_8024_ when the bird enters FLEE.
     */
    private static final String[] ACTIONS = {"takeoff"};

    /**
     * Only schedule sets this, to the centre of the refuge; for a bird spawned any other way it
     * stays null and PERCH leaves its heading alone.
     */
    @Nullable private Vec3 facing; // the refuge, faced while perched
    /**
     * This counts down once per m_8024_ call whatever the state, so at 20 ticks per second every
     * bird is removed within an hour.
     */
    private int life = 72000;

    public RecorderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override protected void m_8099_() { /* no AI goals; behaviour lives in m_8024_ */ }

    @Override protected String animPrefix() { return "recorder"; }
    @Override protected String[] actions() { return ACTIONS; }
    @Override protected float maxBodyTurn() { return 3f; }
    @Override protected int headLagTicks() { return 0; } // head and body turn together

    @Override protected double strideBlocksPerSecond() { return 1.6; }

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case STARE -> loop("stare");
            case WALK -> {
                // Walk clip speed follows the actual movement.
                state.getController().setAnimationSpeed(gaitSpeed());
                // A WALK bird that has stopped moving shows the perch idle clip instead of walking
                // in place.
                yield movingHorizontally() ? loop("walk") : loop("perch_idle");
            }
            case FLEE -> loop("fly");
            case REPLAY -> loop("replay");
            default -> loop("perch_idle");
        };
    }

    @Override
    public boolean m_142535_(float fall, float mult, DamageSource src) {
        return false; // no fall damage
    }

    // ── lifecycle ────────────────────────────────────────────────────────────

    /** Spawns the flock on perches around the refuge while the subject is away. */
    public static void schedule(ServerPlayer player, PlayerLedger ledger, int act) {
        // This runs only when a refuge is recorded, and only on one tick in every 200 of the
        // player's tick count.
        if (ledger.refuge == null || player.f_19797_ % 200 != 0) return;
        ServerLevel level = player.m_284548_();

        // Only birds owned by this player and within 64 blocks of the refuge count; three or more
        // means the flock is already in place.
        List<RecorderEntity> mine = level.m_6443_(RecorderEntity.class,
                new AABB(ledger.refuge).m_82400_(64),
                r -> player.m_20148_().equals(r.ownerId()));
        if (mine.size() >= 3) return;
        // The distances are squared, so 400 means within 20 blocks.
        if (player.m_20183_().m_123331_(ledger.refuge) < 400) return; // subject is at the refuge

        // The flock aims for 3 to 6 birds in total. For example, one existing bird and a roll of 2
        // gives 3 + 2 - 1 = 4 attempts. A failed perch search, a failed entity creation or a bird
        // the player could see is skipped, not retried.
        int want = 3 + player.m_217043_().m_188503_(4) - mine.size();
        for (int i = 0; i < want; i++) {
            BlockPos spot = perch(level, ledger.refuge, player);
            if (spot == null) continue;
            RecorderEntity bird = ModEntities.RECORDER.get().m_20615_(level);
            if (bird == null) continue;
            bird.setOwner(player);
            bird.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0, 0);
            bird.facing = Vec3.m_82512_(ledger.refuge);
            bird.faceTowards(bird.facing, 360);
            // The bird is placed and turned first so the sight test sees it in its final pose; if
            // the player could see it, it is never added to the level.
            if (!bird.seenBy(player, 96, 0.5)) { // never spawn in view of the subject
                bird.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
                level.m_7967_(bird);
            }
        }
    }

    @Nullable
    private static BlockPos perch(ServerLevel level, BlockPos refuge, ServerPlayer player) {
        // This makes up to 20 random tries, each at a random angle and a radius from 12 to 32
        // blocks, using the player's random source; it returns null if every try fails.
        for (int tries = 0; tries < 20; tries++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            double dist = 12 + player.m_217043_().m_188500_() * 20;
            int x = Mth.m_14107_(refuge.m_123341_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(refuge.m_123343_() + Math.sin(angle) * dist);
            if (!level.m_46805_(new BlockPos(x, 0, z))) continue;
            // The top of the motion-blocking heightmap is the spot just above the surface, and the
            // block below it decides whether the spot is accepted.
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            if (!level.m_46749_(top)) continue;
            BlockState below = level.m_8055_(top.m_7495_());
            if (below.m_204336_(BlockTags.f_13035_)
                    || below.m_204336_(BlockTags.f_13106_)
                    || below.m_280296_()) return top;
        }
        return null;
    }

    // ── the replay beat ──────────────────────────────────────────────────────

    /**
     * Replays a sound the subject's surroundings made, either at the refuge's
     * door or from a nearby flock member. Returns true if a replay fired.
     */
    public static boolean replayNear(ServerPlayer player, PlayerLedger ledger) {
        ServerLevel level = player.m_284548_();
        // The door branch runs only from act 3 onward, with the player 16 to 48 blocks from the
        // refuge (squared 256 and 2304). Without a recorded door sound or a door near the refuge,
        // control falls through to the flock branch.
        if (ledger.act >= 3 && ledger.refuge != null
                && player.m_20183_().m_123331_(ledger.refuge) > 256
                && player.m_20183_().m_123331_(ledger.refuge) < 2304) {
            // Subject is outside but within earshot: a door sound plays at the refuge.
            var door = Recordings.pick(player, Recordings::isDoorSound);
            BlockPos doorPos = nearestDoor(level, ledger.refuge);
            if (door != null && doorPos != null) {
                Recordings.replay(level, player, door,
                        doorPos.m_123341_() + 0.5, doorPos.m_123342_() + 0.5, doorPos.m_123343_() + 0.5);
                Notes.writeQuietly(player, ledger, "Opened subject's door while subject was outside. Subject heard it.");
                return true;
            }
        }
        // The flock branch picks one owned bird within 48 blocks of the player, uniformly at
        // random.
        List<RecorderEntity> mine = level.m_6443_(RecorderEntity.class,
                player.m_20191_().m_82400_(48), r -> player.m_20148_().equals(r.ownerId()));
        if (mine.isEmpty()) return false;
        RecorderEntity bird = mine.get(player.m_217043_().m_188503_(mine.size()));
        // Half the time, try replaying the subject's own voice first.
        if (player.m_217043_().m_188501_() < 0.5f
                && VoiceEcho.replayUtterance(bird, player)) {
            bird.setActorState(REPLAY);
            return true;
        }
        // Any recorded sound qualifies; if the ring is empty this returns false and the bird's
        // state is left unchanged.
        var sound = Recordings.pick(player, s -> true);
        if (sound == null) return false;
        bird.setActorState(REPLAY);
        // The sound plays 0.3 above the bird's feet, and Recordings.replay also stores this
        // position and the game time in LAST_NOISE for the owner.
        Recordings.replay(level, player, sound, bird.m_20185_(), bird.m_20186_() + 0.3, bird.m_20189_());
        return true;
    }

    @Nullable
    private static BlockPos nearestDoor(ServerLevel level, BlockPos center) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // This scans 21 by 8 by 21 blocks (-10 to 10, -3 to 4, -10 to 10) around the refuge;
        // because the comparison is strict, the first door found at the closest distance wins.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-10, -3, -10), center.m_7918_(10, 4, 10))) {
            if (level.m_8055_(pos).m_60734_() instanceof DoorBlock) {
                double d = pos.m_123331_(center);
                if (d < bestDist) { bestDist = d; best = pos.m_7949_(); }
            }
        }
        return best;
    }

    // ── the stare ────────────────────────────────────────────────────────────

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Lifetime runs out regardless of state or owner.
        if (--life <= 0) { m_146870_(); return; }
        ServerPlayer owner = ownerPlayer();
        // A bird 200 ticks old or younger waits for its owner to come back instead of being
        // removed straight away.
        if (owner == null || owner.m_9236_() != level) {
            if (f_19797_ > 200) m_146870_(); // owner gone or in another dimension
            return;
        }

        double dist = m_20270_(owner);
        int st = actorState();

        // FLEE is checked before distance, so a bird that has taken off never drops back to WALK
        // or STARE, even if the owner follows it.
        if (st == FLEE) {
            // Fly up and away from the owner, then vanish.
            m_20242_(true);
            // Velocity is 0.35 per tick horizontally away from the owner plus 0.18 upward, set
            // again each tick. For example, an owner due west gives (0.35, 0.18, 0).
            Vec3 away = m_20182_().m_82546_(owner.m_20182_())
                    .m_82542_(1, 0, 1).m_82541_().m_82490_(0.35).m_82520_(0, 0.18, 0);
            m_20256_(away);
            faceTowards(m_20182_().m_82549_(away), 20);
            if (stateTicks > 80) m_146870_();
            return;
        }

        // Distance bands: under 3 the bird flees, under 6 it walks, under 24 it stares, otherwise
        // it perches. The first two bands override a replay that is still running.
        if (dist < 3) {
            setActorState(FLEE);
            action("takeoff");
            return;
        }
        if (dist < 6) {
            // Too close: walk away from the owner.
            setActorState(WALK);
            // A new path is set only when the navigation is done, so a retreat in progress is not
            // replanned every tick; the target is 6 blocks further along the horizontal direction
            // away from the owner.
            if (m_21573_().m_26571_()) {
                Vec3 away = m_20182_().m_82546_(owner.m_20182_()).m_82542_(1, 0, 1)
                        .m_82541_().m_82490_(6).m_82549_(m_20182_());
                m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
            }
            return;
        }
        if (st == REPLAY && stateTicks < 40) return; // let the replay play out
        if (dist < 24) {
            setActorState(STARE);
            // This stops any retreat path left from WALK before locking the look and body onto the
            // owner.
            m_21573_().m_26573_();
            m_21563_().m_24960_(owner, 4, 4);
            faceTowards(owner.m_20182_(), 2);
        } else {
            setActorState(PERCH);
            if (facing != null) faceTowards(facing, 2);
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // Only delegates and adds nothing to the inherited drops.
        super.m_7472_(source, looting, recentlyHit);
    }

    // ── recordings ───────────────────────────────────────────────────────────

    /** True when the position is above ground and the block above it sees the sky. */
    public static boolean outdoorsNear(ServerLevel level, BlockPos pos) {
        // Underground positions fail before the sky test, which checks the block one step above
        // pos.
        if (LedgerEvents.underground(level, pos)) return false;
        return level.m_45527_(pos.m_6630_(Direction.UP.m_122430_()));
    }

    /**
     * Returns false even while the bird is in STARE.
     */
    @Override public boolean countsAsWatching() { return false; }
}
