// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.ReceivingLevelScreen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Closes after 30 ticks, or after 2 once f_96541_.f_91074_ is set, rather than when terrain
 * arrives as in Minecraft.
 */
public class ReceivingLevelScreen extends Screen {
    private int ticks;

    public ReceivingLevelScreen() { super(Component.m_237119_()); }

    @Override public boolean m_6913_() { return false; }
    @Override public boolean m_7043_() { return false; }
    @Override public void m_86600_() { if (++ticks >= 30 || f_96541_.f_91074_ != null && ticks >= 2) m_7379_(); }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280039_(g);
        g.m_280653_(f_96547_, Component.m_237115_("multiplayer.downloadingTerrain"), f_96543_ / 2, f_96544_ / 2 - 50, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
