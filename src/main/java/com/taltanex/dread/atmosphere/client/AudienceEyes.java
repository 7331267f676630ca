package com.taltanex.dread.atmosphere.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taltanex.Taltanex;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rows of pale eyes standing in the darkest open sightline around the player.
 *
 * <p>They fade in, blink now and then and shuffle a few times. They go out when the player's
 * surroundings get brighter (the far rows first), vanish when the player walks up to them, and
 * fade away once their time is up. The rows are curved so that their ends come closer.
 */
@Mod.EventBusSubscriber(modid = "taltanex", value = Dist.CLIENT)
public final class AudienceEyes {

    private static final ResourceLocation EYES = Taltanex.id("textures/dread/atmosphere/eyes.png");
    private static final RandomSource RNG = RandomSource.m_216327_();

    private static final int GOING_OUT = 40;       // ticks for the whole picture to empty

    private record Pair(Vec3 at, float lift) {}
    private static final List<List<Pair>> ROWS = new ArrayList<>();

    private static boolean active;
    private static boolean broken;
    private static int age;
    private static int life;
    private static int baseLight;

    private static int shuffles;
    private static int nextShuffle;
    private static int outFor = -1;
    private static int fadeFor = -1;
    private static Vec3 dir = Vec3.f_82478_;
    private static int mirrorRgb = -1;

    /** Base brightness of an eye; blue is taken down a touch for a slightly warm white. */
    private static final float PALE = 0.74f;

    private AudienceEyes() {}

    /**
     * {@code [rows, lifetime, mirror]}. With {@code mirror >= 0.5} the centre eye of the nearest
     * row takes a colour sampled from the player's own skin.
     */
    static void cue(float[] a, String label) {
        if (!AtmosClient.onStage()
                || !DreadClient.allowed("atmosphere.audienceEyes")
                || active || broken) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        BlockPos eyePos = BlockPos.m_274446_(mc.f_91074_.m_146892_());
        int here = AtmosClient.light(eyePos);
        if (here > 3) {
            return;   // they need darkness around the player
        }
        int rows = Mth.m_14045_((int) AtmosClient.arg(a, 0, 2f), 1, 4);

        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 bestDir = null;
        double bestFree = 0;
        int bestLight = 99;
        // Of 16 horizontal sightlines, take the one with the darkest far end and at least 14
        // blocks of room; ties go to the longer sightline.
        float start = RNG.m_188501_() * 360f;
        for (int i = 0; i < 16; i++) {
            float ang = start + i * 22.5f;
            // Horizontal unit vector for the angle in degrees; the cue picks the darkest of these
            // sightlines.
            Vec3 d = new Vec3(-Mth.m_14031_(ang * 0.017453292f), 0, Mth.m_14089_(ang * 0.017453292f));
            Vec3 end = eye.m_82549_(d.m_82490_(42));
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            double free = hit.m_6662_() == HitResult.Type.MISS ? 42 : hit.m_82450_().m_82554_(eye);
            if (free < 14) {
                continue;   // too close to a wall
            }
            // Light is read one block short of the hit, capped at 30 blocks, so it is taken in
            // open air and not inside the wall.
            int l = AtmosClient.light(BlockPos.m_274446_(eye.m_82549_(
                    d.m_82490_(Math.min(free - 1, 30)))));
            if (l < bestLight || (l == bestLight && free > bestFree)) {
                bestLight = l;
                bestFree = free;
                bestDir = d;
            }
        }
        // Nothing is shown when every sightline is blocked within 14 blocks or even the darkest is
        // brighter than light level 4.
        if (bestDir == null || bestLight > 4) {
            return;
        }

        // The nearest row stands 20 to 28 blocks out, pulled in if the room is shorter.
        double room = Math.min(40.0, bestFree - 1);
        // Each further row stands 3 blocks behind the last, so the nearest row is pulled in far
        // enough that the farthest still fits in the room; below 12 blocks the cue is dropped.
        double base = Math.min(20f + RNG.m_188501_() * 8f, room - (rows - 1) * 3);
        if (base < 12) {
            return;
        }
        dir = bestDir;
        // Horizontal vector at right angles to dir, along which each row is strung out.
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        ROWS.clear();
        for (int r = 0; r < rows; r++) {
            List<Pair> row = new ArrayList<>();
            int n = 6 + RNG.m_188503_(5);
            double dist = base + r * 3;
            for (int i = 0; i < n; i++) {
                // Eyes are spaced 1.5 blocks apart around the row's middle, with up to 0.2 blocks
                // of jitter either way.
                double lateral = (i - (n - 1) / 2.0) * 1.5 + (RNG.m_188500_() - 0.5) * 0.4;
                // Bend the row so its ends come closer to the player, like a crowd closing in.
                double curve = lateral * lateral * 0.02;
                Vec3 p = eye.m_82549_(dir.m_82490_(dist - curve)).m_82549_(right.m_82490_(lateral))
                        .m_82520_(0, -0.4 + r * 1.1 + (RNG.m_188500_() - 0.5) * 0.15, 0);
                row.add(new Pair(p, (float) (RNG.m_188500_() * 0.06d)));
            }
            ROWS.add(row);
        }
        // Optionally the centre eye of the nearest row wears the player's own eye colour.
        mirrorRgb = AtmosClient.arg(a, 2, 0f) >= 0.5f ? skinEye() : -1;
        baseLight = here;
        age = 0;
        life = Mth.m_14045_((int) AtmosClient.arg(a, 1, 900f), 200, 3600);
        outFor = -1;
        fadeFor = -1;
        shuffles = 0;
        // The first shuffle comes 10 to 18 seconds in; tick allows at most three.
        nextShuffle = 200 + RNG.m_188503_(160);
        active = true;

        AtmosClient.play("dread.atmosphere.eyes_shuffle", AtmosClient.toward(
                eye.m_82549_(dir.m_82490_(base)), 12.0), 0.7f, 0.95f + RNG.m_188501_() * 0.1f);
    }

    static boolean active() {
        return active;
    }

    static void clear() {
        active = false;
        ROWS.clear();
        fadeFor = -1;
        outFor = -1;
    }

    static void tick() {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        age++;

        if (outFor >= 0) {
            // Going out: `render` drops the far rows first.
            outFor++;
            // Two ticks past GOING_OUT so that render has dropped the nearest row before the rows
            // are cleared.
            if (outFor > GOING_OUT + 2) {
                clear();
            }
            return;
        }
        if (fadeFor >= 0) {
            // After the lifetime the eyes fade over 60 ticks, as render reads fadeFor.
            if (++fadeFor > 60) {
                clear();
            }
            return;
        }
        Vec3 eye = mc.f_91074_.m_146892_();
        int light = AtmosClient.light(BlockPos.m_274446_(eye));
        // A rise of 4 light levels over the level at the cue starts the going-out; the same test
        // is not run again while it runs.
        if (light >= baseLight + 4) {
            outFor = 0;
            AtmosClient.play("dread.atmosphere.eyes_hush", AtmosClient.toward(front(), 10), 0.8f, 1.0f);
            return;
        }
        // Measured to the centre eye of the nearest row.
        if (eye.m_82554_(front()) < 10) {
            // The player walked up to them: they are simply gone.
            clear();
            return;
        }
        if (age >= life) {
            fadeFor = 0;
            return;
        }
        if (age >= nextShuffle && shuffles < 3) {
            shuffles++;
            nextShuffle = age + 220 + RNG.m_188503_(240);
            AtmosClient.play("dread.atmosphere.eyes_shuffle", AtmosClient.toward(front(), 12), 0.45f,
                    0.9f + RNG.m_188501_() * 0.15f);
        }
    }

    private static Vec3 front() {
        if (ROWS.isEmpty() || ROWS.get(0).isEmpty()) {
            // With no rows this falls back to the world origin; tick only calls it while rows
            // exist.
            return Vec3.f_82478_;
        }
        List<Pair> row = ROWS.get(0);
        // The centre eye of the nearest row, the same one that can take the mirrored colour.
        return row.get(row.size() / 2).at;
    }

    // ---- Drawing ----

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (!active || broken || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || ROWS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float pt = event.getPartialTick();
        float t = age + pt;

        // Fade in over two seconds.
        float alpha = Math.min(1f, t / 40f);
        if (fadeFor >= 0) {
            alpha *= 1f - Math.min(1f, (fadeFor + pt) / 60f);
        }
        float open = 1f;
        if (DreadClient.safe()) {
            // In safe mode there is no blink; the eyes only pulse gently between 70% and full
            // alpha.
            alpha *= 0.7f + 0.3f * (1f - DreadClient.flash(t / 20f, 0.1f));
        } else {
            // A blink every four seconds: close, hold shut, open again.
            float ph = t % 80f;
            if (ph < 7f) {
                // Closes over ticks 0 to 2, stays shut until tick 4, and opens over ticks 4 to 7
                // of each 80-tick cycle.
                open = ph < 2f ? 1f - ph / 2f : ph < 4f ? 0f : (ph - 4f) / 3f;
            }
        }
        // While the eyes are shut or invisible nothing is drawn at all.
        if (alpha <= 0.01f || open <= 0.02f) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_234338_(EYES);
        try {
            VertexConsumer vc = buf.m_6299_(type);
            pose.m_85836_();
            // Vertices are in world coordinates, so the pose is moved by the camera offset;
            // pushPose and popPose keep this shift off the rest of the frame.
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            Matrix4f m = pose.m_85850_().m_252922_();
            Matrix3f nm = pose.m_85850_().m_252943_();
            int rows = ROWS.size();
            for (int r = 0; r < rows; r++) {
                // Going out: farther rows go dark before nearer ones.
                if (outFor >= 0) {
                    // Row r goes dark at outFor = (rows - r) * GOING_OUT / rows. With 4 rows and
                    // 40 ticks the back row goes at 10 ticks and the front row at 40.
                    float sinceHere = outFor + pt - (rows - r) * (GOING_OUT / (float) rows);
                    if (sinceHere >= 0) {
                        continue;
                    }
                }
                List<Pair> row = ROWS.get(r);
                // Farther rows are dimmer.
                float ra = alpha * (1f - r * 0.12f);
                for (int i = 0; i < row.size(); i++) {
                    Pair p = row.get(i);
                    float cr = PALE;
                    float cg = PALE;
                    float cb = PALE * 0.97f;
                    // The mirrored colour is given to the same eye that front returns.
                    if (r == 0 && mirrorRgb >= 0 && i == row.size() / 2) {
                        cr = ((mirrorRgb >> 16) & 0xFF) / 255f;
                        cg = ((mirrorRgb >> 8) & 0xFF) / 255f;
                        cb = (mirrorRgb & 0xFF) / 255f;
                    }
                    quad(vc, m, nm, p.at.m_82520_(0, p.lift, 0), cam, 0.44f, 0.22f * open, cr, cg, cb, ra);
                }
            }
            pose.m_85849_();
            buf.m_109912_(type);
        } catch (RuntimeException ex) {
            // Any failure switches the eyes off for the rest of the session, because cue and
            // render both check broken.
            broken = true;
            clear();
            Taltanex.LOGGER.warn("Dread: the audience could not be drawn and was switched off", ex);
        }
    }

    /**
     * One eye pair as a camera-facing quad, centred on a point: twice, back to back, so it
     * reads from either side of the player's sightline.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f nm, Vec3 centre, Vec3 cam,
                             float w, float h, float r, float g, float b, float alpha) {
        // Billboard about the vertical axis: width strung out across the player's view.
        double tx = cam.f_82479_ - centre.f_82479_;
        double tz = cam.f_82481_ - centre.f_82481_;
        double len = Math.sqrt(tx * tx + tz * tz);
        // If the camera stands right over the centre there is no direction to face.
        if (len < 0.001) {
            return;
        }
        float rx = (float) (tz / len) * w / 2;
        float rz = (float) (-tx / len) * w / 2;
        float x = (float) centre.f_82479_;
        float y = (float) centre.f_82480_;
        float z = (float) centre.f_82481_;
        float hh = h / 2;
        // The texture band shrinks with the quad's height, so a blink crops the eyes shut
        // instead of squashing them.
        float v0 = 0.5f - h / 0.44f;
        float v1 = 0.5f + h / 0.44f;
        float[][] corners = {
                {x - rx, y - hh, z - rz, 0, v1}, {x + rx, y - hh, z + rz, 1, v1},
                {x + rx, y + hh, z + rz, 1, v0}, {x - rx, y + hh, z - rz, 0, v0},
        };
        for (int i = 0; i < 4; i++) {
            vertex(vc, m, nm, corners[i], r, g, b, alpha);
        }
        // The same corners in reverse winding make the back face, so the quad shows even with
        // back-face culling on.
        for (int i = 3; i >= 0; i--) {
            vertex(vc, m, nm, corners[i], r, g, b, alpha);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, float[] v,
                               float r, float g, float b, float alpha) {
        vc.m_252986_(m, v[0], v[1], v[2]).m_85950_(r, g, b, alpha)
                .m_7421_(v[3], Mth.m_14036_(v[4], 0f, 1f)).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(nm, 0, 1, 0).m_5752_();
    }

    /**
     * Samples the player's skin around the eyes and returns a brightened copy of its most
     * saturated opaque pixel, or a pale blue-grey if nothing usable is found.
     */
    private static int skinEye() {
        final int fallback = 9413560;
        Minecraft mc = Minecraft.m_91087_();
        NativeImage img = null;
        try {
            ResourceLocation skin = mc.f_91074_.m_108560_();
            AbstractTexture tex = mc.m_91097_().m_118506_(skin);
            // Reading back the GL texture is only valid on the render thread. The assertion throws
            // off-thread, and the catch below then returns the fallback.
            RenderSystem.assertOnRenderThread();
            GlStateManager._bindTexture(tex.m_117963_());
            // GL_TEXTURE_2D, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
            int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            // Limited to sizes that look like a skin, which also caps the native image allocation.
            if (w < 64 || h < 32 || w > 1024 || h > 1024) {
                return fallback;
            }
            img = new NativeImage(w, h, false);
            // Reads mip level 0 of the texture that is bound at this point.
            img.m_85045_(0, false);
            // Take the most saturated of a few sample points on the face.
            int best = -1;
            float bestSat = -1f;
            for (int[] p : new int[][]{{9, 12}, {10, 12}, {13, 12}, {14, 12}, {10, 11}, {13, 11}}) {
                // Scale for HD skins; sample the middle of a skin pixel, never its edge.
                int s = w / 64;
                int abgr = img.m_84985_(p[0] * s + s / 2, p[1] * s + s / 2);
                // The pixel is in ABGR order, so red is the low byte and alpha the top byte;
                // pixels under half opacity are skipped.
                if ((abgr >>> 24) < 128) {
                    continue;
                }
                int r = abgr & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                float sat = max == 0 ? 0f : (max - min) / (float) max;
                // Skip near-white pixels (eye whites).
                if (max > 235 && sat < 0.1f) {
                    continue;
                }
                if (sat > bestSat) {
                    bestSat = sat;
                    best = (r << 16) | (g << 8) | b;
                }
            }
            if (best < 0) {
                return fallback;
            }
            // Lift the colour so it stays visible in the dark.
            int r = (best >> 16) & 0xFF;
            int g = (best >> 8) & 0xFF;
            int b = best & 0xFF;
            // The colour is squeezed into the range 70 to 261 and then capped, so a black pixel
            // becomes (70, 70, 70) and white stays at 255.
            r = Math.min(255, 70 + (r * 3 / 4));
            g = Math.min(255, 70 + (g * 3 / 4));
            b = Math.min(255, 70 + (b * 3 / 4));
            return (r << 16) | (g << 8) | b;
        } catch (RuntimeException ex) {
            return fallback;
        } finally {
            // The NativeImage holds native memory and is released on every path, early returns
            // included.
            if (img != null) {
                img.close();
            }
        }
    }
}
