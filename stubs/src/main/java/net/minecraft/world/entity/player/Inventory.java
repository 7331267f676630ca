// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Inventory): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 the hotbar), then 4 armour slots and the off hand. */
public class Inventory implements Container {
    public static final int MAIN = 36;
    public final List<ItemStack> f_35974_ = new ArrayList<>();
    public final List<ItemStack> f_35975_ = new ArrayList<>();
    public final List<ItemStack> f_35976_ = new ArrayList<>();
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public final Player f_35978_;
    public int f_35977_;

    public Inventory(Player player) {
        this.f_35978_ = player;
        for (int i = 0; i < MAIN; i++) f_35974_.add(ItemStack.f_41583_);
        for (int i = 0; i < 4; i++) f_35975_.add(ItemStack.f_41583_);
        f_35976_.add(ItemStack.f_41583_);
    }

    private List<ItemStack> listOf(int slot) {
        for (List<ItemStack> l : compartments) { if (slot < l.size()) return l; slot -= l.size(); }
        return null;
    }
    private int indexIn(int slot) {
        for (List<ItemStack> l : compartments) { if (slot < l.size()) return slot; slot -= l.size(); }
        return -1;
    }

    /**
     * An index from 9 to 35 returns that main slot and one outside 0 to 35 throws here, whereas
     * the game gives the empty stack for any selected index outside the hotbar.
     */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    public static int m_36059_() { return 9; }

    public int m_36050_() {
        for (int i = 0; i < MAIN; i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** Merges the stack into matching stacks, then into free slots; what fits is taken out of the given stack. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < MAIN && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36050_();
            if (free < 0) return false;
            int move = Math.min(stack.m_41613_(), stack.m_41741_());
            f_35974_.set(free, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        return true;
    }

    /** Takes over every slot and the selected slot of another inventory. */
    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        f_35977_ = other.f_35977_;
    }

    /** Lets every carried item tick (Item.inventoryTick), the selected hotbar slot told so. */
    public void m_36068_() {
        for (List<ItemStack> l : compartments) {
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (!s.m_41619_()) s.m_41720_().m_6883_(s, f_35978_.m_9236_(), f_35978_, i, l == f_35974_ && i == f_35977_);
            }
        }
    }

    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public boolean m_7983_() { return compartments.stream().allMatch(l -> l.stream().allMatch(ItemStack::m_41619_)); }
    @Override public ItemStack m_8020_(int slot) { List<ItemStack> l = slot < 0 ? null : listOf(slot); return l == null ? ItemStack.f_41583_ : l.get(indexIn(slot)); }
    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(count);
        if (s.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return out;
    }
    @Override public ItemStack m_8016_(int slot) { ItemStack s = m_8020_(slot); if (!s.m_41619_()) m_6836_(slot, ItemStack.f_41583_); return s; }
    @Override public void m_6836_(int slot, ItemStack stack) { List<ItemStack> l = slot < 0 ? null : listOf(slot); if (l != null) l.set(indexIn(slot), stack); }
    /**
     * Does nothing here; the game counts each change to the inventory.
     */
    @Override public void m_6596_() {}
    /**
     * Only the owner passes here, while the game accepts any player within eight blocks of an
     * owner that has not been removed.
     */
    @Override public boolean m_6542_(Player player) { return player == f_35978_; }
    @Override public void m_6211_() { for (List<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) l.set(i, ItemStack.f_41583_); }
}
