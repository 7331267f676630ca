package com.taltanex.client;

import com.taltanex.core.UsConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/** HUD overlays: darkness, soot creeping in at the screen edges, and a ghost hotbar. */
public final class Overlays {

    private Overlays() {
    }

    public static void dark(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        float d = ClientState.darkness(partialTick);
        if (d <= 0F) return;
        // Darkness from 0 to 1 becomes the alpha of a black fill.
        g.m_280509_(0, 0, w, h, ((int) (d * 255) << 24));
    }

    // dark bands drawn in from every edge, fading toward the middle
    public static void soot(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        if (ClientState.soot <= 0 || !UsConfig.SOOT.get()) return;
        // The soot is at full strength while more than 40% of sootMax remains, then fades. For
        // example, with sootMax 100 and soot 20, f is 0.5.
        float f = Math.min(1.0F, (ClientState.soot - partialTick) / (ClientState.sootMax * 0.4F));
        int bands = 14;
        for (int i = 0; i < bands; i++) {
            float t = (float) i / bands;
            // The alpha falls off quadratically toward the middle. Bands at alpha 2 or less are
            // skipped.
            int alpha = (int) (235 * f * (1 - t) * (1 - t));
            if (alpha <= 2) continue;
            int colour = (alpha << 24) | 0x0A0806;
            // The bands, 6 px thick, spread over 42% of the shorter screen side.
            int x = (int) (t * Math.min(w, h) * 0.42F);
            // four edges as full-width/full-height bands
            g.m_280509_(0, x, w, x + 6, colour);
            g.m_280509_(0, h - x - 6, w, h - x, colour);
            g.m_280509_(x, 0, x + 6, h, colour);
            g.m_280509_(w - x - 6, 0, w - x, h, colour);
        }
    }

    // a ghost hotbar drawn over the real one while hotbarTicks lasts
    public static void hotbar(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        if (ClientState.hotbarTicks <= 0 || ClientState.hotbar.isEmpty()) return;
        // This centres a 182-px-wide bar, the width of the vanilla hotbar.
        int left = w / 2 - 91;
        int y = h - 22;
        g.m_280509_(left + 1, y + 1, left + 181, y + 21, 0xC07A5C3A);
        // At most nine slots are drawn, however long the list is.
        for (int i = 0; i < Math.min(9, ClientState.hotbar.size()); i++) {
            ItemStack stack = ClientState.hotbar.get(i);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, left + 3 + i * 20, y + 3);
            }
        }
        // This second tint is drawn over the items, washing them out.
        g.m_280509_(left + 1, y + 1, left + 181, y + 21, 0x55B08A5A);
    }
}
