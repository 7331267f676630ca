package com.taltanex.dread.fakeui.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A client-only copy of the player, standing still and facing them from a spot off to the side, preferably
 * somewhere they recently walked. It vanishes with a clap as soon as it is looked at, or after two seconds.
 */
public final class ExitFigure {

    private static final int LIFE = 40;                  // two seconds out front
    private static final double LOOK_COS = Math.cos(Math.toRadians(15));
    private static final Vec3[] TRAIL = new Vec3[60];    // ground positions, one sample every half second
    private static int trailAt;
    private static int trailN;
    private static int sampleClock;

    @Nullable
    private static RemotePlayer figure;
    @Nullable
    private static ClientLevel figureLevel; // the level it was placed in; a level change drops it
    private static Vec3 at = Vec3.f_82478_;
    private static int left;

    private ExitFigure() {}

    /** Whether the given entity is the figure. */
    static boolean is(Entity e) {
        return e != null && e == figure;
    }

    // --- spawning ---

    /** Places the figure near the given position, if there is somewhere to stand. */
    static void show(Vec3 stood) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()) return;
        if (!DreadClient.allowed("fakeui.fakeDisconnect")) return;
        Vec3 spot = choose(stood);
        if (spot == null) return; // nowhere safe right now

        RemotePlayer r = new RemotePlayer(mc.f_91073_, mc.f_91074_.m_36316_());
        // Facing the player's eyes.
        Vec3 eye = mc.f_91074_.m_146892_();
        double dx = eye.f_82479_ - spot.f_82479_;
        double dz = eye.f_82481_ - spot.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        double flat = Math.sqrt(dx * dx + dz * dz);
        // 1.62 is the eye height above the figure's feet; flat is kept at least 0.01 so looking
        // straight up or down stays defined.
        float pitch = (float) -Math.toDegrees(Math.atan2(eye.f_82480_ - (spot.f_82480_ + 1.62), Math.max(0.01, flat)));
        // Standing still: previous position and rotations match the current ones, so nothing interpolates.
        r.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        r.f_19854_ = r.f_19790_ = spot.f_82479_;
        r.f_19855_ = r.f_19791_ = spot.f_82480_;
        r.f_19856_ = r.f_19792_ = spot.f_82481_;
        r.m_146922_(yaw);
        r.f_19859_ = yaw;
        r.m_146926_(pitch);
        r.f_19860_ = pitch;
        r.f_20884_ = yaw;
        r.f_20883_ = yaw;
        r.f_20886_ = yaw;
        r.f_20885_ = yaw;
        figure = r;
        figureLevel = mc.f_91073_;
        at = spot;
        left = LIFE;
    }

    /** Where the figure should stand: a breadcrumb out of the corner of your eye, else a spot 5 blocks off. */
    @Nullable
    private static Vec3 choose(Vec3 stood) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 here = mc.f_91074_.m_20182_();
        Vec3 look = mc.f_91074_.m_20252_(1f);

        // Breadcrumbs: recent grounded positions. Score favours about 80 degrees off the view direction
        // and, a little, freshness; the best-scoring one wins.
        Vec3 best = null;
        double bestScore = -1;
        for (int i = 0; i < trailN; i++) {
            // Walks the ring buffer backwards from the last written slot, so i is how many samples
            // old the crumb is.
            Vec3 p = TRAIL[Math.floorMod(trailAt - 1 - i, TRAIL.length)]; // newest first
            double d = p.m_82554_(here);
            // Only crumbs between 3.5 and 24 blocks from the player count.
            if (d < 3.5 || d > 24) continue;
            if (!standable(p)) continue;
            double ang = angle(look, p.m_82520_(0, 1.5, 0).m_82546_(mc.f_91074_.m_146892_()));
            // Anything within 35 degrees of the view is ruled out, so the figure appears out of
            // the corner of the eye.
            if (ang < 35) continue;
            // Peaks at 80 degrees off the view; the freshness bonus starts at 0.2 and shrinks with
            // age, so the angle matters more.
            double score = 1 / (1 + Math.abs(ang - 80) / 30) + 0.2 / (1 + i * 0.1);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        if (best != null) return best;

        // No good crumb: 5 blocks away, 130 degrees to either side of the view.
        float yaw = (float) Math.toRadians(mc.f_91074_.m_146908_() + (mc.f_91074_.m_217043_().m_188499_() ? 130 : -130));
        Vec3 back = new Vec3(stood.f_82479_ - Math.sin(yaw) * 5, stood.f_82480_, stood.f_82481_ + Math.cos(yaw) * 5);
        // Searches from 2 blocks above down to 3 below the fallback spot for the first place with
        // floor and two free blocks.
        for (int dy = 2; dy >= -3; dy--) {
            Vec3 p = new Vec3(back.f_82479_, Math.floor(back.f_82480_) + dy, back.f_82481_);
            if (standable(p)) return p;
        }
        return null; // nowhere to stand
    }

    private static boolean standable(Vec3 p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        BlockPos feet = BlockPos.m_274446_(p);
        // Feet and head blocks must have empty collision shapes, and the block below must not.
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
            && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_(); // solid floor
    }

    private static double angle(Vec3 a, Vec3 b) {
        double la = a.m_82553_();
        double lb = b.m_82553_();
        // Zero-length vectors give 0 degrees, which a 35-degree crumb check then rejects.
        if (la < 1.0e-6 || lb < 1.0e-6) return 0;
        // The cosine is clamped to [-1, 1] because rounding can push it just outside, and acos
        // would then return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, a.m_82526_(b) / (la * lb)))));
    }

    // --- tick / render ---

    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && ++sampleClock >= 10) { // breadcrumbs, sampled every half second
            sampleClock = 0;
            if (mc.f_91074_.m_20096_()) { // grounded samples only
                TRAIL[trailAt] = mc.f_91074_.m_20182_();
                trailAt = (trailAt + 1) % TRAIL.length;
                // trailN caps at 60 samples, covering the last thirty seconds of grounded
                // movement.
                trailN = Math.min(TRAIL.length, trailN + 1);
            }
        }
        if (figure == null) return;
        if (mc.f_91074_ == null || mc.f_91073_ != figureLevel) { // world swap: drop the figure
            reset();
            return;
        }
        Vec3 to = at.m_82520_(0, 1.5, 0).m_82546_(mc.f_91074_.m_146892_());
        // Counts as seen when the look vector is within 15 degrees of the figure's chest; the
        // length check avoids normalising a zero vector.
        boolean seen = to.m_82556_() > 1.0e-6
            && mc.f_91074_.m_20252_(1f).m_82526_(to.m_82541_()) >= LOOK_COS;
        if (seen || --left <= 0) {
            // Gone: a clap where it stood.
            FakeUiClient.playAt("clap_one", at.m_82520_(0, 1.4, 0), DreadClient.loud(1f), 0.95f + mc.f_91074_.m_217043_().m_188501_() * 0.1f);
            figure = null;
            figureLevel = null;
        }
    }

    /** Draws the figure at its spot, lit by the block light there. */
    static void render(RenderLevelStageEvent e) {
        RemotePlayer f = figure;
        Minecraft mc = Minecraft.m_91087_();
        if (f == null || mc.f_91073_ == null || mc.f_91073_ != figureLevel) return;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        EntityRenderer<? super RemotePlayer> r = mc.m_91290_().m_114382_(f);
        // Light is sampled one block above the feet, in the block the body occupies.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 1, at.f_82481_));
        pose.m_85836_();
        pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        r.m_7392_(f, f.m_146908_(), e.getPartialTick(), pose, buf, light);
        pose.m_85849_();
        // Flushes the batch right away, because these buffers are drawn outside the normal entity
        // pass.
        buf.m_109911_();
    }

    static void reset() {
        figure = null;
        figureLevel = null;
        left = 0;
        trailN = 0;
        trailAt = 0;
    }
}
