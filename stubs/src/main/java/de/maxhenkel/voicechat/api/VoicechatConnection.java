// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatConnection): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import org.jetbrains.annotations.Nullable;

/** A player's voice chat connection. */
public interface VoicechatConnection {
    @Nullable
    ServerPlayer getPlayer();
}
