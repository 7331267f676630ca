// Stand-in for Forge 47 (net.minecraftforge.event.entity.player.FillBucketEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired on the game bus when a player uses a bucket on a block; canceling stops the fill or empty. */
@Cancelable
public class FillBucketEvent extends PlayerEvent {
    private final Level level;

    /**
     * Unlike Forge, drops the bucket stack and target.
     */
    public FillBucketEvent(Player player, ItemStack current, Level level, HitResult target) {
        super(player);
        this.level = level;
    }

    public Level getLevel() { return level; }
}
