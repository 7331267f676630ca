/*
 * Darkens nearby lamps on the client only. cue scans a box around the player, filters and orders
 * the candidate positions, and fills QUEUE with tick offsets. tick then advances a shared clock
 * and hands each due position to snuff, which swaps it through PhantomBlocks for a limited time. A
 * non-empty QUEUE marks a run in progress and blocks any new cue until tick finishes the run or
 * reset clears it.
 */
package com.taltanex.dread.worldglitch.client;

import com.taltanex.core.ModBlocks;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.worldglitch.GlitchBeats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The lamps go out. Lamps around the player die one by one, farthest first, and
 * are replaced for a while on the client by spent torches, or by air for lamps
 * that are not torches.
 */
public final class LightsOut {

    private LightsOut() {}

    private static final int MAX = 40;
    private static final List<Step> QUEUE = new ArrayList<>();

    record Step(BlockPos pos, int at) {}

    private static int clock;
    private static int restore;
    private static int done;
    private static int out;

    static void cue(float[] args, String payload) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (!DreadClient.allowed("worldglitch.lightsFail")
                || level == null || player == null || !QUEUE.isEmpty()) return;
        if (!WorldGlitchClient.steady(player)) return;

        // The default radius grows with dread and is then clamped to 8..16; for example, a dread
        // of 0.5 gives 12. restore is the base time a lamp stays dark, clamped to 400..1800 ticks.
        float radius = WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 8 + 8 * DreadClient.dread()), 8, 16);
        restore = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 1, 900f), 400, 1800);

        int r = (int) Math.ceil(radius);
        Vec3 eye = player.m_20182_();
        BlockPos at = player.m_20183_();
        List<BlockPos> lamps = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -6, -r), at.m_7918_(r, 8, r))) {
            double d = Vec3.m_82512_(p).m_82557_(eye);
            if (d > radius * radius || d < 6.5 * 6.5) continue; // nothing within 6.5 blocks
            BlockState s = level.m_8055_(p);
            // Lamps holding a fluid, and positions already swapped by PhantomBlocks, are skipped.
            if (!GlitchBeats.isLamp(s) || !s.m_60819_().m_76178_() || PhantomBlocks.has(p)) continue;
            // Takes a fixed copy, because the position handed out by the iteration is reused on
            // each pass.
            lamps.add(p.m_7949_());
        }
        if (lamps.size() < 2) return;

        // Farthest first, so the nearest lamp goes out last; only the nearest MAX are kept.
        lamps.sort(Comparator.<BlockPos>comparingDouble(p -> -Vec3.m_82512_(p).m_82557_(eye)));
        // After the descending sort the nearest lamps sit at the tail, so 50 lamps keep indices 10
        // to 49.
        if (lamps.size() > MAX) lamps = new ArrayList<>(lamps.subList(lamps.size() - MAX, lamps.size()));

        boolean calm = DreadClient.safe();
        int when = 0;
        for (int i = 0; i < lamps.size(); i++) {
            // At terror or above, the nearest lamp waits an extra second before going out.
            boolean nearest = i == lamps.size() - 1;
            if (nearest && DreadClient.band().ordinal() >= Band.TERROR.ordinal()) when += 20;
            QUEUE.add(new Step(lamps.get(i), when));
            // Calm gaps are 10 to 14 ticks, otherwise 3 to 6. For example, three lamps at terror
            // with gaps of 4 and 4 go out at ticks 0, 4 and 28.
            when += calm ? WorldGlitchClient.between(10, 14) : WorldGlitchClient.between(3, 6);
        }
        clock = 0;
        done = 0;
        out = 0;
    }

    static void tick(Minecraft mc) {
        if (QUEUE.isEmpty()) return;
        clock++;
        // done indexes the next unfired step, and the loop fires every step due by this tick, so
        // two steps sharing a tick both go out.
        while (done < QUEUE.size() && QUEUE.get(done).at <= clock) {
            Step s = QUEUE.get(done);
            // Each later lamp stays dark longer, for example restore 900 plus done 3 times a roll
            // of 30 gives 990 ticks. out counts only swaps that succeeded.
            if (snuff(mc.f_91073_, s.pos, restore + done * WorldGlitchClient.between(15, 45))) out++;
            done++;
        }
        if (done >= QUEUE.size()) {
            QUEUE.clear();
            if (out >= 4) DreadClient.report("worldglitch.dark", new float[]{out});
        }
    }

    /** Swaps one live lamp for a spent torch, or air, for ttl ticks. */
    private static boolean snuff(ClientLevel level, BlockPos at, int ttl) {
        BlockState live = level.m_8055_(at);
        if (!GlitchBeats.isLamp(live)) return false;

        BlockState dead;
        if (live.m_60713_(Blocks.f_50081_) || live.m_60713_(Blocks.f_50139_)) {
            dead = ModBlocks.SPENT_TORCH.get().m_49966_();
        } else if (live.m_60713_(Blocks.f_50082_) || live.m_60713_(Blocks.f_50140_)) {
            // Copies the facing so the spent wall torch hangs on the same wall.
            dead = ModBlocks.SPENT_WALL_TORCH.get().m_49966_()
                    .m_61124_(WallTorchBlock.f_58119_, live.m_61143_(WallTorchBlock.f_58119_));
        } else {
            dead = Blocks.f_50016_.m_49966_();
        }
        if (!PhantomBlocks.set(at, dead, ttl, PhantomBlocks.GAZE, "lights")) return false;

        WorldGlitchClient.play(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5,
                "lights_out", 0.40f, 0.85f + WorldGlitchClient.rand() * 0.25f);
        return true;
    }

    static void reset() {
        QUEUE.clear();
        clock = done = out = 0;
    }
}
