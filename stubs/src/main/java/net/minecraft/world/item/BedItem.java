// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BedItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BedItem extends BlockItem {
    public BedItem(Block block, Item.Properties props) { super(block, props); }
}
