// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.DyeableArmorItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/** Leather armour piece (colour through DyeableLeatherItem). */
public class DyeableArmorItem extends Item implements DyeableLeatherItem {
    /**
     * In the game this class extends ArmorItem, and its constructor also takes an armour material
     * and piece type.
     */
    public DyeableArmorItem(Item.Properties props) { super(props); }
}
