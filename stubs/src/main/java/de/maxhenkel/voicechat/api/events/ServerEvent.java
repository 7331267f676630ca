// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.events.ServerEvent): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    VoicechatServerApi getVoicechat();
}
