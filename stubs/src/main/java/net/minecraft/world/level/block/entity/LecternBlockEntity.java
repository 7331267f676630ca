// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.LecternBlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity implements Clearable {
    private ItemStack book = ItemStack.f_41583_;
    private int page;

    public LecternBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.LECTERN, pos, state); }

    public ItemStack m_59566_() { return book; }
    public boolean m_59567_() { return !book.m_41619_(); }
    /**
     * Stores the stack as given, whereas the game's lectern also resolves a written book's text
     * here and counts its pages.
     */
    public void m_59536_(ItemStack stack) { book = stack; page = 0; m_6596_(); }
    @Override public void m_6211_() { m_59536_(ItemStack.f_41583_); }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        book = tag.m_128441_("Book") ? ItemStack.m_41712_(tag.m_128469_("Book")) : ItemStack.f_41583_;
        page = tag.m_128451_("Page");
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (m_59567_()) { tag.m_128365_("Book", book.m_41739_(new CompoundTag())); tag.m_128405_("Page", page); }
    }
}
