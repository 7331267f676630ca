// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Screen): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * m_280039_ fills the screen with plain black instead of Minecraft's tiled dirt texture, and any
 * key other than the closing Escape goes straight to the children, without Minecraft's Tab and
 * arrow-key focus moves.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> f_169369_ = new ArrayList<>();
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_, f_96544_;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }
    @Override public List<? extends GuiEventListener> m_6702_() { return children; }

    /** Opening (or resizing): keeps the size, rebuilds the widgets, fires Forge's init events. */
    public final void m_6575_(Minecraft mc, int width, int height) {
        this.f_96541_ = mc; this.f_96547_ = mc.f_91062_; this.f_96543_ = width; this.f_96544_ = height;
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::removeWidget))) return;
        m_169413_();
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
    }

    protected void m_7856_() {}
    protected void m_232761_() { m_169413_(); m_7856_(); }
    public void m_86600_() {}
    public void m_7861_() {}
    public boolean m_7043_() { return true; }
    public boolean m_6913_() { return true; }
    public void m_7379_() { f_96541_.m_91152_(null); }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        return super.m_7933_(key, scan, mods);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        for (Renderable r : List.copyOf(f_169369_)) r.m_88315_(g, mx, my, pt);
    }
    public void m_280273_(GuiGraphics g) {
        if (f_96541_ != null && f_96541_.f_91073_ != null) g.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        else m_280039_(g);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, g));
    }
    public void m_280039_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xFF000000); }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T w) { f_169369_.add(w); children.add(w); return w; }
    protected void m_169411_(GuiEventListener l) { children.remove(l); if (l instanceof Renderable r) f_169369_.remove(r); }
    protected void m_169413_() { children.clear(); f_169369_.clear(); }

    private void addEventWidget(GuiEventListener l) { children.add(l); if (l instanceof Renderable r) f_169369_.add(r); }
    private void removeWidget(GuiEventListener l) { m_169411_(l); }
}
