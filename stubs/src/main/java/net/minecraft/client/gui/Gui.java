// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.Gui): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/**
 * HUD state: action-bar messages are printed and kept 60 ticks, a countdown clears two components,
 * and chat ticks.
 */
public class Gui {
    protected final Minecraft f_92986_;
    protected final ChatComponent f_92988_;
    protected int f_92989_;
    protected Component f_93000_;
    protected Component f_93001_;
    protected Component f_92990_;
    protected int f_92991_;
    protected int f_93012_;

    public Gui(Minecraft mc) { this.f_92986_ = mc; this.f_92988_ = new ChatComponent(mc); }

    public ChatComponent m_93076_() { return f_92988_; }

    public void m_93063_(Component action, boolean animate) {
        System.out.println("[actionbar] " + action.getString());
        f_92990_ = action; f_92991_ = 60;
    }

    public void m_193832_(boolean paused) {
        if (f_92991_ > 0) f_92991_--;
        if (f_93012_ > 0 && --f_93012_ == 0) { f_93000_ = null; f_93001_ = null; }
        if (!paused) f_92989_++;
        f_92988_.tick();
    }
}
