package com.taltanex.dread.fakeui.client;

import com.taltanex.dread.client.DreadClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The fake disconnect screen: a centred reason and a single button. The
 * reason text depends on the variant; closing it fades out and, for the
 * later variants, shows the exit figure where the player stood.
 */
public class FakeDisconnectScreen extends FakeUiClient.FakeScreen {

    /** Upper bound handed to the base screen, in ticks. */
    static final int CAP = 160;

    private final int variant;
    private final String name;
    private final Component reason;
    /**
     * Position captured at construction, so the exit figure appears where the player was when the
     * screen opened, not when it closed; the world origin if there was no player.
     */
    private final Vec3 stood;

    private List<FormattedCharSequence> lines = List.of();
    private int textTop;
    @Nullable
    private SoundInstance hum;

    public FakeDisconnectScreen(int ticks, int variant, String name) {
        super(Component.m_237115_("dread.fakeui.disconnect.title"), FakeUiClient.K_DISCONNECT, ticks, CAP);
        this.variant = variant;
        this.name = name;
        this.reason = Component.m_237110_("dread.fakeui.disconnect.reason." + variant, name);
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        this.stood = p == null ? Vec3.f_82478_ : p.m_20182_();
    }

    @Override
    protected void m_7856_() {
        this.lines = this.f_96547_.m_92923_(this.reason, this.f_96543_ - 50);
        // The 29 covers the title's 9-pixel height plus the 20-pixel gap; the block is centred
        // vertically.
        int block = 29 + lines.size() * 9 + 20 + 20; // title + gap + text + gap + button
        this.textTop = (this.f_96544_ - block) / 2;

        // Must match the layout in paint(): title, gap, wrapped reason, gap, then the button.
        int by = textTop + 9 + 20 + lines.size() * 9 + 20;
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("dread.fakeui.disconnect.button"),
                        b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, by, 200, 20)
                .m_253136_());

        // Guarded like the crash tone so a resize does not replay the hum.
        if (hum == null && age == 0)
            hum = FakeUiClient.play("disconnect_hum", 0.75f, 1f);
    }

    @Override
    void paint(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280039_(g);

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.textTop, 0xFFFFFF);
        int y = this.textTop + 9 + 20;

        if (variant == 2) {
            // the cruel one: the words come back as if typed
            String full = reason.getString();
            // Three characters per tick; the partial text is rewrapped every frame, so lines
            // reflow as it grows.
            int shown = Math.min(full.length(), age * 3);
            for (FormattedCharSequence s : this.f_96547_.m_92923_(
                    Component.m_237113_(full.substring(0, shown)), this.f_96543_ - 50)) {
                g.m_280364_(this.f_96547_, s, this.f_96543_ / 2, y, 0xAAAAAA);
                y += 9;
            }
            return;
        }

        for (FormattedCharSequence s : lines) {
            g.m_280364_(this.f_96547_, s, this.f_96543_ / 2, y, 0xAAAAAA);
            y += 9;
        }
    }

    @Override
    void cleanup() {
        FakeUiClient.stop(hum);
        hum = null;
    }

    @Override
    void closed(boolean clicked) {
        // Variant 0 gets only the fade; every later variant also gets the figure.
        boolean late = variant >= 1;
        if (clicked) {
            FakeUiClient.fade(0xFF000000, 20);
            // the line and the figure, once the fade is done
            FakeUiClient.later(20, () -> {
                // Permission is checked when the delayed task runs, not when the screen closed.
                if (late && DreadClient.allowed("fakeui.fakeDisconnect"))
                    FakeUiClient.line("dread.fakeui.leave_line");
            });
            // Two ticks after the leave line, so the figure follows the line.
            if (late) FakeUiClient.later(22, () -> ExitFigure.show(stood));
        } else {
            // closed without a click: a shorter, brownish fade
            FakeUiClient.fade(FakeUiClient.DIRT_DARK, 10);
            // Without a click the figure comes almost at once, behind the shorter fade.
            if (late) FakeUiClient.later(4, () -> ExitFigure.show(stood));
        }
    }
}
