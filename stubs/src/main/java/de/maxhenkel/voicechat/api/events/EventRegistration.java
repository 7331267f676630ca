// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.EventRegistration): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a plug-in registers its event listeners. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
