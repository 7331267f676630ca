package com.taltanex.dread.prompter.client;

import com.taltanex.dread.client.DreadClient;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A film-style title card: spaced capitals on a dark band between two rules, fading in and
 * out, with a slight lamp flicker in the alpha and, unless the calm camera is on, a gentle
 * vertical weave.
 */
final class TitleCard {
    private static final int IN = 12;
    private static final int HOLD = 56;    // time to read, not to sit
    private static final int OUT = 22;

    private static @Nullable String text;  // the words in spaced capitals
    private static int age;                // game ticks since the card came up

    private TitleCard() {}

    static void show(Component c) {
        var s = c.getString().strip();
        if (s.isEmpty()) return;
        var b = new StringBuilder();
        // Spaces go between glyphs, so "Act" becomes "A C T".
        for (var ch : s.toUpperCase(Locale.ROOT).toCharArray())
            b.append(b.length() == 0 ? "" : " ").append(ch); // tracking by spacing, not by font
        text = b.toString();
        age = 0;
        PrompterClient.ui("dread.prompter.title_card", 1.0f, DreadClient.loud(0.6f)); // the clap
    }

    static void clear() { text = null; }

    /**
     * Lasts 12 + 56 + 22 = 90 ticks, then the card is cleared.
     */
    static void tick() { if (text != null && ++age > IN + HOLD + OUT) text = null; }

    static void paint(GuiGraphics g, float partial, int w, int h) {
        var s = text;
        if (s == null) return;
        Font font = Minecraft.m_91087_().f_91062_;

        float t = age + partial;
        // Ramps 0 to 1 over IN, holds, then falls to 0 over OUT; partial smooths it between ticks.
        float alpha = t < IN ? t / IN
                : t > IN + HOLD ? Math.max(0, 1 - (t - IN - HOLD) / OUT)
                : 1;
        if (alpha <= 0.02f) return;

        // a failing lamp: the ink flickers a little, it never goes dark
        float lamp = 1 - 0.12f * DreadClient.flash(t / 20f, 1.4f);
        int cy = h / 2 - 24;

        // the dark band behind the title
        int band = 30;
        g.m_280509_(0, cy - band, w, cy + band, (int) (alpha * 0.82f * 255) << 24);

        int a = Math.max(5, (int) (alpha * lamp * 255));
        int ink = (a << 24) | 0xede6d6;          // warm off-white
        // The rules use 60% of the ink alpha, so they sit fainter than the title.
        int rule = ((int) (a * 0.6f) << 24) | 0xede6d6;
        g.m_280509_(w / 2 - 80, cy - 19, w / 2 + 80, cy - 18, rule);
        g.m_280509_(w / 2 - 80, cy + 18, w / 2 + 80, cy + 19, rule);

        float weave = DreadClient.calmCamera() ? 0 : (float) Math.sin(t * 0.7f) * 0.6f;
        // Fits the title into w - 40, up to 2.5x; Math.max guards against a zero width.
        float scale = Math.min(2.5f, (float) (w - 40) / Math.max(1, font.m_92895_(s)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2f, cy + weave, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // Drawn at half-width and half-height offsets, so the text is centred on the translated
        // point after scaling.
        g.drawString(font, s, -font.m_92895_(s) / 2f, -font.f_92710_ / 2f, ink, false);
        g.m_280168_().m_85849_();
    }
}
