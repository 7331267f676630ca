// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.InventoryMenu): the game is not served here; written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) { super(0); this.owner = owner; }

    /**
     * Minecraft always returns true here.
     */
    @Override public boolean m_6875_(Player player) { return player == owner; }
}
