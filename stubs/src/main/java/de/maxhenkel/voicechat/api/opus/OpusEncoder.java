// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.opus.OpusEncoder): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void resetState();

    void close();
}
