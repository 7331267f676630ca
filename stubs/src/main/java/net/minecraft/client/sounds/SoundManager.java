// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.SoundManager): the game is not served here; written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Plays nothing: prints each sound that plays, keeps the active ones and ticks the tickable ones. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private boolean paused;

    /** Forge's PlaySoundEvent may swap or silence the sound first. */
    public void m_120367_(SoundInstance s) {
        PlaySoundEvent ev = new PlaySoundEvent(s);
        MinecraftForge.EVENT_BUS.post(ev);
        s = ev.getSound();
        if (s == null) { System.out.println("[sound] " + ev.getOriginalSound().m_7904_() + " silenced"); return; }
        System.out.println(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", s.m_7904_(), s.m_7772_(), s.m_7780_(), s.m_7778_()));
        if (s instanceof TickableSoundInstance t && t.m_7801_()) return;
        active.add(s);
    }
    public void m_120399_(SoundInstance s) { active.remove(s); }
    public void m_120386_(ResourceLocation id, SoundSource source) {
        active.removeIf(s -> (id == null || id.equals(s.m_7904_())) && (source == null || source == s.m_8070_()));
    }
    public boolean m_120403_(SoundInstance s) { return active.contains(s); }
    public void m_120405_() { active.clear(); }
    public void m_120391_() { paused = true; }
    public void m_120407_() { paused = false; }

    /** One client tick: tickable sounds tick, stopped ones and finished one-shots leave. */
    public void m_120389_(boolean gamePaused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_()) active.remove(s);
            } else if (!s.m_7775_()) {
                active.remove(s);
            }
        }
    }

}
