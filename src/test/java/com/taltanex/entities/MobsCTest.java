package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: set residents Birch Woman (seen, then
 * unwatched), Butcher and Janitor (walked on its wet floor) to their catch.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsCTest {
    /**
     * One game for the class. Butcher and Janitor start where the previous row's catch left the
     * world, with the player respawned.
     */
    private static final MobStage STAGE = new MobStage("MobsCTest");

    static Stream<Arguments> rows() {
        // Row order is part of the setup. Birch Woman runs first and draws first from the fixed
        // random sequence, so moving a row changes what every later one meets.
        return Stream.of(
            Arguments.of("birch_woman", "/taltanex set white_wood;tick 400;sight taltanex:birch_woman 5;tick 20;away taltanex:birch_woman;until 800 jumpscare.hit;tick 100", "birch_woman.jumpscare"),
            Arguments.of("butcher", "/taltanex set cold_storage;tick 400;near taltanex:butcher 5;until 400 jumpscare.hit;tick 80", "was hooked"),
            Arguments.of("janitor", "/taltanex set office;tick 400;behind taltanex:janitor 3;walk taltanex:janitor 0.4 10;until 300 jumpscare.hit;tick 100", "janitor.jumpscare"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEndInSight(mob, lines, expected);
    }
}
