package com.taltanex.client;

import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * A paged notebook showing Field Notes or a prompt. Pages turn with the two
 * buttons, the mouse wheel or the arrow, page and home/end keys. With Live
 * Notes on, a new note is written in letter by letter before it joins the page.
 */
public class NotesScreen extends Screen {

    /** A line of just this starts a new page. */
    public static final String PAGE_BREAK = "\f";

    private static final int W = 192;
    private static final int H = 220;

    private final int kind; // 0 field notes, 2 copiable prompt, otherwise prompt book
    private final List<String> lines;
    private final List<FormattedCharSequence> wrapped = new ArrayList<>();
    private int page;
    private String writing = "";
    private int writingShown;

    public NotesScreen(int kind, List<String> lines) {
        super(Component.m_237115_(kind == 0 ? "screen.taltanex.field_notes"
                : kind == 2 ? "screen.taltanex.prompt_copy"
                : "screen.taltanex.prompt_book"));
        this.kind = kind;
        this.lines = new ArrayList<>(lines);
    }

    @Override
    protected void m_7856_() {
        rewrap();
        int left = (f_96543_ - W) / 2;
        int top = (f_96544_ - H) / 2;
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> turn(-1))
                .m_252987_(left + 10, top + H - 26, 20, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> turn(1))
                .m_252987_(left + W - 30, top + H - 26, 20, 18).m_253136_());
        // field notes open on their latest page
        page = kind == 0 ? Math.max(0, pages() - 1) : Math.min(page, pages() - 1);
    }

    private void rewrap() {
        wrapped.clear();
        for (String line : lines) {
            if (PAGE_BREAK.equals(line)) {
                while (wrapped.size() % perPage() != 0) wrapped.add(FormattedCharSequence.f_13691_);
                continue;
            }
            // The wrap width is 164 px. A blank line follows each note.
            wrapped.addAll(f_96547_.m_92923_(Component.m_237113_(line), W - 28));
            wrapped.add(FormattedCharSequence.f_13691_);
        }
    }

    private int perPage() {
        // (220 - 52) / 10 gives 16 lines per page.
        return (H - 52) / 10;
    }

    private int pages() {
        // This is ceiling division with at least one page even when empty. The last line is the
        // blank after the last note and makes no page of its own: for example, 33 lines make 2 pages.
        return Math.max(1, (wrapped.size() - 1 + perPage() - 1) / perPage());
    }

    private void turn(int delta) {
        int was = page;
        page = Math.max(0, Math.min(pages() - 1, page + delta));
        if (page != was) {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // These are GLFW key codes. Right arrow and page down (262, 267) go forward by 1 and 5,
        // left arrow and page up (263, 266) go back. Home and end (268, 269) turn by the page
        // count, which the clamp turns into first and last.
        if (key == 262 || key == 267) { turn(key == 267 ? 5 : 1); return true; }
        if (key == 263 || key == 266) { turn(key == 266 ? -5 : -1); return true; }
        if (key == 268) { turn(-pages()); return true; }
        if (key == 269) { turn(pages()); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel up goes back a page. The event is consumed even when delta is 0.
        if (delta != 0) turn(delta > 0 ? -1 : 1);
        return true;
    }

    /** A new note: written in letter by letter, then added to the page. */
    public void append(String line) {
        // In any other screen or setting the line is not added here.
        if (kind != 0 || !UsConfig.META_LIVE_NOTES.get()) return;
        // A note still being written joins the page now, so notes arriving together are not lost.
        if (!writing.isEmpty()) lines.add(writing);
        writing = line;
        writingShown = 0;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(ModSounds.get("notes.write"), 1.0F, 0.5F));
    }

    @Override
    public void m_86600_() {
        if (writing.isEmpty()) return;
        // The note appears one character per tick and stays 20 ticks after it is complete. For
        // example, a 30-character note joins the page on the 51st tick.
        if (++writingShown > writing.length() + 20) {
            lines.add(writing);
            writing = "";
            rewrap();
            // The view jumps to the last page so the new note is visible.
            page = pages() - 1;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        int left = (f_96543_ - W) / 2;
        int top = (f_96544_ - H) / 2;
        g.m_280509_(left, top, left + W, top + H, 0xFFE8E0CC);
        g.m_280509_(left + 1, top + 1, left + W - 1, top + H - 1, 0xFFF1EAD8);
        g.m_280509_(left + 14, top + 6, left + 15, top + H - 6, 0x40A03030); // margin
        g.m_280614_(f_96547_, f_96539_, left + 18, top + 10, 0xFF3A3530, false);
        int from = page * perPage();
        int y = top + 26;
        for (int i = from; i < Math.min(wrapped.size(), from + perPage()); i++) {
            g.m_280649_(f_96547_, wrapped.get(i), left + 18, y, 0xFF2B2622, false);
            y += 10;
        }
        // The note being written is only shown on the last page. It stops above the buttons and
        // counter.
        if (!writing.isEmpty() && page == pages() - 1) {
            String shown = writing.substring(0, Math.min(writing.length(), writingShown));
            for (FormattedCharSequence s : f_96547_.m_92923_(Component.m_237113_(shown), W - 28)) {
                if (y > top + H - 34) break;
                g.m_280649_(f_96547_, s, left + 18, y, 0xFF4A1E1A, false);
                y += 10;
            }
        }
        String counter = (page + 1) + " / " + pages();
        g.m_280137_(f_96547_, counter, left + W / 2, top + H - 20, 0xFF6B6258);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() {
        return false; // the game keeps running behind the notebook
    }
}
