package com.taltanex.dread.fakeui.client;

import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;

/**
 * Fake error dialogs, a "not responding" wash, and a flash of black panels, all drawn as an overlay
 * over the live screen rather than as real screens.
 */
public final class ErrorBoxes {

    private static final RandomSource R = RandomSource.m_216327_();

    // error dialog size, game pixels: 224 x 74
    private static final int DIALOG_W = 224;
    private static final int DIALOG_H = 74;

    // "not responding" wash
    private static int washLeft;
    private static int washTotal;

    // error dialogs
    private record Dialog(int dx, int dy, int appearAt) {}
    private static final List<Dialog> DIALOGS = new ArrayList<>();
    private static int dialogAge;
    private static int dialogLeft;

    // panel flash: black blocks over parts of the frame
    private record Panel(float x, float y, float w, float h, int life) {}
    private static final List<Panel> PANELS = new ArrayList<>();
    private static int panelAge;
    private static long lastPanelMs;

    private ErrorBoxes() {
    }

    /** Is anything still on screen: dialogs, the panel flash, or the wash. */
    static boolean active() {
        return washLeft > 0 || dialogLeft > 0 || !PANELS.isEmpty();
    }

    // --- spawning ---

    static void start(int kind, int ticks, int count) {
        switch (kind) {
            case 0 -> {
                // "not responding" wash, also shown in the window title while it lasts
                washTotal = washLeft = FakeUiClient.clamp(ticks, 30, 50);
                DreadClient.setTitleOverride("fakeui", () -> Component.m_237115_("dread.fakeui.blank.notresponding").getString());
            }
            case 1 -> {
                // a cascade of dialogs, each offset and appearing a little after the previous one
                DIALOGS.clear();
                dialogAge = 0;
                // The cascade stays up for 60 ticks after the last dialog appears: the last one
                // appears at (count - 1) * 8.
                dialogLeft = 60 + (count - 1) * 8;
                Minecraft mc = Minecraft.m_91087_();
                int w = mc.m_91268_().m_85445_();
                int h = mc.m_91268_().m_85446_();
                // Centre plus a random shift of up to 30 px either way, clamped so the whole
                // cascade of count dialogs, stepped 12 px each, stays at least 4 px from the
                // edges.
                int bx = Math.max(4, Math.min(w - DIALOG_W - 4 - 12 * count, (w - DIALOG_W) / 2 + R.m_188503_(61) - 30));
                // Same clamp vertically, with the centre raised 20 px and a shift of up to 20 px.
                int by = Math.max(4, Math.min(h - DIALOG_H - 4 - 12 * count, (h - DIALOG_H) / 2 - 20 + R.m_188503_(41) - 20));
                for (int i = 0; i < count; i++) {
                    DIALOGS.add(new Dialog(bx + i * 12, by + i * 12, i * 8));
                }
            }
            default -> {
                // panel flash; in safe mode a single, longer, faded panel at most once a second
                long now = Util.m_137550_();
                boolean safe = DreadClient.safe();
                if (safe && now - lastPanelMs < 1000L) {
                    return;
                }
                lastPanelMs = now;
                PANELS.clear();
                panelAge = 0;
                int n = safe ? 1 : count;
                // Safe mode holds the panel at least 24 ticks so the 10-tick fade in and out has
                // room; otherwise it lasts 4 to 10 ticks.
                int life = safe ? Math.max(ticks, 4) + 20 : FakeUiClient.clamp(ticks, 4, 10);
                for (int i = 0; i < n; i++) {
                    // Each panel covers 6 to 12% of the screen with width/height ratio 0.6 to 2.0;
                    // for example area 0.09 and aspect 1.0 give 0.3 x 0.3, and the origin is kept
                    // so the panel fits inside the frame.
                    float area = 0.06f + R.m_188501_() * 0.06f;
                    float aspect = 0.6f + R.m_188501_() * 1.4f;
                    float pw = (float) Math.min(0.9, Math.sqrt(area * aspect));
                    float ph = Math.min(0.9f, area / pw);
                    PANELS.add(new Panel(R.m_188501_() * (1f - pw), R.m_188501_() * (1f - ph), pw, ph, life));
                }
            }
        }
        // The claim runs at least 30 ticks and always 10 beyond the requested length.
        DreadClient.claim("fakeui", Math.max(ticks, 20) + 10);
    }

    /** Any key dismisses the dialogs, like real ones. */
    static void anyKey() {
        if (dialogLeft > 0) {
            dialogLeft = 0;
            DIALOGS.clear();
        }
    }

    // --- tick / clear ---

    static void tick() {
        // The title override is cleared on the tick the wash runs out, never before.
        if (washLeft > 0 && --washLeft == 0) {
            DreadClient.setTitleOverride("fakeui", null);
        }
        if (dialogLeft > 0) {
            for (Dialog d : DIALOGS) { // a soft blip as each dialog appears
                if (d.appearAt == dialogAge) {
                    FakeUiClient.play("error_blip", 0.55f, 1f);
                }
            }
            dialogAge++;
            if (--dialogLeft == 0) DIALOGS.clear();
        }
        if (!PANELS.isEmpty()) {
            panelAge++;
            // All panels share one life, so the first one's life decides when the flash ends.
            if (panelAge >= PANELS.get(0).life) PANELS.clear();
        }
    }

    static void reset() {
        // The title is released only while a wash holds it.
        if (washLeft > 0) DreadClient.setTitleOverride("fakeui", null);
        washLeft = 0;
        DIALOGS.clear();
        dialogLeft = 0;
        PANELS.clear();
    }

    // --- rendering ---

    static void paint(GuiGraphics g, float pt, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        if (washLeft > 0) wash(g, mc.f_91062_, pt, w, h);
        if (!PANELS.isEmpty()) panels(g, pt, w, h);
        if (dialogLeft > 0) {
            for (Dialog d : DIALOGS) {
                if (dialogAge >= d.appearAt) {
                    dialog(g, mc.f_91062_, d.dx, d.dy);
                }
            }
        }
    }

    /** A white wash over the screen with a "not responding" title bar across the top. */
    private static void wash(GuiGraphics g, Font font, float pt, int w, int h) {
        float k = 1f;
        if (DreadClient.safe()) { // safe mode: fade in and out
            float elapsed = washTotal - washLeft + pt;
            // Fades over 15 ticks at each end; pt smooths the ramp between ticks. With 40 total, k
            // is 1 from elapsed 15 to 25 remaining.
            k = Math.min(1f, Math.min(elapsed / 15f, (washLeft - pt) / 15f));
            k = Math.max(0f, k);
        }
        g.m_280509_(0, 0, w, h, ((int) (0x33 * k) << 24) | 0xFFFFFF);

        // the title bar
        final int bar = 14;
        int a = (int) (240 * k) << 24;
        g.m_280509_(0, 0, w, bar, a | 0xF2F2F2);
        g.m_280509_(0, bar, w, bar + 1, a | 0xA0A0A0);
        // Text alpha is kept at 4 or more; very small alpha values may not render as faint text.
        int ta = Math.max(4, (int) (255 * k)) << 24;
        g.m_280614_(font, Component.m_237115_("dread.fakeui.blank.notresponding"), 6, 3, ta | 0x202020, false);
        // window buttons at the right: close, maximise, minimise
        int x = w - 14;
        g.m_280509_(x + 3, 3, x + 11, 11, a | 0xE04848);
        g.m_280509_(x - 14 + 3, 4, x - 14 + 11, 10, a | 0x9A9A9A);
        g.m_280509_(x - 14 + 4, 5, x - 14 + 10, 9, a | 0xF2F2F2);
        g.m_280509_(x - 28 + 3, 9, x - 28 + 11, 10, a | 0x707070);
    }

    private static void panels(GuiGraphics g, float pt, int w, int h) {
        float a = 1f;
        if (DreadClient.safe()) {
            int life = PANELS.get(0).life;
            float age = panelAge + pt;
            a = Math.max(0f, Math.min(1f, Math.min(age / 10f, (life - age) / 10f)));
        }
        int c = (int) (255 * a) << 24;
        for (Panel p : PANELS) {
            int x0 = (int) (p.x * w);
            int y0 = (int) (p.y * h);
            // Panels are at least 2 px on each side, however small the window.
            g.m_280509_(x0, y0, x0 + Math.max(2, (int) (p.w * w)), y0 + Math.max(2, (int) (p.h * h)), c);
        }
    }

    /** A bevelled error dialog: title bar, close box, "!" icon, wrapped message and a centred OK button. */
    private static void dialog(GuiGraphics g, Font font, int x, int y) {
        int x2 = x + DIALOG_W;
        int y2 = y + DIALOG_H;

        g.m_280509_(x + 3, y + 3, x2 + 3, y2 + 3, 0x50000000); // hard offset drop shadow
        g.m_280509_(x, y, x2, y2, 0xFFC9C5BD); // body
        g.m_280509_(x, y, x2, y + 1, 0xFFFFFFFF); // light bevel, top and left
        g.m_280509_(x, y, x + 1, y2, 0xFFFFFFFF);
        g.m_280509_(x, y2 - 1, x2, y2, 0xFF4A4640); // dark bevel, bottom and right
        g.m_280509_(x2 - 1, y, x2, y2, 0xFF4A4640);

        // title bar
        g.m_280024_(x + 2, y + 2, x2 - 2, y + 15, 0xFF4B2E5C, 0xFF2A1C36);
        g.m_280614_(font, Component.m_237115_("dread.fakeui.error.title"), x + 6, y + 5, 0xFFF4F0F8, false);

        // close box
        g.m_280509_(x2 - 15, y + 4, x2 - 5, y + 13, 0xFFC9C5BD);
        g.m_280056_(font, "x", x2 - 12, y + 4, 0xFF202020, false);

        // the "!" icon
        g.m_280509_(x + 10, y + 24, x + 28, y + 42, 0xFFA32626);
        g.m_280509_(x + 18, y + 27, x + 20, y + 35, 0xFFFFFFFF);
        g.m_280509_(x + 18, y + 37, x + 20, y + 39, 0xFFFFFFFF);

        // message, wrapped beside the icon
        int ty = y + 24;
        // Wrapped to the width left beside the icon, 10 px per line.
        for (FormattedCharSequence s : font.m_92923_(Component.m_237115_("dread.fakeui.error.body"), DIALOG_W - 46)) {
            g.m_280649_(font, s, x + 36, ty, 0xFF101010, false);
            ty += 10;
        }

        // OK button, centred at the bottom, with the same bevel
        int bx = x + DIALOG_W / 2 - 24;
        int by = y2 - 20;
        g.m_280509_(bx, by, bx + 48, by + 14, 0xFFC9C5BD);
        g.m_280509_(bx, by, bx + 48, by + 1, 0xFFFFFFFF);
        g.m_280509_(bx, by, bx + 1, by + 14, 0xFFFFFFFF);
        g.m_280509_(bx, by + 13, bx + 48, by + 14, 0xFF4A4640);
        g.m_280509_(bx + 47, by, bx + 48, by + 14, 0xFF4A4640);
        g.m_280137_(font, "OK", bx + 24, by + 3, 0xFF101010);
    }
}
