// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.PlayerFaceRenderer): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /**
     * The hat layer is not drawn here, unlike the game.
     */
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        g.m_280163_(skin, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
    }
}
