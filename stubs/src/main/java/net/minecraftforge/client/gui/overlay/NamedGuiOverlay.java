// Stand-in for Forge 47 (net.minecraftforge.client.gui.overlay.NamedGuiOverlay): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {}
