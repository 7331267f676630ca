// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.toasts.Toast): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface Toast {
    ResourceLocation f_94893_ = new ResourceLocation("textures/gui/toasts.png");

    enum Visibility { SHOW, HIDE }

    Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long ms);

    default int m_7828_() { return 160; }
    default int m_94899_() { return 32; }
}
