// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatServerApi): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public interface VoicechatServerApi extends VoicechatApi {
    /** A channel whose sound comes from the entity; null when one cannot be made. */
    @Nullable
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    /** Plays 20 ms frames of 48 kHz 16-bit PCM from {@code audioSupplier} (until it gives null) into the channel. */
    AudioPlayer createAudioPlayer(AudioChannel audioChannel, OpusEncoder encoder, Supplier<short[]> audioSupplier);
}
