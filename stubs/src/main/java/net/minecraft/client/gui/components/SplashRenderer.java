// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.SplashRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class SplashRenderer {
    private final String f_283890_;

    public SplashRenderer(String text) { this.f_283890_ = text; }

    public String text() { return f_283890_; }
    /**
     * Drawn flat, without the game's tilt and pulsing scale.
     */
    public void m_280672_(GuiGraphics g, int screenWidth, Font font, int alpha) {
        g.m_280137_(font, f_283890_, screenWidth / 2 + 90, 70, 0xFFFF00 | alpha << 24);
    }
}
