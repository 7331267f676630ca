// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.VoicechatApi): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusEncoder createEncoder();

    OpusDecoder createDecoder();

    /** Wraps a game entity. */
    Entity fromEntity(Object entity);
}
