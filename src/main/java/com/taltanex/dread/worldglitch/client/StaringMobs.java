package com.taltanex.dread.worldglitch.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.worldglitch.GlitchBeats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;

/**
 * Staring mobs: for a while, passive mobs in range turn their heads toward the camera at
 * render time, blending in and out. Their pose is saved before rendering and put back
 * afterwards. At terror or worse the head turn is unlimited, and the cue can hold their
 * bodies in place.
 */
public final class StaringMobs {

    private StaringMobs() {}

    private static final double RANGE = 32D;

    private static int ticks;
    private static int total;
    private static boolean owl;    // terror or worse: no limit on the head turn
    private static boolean freeze; // bodies rendered held where they stood

    /** id → {yHeadRot, yHeadRotO, xRot, xRotO, yBodyRot, yBodyRotO, walk speed} saved in the
     *  Pre event, restored from the Post event the same frame. */
    private static final Map<Integer, float[]> SAVED = new HashMap<>();
    /** id → {x, y, z, bodyYaw} held while frozen. */
    private static final Map<Integer, double[]> HELD = new HashMap<>();

    static void cue(float[] args, String text) {
        if (!DreadClient.allowed("worldglitch.staringMobs")) return;
        // A cue during a running stare is ignored rather than restarting it.
        if (ticks > 0) return; // one stare at a time
        // The duration runs from 40 to 160 ticks, 90 by default.
        total = ticks = (int) WorldGlitchClient.clamp(WorldGlitchClient.arg(args, 0, 90F), 40F, 160F);
        Band b = DreadClient.band();
        freeze = WorldGlitchClient.arg(args, 1, 0F) > 0.5F && b.ordinal() >= Band.TERROR.ordinal();
        owl = b.ordinal() >= Band.TERROR.ordinal();
        HELD.clear();
    }

    static void tick() {
        // Saved poses only span one frame, so each tick drops any left behind because Post never
        // fired for them.
        SAVED.clear(); // drop any pose a Post event didn't pick up
        if (ticks > 0 && --ticks == 0) HELD.clear();
    }

    static void reset() {
        ticks = 0;
        HELD.clear();
        SAVED.clear();
    }

    /** 0→1 over the first ~7 ticks, held, 1→0 over the last ~7: the gaze drifts in and out. */
    private static float weight(float pt) {
        float t = (total - ticks) + pt;
        // For example with total 90, the weight is 0.5 at 3.5 ticks in, 1 in the middle, and falls
        // to 0 as ticks reach 0.
        return Mth.m_14036_(Math.min(t / 7F, (ticks - pt) / 7F), 0F, 1F);
    }

    static void pre(RenderLivingEvent.Pre<?, ?> e) {
        if (ticks <= 0) return;
        LivingEntity en = e.getEntity();
        Minecraft mc = Minecraft.m_91087_();
        if (en == mc.f_91074_ || !GlitchBeats.passive(en) || mc.f_91074_ == null
            || en.m_20280_(mc.f_91074_) > RANGE * RANGE) return;

        float pt = e.getPartialTick();
        // The pose must be saved before any field changes, since post restores from this copy and
        // the game's own state must come back unchanged.
        SAVED.put(en.m_19879_(), new float[] {
            en.f_20885_, en.f_20886_, en.m_146909_(), en.f_19860_, en.f_20883_, en.f_20884_,
            en.f_267362_.m_267731_()
        });

        double lx = Mth.m_14139_(pt, en.f_19854_, en.m_20185_());
        double ly = Mth.m_14139_(pt, en.f_19855_, en.m_20186_());
        double lz = Mth.m_14139_(pt, en.f_19856_, en.m_20189_());
        // Hold the body at the render position and yaw it had when first frozen.
        if (freeze) {
            double fx = lx;
            double fy = ly;
            double fz = lz;
            double[] held = HELD.computeIfAbsent(en.m_19879_(),
                k -> new double[] { fx, fy, fz, Mth.m_14189_(pt, en.f_20884_, en.f_20883_) });
            // Only the pose stack is shifted; the entity's real position is left alone, and post
            // restores its body yaw and walk speed.
            e.getPoseStack().m_85837_(held[0] - lx, held[1] - ly, held[2] - lz);
            en.f_20883_ = en.f_20884_ = (float) held[3];
            en.f_267362_.m_267771_(0F);
            lx = held[0];
            ly = held[1];
            lz = held[2];
        }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        double ex = cam.f_82479_ - lx;
        // Aiming at eye height makes the pitch point from the head to the camera.
        double ey = cam.f_82480_ - (ly + en.m_20192_());
        double ez = cam.f_82481_ - lz;
        float yaw = (float) (Mth.m_14136_(ez, ex) * 57.2957763671875) - 90F;
        float pitch = (float) -(Mth.m_14136_(ey, Math.sqrt(ex * ex + ez * ez)) * 57.2957763671875);

        float body = Mth.m_14189_(pt, en.f_20884_, en.f_20883_);
        // The turn is taken relative to the body and wrapped to within 180 degrees, so without owl
        // the head never turns more than 100 degrees off the body.
        float rel = Mth.m_14177_(yaw - body);
        if (!owl) rel = Mth.m_14036_(rel, -100F, 100F);
        float blend = weight(pt);

        // Blend the head from its current yaw toward the camera.
        float headNow = Mth.m_14189_(pt, en.f_20886_, en.f_20885_);
        // Wrapping the difference makes the head take the short way round.
        float head = headNow + Mth.m_14177_(body + rel - headNow) * blend;
        en.f_20886_ = head;
        en.f_20885_ = head;
        // Same for the pitch, clamped to ±80°.
        float pitchNow = Mth.m_14179_(pt, en.f_19860_, en.m_146909_());
        float look = pitchNow + (Mth.m_14036_(pitch, -80F, 80F) - pitchNow) * blend;
        en.m_146926_(look);
        en.f_19860_ = look;
    }

    static void post(RenderLivingEvent.Post<?, ?> e) {
        if (SAVED.isEmpty()) return;
        LivingEntity en = e.getEntity();
        float[] s = SAVED.remove(en.m_19879_());
        if (s == null) return;
        en.f_20885_ = s[0];
        en.f_20886_ = s[1];
        en.m_146926_(s[2]);
        en.f_19860_ = s[3];
        en.f_20883_ = s[4];
        en.f_20884_ = s[5];
        en.f_267362_.m_267771_(s[6]);
    }
}
