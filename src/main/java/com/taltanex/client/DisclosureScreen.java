package com.taltanex.client;

import com.taltanex.core.UsConfig;
import com.taltanex.dread.DreadConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The first-run disclosure: a short summary first, and a button for the full list.
 * Closing it marks the disclosure as read.
 */
public class DisclosureScreen extends Screen {
    private final Screen next;
    private boolean details;

    public DisclosureScreen(Screen next) {
        super(Component.m_237113_("Taltanex"));
        this.next = next;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237113_("Continue"), b -> close())
                .m_252987_(f_96543_ / 2 - 100, f_96544_ - 40, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(details ? "Hide the list" : "Show the full list"), b -> {
            details = !details;
            // Rebuilding the widgets is what relabels the toggle button.
            m_232761_();
        }).m_252987_(f_96543_ / 2 + 2, f_96544_ - 40, 98, 20).m_253136_());
    }

    private void close() {
        // Saved right away so the screen does not show again if the game exits before the config
        // is written.
        UsConfig.DISCLOSED.set(true);
        UsConfig.DISCLOSED.save();
        // Mark the dread disclosure read as well; that config may not be loaded yet.
        try { DreadConfig.DISCLOSED_REVISION.set(1); DreadConfig.DISCLOSED_REVISION.save(); } catch (IllegalStateException ignored) {}
        f_96541_.m_91152_(next);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0B0B0D);
        // The short version first; the full list only on request.
        String text = "This mod is a horror mod. Besides the game world, it may change in-game "
                + "menus, the window title, and files inside .minecraft/taltanex. It never "
                + "touches anything else on your computer, never opens anything, and never "
                + "goes online. It can also fake system screens and glitches that always "
                + "undo themselves. Every one of these can be turned off in the client config.";
        if (details) {
            text += "\n\nFull list: the window title can read \"(2 players)\"; the pause menu can say "
                    + "the same; the death screen shows how much it observed; the Field Notes can "
                    + "write while you read them; a plain-text copy of the notes is kept in "
                    + ".minecraft/taltanex/notes.\n\nAs the dread rises: fake system screens "
                    + "(disconnects, crash reports, saving, loading) that always close themselves "
                    + "and never stop the game; display-only changes to text, menus, tooltips, "
                    + "subtitles and the window title; client-only world glitches (blocks, lights, "
                    + "sky) that are never saved and always revert; picture faults (colour split, "
                    + "tearing, tape, freeze-frame, blackouts, HUD jitter); fog, darkness and "
                    + "figures drawn only on your screen; sound muting that always restores; files "
                    + "written only to .minecraft/taltanex (state/stage.txt, callsheets, "
                    + "programme.html, notes); an echo of your own chat, shown only to you and "
                    + "never sent (the last line, cut to 40 characters, is kept in the world's "
                    + "save). Each family has a master switch and each effect its own in "
                    + "taltanex-dread-client.toml, with photosensitiveSafe (no flashing) and "
                    + "metaIntensity (0 turns off fake screens, files and fourth-wall lines).";
        }
        // Wrap to the width, then shrink the text (at most four times, down to half size)
        // until it fits above the buttons.
        int wrap = Math.min(details ? 420 : 320, f_96543_ - 40);
        List<FormattedCharSequence> lines = split(text, wrap);
        float s = 1F;
        int room = f_96544_ - 56;
        // Each pass shrinks by the square root of the space ratio, at least 10% per pass and never
        // below half size; the text is rewrapped wider so lines still fill the same screen width.
        for (int i = 0; i < 4 && lines.size() * 11 * s > room; i++) {
            // With 60 lines (660 px) and 330 px of room, the root of 0.5 is about 0.71, so the
            // scale drops to 0.71.
            s = Math.max(0.5F, s * Math.min(0.9F, (float) Math.sqrt(room / (lines.size() * 11.0F * s))));
            lines = split(text, (int) (wrap / s));
        }
        int lineH = 11;
        float h = lines.size() * lineH * s;
        // Text sits 40 px from the top when it fits, higher when tall, but never above 8 px.
        float y = Math.max(8F, Math.min(40F, f_96544_ - 48 - h));
        g.m_280168_().m_85836_();
        // Each line is drawn centred on x = 0 after moving to the centre, so it is centred on the screen.
        g.m_280168_().m_252880_(f_96543_ / 2f, y, 0);
        g.m_280168_().m_85841_(s, s, 1F);
        int ly = 0;
        for (FormattedCharSequence line : lines) {
            g.m_280364_(f_96547_, line, 0, ly, 0xC8C8C8);
            ly += lineH;
        }
        g.m_280168_().m_85849_();
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /** Wrap a string to {@code wrap}, honouring its own newlines (a blank line = a paragraph gap). */
    private List<FormattedCharSequence> split(String text, int wrap) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.split("\n")) {
            if (para.isEmpty()) {
                // An empty paragraph, from a blank line, becomes one empty row as the gap.
                lines.add(FormattedCharSequence.f_13691_);
            } else {
                lines.addAll(f_96547_.m_92923_(Component.m_237113_(para), wrap));
            }
        }
        return lines;
    }

    @Override
    public boolean m_6913_() {
        // The screen closes only through Continue, so the disclosure is always marked read before
        // moving on.
        return false; // Escape does not skip the disclosure
    }
}
