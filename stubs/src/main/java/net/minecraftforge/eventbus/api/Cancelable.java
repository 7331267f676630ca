// Stand-in for Forge 47 (net.minecraftforge.eventbus.api.Cancelable): Forge is not served here; written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

/** Marks an event class whose listeners may cancel it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Cancelable {}
