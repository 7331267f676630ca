// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.ChatComponent): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

/** Keeps chat lines (newest last) with the tick they arrived; shows the recent ones for 10 seconds. */
public class ChatComponent {
    public record Line(Component content, int addedTime, GuiMessageTag tag) {}

    private final Minecraft minecraft;
    private final List<Line> messages = new ArrayList<>();
    private int ticks;

    public ChatComponent(Minecraft mc) { this.minecraft = mc; }

    public void m_93785_(Component message) { m_240964_(message, null, GuiMessageTag.m_240701_()); }
    public void m_240964_(Component message, MessageSignature signature, GuiMessageTag tag) {
        System.out.println("[chat] " + message.getString());
        messages.add(new Line(message, ticks, tag));
        if (messages.size() > 100) messages.remove(0);
    }

    public void tick() { ticks++; }

    public void m_280165_(GuiGraphics g, int tickCount, int mouseX, int mouseY) {
        int shown = 0, y = g.m_280206_() - 48;
        for (int i = messages.size() - 1; i >= 0 && shown < 10; i--, shown++) {
            Line l = messages.get(i);
            // The passed tickCount is ignored; age counts calls to this tick(), where the game
            // uses the passed count.
            if (ticks - l.addedTime() >= 200) break;
            g.m_280430_(minecraft.f_91062_, l.content(), 4, y, 0xFFFFFF);
            y -= 9;
        }
    }
}
