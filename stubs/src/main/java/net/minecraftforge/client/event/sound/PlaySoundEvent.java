// Stand-in for Forge 47 (net.minecraftforge.client.event.sound.PlaySoundEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.Event;

/** Fired before a sound plays; a handler may replace the sound or set it to null to silence it. */
public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) { this.originalSound = this.sound = sound; }

    public String getName() { return originalSound.m_7904_().m_135815_(); }
    public SoundInstance getOriginalSound() { return originalSound; }
    public SoundInstance getSound() { return sound; }
    public void setSound(SoundInstance s) { sound = s; }
}
