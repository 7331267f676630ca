// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.ServerPlayer): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

/** A connected player as the voice chat API sees it. */
public interface ServerPlayer extends Entity {}
