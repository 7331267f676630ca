// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ThrowablePotionItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/**
 * Extends Item here; in the game it extends PotionItem.
 */
public class ThrowablePotionItem extends Item {
    public ThrowablePotionItem(Item.Properties props) { super(props); }
}
