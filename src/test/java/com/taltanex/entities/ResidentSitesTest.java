package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.taltanex.ledger.LedgerData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Residents whose trySpawn looks for a site 16 to 40 blocks from the player (Residents.tick calls it): each
 * set is entered, the mob is spawned on a site the set builds, or the site is made where the set builds it only by
 * chance (the config's sets_locked off, console lines relative to the player's block, see MobStage.built), and the
 * mob is driven to its own end. One game, rows in this order (the stand-in's random source is reproducible).
 * Extra stage directions here: {@code useat dx dy dz} (console {@code useon} at that offset from the player's block)
 * and {@code clear <id>} (removes another resident that would otherwise end the scene first).
 */
class ResidentSitesTest {
    /** The set, the mob, the lines after entering (';'-separated) and a pattern for the line of its end. */
    private record Row(String set, String mob, String lines, String end) {}

    /**
     * This runs after every set entry, before the row's own lines. It ends with key 9, the line
     * the vendor test uses to empty the player's hand.
     */
    private static final String ENTER = "until 100 [dim];tick 5;unlock;key 9;turn 0 0;";

    /**
     * Rows share one stage and one reproducible random source, so their order is part of the
     * setup.
     */
    private static final List<Row> ROWS = List.of(
        // The panes in the rooms' north walls, the player's back to the south one: the Owner lurks, peers (hum or
        // giggle) and snaps when the player steps to the gap front.
        new Row("mirror_rooms", "owner", "until 1500 [spawn] taltanex:owner;turn 180 0;until 900 taltanex:owner.;"
                + "near taltanex:owner 2;tick 40",
                "\\[remove\\] taltanex:owner "),
        // The board behind a "now serving" sign, the player three blocks out in front of its hatch: ticket, queue,
        // call, emerge, collect.
        new Row("waiting_rows", "next", "until 2400 [spawn] taltanex:next;near taltanex:next 3;until 4000 next.called;"
                + "until 800 caught by Next", "\\[chat\\] Player was caught by Next"),
        // The middle of a boiler (wall on all four sides).
        new Row("boiler_room", "valve", "until 1200 [spawn] taltanex:valve;until 1500 scalded by",
                "\\[chat\\] Player was scalded by Pressure Valve"),
        // A trunk bare four blocks up: it perches, turns to watch a player at 10 blocks, strikes one underneath.
        new Row("orchard_rows", "picker", "until 1200 [spawn] taltanex:picker;near taltanex:picker 10;tick 100;"
                + "by taltanex:picker 0 0 0;until 300 picked by", "\\[chat\\] Player was picked by Picker"),
        // The vanity mirror, tinted glass over black concrete: seated, the house dims for a player close by, blackout
        // behind them, puff, catch.
        new Row("green_room", "makeup_artist", "until 2400 [spawn] taltanex:makeup_artist;near taltanex:makeup_artist 2;"
                + "away taltanex:makeup_artist;until 700 Player was powdered", "\\[chat\\] Player was powdered"),
        // The set's doorways are open (RoomGrid) and its stage doors lie by chance; three oak doors set on the floor:
        // knock, offer, lift, serve.
        new Row("dining_rooms", "room_service", "give minecraft:oak_door 3;key 1;useat -4 -1 -20;useat 0 -1 -20;"
                + "useat 4 -1 -20;until 1200 room_service.knock;by taltanex:room_service 0 0 -2;"
                + "face taltanex:room_service;until 400 served by", "\\[chat\\] Player was served by Room Service"));

    private static MobStage stage;

    @TestFactory
    Stream<DynamicTest> residentsReachTheirEnd() {
        stage = new MobStage("ResidentSitesTest");
        // The vendor test comes after the rows, on the same stage.
        return Stream.concat(ROWS.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            List<String> out = lines("/taltanex set " + r.set() + ";" + ENTER + r.lines());
            // The respawn runs before the assertions, so a failing row still leaves the next row a
            // living player.
            lines("respawn;tick 100");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            Pattern end = Pattern.compile(r.end());
            // The failure message lists only this mob's lines and chat lines.
            assertTrue(out.stream().anyMatch(l -> end.matcher(l).lookingAt()), r.mob() + ": no " + r.end() + " in "
                    + out.stream().filter(l -> l.contains(r.mob()) || l.startsWith("[chat]")).toList());
        })), Stream.of(DynamicTest.dynamicTest("vendor in cul_de_sac", ResidentSitesTest::vendorOffersToAnEmptyHand)));
    }

    /** The Vendor (an open street under the set's cap) offers only to an empty-handed player; a stone in hand is the
     *  harmless mistake: he only watches. The paperboy, a resident of the same set, is cleared so it does not end the
     *  scene first. */
    private static void vendorOffersToAnEmptyHand() {
        // The stone is selected with key 1, which is the harmless mistake. The paperboy is cleared
        // only after the vendor has spawned.
        List<String> out = lines("/taltanex set cul_de_sac;until 100 [dim];tick 5;give minecraft:stone 1;key 1;"
                + "until 1200 [spawn] taltanex:vendor;clear taltanex:paperboy;near taltanex:vendor 3;tick 200");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:vendor ")), "vendor not spawned: " + out);
        // Notes are joined into one text, so these checks are substring matches.
        assertFalse(notes().contains("offered an ice cream"), "offered with a stone in hand: " + notes());
        // Key 9 empties the hand, and the player steps back to 3 blocks from the vendor.
        lines("key 9;near taltanex:vendor 3;tick 250");
        assertTrue(notes().contains("Subject was offered an ice cream. Subject did not take it."), notes());
        // This respawn is skipped when an assertion above fails.
        lines("respawn;tick 100");
    }

    private static String notes() { return String.join("\n", LedgerData.of(stage.player()).notes.values()); }

    private static List<String> lines(String lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines.split(";")) {
            String[] a = l.trim().split("\\s+");
            if (a[0].equals("useat")) {
                // The offset is taken from the player's block when this line runs, so earlier
                // moves in the row shift it.
                BlockPos b = stage.player().m_20183_().m_7918_(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                out.addAll(stage.built("useon " + b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_()));
            }
            else if (a[0].equals("clear")) { Entity e = stage.nearest(a[1]); if (e != null) e.m_146870_(); }
            else out.addAll(stage.built(l.trim()));
        }
        return out;
    }
}
