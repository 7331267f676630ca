// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.PauseScreen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Builds only return, options and quit, and options does nothing; Minecraft's menu opens the
 * options screen and adds advancements, statistics and LAN buttons.
 */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.m_237115_("menu.game") : Component.m_237115_("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override protected void m_7856_() {
        if (!showPauseMenu) return;
        int y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null)).m_252987_(f_96543_ / 2 - 102, y + 24, 204, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> {}).m_252987_(f_96543_ / 2 - 102, y + 96, 98, 20).m_253136_());
        Component quit = f_96541_.m_91090_() ? Component.m_237115_("menu.returnToMenu") : Component.m_237115_("menu.disconnect");
        m_142416_(Button.m_253074_(quit, b -> f_96541_.leaveLevel()).m_252987_(f_96543_ / 2 - 102, y + 120, 204, 20).m_253136_());
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (showPauseMenu) m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, showPauseMenu ? 40 : 10, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
