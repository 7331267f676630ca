// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.AxeItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Item.Properties props) { super(props); }
}
