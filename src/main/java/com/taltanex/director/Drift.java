package com.taltanex.director;

import com.taltanex.core.UsConfig;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Small unexplained changes around a player's build: a wall torch shifted
 * sideways, a wooden door opened, a carpet recoloured, a bed turned around.
 * Every edit is recorded in RestorationLog and put back if nobody notices it.
 */
public final class Drift {
    private Drift() {}

    public static boolean allowed() {
        // Builder-safe mode disables drift even when drift itself is enabled.
        return UsConfig.DRIFT.get() && !UsConfig.BUILDER_SAFE.get();
    }

    /**
     * Tries one edit around the player's refuge, bed or most opened container.
     * Returns whether an edit was recorded. Callers decide frequency.
     */
    public static boolean drift(ServerPlayer player, PlayerLedger l) {
        // A refuge is required; bed and container are only extra centres.
        if (!allowed() || l.refuge == null) return false;
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) return false;

        // centres of interest
        List<Runnable> options = new ArrayList<>();
        List<BlockPos> centres = new ArrayList<>();
        centres.add(l.refuge);
        if (l.bed != null) centres.add(l.bed);
        BlockPos chest = l.mostOpenedContainer();
        if (chest != null) centres.add(chest);

        for (BlockPos c : centres) {
            // Scans a 15 by 8 by 15 box around each centre; overlapping boxes can list the same
            // block more than once.
            for (BlockPos pos : BlockPos.m_121940_(c.m_7918_(-7, -3, -7), c.m_7918_(7, 4, 7))) {
                if (!level.m_46749_(pos)) continue;
                BlockState s = level.m_8055_(pos);
                // Immutable copy, because the iterator reuses one mutable position that the
                // lambdas would otherwise all share.
                BlockPos at = pos.m_7949_();
                if (s.m_60713_(Blocks.f_50082_)) {
                    options.add(() -> moveWallTorch(level, player, at, s));
                } else if (s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                        && !s.m_61143_(DoorBlock.f_52727_) && s.m_204336_(BlockTags.f_13095_)) {
                    // closed wooden doors only
                    options.add(() -> openDoor(level, player, at, s));
                } else if (s.m_204336_(BlockTags.f_215838_)) {
                    options.add(() -> recolourCarpet(level, player, at, s));
                }
            }
        }
        // the bed, turned around end to end
        if (l.bed != null && level.m_46749_(l.bed) && level.m_8055_(l.bed).m_60734_() instanceof BedBlock)
            options.add(() -> turnBed(level, player, l.bed));
        if (options.isEmpty()) return false;
        // The shuffle is seeded from the level random, so the order follows the world's random
        // stream.
        Collections.shuffle(options, new Random(level.f_46441_.m_188505_()));
        // stop at the first option that actually recorded an edit
        int before = RestorationLog.get(player.f_8924_).edits.size();
        for (Runnable r : options) {
            r.run(); // each records its own edit
            if (RestorationLog.get(player.f_8924_).edits.size() > before) return true;
        }
        return false;
    }

    // move primitives

    // shifts a wall torch one block sideways along its wall, if it can stand there
    private static void moveWallTorch(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState s) {
        Direction facing = s.m_61143_(WallTorchBlock.f_58119_);
        // Picks clockwise or counter-clockwise from the facing, i.e. left or right along the same
        // wall.
        Direction side = level.f_46441_.m_188499_() ? facing.m_122427_() : facing.m_122428_();
        BlockPos to = pos.m_121945_(side);
        BlockState moved = s; // same facing
        // The target must be air and able to hold a wall torch with the same facing, otherwise
        // nothing is recorded.
        if (level.m_8055_(to).m_60795_() && moved.m_60710_(level, to)) {
            RestorationLog log = RestorationLog.get(player.f_8924_);
            RestorationLog.Edit e = log.record(level, player.m_20148_(), pos, s, Blocks.f_50016_.m_49966_());
            // one edit covers both positions so they are put back together
            e.pos2 = to.m_7949_();
            e.before2 = Blocks.f_50016_.m_49966_();
            e.after2 = moved;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(to, moved, 3);
            log.m_77762_();
        }
    }

    private static void openDoor(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState s) {
        // open both halves
        BlockState open = s.m_61124_(DoorBlock.f_52727_, true);
        // Only the lower half is recorded; the upper half is set directly.
        RestorationLog.get(player.f_8924_).record(level, player.m_20148_(), pos, s, open);
        // Flag 10 sends to clients without neighbour updates, so the open door doesn't trigger
        // redstone or halves updating each other.
        level.m_7731_(pos, open, 10);
        BlockPos up = pos.m_7494_();
        level.m_7731_(up, level.m_8055_(up).m_61124_(DoorBlock.f_52727_, true), 10);
    }

    // swaps a carpet for one of a few other colours
    private static void recolourCarpet(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState s) {
        Block[] dyes = {
                Blocks.f_50336_, Blocks.f_50344_, Blocks.f_50343_,
                Blocks.f_50348_, Blocks.f_50350_, Blocks.f_50351_
        };
        Block to = dyes[level.f_46441_.m_188503_(dyes.length)];
        // The random colour can match the current one; then no edit is recorded and drift tries
        // the next option.
        if (s.m_60713_(to)) return; // already that colour; nothing to record
        BlockState after = to.m_49966_();
        RestorationLog.get(player.f_8924_).record(level, player.m_20148_(), pos, s, after);
        level.m_7731_(pos, after, 3);
    }

    // reverses a bed: head and foot swap places
    private static void turnBed(ServerLevel level, ServerPlayer player, BlockPos any) {
        BlockState s = level.m_8055_(any);
        Direction facing = s.m_61143_(BedBlock.f_54117_);
        // The bed may be listed by either half; the head is found through the facing.
        BlockPos head = s.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                ? any : any.m_121945_(facing);
        BlockPos foot = head.m_121945_(facing.m_122424_());
        BlockState headState = level.m_8055_(head);
        BlockState footState = level.m_8055_(foot);
        // Both halves must still be beds, so a broken or partial bed is left alone.
        if (!(headState.m_60734_() instanceof BedBlock) || !(footState.m_60734_() instanceof BedBlock)) return;
        if (headState.m_61143_(BedBlock.f_49441_)) return; // never move a bed someone is asleep in
        Direction rev = facing.m_122424_();
        BlockState newHead = headState.m_61124_(BedBlock.f_54117_, rev).m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        BlockState newFoot = footState.m_61124_(BedBlock.f_54117_, rev).m_61124_(BedBlock.f_49440_, BedPart.HEAD);
        RestorationLog log = RestorationLog.get(player.f_8924_);
        // Head and foot form one edit so both are restored together.
        RestorationLog.Edit e = log.record(level, player.m_20148_(), head, headState, newHead);
        e.pos2 = foot.m_7949_();
        e.before2 = footState;
        e.after2 = newFoot;
        // Flag 18 sets each half without neighbour updates, so changing one half doesn't break the
        // other; the block updates below then send the change to clients.
        level.m_7731_(head, newHead, 18);
        level.m_7731_(foot, newFoot, 18);
        level.m_7260_(head, headState, newHead, 3);
        level.m_7260_(foot, footState, newFoot, 3);
        log.m_77762_();
    }

    // looking at an edited spot (or the block above it) marks the edit as noticed;
    // returns how many edits were newly noticed
    public static int tickGaze(ServerPlayer player) {
        RestorationLog log = RestorationLog.get(player.f_8924_);
        // The log is shared by the server, so edits made for other players are skipped below by
        // owner and dimension.
        if (log.edits.isEmpty()) return 0;
        BlockPos hit = lookedAt(player, 24);
        if (hit == null) return 0;
        int n = 0;
        for (RestorationLog.Edit e : log.edits) {
            if (!e.noticed && e.owner.equals(player.m_20148_()) && e.dim == player.m_9236_().m_46472_()
                    && (hit.equals(e.pos) || hit.equals(e.pos2) || hit.equals(e.pos.m_7494_()))) {
                e.noticed = true;
                n++;
                // Saved as each edit is marked so the noticed flag persists.
                log.m_77762_();
            }
        }
        return n;
    }

    @Nullable
    public static BlockPos lookedAt(ServerPlayer player, double reach) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        BlockHitResult r = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Fluids are ignored and the ray stops at block outlines; a miss returns null.
        return r.m_6662_() == HitResult.Type.BLOCK ? r.m_82425_() : null;
    }

    /**
     * Puts back drift edits that have gone unnoticed for longer than WINDOW.
     */
    public static void housekeeping(ServerLevel overworld) {
        long now = overworld.m_46467_();
        RestorationLog.get(overworld.m_7654_()).revertWhere(overworld.m_7654_(),
                e -> !e.noticed && now - e.time > WINDOW);
    }

    // how long an unnoticed edit stays before it is put back
    private static final long WINDOW = 72_000L; // an hour of ticks
}
