// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.BusBuilder): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() { return new EventBus(); }
}
