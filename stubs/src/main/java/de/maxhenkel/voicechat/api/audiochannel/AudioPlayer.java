// Stand-in for Simple Voice Chat API (de.maxhenkel.voicechat.api.audiochannel.AudioPlayer): the mod is not served here; written from the mod's calls.
package de.maxhenkel.voicechat.api.audiochannel;

/** Feeds frames from a supplier into a channel until the supplier runs dry or it is stopped. */
public interface AudioPlayer {
    void startPlaying();

    void stopPlaying();

    boolean isStopped();

    void setOnStopped(Runnable onStopped);
}
