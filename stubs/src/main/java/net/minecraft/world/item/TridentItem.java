// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.TridentItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties props) { super(props); }
}
