/*
 * Runs a wall-bound hostile actor tied to one owning player inside the owner's rehearsal cell,
 * driven by a four-state machine: IN_WALL, PEEL, HOLD and SINK. Each step of m_8024_ first updates
 * how long the owner has stood still, then branches on the state. Two static maps keyed by owner
 * UUID hold that stillness, so every Infill of the same owner reads and updates the same counters.
 * toWall places the Infill on a free wall spot, picked at random or nearest to a target, and faces
 * it into the room. Player hits either send it back into the wall or count toward breaking a hold.
 */
package com.taltanex.entity.infill;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import com.taltanex.world.Lots;
import com.taltanex.world.RehearsalBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * INFILL. Waits inside the walls of the owner's rehearsal cell, moves along them while the owner stands still, and
 * peels out to hold a player who stays close to it for too long.
 */
public class InfillEntity extends UsActor {

    /**
     * State codes passed to setActorState; SINK has no animation case of its own and shows the
     * in_wall loop.
     */
    public static final int IN_WALL = 0, PEEL = 1, HOLD = 2, SINK = 3;
    /**
     * Countdown for PEEL, set to 30 when a peel starts; -1 until then.
     */
    private int peelIn = -1;
    /**
     * Player hits taken during HOLD, reset on entering HOLD; two of them end the hold on the next
     * step.
     */
    private int hits;

    /** Per owner: where they were last seen standing and how long they have stood there. */
    private static final Map<UUID, Vec3> STILL_AT = new HashMap<>();
    /**
     * Stillness in these counts goes up by 2 every other tick, so it tracks roughly one per tick.
     */
    private static final Map<UUID, Integer> STILL_FOR = new HashMap<>();

    public InfillEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Empty, so behaviour comes only from the state switch in m_8024_.
     */
    protected void m_8099_() {}

    @Override protected String animPrefix() { return "infill"; }
    /**
     * These names match the action(...) calls made in peel and sink.
     */
    private static final String[] ACTIONS = {"peel", "sink"};
    @Override protected String[] actions() { return ACTIONS; }

    @Override protected float maxBodyTurn() { return 0f; } // a wall does not turn around

    @Override
    protected RawAnimation mainAnimation(AnimationState<UsActor> state) {
        return switch (actorState()) {
            case PEEL -> hold("peeled");
            case HOLD -> loop("hold");
            default -> loop("in_wall");
        };
    }

    public boolean m_6094_() { return false; }
    @Override public void m_7023_(Vec3 travel) { }               // it does not walk

    // ---------------- lifecycle ----------------

    /** Spawns an Infill for the player in a wall of the given cell. */
    public static void spawnInWalls(ServerLevel level, ServerPlayer player, int lot, int cx, int cz) {
        InfillEntity infill = ModEntities.INFILL.get().m_20615_(level);
        if (infill == null) return;
        infill.setOwner(player);
        infill.m_6518_(level, level.m_6436_(player.m_20183_()), MobSpawnType.EVENT, null, null);
        // Placement runs before the Infill is added, so if no free wall spot is found it is never
        // added to the level.
        if (!infill.toWall(level, lot, cx, cz, null)) return;
        infill.setActorState(IN_WALL);
        level.m_7967_(infill);
    }

    /** Moves to a random wall of the cell, facing the room — or, with a target, to the wall nearest to it. */
    private boolean toWall(ServerLevel level, int lot, int cx, int cz, @Nullable Vec3 near) {
        BlockPos origin = RehearsalBuilder.cellOrigin(lot, cx, cz);
        int y = RehearsalBuilder.floorY();
        int size = 42;
        Vec3 best = null;
        Direction facing = Direction.NORTH;
        double bestD = Double.MAX_VALUE;
        // Without a target, dist is always 0, so only the first free candidate of up to 24 random
        // draws is kept. With a target, every pass computes the same spot from near and stops at
        // the first free one.
        for (int i = 0; i < 24; i++) {
            Direction d = Direction.m_122407_(f_19796_.m_188503_(4));
            // along falls in 3..38 for size 42, which keeps it clear of the corners. For example,
            // EAST gives x = 40 and z = along, while WEST gives x = 1.
            int along = 3 + f_19796_.m_188503_(size - 6);
            int x = d.m_122429_() == 0 ? along : (d.m_122429_() > 0 ? size - 2 : 1);
            int z = d.m_122431_() == 0 ? along : (d.m_122431_() > 0 ? size - 2 : 1);
            if (near != null) { // with a target: the nearest wall, level with the target
                d = nearestWall(origin, size, near);
                x = d.m_122429_() == 0 ? (int) Math.round(near.f_82479_ - origin.m_123341_()) : (d.m_122429_() > 0 ? size - 2 : 1);
                z = d.m_122431_() == 0 ? (int) Math.round(near.f_82481_ - origin.m_123343_()) : (d.m_122431_() > 0 ? size - 2 : 1);
            }
            BlockPos pos = origin.m_7918_(x, y - origin.m_123342_(), z);
            // Only an empty block is used; if all 24 attempts hit a filled block, false is
            // returned and the Infill stays where it was.
            if (level.m_8055_(pos).m_60795_()) {
                // Shifted 0.42 toward the wall's side, and it faces the opposite direction, into
                // the room.
                Vec3 stand = Vec3.m_82539_(pos).m_82520_(d.m_122429_() * 0.42, 0.0, d.m_122431_() * 0.42);
                double dist = near == null ? 0.0 : stand.m_82557_(near);
                if (dist < bestD) { bestD = dist; best = stand; facing = d.m_122424_(); }
                if (near != null) break; // with a target, the first free spot is taken
            }
        }
        if (best == null) return false;
        m_7678_(best.f_82479_, best.f_82480_, best.f_82481_, facing.m_122435_(), 0);
        lockYaw(facing.m_122435_());
        return true;
    }

    private static Direction nearestWall(BlockPos origin, int size, Vec3 p) {
        double x = p.f_82479_ - origin.m_123341_(), z = p.f_82481_ - origin.m_123343_();
        // These are the distances from p to the north, east, south and west edges of the cell. For
        // example, local (10, 30) gives {30, 32, 12, 10}, so WEST wins. On a tie the earlier
        // direction is kept.
        double[] d = {z, size - x, size - z, x};
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int best = 0;
        for (int i = 1; i < 4; i++) if (d[i] < d[best]) best = i;
        return dirs[best];
    }

    /**
     * The room changed. Each of the player's Infills that sits in a wall and is out of sight moves to a wall of the
     * new cell — only sometimes.
     */
    public static void onRoomChanged(ServerLevel level, ServerPlayer player, int lot, int[] cell) {
        // Only Infills owned by this player within 128 blocks are considered.
        for (InfillEntity infill : level.m_6443_(InfillEntity.class, player.m_20191_().m_82400_(128),
                e -> player.m_20148_().equals(e.ownerId()))) {
            if (infill.actorState() != IN_WALL) continue;
            if (infill.seenBy(player, 64, 0.3)) continue;
            // Skips one time in three, so each eligible Infill moves with two-in-three odds.
            if (infill.f_19796_.m_188503_(3) == 0) continue; // sometimes, not always
            infill.toWall(level, lot, cell[0], cell[1], null);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer player = ownerPlayer();
        // With no owner, or an owner in another level, the Infill is discarded.
        if (player == null || player.m_9236_() != level) { m_146870_(); return; }
        m_20256_(Vec3.f_82478_);

        // count how long the owner has stood still
        Vec3 was = STILL_AT.get(player.m_20148_());
        // Moving more than 0.3 blocks (squared distance 0.09) restarts the stillness count at the
        // new spot.
        if (was == null || was.m_82557_(player.m_20182_()) > 0.09) {
            STILL_AT.put(player.m_20148_(), player.m_20182_());
            STILL_FOR.put(player.m_20148_(), 0);
        } else if (f_19797_ % 2 == 0) {
            STILL_FOR.merge(player.m_20148_(), 2, Integer::sum);
        }
        int still = STILL_FOR.getOrDefault(player.m_20148_(), 0);
        int state = actorState();
        double dist = m_20270_(player);

        switch (state) {
            case IN_WALL -> {
                // Knocks once per 100 state ticks, at tick 40, when the owner is within 24 blocks.
                if (stateTicks % 100 == 40 && dist < 24)
                    level.m_5594_(null, m_20183_(), ModSounds.get("infill.knock"), SoundSource.HOSTILE,
                            0.9f, 0.9f + f_19796_.m_188501_() * 0.2f);
                // owner stood still a while: move to the wall nearest to them
                if (still > 60 && dist > 1.8 && stateTicks % 40 == 0) {
                    int lot = Lots.get(player.f_8924_).lotFor(player.m_20148_(), "rehearsal");
                    int[] cell = RehearsalBuilder.cellOf(lot, player.m_20183_());
                    toWall(level, lot, cell[0], cell[1], player.m_20182_());
                }
                // After about 120 ticks of stillness, within 1.9 blocks, it starts a 30-tick peel.
                if (still > 120 && dist < 1.9 && !player.m_7500_()) {
                    setActorState(PEEL);
                    peelIn = 30;
                    action("peel");
                    level.m_5594_(null, m_20183_(), ModSounds.get("infill.crack"), SoundSource.HOSTILE, 1.3f, 1.0f);
                }
            }
            case PEEL -> {
                // The peel counts down from 30. If the owner moves past 2.6 blocks before it ends,
                // the Infill sinks at once.
                if (--peelIn > 0) {
                    if (dist > 2.6) sink();                    // backed off before the peel finished: back in the wall
                    return;
                }
                // When the peel finishes, the owner must still be within 2.4 blocks to be held;
                // otherwise it sinks.
                if (dist < 2.4) {
                    setActorState(HOLD);
                    hits = 0;
                    Director.sting(player);
                } else sink();
            }
            case HOLD -> {                                     // pulls the player toward it
                // The pull target is 0.2 blocks behind the Infill's facing, which puts it into the
                // wall because the Infill faces the room.
                Vec3 out = this.m_20182_().m_82546_(Vec3.m_82498_(0, m_146908_()).m_82490_(0.2));
                Vec3 drag = out.m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
                // The drag is horizontal only, at a fixed speed of 0.12. It stops once the owner
                // is within about 0.22 blocks (squared length 0.05).
                if (drag.m_82556_() > 0.05) player.m_20256_(drag.m_82541_().m_82490_(0.12));
                player.f_19864_ = true;
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 4, false, false));
                // Plays a sound and deals 3 damage once per 20 state ticks, at tick 10.
                if (stateTicks % 20 == 10) {
                    level.m_5594_(null, player.m_20183_(), ModSounds.get("infill.drag"), SoundSource.HOSTILE, 1.1f, 0.9f);
                    UsDamage.hurt(player, UsDamage.WALLED, 3f, this);
                }
                // The hold ends after two player hits, on the owner's death, or beyond 4 blocks.
                // The ledger note is written only if the owner is alive.
                if (hits >= 2 || !player.m_6084_() || dist > 4) {
                    if (player.m_6084_()) Notes.writeQuietly(player, LedgerData.of(player), "Subject tore itself out of the wall.");
                    sink();
                }
            }
            case SINK -> { // re-seats in a wall of a neighbouring cell
                // After 24 ticks it goes to a random x-neighbour of its current cell. It returns
                // to IN_WALL whether or not toWall found a spot.
                if (stateTicks > 24) {
                    int lot = Lots.get(player.f_8924_).lotFor(player.m_20148_(), "rehearsal");
                    int[] cell = RehearsalBuilder.cellOf(lot, m_20183_());
                    toWall(level, lot, cell[0] + (f_19796_.m_188499_() ? 1 : -1), cell[1], null);
                    setActorState(IN_WALL);
                }
            }
        }
    }

    private void sink() {
        setActorState(SINK);
        action("sink");
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // During HOLD, player hits are counted and still passed on as damage.
        if (actorState() == HOLD && source.m_7639_() instanceof ServerPlayer) hits++;
        // In the wall, a player hit deals no damage; it only makes the Infill sink and reappear
        // elsewhere.
        if (actorState() == IN_WALL && source.m_7639_() instanceof ServerPlayer) { sink(); return false; }
        return super.m_6469_(source, amount);
    }
}
