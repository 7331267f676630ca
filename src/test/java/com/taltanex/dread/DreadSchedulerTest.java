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

/** The scheduler picking beats by itself, the curve easing back after a spike, a report reaching the server, the lamps going out, the far door home, and a mistyped beat id. */
class DreadSchedulerTest {
    private static List<String> run(Main game, String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    private static ServerPlayer player() {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    @Test
    void schedulerPicksAndTheCurveEases() {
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
        assertTrue(out.get(out.size() - 1).startsWith("[chat] dread 0.90 (COLLAPSE) act 2"), out.toString());
        // worldglitch.lights through WorldGlitchClient: four torches 9 blocks out go out one by one.
        out = run(game, "time 18000", "place 9 64 0 minecraft:torch", "place -9 64 0 minecraft:torch",
                "place 0 64 9 minecraft:torch", "place 0 64 -9 minecraft:torch", "/taltanex dread beat worldglitch.lights", "tick 100");
        assertEquals(4, out.stream().filter(l -> l.startsWith("[sound] taltanex:dread.worldglitch.lights_out")).count(), out.toString());
        // audio.home: with a home 150 blocks off, a far door sounds 20 blocks toward it.
        out = run(game, "/taltanex ledger seed builder", "tp 150 64 0", "tick 20", "/taltanex dread beat audio.home", "tick 10");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] taltanex:dread.audio.far_door at 130.0 ")), out.toString());
        assertTrue(run(game, "/taltanex dread beat nosuch").contains("[chat] No beat called nosuch"));
    }
}
