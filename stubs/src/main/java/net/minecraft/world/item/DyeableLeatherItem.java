// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.DyeableLeatherItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/** Leather armour: its colour lives in the stack's display tag. */
public interface DyeableLeatherItem {
    default void m_41115_(ItemStack stack, int color) { stack.m_41698_("display").m_128405_("color", color); }
}
