package com.taltanex.dread.fakeui.client;

import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The fake crash report: a red header over a dark box holding a prepared
 * stack trace that blames the player. The trace scrolls down on its own
 * until the player scrolls it by hand.
 */
public class FakeCrashScreen extends FakeUiClient.FakeScreen {

    /** Upper bound handed to the base screen, in ticks. */
    static final int CAP = 320;

    /** The taltanex's name, for the "caused by" line. */
    private final String name;

    /**
     * Source text of the report, one entry per paragraph; filled once in the constructor and
     * rewrapped on every init.
     */
    private final List<String> raw = new ArrayList<>();
    /**
     * Wrapped rows actually drawn; rebuilt from raw whenever the screen is resized, so it is never
     * the source of truth.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    /** How long the crash screen stays up, in ticks. */
    static final int LIFE = 20 * 15;

    private int boxTop, boxBottom, boxLeft, boxRight;
    /**
     * Scroll offset in pixels, kept within 0..maxScroll() by both the auto-scroll and the wheel
     * handler.
     */
    private float scroll;
    /**
     * Once set it stays set for the life of the screen, so auto-scroll never resumes after the
     * player touches the wheel.
     */
    private boolean scrolledByHand;
    /**
     * Set only by the second button; read in closed() to decide whether to report.
     */
    private boolean recast;

    @Nullable
    private SoundInstance tone;

    public FakeCrashScreen(String name) {
        super(Component.m_237115_("dread.fakeui.crash.header"), FakeUiClient.K_CRASH, LIFE, CAP);
        this.name = name;

        // built from the run itself, so it looks prepared
        int day = Math.max(1, DreadClient.day());
        // Readiness is rounded so it reads as a plain line number in the trace.
        int ready = Math.round(DreadClient.readiness());
        raw.add("---- Minecraft Crash Report ----");
        raw.add("// The show must go on.");
        raw.add("");
        raw.add("java.lang.IllegalStateException: Lead is still on stage");
        raw.add("\tat com.taltanex.cast.Lead.replace(Lead.java:0)");
        raw.add("\tat com.taltanex.cast.Taltanex.goOn(Taltanex.java:1)");
        raw.add("\tat com.taltanex.stage.Cue.call(Cue.java:41)");
        raw.add("\tat com.taltanex.stage.Prompt.feed(Prompt.java:12)");
        raw.add("\tat com.taltanex.stage.Blocking.mark(Blocking.java:3)");
        raw.add("\tat com.taltanex.house.Lights.down(Lights.java:0)");
        raw.add("\tat com.taltanex.house.Audience.hush(Audience.java:200)");
        raw.add("\tat com.taltanex.cast.Mirror.learn(Mirror.java:" + day + ")");
        raw.add("\tat com.taltanex.cast.Mirror.wear(Mirror.java:" + (day + 1) + ")");
        raw.add("\tat com.taltanex.cast.Costume.fit(Costume.java:2)");
        raw.add("\tat com.taltanex.stage.Wings.waitFor(Wings.java:-1)");
        raw.add("\tat com.taltanex.cast.Taltanex.learnLines(Taltanex.java:" + ready + ")");
        raw.add("\tat com.taltanex.cast.Taltanex.watch(Taltanex.java:" + (day * 24) + ")");
        // The taltanex's name stands in as the class of the last frame, e.g. "at
        // Name.exit(Unknown Source)".
        raw.add("\tat " + name + ".exit(Unknown Source)");
        raw.add("");
        raw.add(Component.m_237110_("dread.fakeui.crash.caused", name).getString());
        raw.add("");
        raw.add(Component.m_237115_("dread.fakeui.crash.description").getString());
    }

    @Override
    protected void m_7856_() {
        boxLeft = 24;
        boxRight = this.f_96543_ - 24;
        boxTop = 40;
        // Keeps the box at least 40 pixels tall on very short windows, so maxScroll() and the
        // scrollbar divide by a positive height.
        boxBottom = Math.max(boxTop + 40, this.f_96544_ - 44);

        // Init runs again on resize, so the wrapped rows are cleared before rewrapping to the new
        // width.
        lines.clear();
        // 6 pixels of padding on each side of the text inside the box.
        int inner = boxRight - boxLeft - 12;
        for (String s : raw) {
            // Empty strings would wrap to no rows at all; an explicit empty row keeps the blank
            // gap.
            if (s.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
                continue;
            }
            lines.addAll(this.f_96547_.m_92923_(
                    Component.m_237113_(s.replace("\t", "    ")), inner));
        }

        // Both buttons share this row, 150 wide each with an 8-pixel gap centred on the middle.
        int by = this.f_96544_ - 32;
        // both the way out and the way back — the crash offers no third
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("dread.fakeui.crash.return"),
                        b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 154, by, 150, 20).m_253136_());
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("dread.fakeui.crash.recast"),
                        b -> {
                            recast = true;
                            this.m_7379_();
                        })
                .m_252987_(this.f_96543_ / 2 + 4, by, 150, 20).m_253136_());

        // Init repeats on resize; the age check keeps the tone from restarting after the first
        // tick.
        if (tone == null && age == 0)
            tone = FakeUiClient.play("crash_tone", 0.8f, 1f);
    }

    /**
     * Content height is 10 pixels per row plus 12 of padding; e.g. 30 rows in a 200-pixel box
     * gives 312 - 200 = 112.
     */
    private int maxScroll() {
        return Math.max(0, lines.size() * 10 + 12 - (boxBottom - boxTop));
    }

    @Override
    void ticked() {
        // …and it keeps reading, whether you like it or not
        if (!scrolledByHand && age > 40)
            scroll = Math.min(maxScroll(), scroll + 0.35f);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        scrolledByHand = true; // the player took over; stop auto-scrolling
        // Each wheel notch moves 12 pixels; clamped to the same range as the auto-scroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (float) delta * 12));
        return true;
    }

    @Override
    void paint(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // background, then a dark wash over it
        this.m_280039_(g);
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);

        // the red header
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 18, 0xFF5555);

        // the box — flat fills, no vanilla panel
        g.m_280509_(boxLeft, boxTop, boxRight, boxBottom, 0xE0101010);
        g.m_280509_(boxLeft, boxTop, boxRight, boxTop + 1, 0xFF3A3A3A);
        g.m_280509_(boxLeft, boxBottom - 1, boxRight, boxBottom, 0xFF3A3A3A);

        // Scissor inside the border lines so scrolled rows never paint over them; must be paired
        // with the disable below.
        g.m_280588_(boxLeft, boxTop + 1, boxRight, boxBottom - 1);
        int y = boxTop + 6 - Math.round(scroll);
        for (int i = 0; i < lines.size(); i++) {
            // the header lines read light, the last three red, the trace grey
            int c = i < 3 ? 0xFFE0E0E0 : (i >= lines.size() - 3 ? 0xFFFF7070 : 0xFFB0B0B0);
            g.m_280649_(this.f_96547_, lines.get(i), boxLeft + 6, y, c, false);
            y += 10;
        }
        g.m_280618_();

        // scrollbar
        int max = maxScroll();
        if (max > 0) {
            int track = boxBottom - boxTop - 4;
            // Bar length is the visible share of the content, never below 12 pixels so it stays
            // grabbable.
            int bar = Math.max(12, track * (boxBottom - boxTop) / (lines.size() * 10 + 12));
            // Bar position runs from the top of the track at scroll 0 to the bottom at maxScroll.
            int by = boxTop + 2 + Math.round((track - bar) * (scroll / max));
            g.m_280509_(boxRight - 5, by, boxRight - 2, by + bar, 0xFF808080);
        }
    }

    @Override
    void cleanup() {
        FakeUiClient.stop(tone);
        tone = null;
    }

    @Override
    void closed(boolean clicked) {
        // Only the recast button sets the flag; closing any other way reports nothing.
        if (recast) DreadClient.report("fakeui.recast");
        FakeUiClient.fade(0xFF000000, 20);
    }
}
