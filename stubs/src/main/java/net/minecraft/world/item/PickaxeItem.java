// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.PickaxeItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/**
 * Extends Item here; the game's PickaxeItem is a DiggerItem built from a tier.
 */
public class PickaxeItem extends Item {
    public PickaxeItem(Item.Properties props) { super(props); }
}
