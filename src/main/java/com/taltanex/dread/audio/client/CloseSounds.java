package com.taltanex.dread.audio.client;

import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Single sounds placed around the player: reversed ambience, a breath or tap close
 * by, and a far door.
 */
public final class CloseSounds {

    /**
     * Cave sounds and a voice, played backwards.
     */
    private static final String[] REVERSE = {
            "dread.audio.reverse_cave",
            "dread.audio.reverse_voice",
    };

    private CloseSounds() {}

    /**
     * A reversed sound along the given yaw, 12 to 24 blocks away and a little above
     * or below the eyes.
     */
    static void reverse(int kind, float yaw, float dist) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !DreadClient.allowed("audio.reversedAmbience")) {
            return;
        }
        // Example: a distance of 5 becomes 12, and 30 becomes 24.
        double d = Math.max(12, Math.min(24, dist));
        Vec3 dir = AudioClient.yaw(yaw);
        Vec3 at = p.m_146892_().m_82520_(
                dir.f_82479_ * d,
                -1 + AudioClient.RANDOM.m_188500_() * 2,
                dir.f_82481_ * d);
        // Rises from 0.55 at no dread and reaches the cap of 1 once dread passes 1.125.
        float vol = Math.min(1f, 0.55f + 0.4f * DreadClient.dread());
        // floorMod keeps any kind, negative ones too, inside the array: kind -1 picks the voice.
        AudioClient.at(REVERSE[Math.floorMod(kind, REVERSE.length)], SoundSource.AMBIENT,
                vol, 0.9f + AudioClient.RANDOM.m_188501_() * 0.15f, at);
    }

    /**
     * Kind 1 is a tap played right at the listener; anything else is a breath just
     * beside and slightly behind the player's head, louder with dread.
     */
    static void close(int kind) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !DreadClient.allowed("audio.closeSounds")) {
            return;
        }
        if (kind == 1) {
            AudioClient.flat("dread.audio.tap", SoundSource.MASTER, 0.16f,
                    0.96f + AudioClient.RANDOM.m_188501_() * 0.08f);
            return;
        }
        Vec3 f = AudioClient.forward(p);
        double side = AudioClient.RANDOM.m_188499_() ? 0.6 : -0.6;
        // Offset 0.6 to one side of the facing direction and 0.3 behind the eyes, at eye height.
        Vec3 at = p.m_146892_().m_82520_(
                f.f_82481_ * side - f.f_82479_ * 0.3,
                0,
                -f.f_82479_ * side - f.f_82481_ * 0.3);
        float vol = 0.3f + 0.25f * DreadClient.dread();
        // Example: at dread 1 the volume is 0.55; the cap of 0.6 only matters for dread above 1.2.
        AudioClient.at("dread.audio.breath_ear", SoundSource.AMBIENT, Math.min(0.6f, vol),
                0.94f + AudioClient.RANDOM.m_188501_() * 0.1f, at);
    }

    /**
     * A door shutting 20 blocks away along the given yaw.
     */
    static void home(float yaw) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null || !DreadClient.allowed("audio.closeSounds")) {
            return;
        }
        Vec3 dir = AudioClient.yaw(yaw);
        // Fixed at eye height, with no vertical jitter, unlike reverse().
        Vec3 at = p.m_146892_().m_82520_(dir.f_82479_ * 20, 0, dir.f_82481_ * 20);
        AudioClient.at("dread.audio.far_door", SoundSource.AMBIENT, DreadClient.loud(0.9f),
                0.95f + AudioClient.RANDOM.m_188501_() * 0.08f, at);
    }
}
