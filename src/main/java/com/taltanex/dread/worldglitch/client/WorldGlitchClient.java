package com.taltanex.dread.worldglitch.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client side of the world-glitch module: binds the {@code worldglitch.*} cues, ticks and resets
 * the glitches, hands them the level, fog and living render events, and holds the helpers they
 * share.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WorldGlitchClient {

    /** Client-only randomness, kept apart from the player's server random. */
    private static final RandomSource RNG = RandomSource.m_216327_();

    private WorldGlitchClient() {}

    /**
     * Cue bindings and the tick and reset hooks are made once, on the mod bus, at client setup.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Each cue name leads to one handler. WrongSky answers two cues, the sky and the moon.
        DreadCues.on("worldglitch.lights", LightsOut::cue);
        DreadCues.on("worldglitch.phantom", PhantomBlocks::cue);
        DreadCues.on("worldglitch.void", MissingChunks::cue);
        DreadCues.on("worldglitch.sky", WrongSky::cue);
        DreadCues.on("worldglitch.time", TimeSlip::cue);
        DreadCues.on("worldglitch.house", DoubleHouse::cue);
        DreadCues.on("worldglitch.stare", StaringMobs::cue);
        DreadCues.on("worldglitch.moon", WrongSky::moon);

        DreadClient.onTick(WorldGlitchClient::tick);
        DreadClient.onReset(WorldGlitchClient::reset);
    }

    private static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing counts down while the game is paused, so a glitch is not spent behind the menu;
        // the glitches read the player every tick, so none runs without one.
        if (mc.f_91074_ == null || mc.m_91104_()) return;
        PhantomBlocks.tick(mc);
        LightsOut.tick(mc);
        TimeSlip.tick(mc);
        DoubleHouse.tick(mc);
        MissingChunks.tick(mc);
        WrongSky.tick();
        StaringMobs.tick();
    }

    static void reset() {
        // The lamp queue is dropped before the phantoms revert, so no lamp goes out after the reset.
        LightsOut.reset();
        PhantomBlocks.reset();
        TimeSlip.reset();
        DoubleHouse.reset();
        MissingChunks.reset();
        WrongSky.reset();
        StaringMobs.reset();
    }

    // ---- shared helpers ------------------------------------------------------------

    /** The cue argument at {@code i}, or {@code dflt} when it is missing or not finite. */
    static float arg(float[] a, int i, float dflt) {
        // Null arrays, short arrays, NaN and infinities all fall back to dflt, so a malformed cue
        // still gets usable values.
        return a != null && i < a.length && Float.isFinite(a[i]) ? a[i] : dflt;
    }

    static float clamp(float v, float lo, float hi) {
        return Mth.m_14036_(v, lo, hi);
    }

    /** A random whole number from {@code lo} to {@code hi}, both included. */
    static int between(int lo, int hi) {
        // There are hi - lo + 1 possible values, so between(2, 4) yields 2, 3 or 4. hi must not be
        // below lo.
        return lo + RNG.m_188503_(hi - lo + 1);
    }

    /** A random float from 0 up to 1. */
    static float rand() {
        return RNG.m_188501_();
    }

    /**
     * Somewhere real to stand, as the server's footing check: not in water or lava, not gliding,
     * not falling far, not mounted. A glitch never lands while the player is busy staying alive.
     */
    static boolean steady(Player p) {
        // Off the ground, a player still counts as steady while f_19789_ stays under 3.0.
        return !p.m_20069_() && !p.m_20077_() && !p.m_21255_()
                && (p.m_20096_() || p.f_19789_ < 3.0F) && !p.m_20159_();
    }

    /** Whether {@code at} lies within the player's gaze: the cosine between the look and the way
     *  to it is above {@code minDot}. Walls are not considered. */
    static boolean inView(Player p, Vec3 at, double minDot) {
        Vec3 to = at.m_82546_(p.m_146892_());
        // A point at the eye has no direction; it counts as seen.
        if (to.m_82556_() < 1.0E-4) return true;
        // The way to the point is normalised. With a unit look vector, minDot 0.9 admits about 26
        // degrees off centre.
        return p.m_20252_(1F).m_82526_(to.m_82541_()) > minDot;
    }

    /** Plays {@code dread.worldglitch.<name>} at a spot in the world; unknown sounds are skipped. */
    static void play(double x, double y, double z, String name, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        SoundEvent sound = sound(name);
        // With no level or no registered sound, the call does nothing instead of failing.
        if (mc.f_91073_ == null || sound == null) return;
        mc.f_91073_.m_7785_(x, y, z, sound, SoundSource.AMBIENT, volume, pitch, false);
    }

    /** The registered {@code dread.worldglitch.<name>} sound, or null if it isn't registered. */
    @Nullable static SoundEvent sound(String name) {
        // A lookup that throws for an unknown name becomes null, and play then skips it.
        try {
            return DreadSounds.get("dread.worldglitch." + name);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    /**
     * Corner picks for {@link #box}: x, y, z as 0 for the low and 1 for the high side, four
     * corners per face, counter-clockwise seen from outside so culling keeps the outer faces.
     */
    private static final int[] BOX = {
            0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1,   // bottom
            0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,   // top
            0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0,   // north
            0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1,   // south
            0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0,   // west
            1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1    // east
    };

    /** The six faces of a box as quads of one colour, into a position-colour buffer. */
    static void box(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
                    float r, float g, float b, float a) {
        // There are 72 picks, three per vertex, which makes 24 vertices, or six quads. The buffer
        // must be begun in QUADS mode.
        for (int i = 0; i < BOX.length; i += 3) {
            vc.m_252986_(m, BOX[i] == 0 ? x0 : x1, BOX[i + 1] == 0 ? y0 : y1, BOX[i + 2] == 0 ? z0 : z1)
                    .m_85950_(r, g, b, a).m_5752_();
        }
    }

    // ---- level hooks ---------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        /**
         * Each glitch draws at exactly one stage, and every other stage passes through untouched.
         */
        @SubscribeEvent
        public static void level(RenderLevelStageEvent e) {
            // The sky glitches sit behind the terrain; the holes cover solid ground before the
            // rest is drawn over them; the house stands with the entities.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) WrongSky.render(e);
            else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) MissingChunks.render(e);
            else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) DoubleHouse.render(e);
        }

        @SubscribeEvent
        public static void fog(ViewportEvent.ComputeFogColor e) {
            WrongSky.fog(e);
        }

        /** LOWEST, so a handler that cancels the render has already run and Post will follow. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void livingPre(RenderLivingEvent.Pre<?, ?> e) {
            StaringMobs.pre(e);
        }

        @SubscribeEvent
        public static void livingPost(RenderLivingEvent.Post<?, ?> e) {
            StaringMobs.post(e);
        }
    }
}
