package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs of part 1 spawned by their own trigger, then ticked near the player: set residents Husk to its catch, Hall Monitor on patrol; Gut, Concierge and Birch Woman only spawned (their behaviour did not show within the ticks run).
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class Part1MobsFTest {
    private static final Part1Stage STAGE = new Part1Stage("Part1MobsFTest");

    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("husk", "/taltanex set corn_rows;tick 400;near taltanex:husk 2;until 800 jumpscare.hit;tick 60", "hollowed out by Husk"),
            Arguments.of("hall_monitor", "/taltanex set corridors;tick 400;near taltanex:hall_monitor 14;walk taltanex:hall_monitor 1.5 20", "hall_monitor.scribble"),
            Arguments.of("gut", "/taltanex set pipework;tick 400", "[spawn] taltanex:gut"),
            Arguments.of("concierge", "/taltanex set lobby;tick 400", "[spawn] taltanex:concierge"),
            Arguments.of("birch_woman", "/taltanex set white_wood;tick 400", "[spawn] taltanex:birch_woman"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEnd(mob, lines, expected);
    }
}
