// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BowItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties props) { super(props); }
}
