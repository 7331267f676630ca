// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.IGenericEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public interface IGenericEvent<T> {
    Type getGenericType();
}
