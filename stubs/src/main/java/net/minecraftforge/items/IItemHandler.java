// Stand-in for Forge 47 (net.minecraftforge.items.IItemHandler): Forge is not served here; written from the mod's calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots holding item stacks, which items can be inserted into. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Inserts into one slot; returns what did not fit. With simulate, nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    int getSlotLimit(int slot);
}
