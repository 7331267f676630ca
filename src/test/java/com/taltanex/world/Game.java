package com.taltanex.world;

import com.taltanex.FreshRun;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The stand-in game started once for a test class in a fresh run folder, driven by console lines. */
final class Game {
    final Main game;
    final Path run;

    /** Starts in a fresh run folder; marker, when not null, is written there as taltanex_mapdump first. */
    Game(String name, String marker) {
        // Each name gets its own folder, emptied before the run.
        run = FreshRun.of(name);
        try {
            // Written before Main.start so the server start finds it.
            if (marker != null) {
                Files.createDirectories(run);
                Files.writeString(run.resolve("taltanex_mapdump"), marker);
            }
        } catch (IOException e) {
            // Unchecked, so the constructor can be used in @BeforeAll and in field initialisers
            // without a throws clause.
            throw new UncheckedIOException(e);
        }
        game = Main.start(run, line -> {});
    }

    /** Runs the lines in order; returns the output of all of them. */
    List<String> run(String... lines) {
        List<String> out = new java.util.ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    /**
     * Matches at the start of a line, not anywhere inside it.
     */
    static boolean has(List<String> out, String start) {
        return out.stream().anyMatch(l -> l.startsWith(start));
    }

    ServerPlayer player() {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    PlayerLedger ledger() { return LedgerData.of(player()); }

    /** Whether a ledger note contains the text. */
    boolean noted(String text) {
        return ledger().notes.values().stream().anyMatch(n -> n.contains(text));
    }
}
