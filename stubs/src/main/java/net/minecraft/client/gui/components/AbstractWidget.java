// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.AbstractWidget): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A left click inside the bounds runs m_5716_ silently, and m_87963_ draws nothing by default;
 * Minecraft's widget plays the click sound and keeps that method abstract.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_, f_93619_;
    private int x, y;
    private Component message;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected boolean f_93622_;

    protected AbstractWidget(int x, int y, int w, int h, Component message) {
        this.x = x; this.y = y; this.f_93618_ = w; this.f_93619_ = h; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_253211_(int y) { this.y = y; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component m) { message = m; }
    public boolean m_274382_() { return f_93622_; }

    @Override public boolean m_5953_(double mx, double my) {
        return f_93623_ && f_93624_ && mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (!f_93624_) return;
        f_93622_ = mx >= x && my >= y && mx < x + f_93618_ && my < y + f_93619_;
        m_87963_(g, mx, my, pt);
    }
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {}
    public void m_5716_(double mx, double my) {}
    @Override public boolean m_6375_(double mx, double my, int button) {
        if (button == 0 && m_5953_(mx, my)) { m_5716_(mx, my); return true; }
        return false;
    }
}
