package com.taltanex.entities;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Mobs spawned by their own trigger, then ticked near the player: Choir from the Director (act 2, night) to its strike; Draft crowd (greybox) touching a walking player.
 * One row per mob (its console and stage lines, separated by ';', and the line its end gives), run in order in one
 * game; after each row the player respawns. The game's random sequence is fixed, so the rows' order matters.
 */
class MobsHTest {
    /**
     * Both rows share this one game.
     */
    private static final MobStage STAGE = new MobStage("MobsHTest");

    static Stream<Arguments> rows() {
        // Choir runs first. Draft's greybox margin then opens in the same game after the Choir's
        // strike, on the random draws that row left.
        return Stream.of(
            Arguments.of("choir", "/taltanex act 2;time 13000;tick 900;until 3000 choir.discord;tick 60", "choir.discord"),
            Arguments.of("draft", "/taltanex margin greybox;tick 200;near taltanex:draft 6;walk taltanex:draft 0.5 60", "draft.touch"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEnd(mob, lines, expected);
    }
}
