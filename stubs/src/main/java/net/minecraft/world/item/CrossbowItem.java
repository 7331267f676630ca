// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.CrossbowItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

/**
 * CrossbowItem extends Item here; in the game it extends ProjectileWeaponItem.
 */
public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties props) { super(props); }
}
