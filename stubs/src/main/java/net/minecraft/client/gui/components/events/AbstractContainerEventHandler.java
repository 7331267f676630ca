// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events.AbstractContainerEventHandler): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

/**
 * No focus is kept, so keys go to each child in turn until one takes them, not only to the focused
 * child as in Minecraft.
 */
public abstract class AbstractContainerEventHandler implements GuiEventListener {
    public abstract List<? extends GuiEventListener> m_6702_();

    @Override public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener l : List.copyOf(m_6702_())) if (l.m_6375_(x, y, button)) return true;
        return false;
    }
    @Override public boolean m_6050_(double x, double y, double delta) {
        for (GuiEventListener l : List.copyOf(m_6702_())) if (l.m_5953_(x, y) && l.m_6050_(x, y, delta)) return true;
        return false;
    }
    @Override public boolean m_7933_(int key, int scan, int mods) {
        for (GuiEventListener l : List.copyOf(m_6702_())) if (l.m_7933_(key, scan, mods)) return true;
        return false;
    }
}
