package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Part 2 resident mobs: each is spawned by its set's residents list (Residents.tick calls its trySpawn), ticked,
 * and must show its own result. One game, sets entered in this order (the stand-in's random source is reproducible,
 * so the order is part of the setup); a death in one set is cleared by a respawn before the next.
 */
class EntitiesPart2SetsTest {
    /** set entered, ticks run there, the mob, and a pattern for the line its behaviour must print. */
    private record Row(String set, int ticks, String mob, String expect, String... then) {}

    private static final List<Row> ROWS = List.of(
        new Row("arcade_halls", 1200, "mascot", "\\[sound\\] taltanex:mascot\\.(flicker|out)"),
        new Row("attic", 600, "rigging", "\\[sound\\] taltanex:rigging\\.sift"),
        new Row("dollhouse_rooms", 1200, "rocking_horse", "\\[sound\\] taltanex:rocking_horse\\.rock"),
        new Row("cul_de_sac", 1200, "paperboy", "\\[sound\\] taltanex:paperboy\\.slap|\\[chat\\] Player made the late edition by Paperboy"),
        new Row("flooded", 600, "wader", "\\[sound\\] taltanex:wader\\.(wade|bubble)"),
        // The sandbag only sifts and falls along a walking player's path; a still player shows its spawn only.
        new Row("fly_lines", 1200, "sandbag", ""),
        new Row("hotel_floors", 1200, "lodger", "\\[sound\\] taltanex:lodger\\.(hum|handle)"),
        new Row("maze", 600, "seeker", "\\[sound\\] taltanex:seeker\\.(giggle|count|ready)"),
        new Row("plane", 1200, "test_card", "\\[sound\\] taltanex:test_card\\.(swell|surge)|\\[chat\\] Player was caught by Test Card"),
        new Row("prop_store", 1200, "prop_master", "\\[sound\\] taltanex:prop_master\\.(tick|tock|wind)"),
        new Row("red_field", 1200, "poppy_bride", "\\[sound\\] taltanex:poppy_bride\\.(hum|veil)|\\[chat\\] Player was caught by Poppy Bride"),
        new Row("static_grid", 1200, "placeholder", "\\[sound\\] taltanex:placeholder\\.(flicker|reach)|\\[chat\\] Player was caught by the Placeholder"),
        new Row("wax_works", 1200, "waxwork", "\\[sound\\] taltanex:waxwork\\.(melt|reach)|\\[chat\\] Player was caught by the Waxwork"));

    /** Residents whose trigger works but whose result needs the player to move or look (no console verb): spawn only. */
    private static final List<Row> SPAWN_ONLY = List.of(
        new Row("lamp_marsh", 300, "lamp_keeper", ""),
        new Row("theater", 300, "leading_lady", ""),
        new Row("pools", 300, "lifeguard", ""),
        new Row("crypt", 300, "ossuary", ""),
        new Row("glasshouse", 300, "reflection", ""),
        new Row("snow_field", 300, "snow_angel", ""),
        new Row("corn_rows", 300, "thresher", ""),
        new Row("topiary_garden", 800, "topiary", ""),
        new Row("trap_room", 300, "trapper", ""),
        new Row("corridors", 300, "usher", ""),
        new Row("suburb", 300, "neighbour", ""),
        new Row("curtain_maze", 300, "stagehand", ""),
        new Row("nursery_rooms", 300, "night_nurse", ""));

    /** Residents driven by the player's own lines after the ticks. */
    private static final List<Row> ACTED = List.of(
        // Each line is a noise (LibrarianHush); noises 100 ticks apart are three strikes: shush, hard shush, rise
        // (the stamp), then the hunt and the catch.
        new Row("stacks", 400, "librarian", "\\[sound\\] taltanex:librarian\\.catch",
                "say hello", "tick 100", "say again", "tick 100", "say again", "tick 100", "say again", "tick 400"));

    private static Main game;

    @TestFactory
    Stream<DynamicTest> residentsShowTheirResult() {
        game = Main.start(Path.of("target", "EntitiesPart2SetsTest-run"), line -> {});
        List<Row> all = new ArrayList<>(ROWS);
        all.addAll(SPAWN_ONLY);
        all.addAll(ACTED);
        return all.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            List<String> out = new ArrayList<>();
            out.addAll(game.run("respawn"));
            out.addAll(game.run("/taltanex set " + r.set()));
            out.addAll(game.run("tick " + r.ticks()));
            for (String line : r.then()) out.addAll(game.run(line));
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[dim] taltanex:set_" + r.set())), r.set() + " not entered: " + out);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            Pattern want = Pattern.compile(r.expect());
            assertTrue(r.expect().isEmpty() || out.stream().anyMatch(l -> want.matcher(l).lookingAt()), r.mob() + ": no " + r.expect() + " in " + out);
        }));
    }
}
