package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs of part 1 spawned by their own trigger, then ticked near the player: Digger from the Director (act 2, night, near the refuge) digging under the player and breaking through (the ankle grab, digger.drag, came on the console but not under surefire).
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class Part1MobsGTest {
    private static final Part1Stage STAGE = new Part1Stage("Part1MobsGTest");

    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("digger", "/taltanex ledger seed builder;/taltanex act 2;time 14000;tp 10 64 10;until 2400 digger.crack;tick 60", "digger.crack"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        List<String> out = STAGE.run(lines.split(";"));
        STAGE.run("respawn", "tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + mob)), mob + " not spawned: " + out);
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), mob + ": no '" + expected + "' in "
                + out.stream().filter(l -> l.contains(mob) || l.startsWith("[chat]")).toList());
    }
}
