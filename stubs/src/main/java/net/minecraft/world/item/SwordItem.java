// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SwordItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties props) { super(props); }
}
