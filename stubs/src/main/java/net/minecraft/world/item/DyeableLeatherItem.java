// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.DyeableLeatherItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** Leather armour: its colour lives in the stack's display tag. */
public interface DyeableLeatherItem {
    default boolean m_41113_(ItemStack stack) { CompoundTag d = stack.m_41737_("display"); return d != null && d.m_128425_("color", 99); }
    default int m_41121_(ItemStack stack) { CompoundTag d = stack.m_41737_("display"); return d != null && d.m_128425_("color", 99) ? d.m_128451_("color") : 0xA06540; }
    default void m_41123_(ItemStack stack) { CompoundTag d = stack.m_41737_("display"); if (d != null) d.m_128473_("color"); }
    default void m_41115_(ItemStack stack, int color) { stack.m_41698_("display").m_128405_("color", color); }
}
