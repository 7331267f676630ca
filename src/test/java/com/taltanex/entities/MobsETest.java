package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: Host (set resident) catching
 * a player who comes within its reach; Drench (stillframe) rushing after the flashes.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsETest {
    /**
     * Both rows share this one game.
     */
    private static final MobStage STAGE = new MobStage("MobsETest");

    static Stream<Arguments> rows() {
        // Host's row runs first. Drench then starts in the same game, on the draws Host left, and
        // it comes from the stillframe margin rather than a set.
        return Stream.of(
            Arguments.of("host", "/taltanex set sunday;tick 400;near taltanex:host 2;until 100 jumpscare.hit;tick 100", "host.jumpscare"),
            Arguments.of("drench", "/taltanex margin stillframe;until 2400 drench.rush;tick 40", "drench.rush"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEndInSight(mob, lines, expected);
    }
}
