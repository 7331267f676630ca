// Stand-in for Forge 47 (net.minecraftforge.common.MinecraftForge): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game bus: gameplay, tick, player, level and server events. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}
