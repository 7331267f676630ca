package com.taltanex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** MapDump at server start, asked for by a taltanex_mapdump file naming one set, an unknown id and a lot. */
class MapDumpTest {
    @Test
    void markerDumpsTheNamedSet() throws Exception {
        // Three marker lines: a set to dump, an unknown id and a lot number.
        Game g = new Game("MapDumpTest", "maze\nnosuch\nlot=1\n");
        Path out = g.run.resolve("mapdump");
        JsonObject maze = JsonParser.parseString(Files.readString(out.resolve("maze.json"))).getAsJsonObject();
        assertEquals("maze", maze.get("archetype").getAsString());
        assertTrue(maze.get("exitDoorPlaced").getAsBoolean() && maze.get("exitReachable").getAsBoolean(), maze.toString());
        // The maze's own painted BACK doors are placed.
        assertTrue(maze.get("paintedDoors").getAsInt() > 10, maze.toString());
        assertTrue(Files.exists(out.resolve("maze_top.png")));
        // The unknown id is skipped; no hub was named.
        JsonArray all = JsonParser.parseString(Files.readString(out.resolve("_all.json"))).getAsJsonArray();
        // Only the maze is dumped, so _all.json lists one entry.
        assertEquals(1, all.size());
        // No file is written for the unknown id, and none for the hub, which was not named.
        assertFalse(Files.exists(out.resolve("nosuch.json")) || Files.exists(out.resolve("hub.json")));
    }
}
