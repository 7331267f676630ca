// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.GenericEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event carrying a type argument; listeners declared for Foo<X> only see events whose generic type is X. */
public class GenericEvent<T> extends Event implements IGenericEvent<T> {
    private final Class<T> type;

    public GenericEvent(Class<T> type) { this.type = type; }

    @Override
    public Type getGenericType() { return type; }
}
