// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.audiochannel.AudioChannel): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.ServerPlayer;

import java.util.function.Predicate;

/** A stream of audio frames sent to the players that may hear it. */
public interface AudioChannel {
    /** Only players passing the filter hear this channel. */
    void setFilter(Predicate<ServerPlayer> filter);

    /** Sends one Opus-encoded frame. */
    void send(byte[] opusData);
}
