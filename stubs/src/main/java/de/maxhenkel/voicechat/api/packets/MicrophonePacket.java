// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.packets.MicrophonePacket): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.packets;

/** One frame of a player's microphone audio. */
public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
