package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: set residents Audience, Dripper, Dance Captain, Effigy, Extra, Auteur (cut, in his
 * line of sight) and Conductor (two moves on the downbeat while pacing) to their catch.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsATest {
    /**
     * One stage for the whole class. Every row plays on in the same game, so a row meets what the
     * rows above it left behind, apart from the respawned player.
     */
    private static final MobStage STAGE = new MobStage("MobsATest");

    /**
     * Inserting, removing or reordering a row shifts the random draws that every later row sees,
     * so later rows may no longer reach their end.
     */
    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("audience", "/taltanex set auditorium_rows;tick 400;near taltanex:audience 4;tick 100;until 300 audience.grab", "audience.grab"),
            Arguments.of("dripper", "/taltanex set grotto;tick 400;near taltanex:dripper 5;until 400 jumpscare.hit;tick 80", "caught by Dripper"),
            Arguments.of("dance_captain", "/taltanex set ballroom;tick 400;near taltanex:dance_captain 5;jig 60 1;tick 80", "counted out by Dance Captain"),
            Arguments.of("effigy", "/taltanex set field;tick 400;near taltanex:effigy 8;away taltanex:effigy;until 600 jumpscare.hit", "effigy.jumpscare"),
            Arguments.of("extra", "/taltanex set cubicles;tick 400;near taltanex:extra 5;away taltanex:extra;until 600 jumpscare.hit", "extra.jumpscare"),
            Arguments.of("auteur", "/taltanex set curtain_maze;tick 400;sight taltanex:auteur 5;until 600 jumpscare.hit;tick 100", "auteur.jumpscare"),
            Arguments.of("conductor", "/taltanex set ballroom;tick 400;sight taltanex:conductor 10;pace 260 0.5;tick 100", "conductor.jumpscare"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEndInSight(mob, lines, expected);
    }
}
