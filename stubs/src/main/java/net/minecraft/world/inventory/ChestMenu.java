// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ChestMenu): the game is not served here; written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    /**
     * No slots are built here, and the container's size is not checked against rows times nine, as
     * the game's constructor does.
     */
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        super(containerId);
        this.container = container; this.rows = rows;
    }

    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) { return new ChestMenu(containerId, inventory, container, 3); }
    public static ChestMenu m_39246_(int containerId, Inventory inventory, Container container) { return new ChestMenu(containerId, inventory, container, 6); }

    public Container m_39261_() { return container; }
    public int m_39266_() { return rows; }
    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }
}
