// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

/** The voice chat server has stopped. */
public interface VoicechatServerStoppedEvent extends ServerEvent {}
