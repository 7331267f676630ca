// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.opus.OpusDecoder): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] encodedAudio);

    void resetState();

    void close();
}
