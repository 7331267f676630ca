package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: set residents Husk, Hall Monitor (a sprinting
 * player), Gut (a player at its mouth), and Concierge (leaning over his desk) to their
 * catch.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsFTest {
    /**
     * All four rows share this one game.
     */
    private static final MobStage STAGE = new MobStage("MobsFTest");

    static Stream<Arguments> rows() {
        // Order matters because each row draws on the fixed random sequence where the last one
        // left off. Hall Monitor's row turns sprint back off before its closing ticks, so Gut and
        // Concierge meet a player who is not sprinting.
        return Stream.of(
            Arguments.of("husk", "/taltanex set corn_rows;tick 400;near taltanex:husk 2;until 800 jumpscare.hit;tick 60", "hollowed out by Husk"),
            Arguments.of("hall_monitor", "/taltanex set corridors;tick 400;sight taltanex:hall_monitor 14;sprint;walk taltanex:hall_monitor 1.5 8;until 200 jumpscare.hit;sprint off;tick 100", "hall_monitor.jumpscare"),
            Arguments.of("gut", "/taltanex set pipework;tick 400;near taltanex:gut 1;until 300 jumpscare.hit;tick 100", "gut.jumpscare"),
            Arguments.of("concierge", "/taltanex set lobby;tick 400;sight taltanex:concierge 3;until 400 jumpscare.hit;tick 100", "concierge.jumpscare"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEndInSight(mob, lines, expected);
    }
}
