// Stand-in for Forge 47 (net.minecraftforge.client.gui.overlay.IGuiOverlay): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IGuiOverlay {
    void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight);
}
