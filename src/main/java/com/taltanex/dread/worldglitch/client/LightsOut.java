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
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (!DreadClient.allowed("worldglitch.lightsFail")
                || level == null || player == null || !QUEUE.isEmpty()) return;
        if (!WorldGlitchClient.steady(player)) return;

        // The radius defaults to 8 plus 8 times dread and is clamped to 8..16. The restore time is
        // clamped to 400..1800 ticks.
        float radius = WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 8 + 8 * DreadClient.dread()), 8, 16);
        restore = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 1, 900f), 400, 1800);

        // The search box is the radius rounded up horizontally, and from 6 below to 8 above
        // vertically.
        int r = (int) Math.ceil(radius);
        Vec3 eye = player.position();
        BlockPos at = player.blockPosition();
        List<BlockPos> lamps = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -6, -r), at.offset(r, 8, r))) {
            double d = Vec3.atCenterOf(p).distanceToSqr(eye);
            // Distance is compared squared on both ends: within radius, but never inside 6.5
            // blocks of the player's feet.
            if (d > radius * radius || d < 6.5 * 6.5) continue; // nothing within 6.5 blocks
            BlockState s = level.getBlockState(p);
            if (!GlitchBeats.isLamp(s) || !s.getFluidState().isEmpty() || PhantomBlocks.has(p)) continue;
            lamps.add(p.immutable());
        }
        // Fewer than two lamps in range gives no sequence at all.
        if (lamps.size() < 2) return;

        // Farthest first, so the nearest lamp goes out last; only the nearest MAX are kept.
        lamps.sort(Comparator.<BlockPos>comparingDouble(p -> -Vec3.atCenterOf(p).distanceToSqr(eye)));
        // After sorting farthest first, the tail of the list holds the nearest lamps, so keeping
        // the last MAX keeps the closest 40.
        if (lamps.size() > MAX) lamps = new ArrayList<>(lamps.subList(lamps.size() - MAX, lamps.size()));

        boolean calm = DreadClient.safe();
        int when = 0;
        for (int i = 0; i < lamps.size(); i++) {
            // At terror or above, the nearest lamp waits an extra second before going out.
            boolean nearest = i == lamps.size() - 1;
            // The delay is added before this lamp's step, so the last lamp fires 20 ticks later
            // than its spacing alone would give.
            if (nearest && DreadClient.band().ordinal() >= Band.TERROR.ordinal()) when += 20;
            QUEUE.add(new Step(lamps.get(i), when));
            // Gap between lamps: 10..14 ticks when safe, 3..6 ticks otherwise.
            when += calm ? WorldGlitchClient.between(10, 14) : WorldGlitchClient.between(3, 6);
        }
        clock = 0;
        done = 0;
        out = 0;
    }

    static void tick(Minecraft mc) {
        if (QUEUE.isEmpty()) return;
        clock++;
        // Fires every step that is due, so more than one lamp can go out in the same tick.
        while (done < QUEUE.size() && QUEUE.get(done).at <= clock) {
            Step s = QUEUE.get(done);
            // Later lamps stay dark longer. Each step adds done times a fresh 15..45, so the fifth
            // lamp (done = 4) gets restore plus 60..180 ticks.
            if (snuff(mc.level, s.pos, restore + done * WorldGlitchClient.between(15, 45))) out++;
            done++;
        }
        if (done >= QUEUE.size()) {
            QUEUE.clear();
            if (out >= 4) DreadClient.report("worldglitch.dark", new float[]{out});
        }
    }

    /** Swaps one live lamp for a spent torch, or air, for ttl ticks. */
    private static boolean snuff(ClientLevel level, BlockPos at, int ttl) {
        BlockState live = level.getBlockState(at);
        // Rechecked at fire time, because the block may have changed since it was queued.
        if (!GlitchBeats.isLamp(live)) return false;

        BlockState dead;
        if (live.is(Blocks.TORCH) || live.is(Blocks.SOUL_TORCH)) {
            dead = ModBlocks.SPENT_TORCH.get().defaultBlockState();
        } else if (live.is(Blocks.WALL_TORCH) || live.is(Blocks.SOUL_WALL_TORCH)) {
            // A wall torch keeps its facing, so the spent one hangs on the same wall.
            dead = ModBlocks.SPENT_WALL_TORCH.get().defaultBlockState()
                    .setValue(WallTorchBlock.FACING, live.getValue(WallTorchBlock.FACING));
        } else {
            dead = Blocks.AIR.defaultBlockState();
        }
        // When PhantomBlocks refuses the swap, no sound plays and the lamp is not counted.
        if (!PhantomBlocks.set(at, dead, ttl, 2, "lights")) return false;

        WorldGlitchClient.play(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                "lights_out", 0.40f, 0.85f + WorldGlitchClient.rand() * 0.25f);
        return true;
    }

    static void reset() {
        QUEUE.clear();
        clock = done = out = 0;
    }
}
