// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ShieldItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties props) { super(props); }
}
