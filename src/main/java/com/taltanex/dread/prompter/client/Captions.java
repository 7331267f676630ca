package com.taltanex.dread.prompter.client;

import com.taltanex.dread.Band;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Typed captions above the hotbar. Queued lines write themselves a couple of glyphs a tick,
 * pausing at the stops, then hold and fade under a plain background band.
 *
 * <p>In the collapse band, unless safe mode is on, single letters are obfuscated.
 */
final class Captions {
    private static final int HOLD = 80;          // ~4s
    private static final int FADE = 20;
    private static final int MAX_QUEUE = 6;
    private static final int PER_TICK = 2;       // glyphs typed a tick — unhurried, with breath at the stops

    private static final ArrayDeque<String> QUEUE = new ArrayDeque<>();
    /**
     * Seeded afresh in broken() for each drawn line, so the corruption stays put between frames
     * instead of changing every frame.
     */
    private static final RandomSource GLITCH = RandomSource.m_216327_();

    private static @Nullable String text;
    private static int shown;         // glyphs visible — the line writes itself
    private static int typed;         // glyphs typed so far — the tick sound plays on a beat, not every letter
    private static int wait;          // a breath at sentence ends
    private static int post;          // ticks since it finished typing — drives the hold and fade
    private static List<int[]> lines = List.of();
    private static int wrappedAt = -1;

    private Captions() {}

    static void queue(Component c) {
        var s = c.getString().strip();
        if (s.isEmpty()) return;
        if (QUEUE.size() >= MAX_QUEUE) QUEUE.pollFirst();
        QUEUE.addLast(s);
    }

    static void clear() {
        QUEUE.clear();
        text = null;
    }

    private static void start(String s) {
        text = s; shown = 0; typed = 0; wait = 0; post = 0; wrappedAt = -1;
        // a whisper behind the line, from act 2 on
        if (DreadClient.act() >= 2) PrompterClient.whisper(0.35f + 0.35f * DreadClient.dread());
    }

    static void tick() {
        if (text == null) {
            var next = QUEUE.pollFirst();
            if (next == null) return;
            start(next);
        }

        // Three phases per line: typing, then a hold of HOLD ticks, then a fade of FADE ticks;
        // only then is the next queued line taken.
        if (shown < text.length()) {
            if (wait > 0) { wait--; return; }
            for (var i = 0; i < PER_TICK && shown < text.length(); i++) {
                var ch = text.charAt(shown++);
                if (!Character.isWhitespace(ch) && ++typed % 3 == 0) // a dry tick every few glyphs, never every letter
                    PrompterClient.ui("dread.prompter.tick", 0.9f + GLITCH.m_188501_() * 0.2f, 0.22f);
                // No pause after the final glyph, so a line ending in a stop goes straight into
                // its hold.
                if ((ch == '.' || ch == '?' || ch == ',') && shown < text.length()) { // breath at the stops
                    // Breaking here stops the second glyph of this tick, so the pause starts right
                    // after the stop.
                    wait = ch == ',' ? 2 : 5;
                    break;
                }
            }
            return;
        }

        // post counts from the tick typing ends: 80 + 20 = 100 ticks, about five seconds, before
        // the line is dropped.
        if (++post >= HOLD + FADE) text = null;
    }

    static void paint(GuiGraphics g, float partial, int w, int h) {
        var t = text;
        if (t == null) return;
        var mc = Minecraft.m_91087_();
        var font = mc.f_91062_;

        // Fractional fade: at post = 90 with partial 0.5, alpha = 1 - 10.5 / 20 ≈ 0.48.
        float alpha = post > HOLD ? 1f - Math.min(1f, (post - HOLD + partial) / FADE) : 1f;
        if (alpha <= 0.03f) return;

        // Wrap width is w - 40, kept between 80 and 320; on a 300-wide screen that is 260.
        var maxW = Math.max(80, Math.min(w - 40, 320));
        // Wrapping is cached per line and redone only when the width changes; start() resets
        // wrappedAt so a new line is always wrapped.
        if (wrappedAt != maxW) {
            lines = wrap(font, t, maxW);
            wrappedAt = maxW;
        }

        var widest = 0;
        for (var l : lines) widest = Math.max(widest, font.m_92895_(t.substring(l[0], l[1])));

        var lineH = font.f_92710_ + 1;
        var bottom = h - 74;                       // above the hotbar
        var top = bottom - lines.size() * lineH - 3;
        var cx = w / 2;

        var bg = mc.f_91066_.m_92170_(0.8f);
        // Scales only the background's own alpha byte and keeps its RGB, so the band fades with
        // the text.
        var ba = (int) ((bg >>> 24 & 0xff) * alpha);
        g.m_280509_(cx - widest / 2 - 4, top - 1, cx + widest / 2 + 4, bottom + 1, (ba << 24) | (bg & 0xffffff));

        // Kept at 5 or more, since text alpha near zero can be drawn fully opaque by the font
        // renderer.
        var a = Math.max(5, (int) (alpha * 255f));
        var color = (a << 24) | 0xffffff;

        // collapse may corrupt this line — never in safe mode
        var glitch = DreadClient.band() == Band.COLLAPSE && !DreadClient.safe();
        // Changes every 4 game ticks, so the corruption moves at a slow, fixed rate, and holds
        // still with no level loaded.
        var step = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() / 4;

        var y = top + 1;
        for (var l : lines) {
            var full = t.substring(l[0], l[1]);
            var n = Math.max(0, Math.min(l[1], shown) - l[0]); // how much of the line the typing has reached
            if (n > 0) {
                // Centred on the width of the full line, so the text types left to right in place
                // and does not slide as it grows.
                var x = cx - font.m_92895_(full) / 2;
                var c = glitch ? broken(full.substring(0, n), step + l[0])
                               : Component.m_237113_(full.substring(0, n));
                g.m_280649_(font, c.m_130940_(ChatFormatting.ITALIC).m_7532_(), x, y, color, false);
            }
            y += lineH;
        }
    }

    private static MutableComponent broken(String s, long seed) {
        // Seeded from step + line start, so each line tears its own letters, and only when step
        // moves on.
        GLITCH.m_188584_(seed * 2654435761L);
        var out = Component.m_237119_();
        var run = new StringBuilder();
        for (var i = 0; i < s.length(); i++) {
            var ch = s.charAt(i);
            if (!Character.isWhitespace(ch) && GLITCH.m_188503_(12) == 0) {
                if (run.length() > 0) { out.m_7220_(Component.m_237113_(run.toString())); run.setLength(0); }
                out.m_7220_(Component.m_237113_(String.valueOf(ch))
                        .m_130948_(Style.f_131099_.m_178524_(true))); // obfuscated: a letter torn out mid-line
            } else {
                run.append(ch);
            }
        }
        if (run.length() > 0) out.m_7220_(Component.m_237113_(run.toString()));
        return out;
    }

    private static List<int[]> wrap(Font font, String t, int maxW) {
        var out = new ArrayList<int[]>();
        var start = 0;
        while (start < t.length()) {
            var end = t.length();
            // A line that fits takes the rest of the text in one go; only a longer one is measured
            // glyph by glyph.
            if (font.m_92895_(t.substring(start, end)) > maxW) {
                var lastSpace = -1;
                for (var i = start + 1; i <= t.length(); i++) {
                    if (font.m_92895_(t.substring(start, i)) > maxW) break;
                    // Remembers the last space that still fits, so the break lands between words.
                    if (i < t.length() && t.charAt(i) == ' ') lastSpace = i;
                    end = i;
                }
                if (lastSpace > start) end = lastSpace;
                // Always moves forward at least one char, so a single glyph wider than maxW cannot
                // stall the loop.
                end = Math.max(end, start + 1);
            }
            out.add(new int[] {start, end});
            start = end;
            while (start < t.length() && t.charAt(start) == ' ') start++;
        }
        return out;
    }
}
