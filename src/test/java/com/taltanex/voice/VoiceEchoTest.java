package com.taltanex.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.taltanex.compat.voice.VoiceEcho;
import com.taltanex.core.UsConfig;
import com.taltanex.entity.recorder.RecorderEntity;
import de.maxhenkel.voicechat.VoiceHost;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The voice chat plug-in with the stand-in voice host: recording `speak` frames, the Recorder's and Yesterday's
 * replays through an entity channel (pitch compared with the tone that went in), the age limit, the cap and the
 * config switch. One game; the steps run in order (game time and the reproducible random source are part of the setup).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceEchoTest {
    /**
     * Collects every line the game prints from its start on; test 1 looks for the plug-in's load
     * line here.
     */
    private static final List<String> boot = Collections.synchronizedList(new ArrayList<>());
    /**
     * The game starts once, when the class loads, before any test runs.
     */
    private static final Main game = Main.start(Path.of("target", "VoiceEchoTest-run"), boot::add);

    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    private static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    /**
     * The full range of stamps returns every frame kept for the player.
     */
    private static List<VoiceEcho.Frame> heard() { return VoiceEcho.between(player().m_20148_(), Long.MIN_VALUE, Long.MAX_VALUE); }

    private static VoiceHost.Channel lastChannel() {
        List<VoiceHost.Channel> all = VoiceHost.get().channels();
        // The newest channel; this fails if none has been opened.
        return all.get(all.size() - 1);
    }

    /**
     * Pitch (Hz) of a loud tone: the median time between upward zero crossings (interpolated; each after a dip under
     * -2000), so the seams between frames placed by their stamps do not count.
     */
    private static double pitch(List<byte[]> frames) {
        List<Short> s = new ArrayList<>();
        for (byte[] f : frames) for (short v : VoiceHost.pcm(f)) s.add(v);
        List<Double> periods = new ArrayList<>();
        double last = -1;
        boolean low = false;
        for (int i = 1; i < s.size(); i++) {
            // A crossing counts only after a dip under -2000, so wiggles near zero and the seams
            // between frames add no periods.
            if (s.get(i) < -2000) low = true;
            if (low && s.get(i - 1) < 0 && s.get(i) >= 0) {
                low = false;
                // Linear interpolation: -300 then 100 puts the crossing at i - 1 + 0.75.
                double at = i - 1 + (double) -s.get(i - 1) / (s.get(i) - s.get(i - 1));
                if (last >= 0) periods.add(at - last);
                last = at;
            }
        }
        Collections.sort(periods);
        // Samples are at 48000 per second: a median period of 160 samples gives 300 Hz. At least
        // two crossings are needed, or the list is empty.
        return 48000.0 / periods.get(periods.size() / 2);
    }

    @Test @Order(1)
    void pluginFoundAndServerApiSet() {
        assertTrue(boot.contains("[voice] plug-in taltanex loaded"), boot.toString());
        assertTrue(ModList.get().isLoaded("voicechat"));
        assertTrue(VoiceEcho.available(), "api not set on server start");
    }

    @Test @Order(2)
    void recorderReplaysTheRecordedPhraseSlowerAndLower() {
        // Speaking starts at game time 200; 3 s at 20 ms per frame is 150 frames.
        run("/taltanex ledger seed builder", "tp 30 64 0", "tick 200", "speak 3");
        List<VoiceEcho.Frame> rec = heard();
        assertEquals(150, rec.size());
        // Stamped on the game clock (game time x 50 plus the ms inside the tick): 20 ms apart, from tick 200 on.
        long span = rec.get(149).ms() - rec.get(0).ms();
        // Tick 200 is 10000 ms; 149 gaps of 20 ms make 2980 ms.
        assertTrue(rec.get(0).ms() >= 200 * 50 && span > 2900 && span < 3100, rec.get(0).ms() + " + " + span);
        double in = pitch(rec.stream().map(VoiceEcho.Frame::opus).toList());

        // The birds come on the first call (tick count a multiple of 200); each call tries the voice half the time.
        int before = VoiceHost.get().channels().size();
        List<String> out = run("tick 140");
        // Up to six more tries, because each call opens a voice channel only half the time.
        for (int i = 0; i < 6 && VoiceHost.get().channels().size() == before; i++) out.addAll(run("/taltanex event replay"));
        out.addAll(run("tick 200"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[voice] taltanex:recorder ") && l.endsWith("heard by {Player=" + lastChannel().frames().size() + "}")), out.toString());
        VoiceHost.Channel c = lastChannel();
        assertEquals(32F, c.distance());
        // The whole 3 s phrase at rate 0.86: about 3.5 s of frames, pitch 0.86 of the tone's.
        assertTrue(c.frames().size() > 170 && c.frames().size() < 180, "frames " + c.frames().size());
        assertEquals(0.86, pitch(c.frames()) / in, 0.01);
    }

    @Test @Order(3)
    void yesterdayReplaysWhatWasSaidADayAgoThenItAgesOut() {
        // Game time is 600 now; the phrase was said at 200..260. A day later (24400) its trail window is 100..2800.
        run("tick 23800", "time 45100");
        List<String> out = run("/taltanex event yesterday", "tick 400");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:yesterday")), out.toString());
        VoiceHost.Channel c = lastChannel();
        assertEquals("taltanex:yesterday", net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(c.entity().m_6095_()).toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[voice] taltanex:yesterday ") && l.endsWith("heard by {Player=" + c.frames().size() + "}")), out.toString());
        double in = pitch(heard().stream().map(VoiceEcho.Frame::opus).toList());
        // Yesterday replays at rate 0.94.
        assertEquals(0.94, pitch(c.frames()) / in, 0.01);

        // Older than 23 minutes (27,600 ticks): pruned on the next 200-tick prune.
        assertEquals(150, heard().size());
        // 24800 + 3400 = 28200, more than 27600 ticks after the phrase at 200..260.
        run("tick 3400");
        assertEquals(0, heard().size());
    }

    @Test @Order(4)
    void switchOffAndOverlongPhrase() {
        // The Recorder from test 2, the first within 128 blocks.
        RecorderEntity bird = player().m_284548_().m_6443_(RecorderEntity.class, player().m_20191_().m_82400_(128), e -> true).get(0);
        // Kept while the switch is on, so a replay would be possible if it stayed on.
        run("speak 3");
        UsConfig.VOICE_ECHO.set(false);
        try {
            // Off: nothing new is kept and nothing replays, though a phrase is there.
            run("speak 1");
            // Still 150: the 1 s phrase spoken while off was not kept.
            assertEquals(150, heard().size());
            assertFalse(VoiceEcho.replayUtterance(bird, player()));
        } finally {
            // Restored so that the later tests run with the echo on.
            UsConfig.VOICE_ECHO.set(true);
        }
        int channels = VoiceHost.get().channels().size();
        // A phrase longer than 300 frames (6 s) is no utterance to repeat.
        VoiceEcho.forget(player().m_20148_());
        run("speak 7");
        assertEquals(350, heard().size());
        assertFalse(VoiceEcho.replayUtterance(bird, player()));
        assertEquals(channels, VoiceHost.get().channels().size());
    }

    @Test @Order(5)
    void storeKeepsTheNewest90000Frames() {
        VoiceEcho.forget(player().m_20148_());
        // 90001 frames, each carrying its index in the first two samples; the oldest, 0, must be
        // dropped.
        for (int i = 0; i <= 90_000; i++) VoiceHost.get().microphone(player(), new short[]{(short) i, (short) (i >> 16)});
        List<VoiceEcho.Frame> all = heard();
        assertEquals(90_000, all.size());
        assertEquals(1, VoiceHost.pcm(all.get(0).opus())[0]);
    }
}
