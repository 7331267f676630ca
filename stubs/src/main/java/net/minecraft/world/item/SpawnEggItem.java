// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SpawnEggItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(props);
    }
}
