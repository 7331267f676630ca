// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.AbstractContainerMenu): the game is not served here; written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int f_38840_;

    protected AbstractContainerMenu(int containerId) { this.f_38840_ = containerId; }

    public abstract boolean m_6875_(Player player);
    /**
     * Closing does nothing here; Minecraft handles the carried stack.
     */
    public void m_6877_(Player player) {}
}
