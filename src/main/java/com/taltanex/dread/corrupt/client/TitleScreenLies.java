/*
 * Alters the title screen when the stage file allows it: a replacement splash, a false version
 * line painted over the branding, and sometimes a relabelled Quit button. Each new TitleScreen
 * instance is rolled once in init, which fills the static fields; later init calls on the same
 * screen only reapply the results, and render paints whatever could not be set directly. The
 * splash is written into the screen's field by reflection when possible and otherwise drawn over
 * the screen every frame. Failures are logged at debug level and the screen is left as it is.
 */
package com.taltanex.dread.corrupt.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.internal.BrandingControl;

import org.jetbrains.annotations.Nullable;

/**
 * Title screen lies: a corrupt splash, a false version line from act 2 on, and
 * sometimes a renamed Quit button from act 3 on. Rolled once per title screen;
 * only painting plus the splash field and the Quit label are touched.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TitleScreenLies {

    /**
     * Held weakly so a closed title screen can still be collected; identity against it tells a new
     * screen from a re-init of the same one.
     */
    private static WeakReference<TitleScreen> seen = new WeakReference<>(null);
    /**
     * Non-null only after a roll that passed on() and the stage's own allowed() check.
     */
    @Nullable private static StageFile.Stage stage;
    @Nullable private static String splash;
    private static boolean splashSet;
    /**
     * Whether the Quit button gets the false label.
     */
    private static boolean stay;

    private TitleScreenLies() {}

    private static boolean on() {
        return DreadClient.metaIntensity() > 0 && DreadClient.allowed("corrupt.titleScreen");
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void init(ScreenEvent.Init.Post e) {
        if (!(e.getScreen() instanceof TitleScreen ts)) return;
        try {
            // Re-inits of the same screen, such as after a resize, keep the earlier roll and just
            // reapply it.
            if (seen.get() != ts) {    // fresh screen, fresh roll
                seen = new WeakReference<>(ts);
                roll();
            }
            if (stage == null || !on()) return;
            if (splash != null) splashSet = setSplash(ts, splash);
            if (stay) {
                // Find Quit by its translation key, not its label text.
                for (GuiEventListener l : e.getListenersList()) {
                    // Matching the translation key means an already relabelled button no longer
                    // matches, so reapplying is harmless.
                    if (l instanceof Button b && isKey(b.m_6035_(), "menu.quit"))
                        b.m_93666_(Component.m_237115_("dread.corrupt.version.quit"));
                }
            }
        } catch (RuntimeException ex) {
            Taltanex.LOGGER.debug("Dread: title screen lie skipped", ex);
        }
    }

    private static void roll() {
        // Everything is cleared first, so a roll made while off leaves this screen untouched even
        // if it is turned on later.
        splash = null;
        splashSet = false;
        stay = false;
        stage = null;
        if (!on()) return;
        StageFile.Stage s = StageFile.read();
        if (s == null || !s.allowed()) return;
        stage = s;
        RandomSource r = CorruptClient.RNG;
        // Chance of a false splash climbs with the act.
        int chance = switch (s.act()) {
            case 0 -> 0;
            case 1 -> 25;
            case 2 -> 45;
            case 3 -> 70;
            default -> 90;
        };
        // For example at act 2 the chance is 45, so values 0 to 44 of 0 to 99 give a false splash,
        // 45 percent of the time.
        if (r.m_188503_(100) < chance) {
            // COLLAPSE favours the named splash; later acts widen the pool.
            String who = s.name().isEmpty() ? CorruptClient.name() : s.name();
            int k;
            if (s.band() == com.taltanex.dread.Band.COLLAPSE && r.m_188503_(2) == 0) k = 3;
            else k = new int[]{0, 1, 2, 5, 4, 3}[r.m_188503_(s.act() >= 3 ? 6 : s.act() >= 2 ? 5 : 3)];
            splash = switch (k) {
                case 3 -> I18n.m_118938_("dread.corrupt.splash.3", who);
                case 4 -> I18n.m_118938_("dread.corrupt.splash.4", s.day() + 1);
                default -> I18n.m_118938_("dread.corrupt.splash." + k);
            };
        }
        // One in four title screens from act 3 on.
        stay = s.act() >= 3 && r.m_188503_(4) == 0;
    }

    /** Cached splash field of the title screen. A failed lookup is remembered, and the splash
        is then drawn over the screen instead. */
    @Nullable private static Field splashField;
    /**
     * Once set, no further lookup is tried.
     */
    private static boolean fieldFailed;

    private static boolean setSplash(TitleScreen ts, String text) {
        if (fieldFailed) return false;
        try {
            if (splashField == null)
                splashField = ObfuscationReflectionHelper.findField(TitleScreen.class, "f_96721_");
            // A successful set lets render skip drawing the splash itself.
            splashField.set(ts, new SplashRenderer(text));
            return true;
        } catch (RuntimeException | IllegalAccessException ex) {
            fieldFailed = true;
            Taltanex.LOGGER.debug("Dread: no splash field, drawing over instead", ex);
            return false;
        }
    }

    private static boolean isKey(Component c, String key) {
        return c != null && c.m_214077_() instanceof TranslatableContents tc && key.equals(tc.m_237508_());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(ScreenEvent.Render.Post e) {
        // Only the screen that was rolled is painted, so a stale roll never shows on another title
        // screen.
        if (!(e.getScreen() instanceof TitleScreen ts) || stage == null || seen.get() != ts || !on()) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            GuiGraphics g = e.getGuiGraphics();
            if (splash != null && !splashSet) drawSplash(g, ts.f_96543_, splash);
            if (stage.act() >= 2) drawVersion(g, mc, ts.f_96544_);
        } catch (RuntimeException ex) {
            Taltanex.LOGGER.debug("Dread: title screen paint skipped", ex);
        }
    }

    private static void drawSplash(GuiGraphics g, int width, String text) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(width / 2.0f + 90.0f, 70.0f, 0.0f);
        pose.m_252781_(Axis.f_252403_.m_252977_(-20.0f));
        // The pulse repeats every second and keeps the base scale between 1.7 and 1.8.
        float s = 1.8f - Mth.m_14154_(Mth.m_14031_(Util.m_137550_() % 1000L / 1000.0f * 6.2831855f) * 0.1f);
        // The scale shrinks for longer text: a text 68 wide divides by 100 and keeps the base,
        // while one 168 wide divides by 200 and roughly halves it.
        s = s * 100.0f / (mc.f_91062_.m_92895_(text) + 32);
        pose.m_85841_(s, s, s);
        g.m_280137_(mc.f_91062_, text, 0, -8, 0xFFFF00);
        pose.m_85849_();
    }

    private static void drawVersion(GuiGraphics g, Minecraft mc, int height) {
        // Find the branding row that shows the Minecraft version.
        java.util.concurrent.atomic.AtomicInteger row = new java.util.concurrent.atomic.AtomicInteger(-1);
        // Only the first branding line starting with Minecraft is taken; without one, nothing is
        // painted.
        BrandingControl.forEachLine(true, true, (idx, line) -> {
            if (row.get() < 0 && line != null && line.startsWith("Minecraft ")) row.set(idx.intValue());
        });
        if (row.get() < 0) return;
        // Rows count up from the bottom; with height 240, a font line height of 9 and row 1, y is
        // 240 minus 20, so 220.
        int y = height - (10 + row.get() * (mc.f_91062_.f_92710_ + 1));
        String text = I18n.m_118938_("dread.corrupt.version.title");
        // Black out that row, wide enough to cover the original text, and write the false version over it.
        java.util.concurrent.atomic.AtomicReference<String> gotLine = new java.util.concurrent.atomic.AtomicReference<>();
        BrandingControl.forEachLine(true, true, (idx, line) -> {
            if (idx == row.get()) gotLine.set(line);   // the original text, for its width
        });
        String base = gotLine.get();
        // The box covers whichever is wider, the original line or the false one, plus 3 pixels.
        int w = 3 + Math.max(base != null ? mc.f_91062_.m_92895_(base) : 0, mc.f_91062_.m_92895_(text));
        g.m_280509_(1, y - 1, w, y + mc.f_91062_.f_92710_, 0xFF000000);
        g.m_280488_(mc.f_91062_, text, 2, y, 0xFFFFFF);
    }
}
