package com.taltanex.commands;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The stand-in game started once for a test class in a fresh run folder, driven by console lines. */
final class Console {
    final Main game;

    Console(String name) {
        Path run = Path.of("target", name + "-run");
        // A world left by an earlier run would carry its ledger and saved data into this one.
        if (Files.exists(run)) {
            try (Stream<Path> s = Files.walk(run)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        game = Main.start(run, line -> {});
    }

    /** Runs the lines in order; returns the output of the last one. */
    List<String> run(String... lines) {
        List<String> out = List.of();
        for (String l : lines) out = game.run(l);
        return out;
    }

    /** Runs a line until one output line starts with want (chance-driven schedules), at most tries times. */
    List<String> until(String line, String want, int tries) {
        List<String> out = List.of();
        for (int i = 0; i < tries; i++) {
            out = game.run(line);
            if (has(out, want)) break;
        }
        return out;
    }

    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    ServerPlayer player() {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }
}
