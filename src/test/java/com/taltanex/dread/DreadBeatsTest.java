package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/**
 * Every beat fired with /taltanex dread beat at act 3, in one world and in a fixed order (the stand-in
 * RandomSource is reproducible). Each row: the beat, the line its client effect prints (the stand-in prints
 * what drawing-only effects really do: [post] passes, [fill] screen washes, [render] client-side figures and
 * turned heads, [client-block] phantom blocks, [upload]/[batch] drawn geometry, [overlay] moved HUD parts;
 * "a|b": either), and the console lines that set up its conditions. Dread is pinned at 0.9 before each row
 * unless the row sets it; rows with no line are covered elsewhere or cannot show here (see the notes on each).
 */
class DreadBeatsTest {
    /**
     * Each row holds [0] the beat id, [1] the expected text or null, and [2..] setup lines. Rows
     * share one world, so a row's tp, time or summons stay in place for the rows after it.
     */
    private static final String[][] ROWS = {
            {"fakeui.toast", "[sound] taltanex:dread.fakeui.applause_thin"},
            {"fakeui.saving", "[screen] open FakeSavingScreen"},
            {"fakeui.loading", "[screen] open FakeLoadingScreen"},
            {"fakeui.disconnect", "[screen] open FakeDisconnectScreen"},
            {"fakeui.crash", "[screen] open FakeCrashScreen"},
            // Below TERROR the box is a "Not Responding" wash or a cascade of error dialogs (never the bare panels).
            {"fakeui.errorbox", "(Not Responding)|taltanex:dread.fakeui.error_blip", "/taltanex dread level 0.56"},
            {"corrupt.chat_error", "[chat] Player "},
            {"corrupt.join", " joined the game"},
            // Its carrier plays silence: the lie is its subtitle (shown as subtitles are on in this run's options.txt).
            {"corrupt.subtitle", "[subtitle] "},
            {"corrupt.drift", null},   // raises lie rates for a while: DreadPassiveTest shows the F3 position lie it allows
            // Below COLLAPSE there is no standing chromatic floor, so the pass runs for the beat alone.
            {"signal.chroma", "[post] taltanex:dread_signal_chroma", "/taltanex dread level 0.7"},
            {"signal.tear", "[sound] taltanex:dread.signal.tear"},
            {"signal.blackout", "[fill] screen #ff000000"},
            {"signal.blackout_voiced", "[sound] taltanex:dread.signal.standby"},
            {"signal.freeze", "[sound] taltanex:dread.signal.freeze_tick"},
            {"signal.tape", "] REC"},
            {"signal.jitter", "[overlay] minecraft:hotbar drawn moved", "/taltanex dread level 0.7"},
            {"signal.echo", "[sound] taltanex:dread.signal.echo_swell"},
            {"worldglitch.lights", null},   // needs lamps at night: DreadSchedulerTest
            {"worldglitch.phantom", "[client-block] "},
            {"worldglitch.void", "[sound] taltanex:dread.worldglitch.void_wind"},
            {"worldglitch.sky", "[upload] "},
            {"worldglitch.time", "[sound] taltanex:dread.worldglitch.time_skip"},
            // The copy of the home goes 64-120 blocks ahead, on chunks loaded out to the view distance.
            {"worldglitch.house", "[sound] taltanex:dread.worldglitch.house_hum", "/taltanex ledger seed builder", "tp 80 64 0 -90 0", "tick 20"},
            {"worldglitch.stare", "[render] minecraft:cow head turned", "tp 0 64 0 0 0", "summon minecraft:cow 4 64 4", "summon minecraft:cow -4 64 4", "tick 5"},
            {"audio.silence", "[sound] taltanex:dread.audio.shh"},
            // The same client silence (with its shh from act 2), once audio.silence's has run out (520 ticks at most).
            {"audio.silence_late", "[sound] taltanex:dread.audio.shh", "tick 520"},
            {"audio.echo", null},           // its echoed steps are checked in DreadSchedulerTest (walk)
            {"audio.dropout", "[sound] taltanex:dread.audio.dropout_crackle"},
            {"audio.reverse", "[sound] taltanex:dread.audio.reverse_"},
            {"audio.close", "[sound] taltanex:dread.audio.tap|[sound] taltanex:dread.audio.breath_ear"},
            {"audio.home", "[sound] taltanex:dread.audio.far_door", "tp 150 64 0", "tick 20"},
            {"atmosphere.figure", "[render] Puppet minecraft:player", "tp 0 64 0 0 0", "tick 5"},
            {"atmosphere.follow", null},    // shows on turning round: DreadSchedulerTest
            {"atmosphere.eyes", "eyes.png", "time 18000", "tick 20"},
            {"atmosphere.dusk", "[fill] screen #", "time 9000", "tick 20"},
            {"chase.sting", "[sound] taltanex:dread.chase.sting_start"},
            {"prompter.idle", "[chat] [Prompter] "},
            {"prompter.direction", "chest", "place 2 64 -2 minecraft:chest", "open 2 64 -2"},
            {"prompter.predict", "[sound] taltanex:dread.prompter.whisper"},
            {"prompter.fourth", "[sound] taltanex:dread.prompter.tick", "tick 400"},   // once predict's captions (and its "noted") are gone
    };

    @Test
    void everyBeatFiresAndItsClientHandlerRuns() throws Exception {
        Path run = Files.createDirectories(Path.of("target", "DreadBeatsTest-run"));
        // Written on every run so subtitles are on for corrupt.subtitle, whatever an earlier run
        // left in the folder.
        Files.writeString(run.resolve("options.txt"), "showSubtitles:true\n");
        Main game = Main.start(run, line -> {});
        for (String l : List.of("/taltanex act 3", "tick 60")) game.run(l);
        List<String> missing = new ArrayList<>();
        for (String[] row : ROWS) {
            // Pinning again on each row makes a row's own level (0.56, 0.7) last for that row
            // only.
            game.run("/taltanex dread level 0.9");
            // For two-column rows this sublist is empty, so nothing is set up.
            for (String l : Arrays.asList(row).subList(2, row.length)) game.run(l);
            List<String> out = new ArrayList<>(game.run("/taltanex dread beat " + row[0]));
            // A beat that does not fire fails at once. A missing effect line is only collected, so
            // one run reports every such row.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Beat " + row[0] + " fired.")), row[0] + ": " + out);
            // Screens the beats open are closed afterwards, so the next beat finds the screen free.
            for (String l : List.of("tick 5", "frame", "tick 40", "frame", "screen close", "tick 20")) out.addAll(game.run(l));
            // Null rows are skipped. The expected text is split on '|' (escaped, since split takes
            // a regex), and any part found anywhere in a line passes.
            if (row[1] != null && out.stream().noneMatch(l -> Arrays.stream(row[1].split("\\|")).anyMatch(l::contains))) missing.add(row[0] + " " + out);
        }
        assertTrue(missing.isEmpty(), missing.toString());
    }
}
