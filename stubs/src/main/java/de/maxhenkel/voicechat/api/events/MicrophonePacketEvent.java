// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.MicrophonePacketEvent): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import org.jetbrains.annotations.Nullable;

/** A player's microphone frame reached the server. */
public interface MicrophonePacketEvent extends ServerEvent {
    @Nullable
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();
}
