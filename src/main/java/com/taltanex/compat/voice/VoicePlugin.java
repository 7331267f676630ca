/*
 * Connects the voice chat server to the echo feature. The started and stopped events set and clear
 * the shared api that VoiceBridge reads, and each microphone packet from a connected player goes
 * to VoiceEcho under that player's UUID.
 */
package com.taltanex.compat.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

/**
 * Discovered by Simple Voice Chat through the @ForgeVoicechatPlugin annotation. Tracks the server
 * api for VoiceBridge and passes every microphone packet on to VoiceEcho.
 */
@ForgeVoicechatPlugin
public class VoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "taltanex";
    }

    @Override
    public void registerEvents(EventRegistration events) {
        events.registerEvent(VoicechatServerStartedEvent.class, e -> VoiceBridge.api = e.getVoicechat());
        // Clearing the api makes VoiceBridge.ready() false, so later replays return early without
        // touching the stopped server.
        events.registerEvent(VoicechatServerStoppedEvent.class, e -> VoiceBridge.api = null);
        events.registerEvent(MicrophonePacketEvent.class, e -> {
            VoicechatConnection from = e.getSenderConnection();
            // Packets without a sender connection or a player behind it are dropped, since frames
            // are stored per player UUID.
            if (from != null && from.getPlayer() != null) {
                VoiceEcho.heard(from.getPlayer().getUuid(), e.getPacket().getOpusEncodedData());
            }
        });
    }
}
