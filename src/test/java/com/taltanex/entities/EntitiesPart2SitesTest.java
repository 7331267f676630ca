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
 * Part 2 residents whose trySpawn looks for a site 16 to 40 blocks from the player (Residents.tick calls it): each
 * set is entered, the site is made where the set as coded builds none (the config's sets_locked off, console place
 * lines relative to the player's block, see Part1Stage.built) or the player is put by one the set does build, and the
 * mob is driven to its own end. One game, rows in this order (the stand-in's random source is reproducible).
 * Extra stage directions here: {@code useat dx dy dz} (console {@code useon} at that offset from the player's block)
 * and {@code clear <id>} (removes another resident that would otherwise end the scene first).
 */
class EntitiesPart2SitesTest {
    /** The set, the mob, the lines after entering (';'-separated) and a pattern for the line of its end. */
    private record Row(String set, String mob, String lines, String end) {}

    private static final String ENTER = "until 100 [dim];tick 5;unlock;key 9;turn 0 0;";

    private static final List<Row> ROWS = List.of(
        // A row of panes over solid ground, walled along x: the Owner lurks, peers (hum or giggle) and snaps when the
        // player steps to the gap front.
        new Row("mirror_rooms", "owner", "box -7 0 -20 7 0 -20 minecraft:stone;box -7 1 -20 -7 1 -20 minecraft:stone;"
                + "box 7 1 -20 7 1 -20 minecraft:stone;box -6 1 -20 6 1 -20 minecraft:glass_pane;until 1500 [spawn] taltanex:owner;"
                + "by taltanex:owner 0 0 6;turn 0 0;until 900 taltanex:owner.;by taltanex:owner 0 0 2;tick 40",
                "\\[remove\\] taltanex:owner "),
        // A 3 wide, 4 tall wall with clear rows in front, and the chair rows up to the player cleared (the stand-in's
        // straight-line path cannot go round them): ticket, queue, call, emerge, collect.
        new Row("waiting_rows", "next", "box -8 -1 -21 8 3 -20 minecraft:stone;box -8 0 -19 8 3 -15 minecraft:air;"
                + "box -8 0 -14 8 0 -1 minecraft:air;"
                + "until 2400 [spawn] taltanex:next;until 4000 next.called;until 800 caught by Next", "\\[chat\\] Player was caught by Next"),
        // A buried wall block (every cell of the middle has wall on all four sides).
        new Row("boiler_room", "valve", "box -4 0 -24 4 1 -16 minecraft:stone;until 1200 [spawn] taltanex:valve;"
                + "until 1500 scalded by", "\\[chat\\] Player was scalded by Pressure Valve"),
        // A four-tall trunk: it perches, turns to watch a player at 10 blocks, strikes one underneath.
        new Row("orchard_rows", "picker", "box 0 0 -20 0 3 -20 minecraft:dark_oak_log;until 1200 [spawn] taltanex:picker;"
                + "near taltanex:picker 10;tick 100;by taltanex:picker 0 0 0;until 300 picked by", "\\[chat\\] Player was picked by Picker"),
        // Tinted glass over black concrete, backed by stone on the player's side so he sits on the far side:
        // seated, the house dims for a player close by, blackout behind them, puff, catch.
        new Row("green_room", "makeup_artist", "box -4 0 -20 4 0 -20 minecraft:black_concrete;"
                + "box -4 1 -20 4 1 -20 minecraft:tinted_glass;box -4 0 -19 4 2 -19 minecraft:stone;until 2400 [spawn] taltanex:makeup_artist;"
                + "near taltanex:makeup_artist 2;away taltanex:makeup_artist;until 700 Player was powdered", "\\[chat\\] Player was powdered"),
        // The set's doorways are open (RoomGrid) and its stage doors lie by chance; three oak doors set on the floor:
        // knock, offer, lift, serve.
        new Row("dining_rooms", "room_service", "give minecraft:oak_door 3;key 1;useat -4 -1 -20;useat 0 -1 -20;"
                + "useat 4 -1 -20;until 1200 room_service.knock;by taltanex:room_service 0 0 -2;"
                + "face taltanex:room_service;until 400 served by", "\\[chat\\] Player was served by Room Service"));

    private static Part1Stage stage;

    @TestFactory
    Stream<DynamicTest> residentsReachTheirEnd() {
        stage = new Part1Stage("EntitiesPart2SitesTest");
        return Stream.concat(ROWS.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            List<String> out = lines("/taltanex set " + r.set() + ";" + ENTER + r.lines());
            lines("respawn;tick 100");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            Pattern end = Pattern.compile(r.end());
            assertTrue(out.stream().anyMatch(l -> end.matcher(l).lookingAt()), r.mob() + ": no " + r.end() + " in "
                    + out.stream().filter(l -> l.contains(r.mob()) || l.startsWith("[chat]")).toList());
        })), Stream.of(DynamicTest.dynamicTest("vendor in cul_de_sac", EntitiesPart2SitesTest::vendorOffersToAnEmptyHand)));
    }

    /** The Vendor (an open street under the set's cap) offers only to an empty-handed player; a stone in hand is the
     *  harmless mistake: he only watches. The paperboy, a resident of the same set, is cleared so it does not end the
     *  scene first. */
    private static void vendorOffersToAnEmptyHand() {
        List<String> out = lines("/taltanex set cul_de_sac;until 100 [dim];tick 5;give minecraft:stone 1;key 1;"
                + "until 1200 [spawn] taltanex:vendor;clear taltanex:paperboy;near taltanex:vendor 3;tick 200");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:vendor ")), "vendor not spawned: " + out);
        assertFalse(notes().contains("offered an ice cream"), "offered with a stone in hand: " + notes());
        lines("key 9;near taltanex:vendor 3;tick 250");
        assertTrue(notes().contains("Subject was offered an ice cream. Subject did not take it."), notes());
        lines("respawn;tick 100");
    }

    private static String notes() { return String.join("\n", LedgerData.of(stage.player()).notes.values()); }

    private static List<String> lines(String lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines.split(";")) {
            String[] a = l.trim().split("\\s+");
            if (a[0].equals("useat")) {
                BlockPos b = stage.player().m_20183_().m_7918_(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                out.addAll(stage.built("useon " + b.m_123341_() + " " + b.m_123342_() + " " + b.m_123343_()));
            }
            else if (a[0].equals("clear")) { Entity e = stage.nearest(a[1]); if (e != null) e.m_146870_(); }
            else out.addAll(stage.built(l.trim()));
        }
        return out;
    }
}
