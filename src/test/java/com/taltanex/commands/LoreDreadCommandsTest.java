/*
 * Exercises the lore and dread command branches through one shared Console, checking the chat
 * lines each command prints and, where it matters, the player's inventory or ledger afterwards.
 * The tests run in their @Order sequence against the same world, so each one starts from the state
 * the previous ones left. For example, dread is expected at 0.00 only because nothing earlier
 * raised it, and the filed count is 1 only because reading happens in a single test.
 */
package com.taltanex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.ledger.LedgerData;
import com.taltanex.lore.LoreTracking;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /taltanex lore … and /taltanex dread …, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoreDreadCommandsTest {
    /**
     * Built once for the whole class, so the player, inventory and dread state carry over from
     * test to test.
     */
    static Console c;

    @BeforeAll
    static void start() { c = new Console("LoreDreadCommandsTest"); }

    /**
     * Passes the full output as the failure message, so a failed match shows every line the
     * command printed.
     */
    private static void assertHas(List<String> out, String start) {
        assertTrue(Console.has(out, start), out.toString());
    }

    /**
     * Totals the stack sizes over every inventory slot, whatever the item, so it is only
     * meaningful as a before and after difference.
     */
    private static int books() {
        var inv = c.player().m_150109_();
        int n = 0;
        // Two copies of one book stack, so count items, not slots.
        for (int i = 0; i < inv.m_6643_(); i++) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    @Test @Order(1)
    void loreStatsAndAll() {
        assertHas(c.run("/taltanex lore stats"), "[chat] Lore: 91 documents");
        assertHas(c.run("/taltanex lore all"), "[chat] 80 scopes:");
    }

    @Test @Order(2)
    void loreGiveAndRandomHandABook() {
        // A snapshot taken before the commands, so items from earlier tests do not matter: give
        // and random add one each, hence before + 2.
        int before = books();
        assertHas(c.run("/taltanex lore give margin.seam.hatch"), "[chat] Gave \"The Hatch\" (margin.seam.hatch, margin:seam, 1 pages).");
        assertHas(c.run("/taltanex lore random margin:seam"), "[chat] Gave \"");
        assertEquals(before + 2, books());
    }

    @Test @Order(3)
    void loreFindListsClickableTitles() {
        List<String> out = c.run("/taltanex lore find the");
        // With 50 matches only 20 are listed, so the header plus 20 title lines makes 21 entries.
        assertTrue(out.get(0).startsWith("[chat] 50 found, the first 20") && out.size() == 21, out.toString());
    }

    @Test @Order(4)
    void loreReadFilesOnce() {
        assertHas(c.run("/taltanex lore read prog.caves"), "[chat] Filed prog.caves.");
        assertHas(c.run("/taltanex lore read prog.caves"), "[chat] prog.caves was already filed.");
        // Expects exactly one filed document, which means giving books in Order 2 did not file
        // anything and the repeated read did not count twice.
        assertEquals(1, LoreTracking.filed(LedgerData.of(c.player())));
    }

    @Test @Order(5)
    void loreWelcomeForms() {
        // With no target, the book goes to the running player; plain gives 8 pages and "full"
        // gives 14, and naming the player or using @s behaves the same way.
        assertHas(c.run("/taltanex lore welcome"), "[chat] Gave Player the welcome book (8 pages).");
        assertHas(c.run("/taltanex lore welcome full"), "[chat] Gave Player the welcome book (14 pages, every later page).");
        assertHas(c.run("/taltanex lore welcome Player full"), "[chat] Gave Player the welcome book (14 pages, every later page).");
        assertHas(c.run("/taltanex lore welcome @s"), "[chat] Gave Player the welcome book (8 pages).");
    }

    @Test @Order(6)
    void loreErrors() {
        assertHas(c.run("/taltanex lore give nosuch"), "[chat] No document called nosuch. Try /taltanex lore find <text>.");
        assertHas(c.run("/taltanex lore random nowhere"), "[chat] Nothing in scope nowhere. Try /taltanex lore all.");
        assertHas(c.run("/taltanex lore find zzzq"), "[chat] No title or id contains \"zzzq\".");
        assertHas(c.run("/taltanex lore read nosuch"), "[chat] No document called nosuch.");
        assertHas(c.run("/taltanex lore welcome Nobody"), "[chat] No player was found");
    }

    @Test @Order(7)
    void dreadStatusAndLevel() {
        // Relies on no earlier test in this class having moved dread off 0.
        assertHas(c.run("/taltanex dread"), "[chat] dread 0.00 (CALM)");
        assertHas(c.run("/taltanex dread level 0.9"), "[chat] Dread pinned at 0.9 (COLLAPSE). /taltanex dread level clear to release.");
        // While pinned, the status line ends in ", PINNED"; the clear below releases it.
        assertTrue(c.run("/taltanex dread").get(0).endsWith(", PINNED"));
        assertHas(c.run("/taltanex dread level clear"), "[chat] Dread follows the subject again.");
    }

    @Test @Order(8)
    void dreadSpikeShowsTheStatus() {
        // Only the prefix is checked, since the unpinned value after a spike is not fixed here.
        assertHas(c.run("/taltanex dread spike 0.3"), "[chat] dread ");
    }

    @Test @Order(9)
    void dreadBeatAndBeats() {
        assertHas(c.run("/taltanex dread beat audio.silence"), "[chat] Beat audio.silence fired.");
        assertHas(c.run("/taltanex dread beats"), "[chat] 41 beats. Eligible now: [");
    }

    @Test @Order(10)
    void dreadCueSplitsNumbersAndText() {
        // Numeric arguments come back as floats in brackets, and a trailing word is echoed in
        // quotes.
        assertHas(c.run("/taltanex dread cue audio.close 1"), "[chat] Cue audio.close [1.0]");
        assertHas(c.run("/taltanex dread cue corrupt.chat_error 2 Steve"), "[chat] Cue corrupt.chat_error [2.0] \"Steve\"");
    }

    @Test @Order(11)
    void dreadQuietNextForget() {
        assertHas(c.run("/taltanex dread quiet 600"), "[chat] Nothing new for 600 s.");
        // The status line must reflect the 600 s quiet, and after "next" the same line must read
        // 0s.
        assertTrue(c.run("/taltanex dread").get(0).contains("next beat in 600s"));
        assertHas(c.run("/taltanex dread next"), "[chat] The next beat is due now.");
        assertTrue(c.run("/taltanex dread").get(0).contains("next beat in 0s"));
        assertHas(c.run("/taltanex dread forget"), "[chat] Dread memory cleared (cooldowns, daily counts, workstream notes).");
    }

    @Test @Order(12)
    void dreadErrors() {
        assertHas(c.run("/taltanex dread beat nosuch"), "[chat] No beat called nosuch");
        // These come from argument parsing: level accepts at most 1.0 and quiet accepts nothing
        // below 0.
        assertHas(c.run("/taltanex dread level 1.5"), "[chat] Float must not be more than 1.0, found 1.5");
        assertHas(c.run("/taltanex dread quiet -1"), "[chat] Integer must not be less than 0, found -1");
    }
}
