package com.taltanex.dread.fakeui.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the fake-UI cues: fake disconnect, saving, loading and crash screens, error
 * boxes, fake toasts, a full-screen fade, and the exit figure.
 *
 * <p>A fake screen claims {@code "fakeui"} while it is open and releases it when it finishes.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FakeUiClient {
    private FakeUiClient() {}

    static final String OWNER = "fakeui";

    /** The screen kinds, carried in the {@code fakeui.closed} report. */
    static final int K_DISCONNECT = 0;
    static final int K_SAVING = 1;
    static final int K_LOADING = 2;
    static final int K_CRASH = 3;

    /** Dark dirt-backdrop colour (ARGB). */
    static final int DIRT_DARK = 0xFF1C1610;

    private record Later(int[] left, Runnable run) {}

    private static final List<Later> LATER = new ArrayList<>();

    private static int fadeLeft;
    private static int fadeTotal;
    private static int fadeColor;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        DreadCues.on("fakeui.disconnect", (a, sub) -> {
            if (!canOpen("fakeui.fakeDisconnect")) {
                return;
            }
            int hold = clamp((int) arg(a, 0, 80), 60, 120);
            int rejoin = clamp((int) arg(a, 1, 0), 0, 2);
            // The claim outlasts the screen's life by a margin, so the claim still holds until the
            // close, even though the screen may finish a few ticks late.
            open(new FakeDisconnectScreen(hold, rejoin, name(sub)), hold + 50);
        });
        DreadCues.on("fakeui.saving", (a, sub) -> {
            if (!canOpen("fakeui.fakeSaving")) {
                return;
            }
            int hold = clamp((int) arg(a, 0, 60), 40, 100);
            open(new FakeSavingScreen(hold, arg(a, 1, 0) > 0.5f, name(sub)), hold + 20);
        });
        DreadCues.on("fakeui.loading", (a, sub) -> {
            if (!canOpen("fakeui.fakeLoading")) {
                return;
            }
            int hold = clamp((int) arg(a, 0, 50), 30, 80);
            open(new FakeLoadingScreen(hold, arg(a, 1, 0) > 0.5f, name(sub)), hold + 20);
        });
        DreadCues.on("fakeui.crash", (a, sub) -> {
            if (!canOpen("fakeui.fakeCrash")) {
                return;
            }
            open(new FakeCrashScreen(name(sub)), 340);
        });
        DreadCues.on("fakeui.errorbox", (a, sub) -> {
            Minecraft mc = Minecraft.m_91087_();
            // Error boxes start only with no screen open, a focused window, and a living player.
            if (!DreadClient.allowed("fakeui.errorBoxes") || DreadClient.metaIntensity() < 1
                    || mc.f_91080_ != null || !mc.m_91302_() || mc.f_91074_ == null
                    || !mc.f_91074_.m_6084_() || DreadClient.flag(8)) {
                return;
            }
            ErrorBoxes.start(clamp((int) arg(a, 0, 1), 0, 2), (int) arg(a, 1, 40),
                    clamp((int) arg(a, 2, 1), 1, 3));
        });
        DreadCues.on("fakeui.toast", (a, sub) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (!DreadClient.allowed("fakeui.fakeToasts") || DreadClient.metaIntensity() < 1
                    || mc.f_91074_ == null) {
                return;
            }
            int kind = clamp((int) arg(a, 0, 0), 0, 2);
            mc.m_91300_().m_94922_(new FakeToast(kind, DreadClient.band().ordinal() >= Band.COLLAPSE.ordinal()));
            // From act two on, a thin applause follows the toast.
            if (DreadClient.act() >= 2) {
                later(14, () -> play("applause_thin", 0.32f, 1.0f));
            }
        });

        // Top-layer overlays: the full-screen fade, then the error boxes.
        DreadLayers.add(DreadLayers.Layer.TOP, 40, (g, pt, w, h) -> {
            if (fadeLeft <= 0) {
                return;
            }
            // Alpha scales linearly with the ticks left, with the partial tick subtracted for
            // smooth frames; for example, 30 of 40 ticks left at pt 0.5 gives 0.7375 of the
            // colour's own alpha.
            float a = Math.max(0f, Math.min(1f, (fadeLeft - pt) / fadeTotal));
            int c = fadeColor;
            // The colour's own alpha byte is scaled and put back over its unchanged RGB bits, so a
            // half-transparent fade colour stays at most half opaque.
            int alpha = (int) ((c >>> 24) * a);
            g.m_280509_(0, 0, w, h, alpha << 24 | (c & 0xFFFFFF));
        });
        DreadLayers.add(DreadLayers.Layer.TOP, 50, ErrorBoxes::paint);
        DreadClient.onTick(FakeUiClient::tick);
        DreadClient.onReset(FakeUiClient::reset);
    }

    /** True when a fake screen can open onto a free, focused game with no overlay. */
    static boolean canOpen(String flag) {
        Minecraft mc = Minecraft.m_91087_();
        return DreadClient.allowed(flag)
                && DreadClient.metaIntensity() >= 1
                && DreadClient.screenFree()
                && mc.m_91302_()
                && mc.m_91265_() == null
                && !DreadClient.flag(8)
                && !ErrorBoxes.active();
    }

    private static void open(FakeScreen screen, int budget) {
        DreadClient.claim(OWNER, budget);
        Minecraft.m_91087_().m_91152_(screen);
    }

    /** Start a full-screen tint that fades to nothing over {@code ticks}. */
    static void fade(int argb, int ticks) {
        fadeColor = argb;
        // The total is at least one, so the division in the overlay never divides by zero.
        fadeTotal = fadeLeft = Math.max(1, ticks);
    }

    /** Stage a follow-up {@code ticks} ticks out; it outlives any one screen instance. */
    static void later(int ticks, Runnable r) {
        LATER.add(new Later(new int[]{Math.max(0, ticks)}, r));
    }

    /** Adds one grey italic translated line to chat, if there is a player. */
    static void line(String key) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91065_.m_93076_().m_93785_(Component.m_237115_(key)
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }

    /** Registered sound by key, null when it cannot be looked up. */
    @Nullable
    static SoundEvent sound(String key) {
        try {
            // A key that cannot be looked up turns into null, and the play helpers then do
            // nothing.
            return DreadSounds.get("dread.fakeui." + key);
        } catch (RuntimeException missing) {
            return null;
        }
    }

    /** Play a non-spatial one-shot if registered; the returned instance is stoppable. */
    @Nullable
    static SoundInstance play(String key, float volume, float pitch) {
        SoundEvent se = sound(key);
        if (se == null) {
            return null;
        }
        SoundInstance si = SimpleSoundInstance.m_119755_(se, pitch, volume);
        Minecraft.m_91087_().m_91106_().m_120367_(si);
        return si;
    }

    /** Play a world one-shot at a point, if registered, on the master source. */
    static void playAt(String key, Vec3 at, float volume, float pitch) {
        SoundEvent se = sound(key);
        if (se == null) {
            return;
        }
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                se, SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(),
                at.f_82479_, at.f_82480_, at.f_82481_));
    }

    static void stop(@Nullable SoundInstance si) {
        if (si != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(si);
        }
    }

    /** A cue subject as the name the card shows, falling back to the player. */
    static String name(String subject) {
        // Only ASCII letters, digits and underscore are kept, and the result is capped at 32
        // characters; an empty result falls back to the local player name.
        String n = subject == null ? "" : subject.replaceAll("[^A-Za-z0-9_]", "");
        if (n.isEmpty()) {
            n = Minecraft.m_91087_().m_91094_().m_92546_();
        }
        return n.length() > 32 ? n.substring(0, 32) : n;
    }

    static float arg(float[] a, int i, float fallback) {
        // A missing array, a missing index, NaN or infinity all fall back, so a cue can leave off
        // its trailing arguments.
        return a == null || i >= a.length || !Float.isFinite(a[i]) ? fallback : a[i];
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // --------------------------------------------------------- Tick and reset

    private static void tick() {
        if (fadeLeft > 0) {
            fadeLeft--;
        }
        if (!LATER.isEmpty()) {
            // Due follow-ups are collected first and run only after the loop, so a follow-up that
            // calls later() adds to LATER without breaking the running iterator.
            List<Runnable> due = new ArrayList<>();
            Iterator<Later> it = LATER.iterator();
            while (it.hasNext()) {
                Later l = it.next();
                // The counter is shared by reference in the one-element array, so decrementing it
                // here updates the stored entry; a zero delay still waits one tick, since the
                // check follows the decrement.
                if (--l.left[0] <= 0) {
                    due.add(l.run);
                    it.remove();
                }
            }
            for (Runnable r : due) {
                // A failing follow-up is logged and skipped, so the ones after it and the rest of
                // the tick still run.
                try {
                    r.run();
                } catch (RuntimeException ex) {
                    Taltanex.LOGGER.warn("Dread: a fakeui follow-up failed", ex);
                }
            }
        }
        ErrorBoxes.tick();
        ExitFigure.tick();
    }

    private static void reset() {
        Minecraft mc = Minecraft.m_91087_();
        // The current fake screen is dropped quietly, and the claim is released once, below, for
        // everything.
        if (mc.f_91080_ instanceof FakeScreen fs) {
            fs.drop();
        }
        // Pending follow-ups are discarded, so nothing staged before a reset fires after it.
        LATER.clear();
        fadeLeft = 0;
        ErrorBoxes.reset();
        ExitFigure.reset();
        DreadClient.release(OWNER);
    }

    // --------------------------------------------------------------- The screen

    /**
     * A pseudo-dialog base. It finishes when its life runs out, on escape, when the player is
     * gone, dead or hurt, when the window loses focus, or when a wall-clock cap has passed.
     * {@code finish} is idempotent and reports the close; {@code drop} closes without a report.
     */
    abstract static class FakeScreen extends Screen {
        final int kind;
        final int life;
        final int cap;
        int age;
        boolean done;

        FakeScreen(Component title, int kind, int life, int cap) {
            super(title);
            this.kind = kind;
            this.cap = cap;
            // Life never exceeds the cap, so the tick close always comes no later than the
            // wall-clock backstop.
            this.life = Math.min(life, cap);
        }

        @Override public boolean m_7043_() { return false; }

        @Override public boolean m_6913_() { return true; }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            // Key 256 is GLFW escape; it closes without marking the screen as dismissed.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                finish(false);
            }
            return true;     // swallow every key
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            super.m_6375_(x, y, button);   // let widgets see the click, then swallow it
            return true;
        }

        /**
         * The normal close path is the one that reports dismissed as true.
         */
        @Override public void m_7379_() { finish(true); }

        @Override
        public void m_86600_() {
            age++;
            Minecraft mc = Minecraft.m_91087_();
            // Any damage flash, death, loss of player or loss of focus ends the screen at once, so
            // the fake UI never hides real danger.
            if (age >= life || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.f_20916_ > 0
                    || !mc.m_91302_()) {
                finish(false);
                return;
            }
            ticked();
        }

        @Override
        public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
            // Wall-clock backstop: close once the cap has passed in real time.
            if (!done && Util.m_137550_() - openedAt > cap * 50L + 3000) {
                // The close is queued on the client thread rather than run inside render, so the
                // screen is not swapped out in the middle of drawing itself.
                Minecraft.m_91087_().execute(() -> finish(false));
            }
            paint(g, mx, my, pt);
            super.m_88315_(g, mx, my, pt);
        }

        /** Removed without finishing: release the claim quietly, without a report. */
        @Override
        public void m_7861_() {
            // This covers the screen being replaced by something else; the claim is released but
            // nothing is reported, and the done flag keeps finish and drop from running cleanup
            // twice.
            if (!done) {
                done = true;
                cleanup();
                DreadClient.release(OWNER);
            }
        }

        /** Wall-clock open time, for the hard cap in render. */
        private final long openedAt = Util.m_137550_();

        /** Per-tick hook while the screen stays open. */
        void ticked() {}

        abstract void paint(GuiGraphics g, int mx, int my, float pt);

        /** Releases screen-specific state; runs once when the screen finishes, is dropped or removed. */
        void cleanup() {}

        final void finish(boolean dismissed) {
            if (done) {
                return;
            }
            // Done is set before any other step, so the screen clearing below, which calls
            // removed, cannot re-enter and release or report a second time.
            done = true;
            cleanup();
            Minecraft mc = Minecraft.m_91087_();
            // The current screen is cleared only if it is still this one, so a screen that has
            // since replaced it is left alone.
            if (mc.f_91080_ == this) {
                mc.m_91152_(null);
            }
            DreadClient.release(OWNER);
            // The report carries the kind, the age in ticks and 1 or 0 for dismissed.
            DreadClient.report("fakeui.closed", new float[]{kind, age, dismissed ? 1f : 0f});
            try {
                closed(dismissed);
            } catch (RuntimeException ex) {
                Taltanex.LOGGER.warn("Dread: fakeui close follow-up failed", ex);
            }
        }

        /** Closes the screen silently on reset. */
        final void drop() {
            if (done) {
                return;
            }
            done = true;
            cleanup();
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ == this) {
                mc.m_91152_(null);
            }
            // No release and no report here.
        }

        /** Follow-up after finish; {@code dismissed} is true when the screen was closed normally. */
        void closed(boolean dismissed) {}
    }

    /** Forge-bus client events: key presses for the error boxes, and the exit figure's render and name tag. */
    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void key(InputEvent.Key e) {
            if (e.getAction() == GLFW.GLFW_PRESS) {
                ErrorBoxes.anyKey();
            }
        }

        @SubscribeEvent
        public static void level(RenderLevelStageEvent e) {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                ExitFigure.render(e);
            }
        }

        /** The exit figure never shows a name tag. */
        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent e) {
            if (ExitFigure.is(e.getEntity())) {
                e.setResult(Event.Result.DENY);
            }
        }
    }
}
