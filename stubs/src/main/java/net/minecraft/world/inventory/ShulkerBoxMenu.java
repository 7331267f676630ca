// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ShulkerBoxMenu): the game is not served here; written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    private final Container container;

    /**
     * No slots, size check or startOpen call here.
     */
    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) { super(containerId); this.container = container; }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }
}
