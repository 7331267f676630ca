// Stand-in for Forge 47 (net.minecraftforge.items.wrapper.PlayerMainInvWrapper): Forge is not served here; written from the mod's calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** The main 36 slots (hotbar and backpack) of a player's inventory as an item handler. */
public class PlayerMainInvWrapper implements IItemHandler {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) { this.inventoryPlayer = inv; }

    @Override public int getSlots() { return inventoryPlayer.f_35974_.size(); }

    @Override public ItemStack getStackInSlot(int slot) { return inventoryPlayer.m_8020_(slot); }

    @Override public int getSlotLimit(int slot) { return inventoryPlayer.m_6893_(); }

    /**
     * Forge's wrapper, after an insert that takes anything, also sets the slot's pop animation on
     * the client or syncs the open menu on the server; this stub only marks the inventory changed.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack existing = getStackInSlot(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            if (existing.m_41619_()) {
                inventoryPlayer.m_6836_(slot, reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, limit) : stack.m_41777_());
            } else {
                existing.m_41769_(reachedLimit ? limit : stack.m_41613_());
            }
            inventoryPlayer.m_6596_();
        }
        return reachedLimit ? ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - limit) : ItemStack.f_41583_;
    }
}
