// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.SoundManager): the game is not served here; written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Plays nothing: records each sound it is asked to play or stop, keeps the active ones and ticks the tickable ones. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private boolean paused;

    /** Forge's PlaySoundEvent may swap or silence the sound first. */
    public void m_120367_(SoundInstance s) {
        PlaySoundEvent ev = new PlaySoundEvent(s);
        MinecraftForge.EVENT_BUS.post(ev);
        s = ev.getSound();
        if (s == null) { log.add("silenced " + ev.getOriginalSound().m_7904_()); return; }
        log.add("play " + s.m_7904_() + " " + s.m_8070_() + " vol=" + s.m_7769_() + " pitch=" + s.m_7783_());
        if (s instanceof TickableSoundInstance t && t.m_7801_()) return;
        active.add(s);
    }
    public void m_120399_(SoundInstance s) { if (active.remove(s)) log.add("stop " + s.m_7904_()); }
    public void m_120386_(ResourceLocation id, SoundSource source) {
        Iterator<SoundInstance> it = active.iterator();
        while (it.hasNext()) {
            SoundInstance s = it.next();
            if ((id == null || id.equals(s.m_7904_())) && (source == null || source == s.m_8070_())) { it.remove(); log.add("stop " + s.m_7904_()); }
        }
    }
    public boolean m_120403_(SoundInstance s) { return active.contains(s); }
    public void m_120405_() { if (!active.isEmpty()) log.add("stop all"); active.clear(); }
    public void m_120391_() { paused = true; log.add("pause"); }
    public void m_120407_() { paused = false; log.add("resume"); }

    /** One client tick: tickable sounds tick, stopped ones and finished one-shots leave. */
    public void m_120389_(boolean gamePaused) {
        if (paused) return;
        List<SoundInstance> snapshot = new ArrayList<>(active);
        for (SoundInstance s : snapshot) {
            if (s instanceof TickableSoundInstance t) {
                t.m_7788_();
                if (t.m_7801_()) { active.remove(s); log.add("stop " + s.m_7904_()); }
            } else if (!s.m_7775_()) {
                active.remove(s);
            }
        }
    }

    public List<SoundInstance> activeSounds() { return active; }
    /** Play/stop records since the last call (read by the launcher). */
    public List<String> drainLog() { List<String> out = new ArrayList<>(log); log.clear(); return out; }
}
