package com.taltanex.entities;

import com.taltanex.core.UsConfig;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Director and Margin mobs to their own end: Digger (act 2, night, near the refuge) trapping from under the
 * floor, Bellman (the night he walks: three tolls, then he comes and cries), Critic (act 3 night stalker) panning,
 * Infill (rehearsal) peeling out of the wall next to a player who stands still. The other Director mobs are switched
 * off for the class (config), as a player may. Rows run in order in one game (the random sequence is fixed).
 */
class MobsJTest {
    /**
     * Static initialisers run in text order. This stage is built before the block below switches
     * the other Director mobs off, and both happen before any row runs.
     */
    private static final MobStage STAGE = new MobStage("MobsJTest");
    static {
        // Only these Director mobs: the others come on the same nights and would end the player (or the night) first.
        for (var other : List.of(UsConfig.TALTANEX, UsConfig.YESTERDAY, UsConfig.SURVEYOR, UsConfig.STAND_IN, UsConfig.RECORDERS,
                UsConfig.WICK, UsConfig.VISITOR, UsConfig.TRAVELER, UsConfig.SET_DRESSING, UsConfig.MOURNER, UsConfig.TENANT,
                UsConfig.CHOIR, UsConfig.MOTH, UsConfig.PRAM, UsConfig.SILHOUETTE, UsConfig.LISTENER)) other.set(false);
    }

    /**
     * 36300 is 12300 plus one 24000-tick day, which is the same hour on the following day, after
     * the 900 ticks run in between.
     */
    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("bellman", "/taltanex readiness 100;/taltanex act 2;time 12300;tick 900;time 36300;until 10000 bellman.ring;"
                    + "tick 100", "Player was cried for by Bellman"),
            Arguments.of("critic", "/taltanex act 3;time 86000;until 9000 critic.strike;tick 100", "Player was panned"),
            Arguments.of("digger", "/taltanex ledger seed builder;/taltanex act 2;time 110000;tick 900;tp 10 64 10;until 6000 digger.drag;tick 100",
                    "Player was trapped by Digger"),
            Arguments.of("infill", "/taltanex margin rehearsal;tick 60;near taltanex:infill 1;until 300 infill.crack;tick 60",
                    "infill.drag"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected) {
        STAGE.reachesItsEnd(mob, lines, expected);
    }
}
