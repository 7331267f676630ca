// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

/** A channel heard from an entity's position, up to a distance. */
public interface EntityAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
