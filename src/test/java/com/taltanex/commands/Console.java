package com.taltanex.commands;

import com.taltanex.FreshRun;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The stand-in game started once for a test class in a fresh run folder, driven by console lines. */
final class Console {
    final Main game;

    Console(String name) {
        // Output printed outside a console line is dropped.
        game = Main.start(FreshRun.of(name), line -> {});
    }

    /** Runs the lines in order; returns the output of the last one. */
    List<String> run(String... lines) {
        // With no lines given, the result is an empty list.
        List<String> out = List.of();
        for (String l : lines) out = game.run(l);
        return out;
    }

    /** Runs a line until one output line starts with want (chance-driven schedules), at most tries times. */
    List<String> until(String line, String want, int tries) {
        List<String> out = List.of();
        // Stops at the first output holding a line that starts with want. If no try gets one, the
        // last output is returned for the assertion to print.
        for (int i = 0; i < tries; i++) {
            out = game.run(line);
            if (has(out, want)) break;
        }
        return out;
    }

    /**
     * Matches by line start, unlike ClientJobsTest.has, which matches anywhere in a line.
     */
    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    ServerPlayer player() {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }
}
