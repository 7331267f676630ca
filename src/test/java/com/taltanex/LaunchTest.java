package com.taltanex;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** Starts the mod through the stand-in launcher (once per JVM) and runs one console line as the player. */
class LaunchTest {
    @Test
    void notesCommandPrintsTheLedgerLine() {
        // The mod class is built only once it is off the pom's excludes list.
        assumeTrue(LaunchTest.class.getResource("/com/taltanex/Taltanex.class") != null, "Taltanex is not built yet");
        // Lines printed outside a console line are thrown away. Only the output of run is checked.
        Main game = Main.start(Path.of("target", "launch-test-run"), line -> {});
        List<String> out = game.run("/taltanex notes");
        // The line is matched by its start and its Readiness field, so any act number passes.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Act ") && l.contains("Readiness")), out.toString());
    }
}
