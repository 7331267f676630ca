package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: set residents Bellhop, Charcoal
 * (embrace, stalked unwatched) and Banister (lowered to the eyes of a player within its reach, looking away) to their catch.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsBTest {
    /**
     * All three rows share this one stage, and the game is not restarted between them.
     */
    private static final MobStage STAGE = new MobStage("MobsBTest");

    /**
     * Keep this order. Each row uses up draws from the fixed random sequence, and the rows after
     * it are set up for what is left.
     */
    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("bellhop", "/taltanex set elevator_lobby;tick 400;near taltanex:bellhop 5;until 400 jumpscare.hit;tick 80", "caught by Bellhop"),
            Arguments.of("charcoal", "/taltanex set forest;tick 400;sight taltanex:charcoal 7;tick 20;away taltanex:charcoal;until 400 jumpscare.hit;tick 100", "charcoal.jumpscare"),
            Arguments.of("banister", "/taltanex set stairwells;tick 400;until 300 banister.emerge;tick 70;sight taltanex:banister 3;away taltanex:banister;until 400 jumpscare.hit;tick 100", "banister.jumpscare"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEndInSight(mob, lines, expected);
    }
}
