// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.MusicManager): the game is not served here; written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft mc) { this.minecraft = mc; }

    public void m_120184_(SoundInstance music) { currentMusic = music; minecraft.m_91106_().m_120367_(music); }
    public void m_120186_() {
        if (currentMusic != null) { minecraft.m_91106_().m_120399_(currentMusic); currentMusic = null; }
    }
    public SoundInstance current() { return currentMusic; }
}
