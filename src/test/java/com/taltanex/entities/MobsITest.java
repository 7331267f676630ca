package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.entity.UsActor;
import com.taltanex.entity.deep_end.DeepEndEntity;
import java.util.stream.Stream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Set residents driven to their catch (and the note it writes) where their set spawns them: Deep End in
 * the pools' 4-deep rows, Flyman beside the walkways, Gallery God on the theatre's balcony, the Grandmother at
 * Sunday's own tables, and the Drain in its other set, flooded (the sewer channel is two deep).
 * One row per mob, run in order in one game; after each row the player respawns.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MobsITest {
    /**
     * One game for every test in the class, including deepEndSinksWhenStaredAt, which reads the
     * stage after all the rows have run.
     */
    private static final MobStage STAGE = new MobStage("MobsITest");

    /**
     * The fourth column is the note text. An empty one, as in the Drain's row, skips the note
     * check.
     */
    static Stream<Arguments> rows() {
        return Stream.of(
            Arguments.of("drain", "unlock;/taltanex set flooded;until 800 [spawn] taltanex:drain;until 1200 jumpscare.hit;tick 60", "caught by Drain", ""),
            Arguments.of("deep_end", "/taltanex set deep_end;tick 220;turn 180 0;until 1500 [spawn] taltanex:deep_end;tick 60;"
                    + "by taltanex:deep_end 1 4 0;until 400 jumpscare.hit;tick 60", "caught by Deep End", "walked too near the deep end"),
            Arguments.of("grandmother", "/taltanex set sunday;until 1500 [spawn] taltanex:grandmother;tick 40;"
                    + "near taltanex:grandmother 3;until 2000 jumpscare.hit;tick 60",
                    "caught by the Grandmother", "would not sit down for dinner"),
            // He dangles over the void ahead of the player, beside the walk one west of him; the player steps onto it.
            Arguments.of("flyman", "/taltanex set walkways;tick 220;turn 180 0;until 1500 [spawn] taltanex:flyman;tick 400;"
                    + "by taltanex:flyman -1 1 0;until 200 jumpscare.hit;tick 80", "sandbagged by Flyman", "put over the side by the Flyman"),
            // The balcony rail faces north; the player stands in the stalls three out from it, under where he lets go.
            Arguments.of("gallery_god", "/taltanex set theater;until 1500 [spawn] taltanex:gallery_god;tick 40;"
                    + "by taltanex:gallery_god 0 -6 -3;until 800 jumpscare.hit;tick 80", "caught by Gallery God", "stood under the balcony"));
    }

    /**
     * Order 1 under the class's OrderAnnotation orderer, so all catch rows run before the stare
     * test, which reuses their game.
     */
    @Order(1)
    @ParameterizedTest(name = "{0}")
    @MethodSource("rows")
    void mobReachesItsEnd(String mob, String lines, String expected, String note) {
        STAGE.reachesItsEndBuilt(mob, lines, expected);
        // Each catch but the Drain's leaves its own line in the ledger's notes.
        assertTrue(note.isEmpty() || STAGE.notes().stream().anyMatch(n -> n.contains(note)), mob + ": no note '" + note + "' in " + STAGE.notes());
    }

    /** Watched, it holds off: Deep End stared at from the deck, away from its rim, goes STILL and then under (SINK or
     *  SUNK) instead of gripping. */
    @Test
    @Order(2)
    void deepEndSinksWhenStaredAt() {
        // Each ';' part goes through built, the same path the rows take, with no expected end. The
        // split only works because every joined piece ends in ';' before the next one starts.
        for (String l : ("/taltanex set deep_end;tick 220;turn 180 0;until 1500 [spawn] taltanex:deep_end;tick 60;"
                + "by taltanex:deep_end -1 4 -8;face taltanex:deep_end;tick 300")
                .split(";"))
            STAGE.built(l);
        UsActor deep = (UsActor) STAGE.nearest("taltanex:deep_end");
        // Both SINK and SUNK pass, since 300 ticks after being faced it may still be going under
        // or may already be under. A null from nearest casts without error and is shown in the
        // message.
        assertTrue(deep != null && (deep.actorState() == DeepEndEntity.SUNK || deep.actorState() == DeepEndEntity.SINK),
                "deep_end not under: " + (deep == null ? null : deep.actorState()));
    }
}
