package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.taltanex.client.JumpscareClient;
import net.minecraft.Util;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** The passive client effects: F3 and tooltip lies, the prompter's programme and call sheet, the moon nights, DeathCrash. */
class DreadPassiveTest {
    /**
     * Runs the lines in order and joins their output.
     */
    private static List<String> run(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    @Test
    void liesAndPaperwork() throws InterruptedException {
        Main game = Main.start(Path.of("target", "DreadPassiveTest-run"), line -> {});
        // F3 is turned on, one frame is drawn with it, and it is turned off again.
        List<String> out = run(game, "/taltanex act 3", "/taltanex dread level 0.9", "tick 60", "f3", "frame", "f3");
        assertTrue(out.contains("[draw] [2,29] Facing: the audience"), out.toString());
        // A tooltip look is rolled afresh after a pause in hovering; some looks add a cue line or claim the item (no beats meanwhile).
        out = run(game, "/taltanex dread quiet 3600", "give minecraft:stone 1");
        for (int i = 0; i < 6; i++) {
            out.addAll(run(game, "tooltip", "tick 200"));
            Thread.sleep(300); // the hover gap is measured in real milliseconds (250)
        }
        // The check passes when at least one of the six hovers was rolled to a look that differs
        // from the plain stone key.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[tooltip] ") && !l.equals("[tooltip] block.minecraft.stone")), out.toString());
        // From act 2 the Watcher prints a programme once, and a call sheet at dawn.
        out = run(game, "/taltanex act 2", "logout", "login", "tick 3500");
        assertTrue(out.contains("[file] taltanex/programme.html"), out.toString());
        // 23950 is 50 ticks before the 24000-tick day ends, so 200 ticks cross into dawn.
        out = run(game, "time 23950", "tick 200");
        assertTrue(out.contains("[file] taltanex/callsheets/call_sheet_day1.txt"), out.toString());
        // corrupt.drift: at TERROR the F3 position lies (in the first 20 ticks of every 200) only while drifting;
        // ten frames 20 ticks apart cover one whole window before and after the beat.
        out = run(game, "/taltanex act 3", "/taltanex dread level 0.7", "/taltanex dread quiet 3600", "tp 0.5 64 0.5", "f3");
        for (int i = 0; i < 10; i++) out.addAll(run(game, "frame", "tick 20"));
        assertTrue(out.contains("[draw] [2,11] XYZ: 0.500 / 64.00000 / 0.500")
                && out.stream().noneMatch(l -> l.startsWith("[draw] [2,11] XYZ: ") && !l.endsWith("XYZ: 0.500 / 64.00000 / 0.500")), out.toString());
        out = run(game, "/taltanex dread beat corrupt.drift");
        for (int i = 0; i < 10; i++) out.addAll(run(game, "frame", "tick 20"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[draw] [2,11] XYZ: ") && !l.endsWith("XYZ: 0.500 / 64.00000 / 0.500")), out.toString());
        // F3 goes off and dread goes back to 0.9 before the moon nights.
        run(game, "f3", "/taltanex dread level 0.9");
        // MoonNights at act 3: the first night switches the moon on, a later one raises its stage and the
        // client's WrongSky.moon plays the shutter above the player.
        out = run(game, "time 36500", "tick 100", "time 60500", "tick 100", "time 84500", "tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] taltanex:dread.worldglitch.moon_shutter")), out.toString());
        // DeathCrash: a death within 4 s of a jumpscare kill (its end time set here as JumpscareClient sets it)
        // shows the fake crash report first, 35% of the time.
        out = new ArrayList<>();
        // The 35% roll is tried up to eight times and stops once the report shows; 0.65^8 ≈ 0.032,
        // so about 3% of runs still miss.
        for (int i = 0; i < 8 && out.stream().noneMatch(l -> l.contains("Minecraft Crash Report")); i++) {
            // It is set again before each death so that the death falls within the 4 s.
            JumpscareClient.killEndedAt = Util.m_137550_();
            out.addAll(run(game, "die", "tick 5", "respawn", "tick 5"));
        }
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[screen] open ") && l.contains("\"Minecraft Crash Report\"")), out.toString());
    }
}
