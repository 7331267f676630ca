package com.taltanex.dread.signal.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the signal cues: chromatic separation, tracking tears, the
 * camcorder tape mode with its figure, and the freeze, blackout, jitter and
 * echo layers.
 *
 * <p>Each effect is a short envelope opened by a cue and counted down per
 * tick. When the post shaders are unavailable, {@link #fallback} draws the
 * tape and chromatic effects with plain rectangles.</p>
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SignalClient {
    private SignalClient() {}

    // -- Chromatic separation + tracking tears --------------------------------

    /** Longest chromatic envelope, in ticks. */
    static final int CHROMA_CAP = 40;
    /** Longest tear envelope, in ticks. */
    static final int TEAR_CAP = 40;

    // -- Camcorder breakup -----------------------------------------------------

    /** Longest tape envelope, in ticks. */
    static final int TAPE_CAP = 700;
    /** Ramp in/out at the envelope ends, in ticks. */
    static final int TAPE_FADE = 20;

    /** Minimum chromatic separation while in COLLAPSE (see {@link #chromaNow}). */
    static final float COLLAPSE_FLOOR = 0.001f;

    /**
     * Shared random source for band rolls, the figure timing and sound pitch.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** Reseeded at each use for the fallback's grain; kept apart from
     *  {@link #RANDOM} so it does not disturb those draws. */
    private static final RandomSource FALLBACK = RandomSource.m_216327_();

    /**
     * Advances only in tick; it drives the capture cadence, band re-rolls, shader seeds and sweep
     * positions.
     */
    private static long clock;

    /**
     * Remaining chromatic ticks; 0 means no envelope is open.
     */
    private static int chromaTicks;
    /** The length the envelope was opened with, so its fade can be measured. */
    private static int chromaTotal;
    /** Short forced separation set by {@link #snap}. */
    private static int snapTicks;
    /**
     * Peak separation, held within 0.002..0.012 by chroma.
     */
    private static float chromaAmount;

    private static int tearTicks;
    /**
     * Number of active bands, 1..4; it selects how many BAND_ entries the shader and fallback
     * read.
     */
    private static int tearBands;
    /** Scales the band shifts with dread, from 0.4 up to 1.0. */
    private static float tearScale = 1.0f;

    /** Re-rolled on a cadence while a tear runs. */
    private static final float[] BAND_Y = new float[4];
    /**
     * Band heights as a fraction of the screen, 0.02..0.08.
     */
    private static final float[] BAND_H = new float[4];
    /**
     * Signed horizontal shift per band as a fraction of the width.
     */
    private static final float[] BAND_SHIFT = new float[4];

    /**
     * Remaining tape ticks; while above 0 a new tape cannot start.
     */
    private static int tapeTicks;
    /**
     * Length the tape was opened with, used for the fade-in.
     */
    private static int tapeTotal;
    /** The act shown on the tape label. */
    private static int tapeAct;
    /** The remaining tape tick at which the figure spawns, or -1. */
    private static int figureAt = -1;

    /** Recording clock: when this session started. */
    private static long sessionStart = System.currentTimeMillis();

    /** The looping tape hiss, or null. */
    @Nullable
    private static TapeHiss hiss;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Each cue reads positional float arguments and falls back to a default when one is
        // missing or not finite.
        DreadCues.on("signal.chroma", (a, p) -> chroma(arg(a, 0, 0.006f), (int) arg(a, 1, 20)));
        DreadCues.on("signal.tear", (a, p) -> tear((int) arg(a, 0, 20), (int) arg(a, 1, 2)));
        DreadCues.on("signal.tape", (a, p) ->
                tape((int) arg(a, 0, 500), arg(a, 1, 0) >= 0.5f, (int) arg(a, 2, DreadClient.act())));
        DreadCues.on("signal.freeze", (a, p) -> FreezeFrame.start(
                (int) arg(a, 0, 30), arg(a, 1, 0) >= 0.5f));
        DreadCues.on("signal.blackout", (a, p) -> Blackout.start(
                (int) arg(a, 0, 30), arg(a, 1, 0) >= 0.5f));
        DreadCues.on("signal.jitter", (a, p) -> HudJitter.start(
                (int) arg(a, 0, 60), (int) arg(a, 1, 1)));
        DreadCues.on("signal.echo", (a, p) -> ScreenEcho.start((int) arg(a, 0, 60)));

        // Under the HUD: the echo first, then the fallback over it.
        DreadLayers.add(DreadLayers.Layer.UNDER, -30, ScreenEcho::paint);
        // The lower layer value is added first, so the echo lies under the fallback.
        DreadLayers.add(DreadLayers.Layer.UNDER, -20, SignalClient::fallback);

        // The recording overlay on the HUD; freeze and blackout above everything.
        DreadLayers.add(DreadLayers.Layer.HUD, 20, SignalClient::tapeHud);
        DreadLayers.add(DreadLayers.Layer.TOP, 0, FreezeFrame::paint);
        DreadLayers.add(DreadLayers.Layer.TOP, 10, Blackout::paint);

        DreadClient.onTick(SignalClient::tick);
        DreadClient.onReset(SignalClient::reset);
    }

    private static float arg(@Nullable float[] a, int i, float fallback) {
        // A null array, a short array or a NaN or infinite entry gives the fallback value.
        return a != null && i < a.length && Float.isFinite(a[i]) ? a[i] : fallback;
    }

    /** Ticks counted by this class. */
    static long clock() {
        return clock;
    }

    // -- Triggers (from the cue registry) ---------------------------------------

    static void chroma(float amount, int ticks) {
        if (!DreadClient.allowed("signal.chromatic")) return;
        // Out-of-range amounts are clamped rather than refused.
        chromaAmount = Mth.m_14036_(amount, 0.002f, 0.012f);
        // A new cue restarts the envelope even while one is running.
        chromaTicks = chromaTotal = Mth.m_14045_(ticks, 1, CHROMA_CAP);
    }

    static void tear(int ticks, int bands) {
        if (!DreadClient.allowed("signal.tearing")) return;
        tearTicks = Mth.m_14045_(ticks, 1, TEAR_CAP);
        tearBands = Mth.m_14045_(bands, 1, BAND_Y.length);
        // Weak below 0.6 dread, full strength at 1.0.
        tearScale = 0.4f + 0.6f * Mth.m_14036_((DreadClient.dread() - 0.6f) / 0.4f, 0.0f, 1.0f);
        // Rolled now so the first frame of the tear already has fresh bands.
        rollBands();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                DreadSounds.get("dread.signal.tear"), 0.9f + RANDOM.m_188501_() * 0.2f, 0.35f));
    }

    /** A brief burst of chromatic separation, at most four ticks; off in safe mode. */
    static void snap(int ticks) {
        if (DreadClient.safe() || !DreadClient.allowed("signal.chromatic")) return;
        // Never shortens a snap already running, and a single call adds at most 4 ticks.
        snapTicks = Math.max(snapTicks, Math.min(ticks, 4));
    }

    static void tape(int ticks, boolean figure, int act) {
        Minecraft mc = Minecraft.m_91087_();
        // A tape already running is never restarted or extended.
        if (!DreadClient.allowed("signal.tapeMode") || DreadClient.metaIntensity() <= 0
                || mc.f_91074_ == null || tapeTicks > 0) return;

        tapeTicks = tapeTotal = Mth.m_14045_(ticks, 100, TAPE_CAP);
        tapeAct = Math.max(0, act);
        // The figure appears 40..159 ticks after the start, measured as a remaining tick, but
        // never later than 40 ticks before the end.
        figureAt = figure ? Math.max(40, tapeTotal - (40 + RANDOM.m_188503_(120))) : -1;
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                DreadSounds.get("dread.signal.rec_beep"), 1.0f, 0.5f));

        // Reuses a hiss that is still playing, so overlapping starts do not stack loops.
        if (hiss == null || hiss.m_7801_() || !mc.m_91106_().m_120403_(hiss)) {
            hiss = new TapeHiss();
            mc.m_91106_().m_120367_(hiss);
        }
    }

    /** Ends the tape and clears its figure. */
    private static void endTape() {
        tapeTicks = 0;
        figureAt = -1;
        TapeFigure.clear();
    }

    static boolean taping() {
        return tapeTicks > 0;
    }

    // -- Per-tick update ----------------------------------------------------------

    static void tick() {
        clock++;
        boolean calm = DreadClient.safe();

        if (chromaTicks > 0) chromaTicks--;
        if (snapTicks > 0) snapTicks--;
        // Re-rolling is skipped on the tick the tear ends.
        if (tearTicks > 0 && --tearTicks > 0) {
            // Re-roll band placement every few ticks; slower in safe mode.
            if (clock % (calm ? 10 : 7) == 0) rollBands();
        }
        if (tapeTicks > 0) {
            // A revoked tape mode ends the running tape.
            if (!DreadClient.allowed("signal.tapeMode")) {
                endTape();
            } else {
                // Checked before the decrement, so figureAt is compared against the remaining
                // count; -1 never matches.
                if (tapeTicks == figureAt) TapeFigure.spawn();
                if (--tapeTicks == 0) endTape();
                else TapeFigure.tick();
            }
        }

        FreezeFrame.tick();
        Blackout.tick();
        HudJitter.tick();
        ScreenEcho.tick();
        // The other layers tick after this class's clock has advanced, so ScreenEcho reads the new
        // clock value.
        SignalPost.tick();
    }

    private static void rollBands() {
        for (int i = 0; i < BAND_Y.length; i++) {
            BAND_Y[i] = RANDOM.m_188501_();
            BAND_H[i] = 0.02f + RANDOM.m_188501_() * 0.06f;
            // The minimum shift of 0.005 is not scaled, so even weak tears still show movement.
            BAND_SHIFT[i] = (0.005f + RANDOM.m_188501_() * 0.025f * tearScale)
                    * (RANDOM.m_188499_() ? 1 : -1);
        }
    }

    // -- Current effect levels ------------------------------------------------------

    /** Current chromatic separation, 0 when not allowed. A snap and COLLAPSE
     *  each set a floor. */
    static float chromaNow(float partial) {
        if (!DreadClient.allowed("signal.chromatic")) return 0.0f;
        float separation = 0.0f;
        if (chromaTicks > 0) {
            float ramp = DreadClient.safe() ? 8.0f : 3.0f;
            float in = chromaTotal - chromaTicks + partial;
            float out = chromaTicks - partial;
            separation = chromaAmount * Mth.m_14036_(Math.min(in, out) / ramp, 0.0f, 1.0f);
        }
        // A snap forces at least 0.009 even with no envelope open.
        if (snapTicks > 0) separation = Math.max(separation, 0.009f);
        // Keeps separation faintly visible for the whole of COLLAPSE.
        if (DreadClient.band() == Band.COLLAPSE) separation = Math.max(separation, COLLAPSE_FLOOR);
        return separation;
    }

    static int tearNow() {
        return tearTicks > 0 && DreadClient.allowed("signal.tearing") ? tearBands : 0;
    }

    /** Tape amount with envelope ramps in ticks. */
    static float tapeNow(float partial) {
        if (tapeTicks <= 0) return 0.0f;
        float in = tapeTotal - tapeTicks + partial;
        float out = tapeTicks - partial;
        // For example, 5 ticks into a 500-tick tape gives 0.25; the last 20 ticks fade back to 0.
        return Mth.m_14036_(Math.min(in, out) / TAPE_FADE, 0.0f, 1.0f);
    }

    /** Runs the tape and chromatic post passes once the level is rendered.
     *  In safe mode the time-driven inputs hold still. */
    static void renderPost(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // No world loaded means no level frame to post-process.
        if (mc.f_91073_ == null) return;

        boolean calm = DreadClient.safe();
        float time = (clock + partial) / 20.0f;

        // Tape first, then chromatic separation and tears.
        float tape = tapeNow(partial);
        if (tape > 0.0f) {
            float holdY = calm ? 0.3f : 1.0f - (time % 4.0f) / 4.0f;
            // In safe mode the seed changes only every 7 ticks and ignores the partial tick.
            float flux = calm ? (float) ((clock / 7) % 97) : (float) ((clock * 31 + (long) (partial * 7)) % 997);
            float safeTime = calm ? 0.0f : (time % 4.0f) / 4.0f;
            SignalPost.TAPE.run(safeTime, fx -> {
                fx.m_108960_("Amount").m_5985_(tape);
                fx.m_108960_("Seed").m_5985_(flux);
                fx.m_108960_("Tear").m_5985_(holdY);
            });
        }

        float amount = chromaNow(partial);
        int bands = tearNow();
        // Skips the chromatic pass entirely when neither separation nor tears are active.
        if (amount <= 0.0f && bands <= 0) return;

        float seed = (float) ((clock / (calm ? 10 : 3)) % 991);
        float safeTime = calm ? 0.0f : (time % 4.0f) / 4.0f;

        SignalPost.CHROMA.run(safeTime, fx -> {
            fx.m_108960_("Amount").m_5985_(amount);
            fx.m_108960_("Seed").m_5985_(seed);
            fx.m_108960_("Tear").m_5985_(bands);
            fx.m_108960_("BandY").m_5805_(BAND_Y[0], BAND_Y[1], BAND_Y[2], BAND_Y[3]);
            fx.m_108960_("BandH").m_5805_(BAND_H[0], BAND_H[1], BAND_H[2], BAND_H[3]);
            fx.m_108960_("BandShift").m_5805_(BAND_SHIFT[0], BAND_SHIFT[1], BAND_SHIFT[2], BAND_SHIFT[3]);
        });
    }

    // -- CPU fallback --------------------------------------------------------------

    /** Tape, chromatic separation and tears drawn with rectangles, used only
     *  while the post shaders are unavailable. */
    static void fallback(GuiGraphics g, float partial, int w, int h) {
        if (!SignalPost.unavailable()) return;

        boolean calm = DreadClient.safe();

        float tape = tapeNow(partial);
        if (tape > 0.0f) {
            // Grey wash, scanlines and dark top and bottom edges.
            g.m_280509_(0, 0, w, h, (int) (0.12f * tape * 255.0f) << 24 | 0x707068);

            int line = (int) (0.3f * tape * 255.0f) << 24;
            for (int y = 0; y < h; y += 2) {
                g.m_280509_(0, y, w, y + 1, line);
            }
            int edge = h / 5;
            g.m_280024_(0, 0, w, edge, (int) (0.5f * tape * 255.0f) << 24, 0);
            g.m_280024_(0, h - edge, w, h, 0, (int) (0.5f * tape * 255.0f) << 24);

            // Side vignette, fading inward.
            int slice = Math.max(1, w / 48);
            for (int i = 0; i < 8; i++) {
                // Squared falloff: the outermost slice is darkest and the eighth reaches about
                // 0.02 of it.
                float falloff = 1.0f - i / 8.0f;
                int sliceAlpha = (int) (0.4f * tape * falloff * falloff * 255.0f);
                g.m_280509_(i * slice, 0, (i + 1) * slice, h, sliceAlpha << 24);
                g.m_280509_(w - (i + 1) * slice, 0, w - i * slice, h, sliceAlpha << 24);
            }

            // A bright band rolling down the screen; fixed in safe mode.
            float sweep = calm ? 0.7f : ((clock + partial) / 20.0f) % 4.0f / 4.0f;
            int beam = (int) (sweep * h);
            int beamAlpha = (int) (0.07f * tape * 255.0f) << 24;
            g.m_280509_(0, beam - 4, w, beam + 4, beamAlpha | 0xFFFFFF);
        }

        float amount = chromaNow(partial);
        if (amount > 0.0f) {
            // Normalised against the largest chroma amount, with a floor so faint separation stays
            // visible.
            float mag = Mth.m_14036_(amount / 0.012f, 0.08f, 1.0f);
            // At least one pixel, so a COLLAPSE floor of 0.001 on a narrow screen still draws an
            // edge.
            int off = Math.max(1, Math.round(amount * w));

            // Red and blue edges, never fully transparent.
            int alpha = Math.max(4, (int) (0.18f * mag * 255.0f)) << 24;
            g.m_280509_(0, 0, off, h, alpha | 0xFF2020);
            g.m_280509_(w - off, 0, w, h, alpha | 0x2040FF);

            // Offset colour streaks, reseeded from the clock so they only move
            // every few ticks.
            FALLBACK.m_188584_((clock / (calm ? 10 : 3)) * 7919L);
            int grains = 2 + (int) (mag * 4.0f);
            for (int i = 0; i < grains; i++) {
                int gy = FALLBACK.m_188503_(Math.max(1, h));
                int gh = 2 + FALLBACK.m_188503_(8);
                g.m_280509_(off, gy, w, gy + gh, alpha | 0xFF2020);
                g.m_280509_(0, gy + 1, w - off, gy + 1 + gh, alpha | 0x2040FF);
            }
        }

        // Tracking tears as dark bands with a bright shifted edge.
        int bands = tearNow();
        for (int i = 0; i < bands; i++) {
            // Band positions are flipped vertically, measured from the bottom.
            int bandMid = (int) ((1.0f - BAND_Y[i]) * h);
            int bandHalf = Math.max(1, (int) (BAND_H[i] * h / 2.0f));
            int shift = (int) (BAND_SHIFT[i] * w);
            g.m_280509_(0, bandMid - bandHalf, w, bandMid + bandHalf, 0xD8000000);
            // A positive shift lights the left edge and a negative one the right.
            int hot = (shift > 0 ? 0 : w + shift);
            g.m_280509_(hot, bandMid - bandHalf, shift > 0 ? shift : w, bandMid + bandHalf, 0x40FFFFFF);
        }
    }

    // -- HUD tape overlay ------------------------------------------------------------

    /** The camcorder overlay while a tape rolls: blinking REC dot, label and
     *  session clock. The dot stays on in safe mode. */
    static void tapeHud(GuiGraphics g, float partial, int w, int h) {
        float tape = tapeNow(partial);
        if (tape <= 0.0f) return;

        Minecraft mc = Minecraft.m_91087_();
        // At least 8, so the overlay does not vanish completely at the ends of the fade.
        int alpha = Math.max(8, (int) (tape * 230.0f));
        float time = (clock + partial) / 20.0f;

        boolean dotOn = DreadClient.safe() || DreadClient.flash(time, 1.0f) > 0.5f;

        int x = 8, y = 8;
        if (dotOn) {
            int recColor = (alpha << 24) | 0xE01818;
            g.m_280509_(x + 1, y, x + 5, y + 6, recColor);
            g.m_280509_(x, y + 1, x + 6, y + 5, recColor);
        }
        g.m_280430_(mc.f_91062_, Component.m_237115_("dread.signal.rec"), x + 10, y - 1,
                (alpha << 24) | 0xF0F0F0);

        // Time since login, not world time.
        long secs = Math.max(0, (System.currentTimeMillis() - sessionStart) / 1000);
        // Hours are not wrapped and can go past 99 on long sessions.
        String stamp = String.format("%02d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
        y += 11;
        g.m_280430_(mc.f_91062_, Component.m_237110_("dread.signal.tape.label",
                String.valueOf(tapeAct + 1), stamp), x, y, (alpha << 24) | 0xD8D8D8);
    }

    static void reset() {
        chromaTicks = 0;
        tearTicks = 0;
        snapTicks = 0;
        endTape();
        FreezeFrame.reset();
        Blackout.reset();
        HudJitter.reset();
        ScreenEcho.reset();
        // The post shaders close last, after every layer has dropped its state.
        SignalPost.close();
    }

    // -- Rolling tape ----------------------------------------------------------------

    /** Looping hiss that swells while a tape rolls and fades out, then stops,
     *  once it ends. */
    static final class TapeHiss extends AbstractTickableSoundInstance {
        TapeHiss() {
            super(DreadSounds.get("dread.signal.tape_hiss"),
                    SoundSource.AMBIENT, SoundInstance.m_235150_());
            // Looping with no delay; volume starts near zero and ramps up while the tape runs.
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = 0.01f;
            f_119582_ = true;
            // No attenuation, so the hiss is heard at the same level regardless of where the
            // player stands.
            f_119580_ = Attenuation.NONE;
        }

        @Override
        public void m_7788_() {
            // Rises 0.03 per tick up to 0.5, so full volume comes after about 17 ticks.
            if (tapeTicks > 0) f_119573_ = Math.min(0.5f, f_119573_ + 0.03f);
            else {
                // Falls 0.04 per tick once the tape ends, and the sound stops at zero.
                f_119573_ -= 0.04f;
                if (f_119573_ <= 0.0f) {
                    f_119573_ = 0.0f;
                    m_119609_();
                }
            }
        }

        /** Starts while still near silent, since it fades in. */
        @Override
        public boolean m_7784_() {
            return true;
        }
    }

    // -- Level hooks -----------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void level(RenderLevelStageEvent e) {
            // AFTER_ENTITIES comes before AFTER_LEVEL, so the figure is in the world before the
            // post passes run.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                // The figure is drawn with the world; the post passes run once the level is done.
                if (taping()) TapeFigure.render(e);
                return;
            }
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            renderPost(e.getPartialTick());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void overlayPre(RenderGuiOverlayEvent.Pre e) {
            HudJitter.pre(e);
        }

        @SubscribeEvent
        public static void overlayPost(RenderGuiOverlayEvent.Post e) {
            HudJitter.post(e);
        }

        /** Ends the HUD jitter for this frame. */
        @SubscribeEvent
        public static void guiPost(RenderGuiEvent.Post e) {
            HudJitter.endFrame(e.getGuiGraphics());
        }

        /** The tape figure never shows a name tag. */
        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent e) {
            if (TapeFigure.is(e.getEntity())) e.setResult(Event.Result.DENY);
        }

        /** Restarts the session clock at login. */
        @SubscribeEvent
        public static void login(ClientPlayerNetworkEvent.LoggingIn e) {
            sessionStart = System.currentTimeMillis();
        }
    }
}
