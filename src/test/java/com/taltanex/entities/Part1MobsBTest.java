package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs of part 1 spawned by their own trigger, then ticked near the player: set residents Bellhop to its catch; Charcoal and Banister to their first moves.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class Part1MobsBTest {
    private static final Part1Stage STAGE = new Part1Stage("Part1MobsBTest");

    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("bellhop", "/taltanex set elevator_lobby;tick 400;near taltanex:bellhop 5;until 400 jumpscare.hit;tick 80", "caught by Bellhop"),
            Arguments.of("charcoal", "/taltanex set forest;tick 400;near taltanex:charcoal 3;away taltanex:charcoal;until 200 charcoal.shift", "charcoal.shift"),
            Arguments.of("banister", "/taltanex set stairwells;tick 400;until 800 banister.emerge", "banister.emerge"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEnd(mob, lines, expected);
    }
}
