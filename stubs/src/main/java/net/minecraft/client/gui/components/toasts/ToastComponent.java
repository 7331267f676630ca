// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.toasts.ToastComponent): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Keeps the shown toasts with their start times and renders each until it reports HIDE. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> started = new ArrayList<>();

    public ToastComponent(Minecraft mc) { this.minecraft = mc; }

    public Minecraft m_94929_() { return minecraft; }
    public double m_264542_() { return minecraft.f_91066_.notificationDisplayTime; }
    public void m_94922_(Toast t) { toasts.add(t); started.add(-1L); }
    public List<Toast> toasts() { return toasts; }

    public void m_280523_(GuiGraphics g) {
        long now = System.currentTimeMillis();
        // Every queued toast renders at once; the game shows only as many as fit.
        for (int i = 0; i < toasts.size(); i++) {
            if (started.get(i) < 0) started.set(i, now);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(g.m_280182_() - 160, i * 32, 800);
            Toast.Visibility v = toasts.get(i).m_7172_(g, this, now - started.get(i));
            g.m_280168_().m_85849_();
            if (v == Toast.Visibility.HIDE) { toasts.remove(i); started.remove(i); i--; }
        }
    }
}
