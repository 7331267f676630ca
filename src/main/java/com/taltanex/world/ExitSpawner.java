package com.taltanex.world;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.UsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Places stage doors leading to the next stage near players, out of their sight, at a
 * configured interval.
 */
public final class ExitSpawner {
    /**
     * Doors within 24 blocks count as near; the test compares squared distances, so this is
     * squared where used.
     */
    private static final double NEAR = 24.0;
    /**
     * Runs only every 40 player ticks, two seconds: tickPlayer calls in every 20 player ticks, so
     * the player's own tick count is the gate (game time need not be in phase with it).
     */
    private static final int CHECK = 40;
    private static final Map<UUID, List<BlockPos>> PLACED = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private ExitSpawner() {}

    public static void tick(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        long now = level.m_46467_();
        if (p.f_19797_ % CHECK != 0 || p.m_5833_() || !UsConfig.EXITS_ANYWHERE.get()) {
            return;
        }
        UUID id = p.m_20148_();
        // Fifteen seconds from the first check for this player; later waits come from the
        // EXIT_EVERY setting.
        long due = NEXT.computeIfAbsent(id, k -> now + 15 * 20L); // a short wait the first time
        List<BlockPos> mine = PLACED.computeIfAbsent(id, k -> new ArrayList<>());
        // Prunes unloaded or replaced doors first, so a broken door no longer blocks a new one.
        mine.removeIf(pos -> !level.m_46749_(pos) || !isRealDoor(level.m_8055_(pos)));

        for (BlockPos pos : mine) {
            if (pos.m_203193_(p.m_20182_()) < NEAR * NEAR) {
                return; // one already near enough
            }
        }
        // The near-door test comes before the timer, so a player standing by a door never gets a
        // second one however long they wait.
        if (now < due) {
            return;
        }
        BlockPos at = findSpot(level, p, level.f_46441_);
        if (at == null) {
            return; // nowhere good this time; try again on a later check
        }
        Vec3 to = p.m_20182_().m_82546_(Vec3.m_82512_(at));
        // Faces the door horizontally towards the player; the vertical part is ignored.
        Direction facing = Direction.m_122366_(to.f_82479_, 0, to.f_82481_);
        StageDoorBlock.placeDoor(level, at, facing, StageTarget.NEXT, ModBlocks.STAGE_DOOR.get());
        // Stored as an immutable copy so the list never shares a position that could change.
        mine.add(at.m_7949_());
        // EXIT_EVERY is in seconds; times twenty gives ticks.
        NEXT.put(id, now + 20L * UsConfig.EXIT_EVERY.get());
    }

    /** Drops the doors and timer kept for a player. */
    public static void forget(ServerPlayer p) {
        PLACED.remove(p.m_20148_());
        NEXT.remove(p.m_20148_());
    }

    /** A stage door that still leads to the next stage. */
    private static boolean isRealDoor(BlockState s) {
        return s.m_60713_(ModBlocks.STAGE_DOOR.get()) && s.m_61143_(StageDoorBlock.TARGET) == StageTarget.NEXT;
    }

    /** Close, outside their view, on floor they could stand on. */
    private static BlockPos findSpot(ServerLevel level, ServerPlayer p, RandomSource r) {
        Vec3 look = p.m_20252_(1f);
        for (int tries = 0; tries < 24; tries++) {
            double a = r.m_188500_() * Math.PI * 2;
            double d = 10 + r.m_188500_() * 12;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(a) * d);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(a) * d);
            for (int dy = 0; dy <= 6; dy++) { // look a little up and down, not only level
                for (int sign : new int[] { 1, -1 }) {
                    BlockPos pos = new BlockPos(x, p.m_146904_() + dy * sign, z);
                    if (!roomy(level, pos)) {
                        continue; // not a place to stand
                    }
                    // it has to be out of their sight
                    Vec3 dir = Vec3.m_82512_(pos).m_82546_(p.m_146892_()).m_82541_();
                    // Counts as seen only if within about 60 degrees of the look direction and a
                    // ray to half a block above the spot is clear; a spot behind a wall or to the
                    // side passes.
                    boolean inView = look.m_82526_(dir) > 0.5
                            && level.m_45547_(new ClipContext(p.m_146892_(),
                                    Vec3.m_82512_(pos).m_82520_(0, 0.5, 0),
                                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p))
                                    .m_6662_() == HitResult.Type.MISS;
                    if (!inView) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Needs standable floor, two air blocks for the body, and at least two standable neighbours so
     * the door is not boxed in.
     */
    private static boolean roomy(ServerLevel level, BlockPos pos) {
        if (!level.m_46749_(pos) || !Transfer.standable(level, pos)
                || !level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) {
            return false;
        }
        int open = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (Transfer.standable(level, pos.m_121945_(d))) {
                open++;
            }
        }
        return open >= 2;
    }
}
