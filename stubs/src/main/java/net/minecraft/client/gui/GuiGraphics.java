// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.GuiGraphics): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; records every text it is asked to draw (with position and colour) for the launcher to print. */
public class GuiGraphics {
    /**
     * Text calls record their plain string, position and colour as Text entries, and centred
     * variants start at x minus half the width, so 10 characters centred on 100 start at 70;
     * textures, gradients and items draw nothing.
     */
    public record Text(int x, int y, int color, String text) {
        @Override public String toString() { return "[" + x + "," + y + "] " + text; }
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<int[]> scissors = new ArrayList<>();

    public GuiGraphics(Minecraft mc, MultiBufferSource.BufferSource buffers) { this.minecraft = mc; this.bufferSource = buffers; }

    public List<Text> texts() { return texts; }

    public PoseStack m_280168_() { return pose; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    public void m_280262_() {}
    public void m_286007_(Runnable r) { r.run(); }

    private int record(Font font, String s, int x, int y, int color) {
        if (s != null && !s.isEmpty()) texts.add(new Text(x, y, color, s));
        // One past the text's width is always added here, while Minecraft adds the one only when a
        // shadow is drawn; 5 characters at x 10 return 41.
        return x + font.m_92895_(s) + 1;
    }

    public int m_280488_(Font font, String s, int x, int y, int color) { return record(font, s, x, y, color); }
    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { return record(font, s, x, y, color); }
    /** Forge's float-position variant. */
    public int drawString(Font font, String s, float x, float y, int color, boolean shadow) { return record(font, s, Math.round(x), Math.round(y), color); }
    public int m_280430_(Font font, Component c, int x, int y, int color) { return record(font, c.getString(), x, y, color); }
    public int m_280614_(Font font, Component c, int x, int y, int color, boolean shadow) { return record(font, c.getString(), x, y, color); }
    public int m_280649_(Font font, FormattedCharSequence seq, int x, int y, int color, boolean shadow) { return record(font, FormattedCharSequence.plain(seq), x, y, color); }
    public void m_280137_(Font font, String s, int x, int y, int color) { record(font, s, x - font.m_92895_(s) / 2, y, color); }
    public void m_280653_(Font font, Component c, int x, int y, int color) { String s = c.getString(); record(font, s, x - font.m_92895_(s) / 2, y, color); }
    public void m_280364_(Font font, FormattedCharSequence seq, int x, int y, int color) { String s = FormattedCharSequence.plain(seq); record(font, s, x - font.m_92895_(s) / 2, y, color); }

    /** Draws nothing; a fill over the whole screen (a wash, a black-out) is printed with its colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        if (Math.min(x1, x2) <= 0 && Math.min(y1, y2) <= 0 && Math.max(x1, x2) >= m_280182_() && Math.max(y1, y2) >= m_280206_() && color >>> 24 != 0)
            System.out.println(String.format("[fill] screen #%08x", color));
    }
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}
    public void m_280163_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280588_(int x1, int y1, int x2, int y2) { scissors.add(new int[]{x1, y1, x2, y2}); }
    public void m_280618_() { if (!scissors.isEmpty()) scissors.remove(scissors.size() - 1); }
}
