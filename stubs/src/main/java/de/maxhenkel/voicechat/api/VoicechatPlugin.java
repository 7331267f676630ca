// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatPlugin): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {}

    default void registerEvents(EventRegistration registration) {}
}
