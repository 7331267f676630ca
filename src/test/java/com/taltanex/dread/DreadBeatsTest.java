package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/**
 * Every beat fired with /taltanex dread beat at act 3 and a pinned 0.9, in one world and in a fixed order
 * (the stand-in RandomSource is reproducible). A row's expected text is the beat's own client effect; rows
 * with none still run, since their conditions (dark, lamps, home, mobs, a Watcher context) are not met here.
 */
class DreadBeatsTest {
    private static final String[][] ROWS = {
            {"fakeui.toast", "[sound] taltanex:dread.fakeui.applause_thin"},
            {"fakeui.errorbox", "(Not Responding)"},
            {"fakeui.saving", null},
            {"fakeui.loading", "[screen] open FakeLoadingScreen"},
            {"fakeui.disconnect", null},
            {"fakeui.crash", "[screen] open FakeCrashScreen"},
            {"corrupt.chat_error", "[chat] Player left the stage"},
            {"corrupt.join", "[chat] multiplayer.player.joined"},
            {"corrupt.subtitle", "[sound] taltanex:dread.corrupt.sub."},
            {"corrupt.drift", null},
            {"signal.chroma", null},
            {"signal.tear", "[sound] taltanex:dread.signal.tear"},
            {"signal.blackout", null},
            {"signal.blackout_voiced", null},
            {"signal.freeze", "[sound] taltanex:dread.signal.freeze_tick"},
            {"signal.tape", "] REC"},
            {"signal.jitter", null},
            {"signal.echo", "[sound] taltanex:dread.signal.echo_swell"},
            {"worldglitch.lights", null},
            {"worldglitch.phantom", null},
            {"worldglitch.void", "[sound] taltanex:dread.worldglitch.void_wind"},
            {"worldglitch.sky", null},
            {"worldglitch.time", "[sound] taltanex:dread.worldglitch.time_skip"},
            {"worldglitch.house", null},
            {"worldglitch.stare", null},
            {"audio.silence", "[sound] taltanex:dread.audio.shh"},
            {"audio.silence_late", null},
            {"audio.echo", null},
            {"audio.dropout", "[sound] taltanex:dread.audio.dropout_crackle"},
            {"audio.reverse", "[sound] taltanex:dread.audio.reverse_"},
            {"audio.close", "[sound] taltanex:dread.audio.tap"},
            {"audio.home", null},
            {"atmosphere.figure", null},
            {"atmosphere.follow", null},
            {"atmosphere.eyes", null},
            {"atmosphere.dusk", null},
            {"chase.sting", "[sound] taltanex:dread.chase.sting_start"},
            {"prompter.idle", "[chat] [Prompter] "},
            {"prompter.direction", null},
            {"prompter.predict", "Turn around, Player."},
            {"prompter.fourth", null},
    };

    @Test
    void everyBeatFiresAndItsClientHandlerRuns() {
        Main game = Main.start(Path.of("target", "DreadBeatsTest-run"), line -> {});
        for (String l : List.of("/taltanex act 3", "/taltanex dread level 0.9", "tick 60", "key escape")) game.run(l);
        List<String> missing = new ArrayList<>();
        for (String[] row : ROWS) {
            List<String> out = new ArrayList<>(game.run("/taltanex dread beat " + row[0]));
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Beat " + row[0] + " fired.")), row[0] + ": " + out);
            // Screens the beats open are toggled shut with escape, as a player would.
            for (String l : List.of("tick 5", "frame", "tick 40", "frame", "key escape")) out.addAll(game.run(l));
            if (row[1] != null && out.stream().noneMatch(l -> l.contains(row[1]))) missing.add(row[0] + " " + out);
        }
        assertTrue(missing.isEmpty(), missing.toString());
    }
}
