// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.StandingAndWallBlockItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/** Places the standing block, or the wall block when used on a wall. */
public class StandingAndWallBlockItem extends BlockItem {
    protected final Block f_43246_;
    private final Direction attachmentDirection;

    public StandingAndWallBlockItem(Block standing, Block wall, Item.Properties props, Direction attachmentDirection) {
        super(standing, props);
        this.f_43246_ = wall;
        this.attachmentDirection = attachmentDirection;
        // The game's constructor leaves this map alone; only m_6192_ adds the wall block.
        Item.f_41373_.put(wall, this);
    }

    @Override public void m_6192_(Map<Block, Item> map, Item item) { super.m_6192_(map, item); map.put(f_43246_, item); }
}
