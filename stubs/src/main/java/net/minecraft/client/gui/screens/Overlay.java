// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Overlay): the game is not served here; written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
