// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.TitleScreen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

/**
 * Singleplayer only closes the screen, and multiplayer and options do nothing, where Minecraft
 * opens their screens; a plain black fill replaces Minecraft's panorama and logo.
 */
public class TitleScreen extends Screen {
    private SplashRenderer f_96721_;

    public TitleScreen() { super(Component.m_237115_("narrator.screen.title")); }

    @Override protected void m_7856_() {
        int y = f_96544_ / 4 + 48;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.singleplayer"), b -> f_96541_.m_91152_(null)).m_252987_(f_96543_ / 2 - 100, y, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.multiplayer"), b -> {}).m_252987_(f_96543_ / 2 - 100, y + 24, 200, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.options"), b -> {}).m_252987_(f_96543_ / 2 - 100, y + 72 + 12, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> f_96541_.m_91395_()).m_252987_(f_96543_ / 2 + 2, y + 72 + 12, 98, 20).m_253136_());
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280039_(g);
        if (f_96721_ != null) f_96721_.m_280672_(g, f_96543_, f_96547_, 255);
        g.m_280488_(f_96547_, "Minecraft 1.20.1", 2, f_96544_ - 10, 0xFFFFFF);
        super.m_88315_(g, mx, my, pt);
    }
}
