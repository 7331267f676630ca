/*
 * Drives the set, margin and in-set event commands through one shared Console in @Order sequence,
 * and each test depends on where the previous one left the player. Order 2 enters the office,
 * Order 3 asks for its exit, and Order 4 records the position before teleporting and returning
 * with "set back". Transfers are followed by ticks so the arrival lines ([actionbar], [pos],
 * [dim]) are printed before the assertions look for them.
 */
package com.taltanex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /taltanex set …, margin …, and event trapper inside a set, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetMarginCommandsTest {
    static Console c;

    @BeforeAll
    static void start() { c = new Console("SetMarginCommandsTest"); }

    private static void assertHas(List<String> out, String start) {
        assertTrue(Console.has(out, start), out.toString());
    }

    @Test @Order(1)
    void setOutsideASet() {
        // An unknown set id is reported in chat and does not move the player.
        assertHas(c.run("/taltanex set nosuch"), "[chat] No Set called nosuch");
        // Outside a set, exit gives no line.
        assertEquals(List.of(), c.run("/taltanex set exit").stream().filter(l -> !l.startsWith("[file]")).toList());
    }

    @Test @Order(2)
    void setByIdTransfers() {
        assertHas(c.run("/taltanex set office"), "[chat] Into office.");
        // The 60 ticks let the transfer finish so the set title reaches the action bar.
        assertHas(c.run("tick 60"), "[actionbar] Set 3  —  The Office");
    }

    @Test @Order(3)
    void setExitNamesTheWayOut() {
        assertHas(c.run("/taltanex set exit"), "[chat] The way out of this scene is at ");
    }

    @Test @Order(4)
    void setBackReturnsToTheStart() {
        // Locale.ROOT keeps the decimal point a dot, so the string matches the [pos] line whatever
        // the default locale is.
        String start = String.format(java.util.Locale.ROOT, "[pos] %.1f %.1f %.1f",
                c.player().m_20185_(), c.player().m_20186_(), c.player().m_20189_());
        // The player moves 10 blocks along x first, so set back has to restore the recorded spot.
        c.run("tp " + (c.player().m_20185_() + 10) + " 65 " + c.player().m_20189_(), "/taltanex set back");
        assertHas(c.run("tick 60"), start);
    }

    @Test @Order(5)
    void setByIndexAndTrapper() {
        // A set can also be chosen by its index: 57 is trap_room.
        assertHas(c.run("/taltanex set 57"), "[chat] Into trap_room.");
        // Residents hold off 200 ticks after the arrival.
        assertHas(c.run("tick 400", "/taltanex event trapper"), "[chat] Done.");
    }

    @Test @Order(6)
    void marginPlaces() {
        assertHas(c.run("/taltanex margin seam", "tick 60"), "[dim] taltanex:seam");
        // Only the prefix is checked, since the set that "next" picks is not pinned down here.
        assertHas(c.run("/taltanex margin next", "tick 60"), "[dim] taltanex:set_");
        assertHas(c.run("/taltanex margin home", "tick 60"), "[dim] minecraft:overworld");
        assertHas(c.run("/taltanex margin first_morning", "tick 60"), "[dim] taltanex:first_morning");
        assertHas(c.run("/taltanex margin rehearsal", "tick 60"), "[dim] taltanex:rehearsal");
        assertHas(c.run("/taltanex margin stillframe", "tick 60"), "[dim] taltanex:stillframe");
        assertHas(c.run("/taltanex margin greybox", "tick 60"), "[dim] taltanex:greybox");
        // Any other word takes the rehearsal branch in the hub level.
        assertHas(c.run("/taltanex margin bogus", "tick 60"), "[dim] taltanex:first_morning");
    }
}
