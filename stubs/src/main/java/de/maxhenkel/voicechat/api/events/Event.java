// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.Event): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

public interface Event {}
