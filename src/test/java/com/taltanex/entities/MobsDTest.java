package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: set residents Climber and Groundskeeper to their catch.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsDTest {
    /**
     * Both rows share this one game.
     */
    private static final MobStage STAGE = new MobStage("MobsDTest");

    static Stream<Arguments> rows() {
        // Groundskeeper runs after Climber in the same game, on the random draws Climber left.
        // Swapping the two rows changes what each one meets.
        return Stream.of(
            Arguments.of("climber", "/taltanex set caves;tick 400;near taltanex:climber 5;until 400 jumpscare.hit;tick 80", "caught by Climber"),
            Arguments.of("groundskeeper", "/taltanex set night_garden;tick 400;near taltanex:groundskeeper 3;jig 20 1;face taltanex:groundskeeper;until 600 jumpscare.hit;tick 80", "sheared by Groundskeeper"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEnd(mob, lines, expected);
    }
}
