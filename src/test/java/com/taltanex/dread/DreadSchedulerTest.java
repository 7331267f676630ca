package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/** The scheduler picking beats by itself, the curve easing back after a spike, a report reaching the server, the lamps going out, the follower, the echoed steps, the freeze report, and a mistyped beat id. */
class DreadSchedulerTest {
    private static List<String> run(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    /** Stone step sounds played at the given height. */
    private static long steps(List<String> out, String y) {
        // Callers pass y with spaces around it (" 64.0 "), so a value like 164.0 or 64.05 does not
        // match.
        return out.stream().filter(l -> l.startsWith("[sound] minecraft:block.stone.step at ") && l.contains(y)).count();
    }

    private static ServerPlayer player() {
        // There is one player, the first in the list.
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    @Test
    void schedulerPicksAndTheCurveEases() {
        // The world is fresh, so it starts at CALM and act 0.
        Main game = Main.start(Path.of("target", "DreadSchedulerTest-run"), line -> {});
        // Nothing is eligible at CALM and act 0.
        assertTrue(run(game, "/taltanex dread beats").get(0).startsWith("[chat] 41 beats. Eligible now: []"));
        // 900 ticks after login the scheduler fires a beat of its own; at 0.7 act 2 it is the disconnect screen.
        List<String> out = run(game, "/taltanex act 2", "/taltanex dread level 0.7", "tick 900");
        assertTrue(out.contains("[screen] open FakeDisconnectScreen \"Connection Lost\""), out.toString());
        // Its button closes it as dismissed (the console has no click), which sends fakeui.closed; the server
        // counts the leave.
        Minecraft.m_91087_().f_91080_.m_7379_();
        run(game, "tick 5");
        assertEquals(1, DreadMemory.of(player(), "fakeui").m_128451_("leaves"), "the fakeui.closed report did not reach the server");
        // A spike lifts the unpinned curve; five seconds ease it down by 0.02 a second.
        out = run(game, "/taltanex dread next", "tick 40", "/taltanex dread level clear", "/taltanex dread spike 0.4");
        assertTrue(out.get(out.size() - 1).startsWith("[chat] dread 1.00 (COLLAPSE) act 2"), out.toString());
        out = run(game, "tick 100", "/taltanex dread");
        // 100 ticks is 5 s, and 5 × 0.02 = 0.10, so 1.00 falls to 0.90.
        assertTrue(out.get(out.size() - 1).startsWith("[chat] dread 0.90 (COLLAPSE) act 2"), out.toString());
        // worldglitch.lights through WorldGlitchClient: four torches 9 blocks out go out one by one.
        out = run(game, "time 18000", "place 9 64 0 minecraft:torch", "place -9 64 0 minecraft:torch",
                "place 0 64 9 minecraft:torch", "place 0 64 -9 minecraft:torch", "/taltanex dread beat worldglitch.lights", "tick 100");
        // One lights_out sound per torch, four in all.
        assertEquals(4, out.stream().filter(l -> l.startsWith("[sound] taltanex:dread.worldglitch.lights_out")).count(), out.toString());
        // atmosphere.follow: each turn round (after a settle) shows the figure behind at 40, 28, then 16 blocks;
        // the fourth turn ends it with a step right behind.
        out = run(game, "/taltanex dread level 0.9", "/taltanex dread beat atmosphere.follow", "tick 30");
        // The turns alternate between yaw 180 and 0. The 40 ticks are the settle before the frame
        // is drawn.
        for (int i = 0; i < 4; i++) out.addAll(run(game, "tp 0 64 0 " + (i % 2 == 0 ? 180 : 0) + " 0", "tick 40", "frame"));
        // distinct() counts the three sightings as three lines because each is at a different
        // distance.
        assertEquals(3, out.stream().filter(l -> l.startsWith("[render] Puppet minecraft:player")).distinct().count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] taltanex:dread.atmosphere.follow_stop")), out.toString());
        // audio.echo through EchoSteps: walking by input plays the player's own steps at its feet; before the beat
        // nothing answers them, after it (0.5: mode 1) each is answered 6 ticks later 0.1 up, two to three blocks
        // behind, and once more after the player stops.
        out = run(game, "/taltanex dread level 0.5", "tp 0 64 0 0 0", "walk 0 6", "tick 30");
        // Before the beat the player's own steps play at 64.0, and nothing plays at 64.1.
        assertTrue(steps(out, " 64.0 ") >= 3 && steps(out, " 64.1 ") == 0, out.toString());
        out = run(game, "/taltanex dread beat audio.echo", "walk 0 -6", "tick 30");
        // After the beat each step gets one answer, plus one more after stopping, so the 64.1
        // count is the 64.0 count + 1.
        assertTrue(steps(out, " 64.0 ") >= 3 && steps(out, " 64.1 ") == steps(out, " 64.0 ") + 1, out.toString());
        // signal.freeze with a threat watching from 30 blocks: the held frame ends with freeze_tick and the
        // client's report reaches the server, which clears the pending freeze time.
        out = run(game, "summon taltanex:seeker 0 64 -30", "tick 40", "/taltanex dread beat signal.freeze", "tick 5", "frame", "tick 40");
        assertTrue(out.contains("[sound] taltanex:dread.signal.freeze_tick at 0.0 0.0 0.0"), out.toString());
        // freezeAt back at 0 shows the server handled the report.
        assertEquals(0L, DreadMemory.of(player(), "signal").m_128454_("freezeAt"), "the signal.freeze report did not reach the server");
        assertTrue(run(game, "/taltanex dread beat nosuch").contains("[chat] No beat called nosuch"));
    }
}
