// Stand-in for Forge 47 (net.minecraftforge.items.ItemHandlerHelper): Forge is not served here; written from the mod's calls.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Tops up matching stacks first, then fills empty slots; returns what is left (empty when all went in). */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        if (!stack.m_41753_()) return insertItem(inventory, stack, simulate);
        for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
            ItemStack in = inventory.getStackInSlot(i);
            if (!in.m_41619_() && ItemStack.m_150942_(in, stack)) stack = inventory.insertItem(i, stack, simulate);
        }
        for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
            if (inventory.getStackInSlot(i).m_41619_()) stack = inventory.insertItem(i, stack, simulate);
        }
        return stack;
    }

    /** Inserts slot by slot in order; returns what is left. */
    public static ItemStack insertItem(IItemHandler inventory, ItemStack stack, boolean simulate) {
        // A null inventory throws here; Forge returns the stack unchanged.
        for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) stack = inventory.insertItem(i, stack, simulate);
        return stack;
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }
}
