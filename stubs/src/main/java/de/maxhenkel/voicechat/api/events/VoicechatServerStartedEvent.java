// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

/** The voice chat server is up; its API is available from now on. */
public interface VoicechatServerStartedEvent extends ServerEvent {}
