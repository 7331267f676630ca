package com.taltanex.dread.worldglitch.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.taltanex.dread.client.DrawBuffer;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Missing chunks: for a few seconds one to three chunk columns some way ahead of the player are
 * gone, a black void from just above their ground down to {@code depth} blocks below it, and the
 * void's wind blows from the first. Nothing in the world changes; the hole is a box drawn over
 * the column, and it closes when the player comes near.
 */
public final class MissingChunks {

    private MissingChunks() {}

    /** Closer than this to a hole's middle, horizontally, the trick would show; it closes. */
    private static final double NEAR = 32;

    /** The holes as {x0, y0, z0, x1, y1, z1}, in blocks. */
    private static final List<int[]> HOLES = new ArrayList<>();
    @Nullable private static ClientLevel level;
    private static int ticks;
    private static boolean seen;

    /** {@code [depth, ticks, cols]}, as the server sends them. */
    static void cue(float[] args, String text) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        LocalPlayer p = mc.f_91074_;
        // Only one void at a time. A cue that arrives while holes are open is dropped, not queued.
        if (!DreadClient.allowed("worldglitch.missingChunks")
                || lvl == null || p == null || !HOLES.isEmpty() || !WorldGlitchClient.steady(p)) return;
        // Bad arguments are pulled into range: depth 16 to 128 blocks, life 40 to 600 ticks, one
        // to three columns.
        int depth = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 64), 16, 128);
        int life = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 1, 200), 40, 600);
        int cols = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 2, 1), 1, 3);

        // The first column is 48 to 80 blocks ahead along the player's facing; the others join it
        // side by side, one chunk apart across the view. Yaw 0 faces +Z, as in the game.
        float yaw = p.m_146908_() * 0.017453292F;
        // rand() gives 0 up to 1, so d runs from 48 up to 80 blocks.
        double d = 48 + WorldGlitchClient.rand() * 32;
        double x = p.m_20185_() - Mth.m_14031_(yaw) * d, z = p.m_20189_() + Mth.m_14089_(yaw) * d;
        for (int i = 0; i < cols; i++) {
            // Each further column steps 16 blocks square to the facing. The shift by 4 turns a
            // block coordinate into its chunk, rounding down for negative blocks too.
            int cx = Mth.m_14107_(x + Mth.m_14089_(yaw) * 16 * i) >> 4;
            int cz = Mth.m_14107_(z + Mth.m_14031_(yaw) * 16 * i) >> 4;
            // A column whose chunk the client doesn't hold has no ground to read.
            if (!lvl.m_7232_(cx, cz)) continue;
            // The highest ground in the column, so the hole swallows every tree and roof in it.
            int top = lvl.m_141937_();
            for (int bx = 0; bx < 16; bx++)
                for (int bz = 0; bz < 16; bz++)
                    top = Math.max(top, lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING, (cx << 4) + bx, (cz << 4) + bz));
            // The box covers the whole chunk, from depth blocks under the highest ground to one
            // block above it. Its floor never goes below lvl.m_141937_().
            HOLES.add(new int[] {cx << 4, Math.max(lvl.m_141937_(), top - depth), cz << 4,
                    (cx << 4) + 16, top + 1, (cz << 4) + 16});
        }
        // If no column was loaded, nothing is armed, and the next cue can try again.
        if (HOLES.isEmpty()) return;
        level = lvl;
        ticks = life;
        // Cleared so that each new void reports its first sighting once.
        seen = false;
        int[] h = HOLES.get(0);
        // The wind comes from the middle of the first hole, at its top edge.
        WorldGlitchClient.play(h[0] + 8, h[4], h[2] + 8, "void_wind", DreadClient.loud(0.8F), 0.9F);
    }

    static void tick(Minecraft mc) {
        if (HOLES.isEmpty()) return;
        LocalPlayer p = mc.f_91074_;
        // The holes belong to the level they were cut in; a world change just drops them.
        if (mc.f_91073_ != level || --ticks <= 0) {
            reset();
            return;
        }
        for (int[] h : HOLES) {
            Vec3 mid = new Vec3(h[0] + 8, h[4], h[2] + 8);
            double dx = p.m_20185_() - mid.f_82479_, dz = p.m_20189_() - mid.f_82481_;
            // Squared horizontal distance, so with NEAR at 32 this tests against 1024. Height is
            // ignored.
            if (dx * dx + dz * dz < NEAR * NEAR) {
                // Coming near any one hole closes them all.
                reset();
                return;
            }
            // Reported once per void, the first time the player looks at a hole.
            if (!seen && WorldGlitchClient.inView(p, mid, 0.9)) {
                seen = true;
                DreadClient.report("worldglitch.void_seen");
            }
        }
    }

    /** Draws each hole as a black box, camera-relative, over the terrain already drawn. */
    static void render(RenderLevelStageEvent e) {
        // Holes are never drawn in a level other than the one they were cut in, even before the
        // next tick drops them.
        if (HOLES.isEmpty() || Minecraft.m_91087_().f_91073_ != level) return;
        Vec3 cam = e.getCamera().m_90583_();
        Matrix4f mat = e.getPoseStack().m_85850_().m_252922_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder bb = DrawBuffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int[] h : HOLES) {
            // Corners are taken relative to the camera, so the floats stay small at far
            // coordinates. The colour is opaque black.
            WorldGlitchClient.box(bb, mat,
                    (float) (h[0] - cam.f_82479_), (float) (h[1] - cam.f_82480_), (float) (h[2] - cam.f_82481_),
                    (float) (h[3] - cam.f_82479_), (float) (h[4] - cam.f_82480_), (float) (h[5] - cam.f_82481_),
                    0.0F, 0.0F, 0.0F, 1.0F);
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    static void reset() {
        // An empty HOLES is what lets cue arm a new void.
        HOLES.clear();
        level = null;
        ticks = 0;
    }
}
