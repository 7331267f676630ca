package com.taltanex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** A test class's run folder, target/<name>-run, emptied first. */
public final class FreshRun {
    private FreshRun() {}

    /** A world left by an earlier run would carry its ledger and saved data into this one. */
    public static Path of(String name) {
        Path run = Path.of("target", name + "-run");
        // A missing folder is left as it is and returned as is.
        if (Files.exists(run)) try (Stream<Path> s = Files.walk(run)) {
            // Deepest paths come first, so each folder is already empty when it is deleted. A
            // failed delete is ignored.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return run;
    }
}
