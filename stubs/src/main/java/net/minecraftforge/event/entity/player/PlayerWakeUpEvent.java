// Stand-in for Forge 47 (net.minecraftforge.event.entity.player.PlayerWakeUpEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Fired on the game bus when a player leaves a bed. */
public class PlayerWakeUpEvent extends PlayerEvent {
    private final boolean wakeImmediately;
    private final boolean updateLevel;

    public PlayerWakeUpEvent(Player player, boolean wakeImmediately, boolean updateLevel) {
        super(player);
        this.wakeImmediately = wakeImmediately;
        this.updateLevel = updateLevel;
    }

    /** True when woken at once (not after a full night's sleep timer). */
    public boolean wakeImmediately() { return wakeImmediately; }
    /** True when the level's sleeping-player count is being updated (a normal wake, not a forced kick-out). */
    public boolean updateLevel() { return updateLevel; }
}
