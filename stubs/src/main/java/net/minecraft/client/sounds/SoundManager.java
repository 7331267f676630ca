// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds.SoundManager): the game is not served here; written from the mod's calls.
package net.minecraft.client.sounds;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Plays nothing: prints each sound that plays (and its subtitle while subtitles are shown), keeps the active ones and
 *  ticks the tickable ones. A sound whose sounds.json entry names no .ogg that is there plays nothing, as in the game. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    /** Each namespace's playable sounds.json entries, read once through the resource manager (none when it has no file). */
    private final Map<String, JsonObject> soundsJson = new HashMap<>();
    private boolean paused;

    /** Forge's PlaySoundEvent may swap or silence the sound first. */
    public void m_120367_(SoundInstance s) {
        PlaySoundEvent ev = new PlaySoundEvent(s);
        MinecraftForge.EVENT_BUS.post(ev);
        s = ev.getSound();
        if (s == null) { System.out.println("[sound] " + ev.getOriginalSound().m_7904_() + " silenced"); return; }
        // The game's own sounds (minecraft:) are not held here, so they always play.
        JsonObject entry = s.m_7904_().m_135827_().equals("minecraft") ? new JsonObject() : entry(s.m_7904_());
        if (entry == null) { LogUtils.getLogger().warn("Sound {} names no file that is there: it plays nothing", s.m_7904_()); return; }
        System.out.println(String.format(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f", s.m_7904_(), s.m_7772_(), s.m_7780_(), s.m_7778_()));
        // The game's subtitle overlay listens only while the subtitles option is on.
        if (entry.has("subtitle") && Minecraft.m_91087_().f_91066_.m_231825_().m_231551_())
            System.out.println("[subtitle] " + Language.m_128107_().m_6834_(GsonHelper.m_13906_(entry, "subtitle")));
        if (s instanceof TickableSoundInstance t && t.m_7801_()) return;
        active.add(s);
    }
    /** The event's sounds.json entry, or null when it has none or none of the files it names is there. */
    private JsonObject entry(ResourceLocation id) {
        JsonObject json = soundsJson.computeIfAbsent(id.m_135827_(), SoundManager::playable);
        return json.has(id.m_135815_()) ? json.getAsJsonObject(id.m_135815_()) : null;
    }
    /** A namespace's sounds.json with only the entries that name an .ogg that is there, as the game resolves them once. */
    private static JsonObject playable(String ns) {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        JsonObject json;
        try (Reader r = resources.m_215593_(new ResourceLocation(ns, "sounds.json")).m_215508_()) { json = GsonHelper.m_13859_(r); }
        catch (Exception e) { return new JsonObject(); }
        json.entrySet().removeIf(event -> GsonHelper.m_13933_(event.getValue().getAsJsonObject(), "sounds").asList().stream().noneMatch(e -> {
            ResourceLocation f = new ResourceLocation(e.getAsString());
            return resources.m_213713_(new ResourceLocation(f.m_135827_(), "sounds/" + f.m_135815_() + ".ogg")).isPresent();
        }));
        return json;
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
        // The argument is ignored: sounds tick even while the game is paused, which the game
        // skips.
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
