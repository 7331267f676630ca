// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Fired on the mod bus at start-up; listeners declare their capability types. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T> void register(Class<T> type) { CapabilityManager.get(type.getName()); }
}
