package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** The passive client effects: F3 and tooltip lies, the prompter's programme and call sheet. */
class DreadPassiveTest {
    private static List<String> run(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    @Test
    void liesAndPaperwork() {
        Main game = Main.start(Path.of("target", "DreadPassiveTest-run"), line -> {});
        List<String> out = run(game, "/taltanex act 3", "/taltanex dread level 0.9", "tick 60", "f3", "frame", "f3");
        assertTrue(out.contains("[draw] [2,29] Facing: the audience"), out.toString());
        // A tooltip look is rolled afresh after a pause in hovering; some looks add a cue line or claim the item.
        out = run(game, "give minecraft:stone 1");
        for (int i = 0; i < 6; i++) out.addAll(run(game, "tooltip", "tick 200"));
        assertTrue(out.contains("[tooltip] Cue 91."), out.toString());
        assertTrue(out.contains("[tooltip] Your block.minecraft.stone"), out.toString());
        // From act 2 the Watcher prints a programme once, and a call sheet at dawn.
        out = run(game, "/taltanex act 2", "logout", "login", "tick 3500");
        assertTrue(out.contains("[file] taltanex/programme.html"), out.toString());
        out = run(game, "time 23950", "tick 200");
        assertTrue(out.contains("[file] taltanex/callsheets/call_sheet_day1.txt"), out.toString());
    }
}
