package com.taltanex.dread.fakeui.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link Toast} made to look like a vanilla one: an advancement banner,
 * a recipe unlock, or a tutorial hint, with the player's face on it.
 */
public class FakeToast implements Toast {

    /** Display time in milliseconds, scaled by the toast time multiplier. */
    private static final long SHOW_MS = 5000L;

    private final int kind;
    private final boolean hollow;

    /**
     * @param hollow paint black over the eyes of the face
     */
    public FakeToast(int kind, boolean hollow) {
        this.kind = kind;
        this.hollow = hollow;
    }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long ms) {
        Minecraft mc = toasts.m_94929_();

        // background row of the vanilla toast texture, chosen by kind
        int v = kind == 0 ? 0 : kind == 1 ? 32 : 96;
        g.m_280218_(Toast.f_94893_, 0, 0, 0, v, this.m_7828_(), this.m_94899_());

        Component title, body;
        int titleColor, bodyColor;
        switch (kind) {
            case 0 -> {
                title = Component.m_237115_("dread.fakeui.toast.advancement");
                body = Component.m_237115_("dread.fakeui.toast.standin");
                titleColor = 0xFFFFFF00;
                bodyColor = 0xFFFFFFFF;
            }
            case 1 -> {
                title = Component.m_237115_("dread.fakeui.toast.recipe");
                body = Component.m_237115_("dread.fakeui.toast.face");
                titleColor = 0xFF500050;
                bodyColor = 0xFF000000;
            }
            // Any kind other than 0 or 1 falls through to the tutorial text.
            default -> {
                title = Component.m_237115_("dread.fakeui.toast.tutorial");
                body = Component.m_237115_("dread.fakeui.toast.tutorial2");
                titleColor = 0xFF500050;
                bodyColor = 0xFF000000;
            }
        }
        g.m_280614_(mc.f_91062_, title, 30, 7, titleColor, false);
        g.m_280614_(mc.f_91062_, body, 30, 18, bodyColor, false);

        face(g, mc);

        // Elapsed time is compared against 5 seconds scaled by the player's notification time
        // setting, e.g. 10 seconds at a multiplier of 2.
        return ms >= SHOW_MS * toasts.m_264542_() ? Visibility.HIDE : Visibility.SHOW;
    }

    /** Draws the player's face in the toast's icon spot. */
    private void face(GuiGraphics g, Minecraft mc) {
        // Without a local player the toast still shows, just with no face.
        if (mc.f_91074_ == null) return;
        ResourceLocation skin = mc.f_91074_.m_108560_();
        // icon spot: 7px in for the tutorial frame, 8px otherwise
        int x = kind == 2 ? 7 : 8;
        int y = kind == 2 ? 7 : 8;
        // The face is drawn 16 pixels square, so each skin pixel spans two screen pixels.
        PlayerFaceRenderer.m_280354_(g, skin, x, y, 16);
        if (hollow) {
            // black over both eyes
            g.m_280509_(x + 2, y + 8, x + 2 + 4, y + 10, 0xFF000000);
            g.m_280509_(x + 10, y + 8, x + 10 + 4, y + 10, 0xFF000000);
        }
    }
}
