package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Residents driven to their own catch: the mascot (its hug in a blackout), the rigging (its drop before the
 * player's face), the rocking horse (its reach) and the wader (its grab from the water). One game, rows in this order
 * (the stand-in's random source is reproducible, so the order is part of the setup); each mob is spawned by its set's
 * residents list. Besides MobStage's verbs a row may use {@code front <id> <d>} (the farthest free spot up to d
 * blocks ahead along its yaw, facing it), {@code kill <id>} (discards a rival resident), {@code hitit <id>} (the attack
 * verb on it, then [hurt] and whether its health fell), {@code closein <id> <within> <to> <ticks>} (ticks one at a time
 * until it is within the given horizontal distance, then the player steps to the given distance from it, facing it)
 * and {@code under <id> <d>} (the standable spot d blocks from it along an axis with nothing solid at its height on
 * the way, facing away from it).
 */
class ResidentCatchTest {
    /** The mob, its set, the lines run after the set is entered (';' between), and texts that must all come back. */
    private record Row(String mob, String set, String lines, String... expect) {}

    /**
     * Rows run in this order in one game. Each row's mob must be among its set's residents, since
     * the row fails unless that mob is spawned.
     */
    private static final List<Row> ROWS = List.of(
        // Struck, it only squeaks; in a blackout it rises, lurches up and hugs the player who steps in.
        new Row("mascot", "arcade_halls", "tick 400;front taltanex:mascot 8;hitit taltanex:mascot;"
                + "closein taltanex:mascot 2.5 1.6 1200;until 200 prize",
                "[hurt] taltanex:mascot false", "[sound] taltanex:mascot.squeak", "[sound] taltanex:mascot.out",
                "[sound] taltanex:mascot.tickets", "[chat] Player was won as a prize by Mascot"),
        // Struck, she takes nothing and flees; back to lurking she creeps over the unwatching player and drops.
        new Row("rigging", "attic", "tick 300;kill taltanex:rocking_horse;hitit taltanex:rigging;tick 300;"
                + "under taltanex:rigging 7;until 800 set.caught",
                "[hurt] taltanex:rigging false", "[sound] taltanex:rigging.taut", "[sound] taltanex:rigging.jumpscare",
                "[sound] taltanex:set.caught"),
        // Rooms 2 high leave it room to rock only on the roof, where the player stands; struck it only rattles.
        new Row("rocking_horse", "dollhouse_rooms", "tick 400;near taltanex:rocking_horse 10;hitit taltanex:rocking_horse;"
                + "away taltanex:rocking_horse;until 900 ridden down",
                "[hurt] taltanex:rocking_horse false", "[sound] taltanex:rocking_horse.bell",
                "[sound] taltanex:rocking_horse.whinny", "[sound] taltanex:rocking_horse.catch",
                "[chat] Player was ridden down by Rocking Horse"),
        // The flooded hall's drain would catch a still player first. Surfaced, it lingers and gurgles before sinking.
        new Row("wader", "flooded", "tick 300;kill taltanex:drain;hitit taltanex:wader;away taltanex:wader;until 2000 set.caught",
                "[hurt] taltanex:wader false", "[sound] taltanex:wader.bubble", "[sound] taltanex:wader.gurgle",
                "[sound] taltanex:wader.jumpscare",
                "[sound] taltanex:set.caught"));

    /**
     * Static and set by the factory, because line() and open() are static and reach the game
     * through it.
     */
    private static MobStage stage;

    @TestFactory
    Stream<DynamicTest> residentsCatchThePlayer() {
        // Built once, when the factory is called. The dynamic tests below run later, in row order,
        // all on this stage.
        stage = new MobStage("ResidentCatchTest");
        return ROWS.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            // Every row starts with a respawned player and 100 ticks, whatever the previous row's
            // catch left.
            List<String> out = new ArrayList<>(stage.run("respawn", "tick 100"));
            out.addAll(stage.run("/taltanex set " + r.set()));
            for (String l : r.lines().split(";")) out.addAll(line(l));
            assertTrue(out.contains("[dim] taltanex:set_" + r.set()), r.mob() + ": set not entered: " + out);
            // The space after the id keeps one mob's spawn line from matching another id that
            // merely begins with it.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            // Each text may appear anywhere in the output and in any order. The [particle] and
            // [pos] lines are dropped only from the failure message.
            for (String want : r.expect())
                assertTrue(out.stream().anyMatch(l -> l.contains(want)), r.mob() + ": no '" + want + "' in "
                        + out.stream().filter(l -> !l.startsWith("[particle]") && !l.startsWith("[pos]")).toList());
        }));
    }

    private static List<String> line(String line) {
        String[] a = line.trim().split("\\s+");
        // Only a namespaced second word is looked up. For every other line, e stays null.
        Entity e = a.length > 1 && a[1].startsWith("taltanex:") ? stage.nearest(a[1]) : null;
        switch (a[0]) {
            case "front" -> {
                if (e == null) return List.of("[error] none " + a[1]);
                // Unit step along the yaw in degrees: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
                double yaw = Math.toRadians(e.m_146908_()), fx = -Math.sin(yaw), fz = Math.cos(yaw), got = 0;
                // Half-block steps from 1 stop at the first blocked spot. A wall nearer than d
                // therefore caps the distance, even if there is space beyond it.
                for (double k = 1; k <= Double.parseDouble(a[2]); k += 0.5) {
                    if (!open(e.m_20185_() + fx * k, e.m_20186_(), e.m_20189_() + fz * k)) break;
                    got = k;
                }
                // If even k = 1 is blocked, got stays 0 and the player is put on the mob's own
                // spot.
                return stage.run("tp " + (e.m_20185_() + fx * got) + " " + e.m_20186_() + " " + (e.m_20189_() + fz * got), "face " + a[1]);
            }
            case "under" -> {
                // Along each axis in turn: clear at her body's height all the way, standable at the end.
                if (e == null) return List.of("[error] none " + a[1]);
                ServerPlayer p = stage.player();
                int d = Integer.parseInt(a[2]);
                for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    boolean clear = true;
                    for (int k = 1; k <= d && clear; k++)
                        clear = open(e.m_20185_() + dir[0] * k, e.m_20186_() - 1, e.m_20189_() + dir[1] * k);
                    double x = e.m_20185_() + dir[0] * d, z = e.m_20189_() + dir[1] * d;
                    // The player keeps their own height, so the end spot is also checked at that
                    // height.
                    if (!clear || !open(x, p.m_20186_(), z)) continue;
                    return stage.run("tp " + x + " " + p.m_20186_() + " " + z, "away " + a[1]);
                }
                return List.of("[error] no clear line under " + a[1]);
            }
            case "closein" -> {
                List<String> out = new ArrayList<>();
                double within = Double.parseDouble(a[2]), to = Double.parseDouble(a[3]);
                // After the tick budget runs out, the output is returned with no teleport.
                for (int t = Integer.parseInt(a[4]); t > 0; t--) {
                    out.addAll(stage.run("tick 1"));
                    Entity m = stage.nearest(a[1]);
                    ServerPlayer p = stage.player();
                    if (m == null) return out;
                    double dx = p.m_20185_() - m.m_20185_(), dz = p.m_20189_() - m.m_20189_(), h = Math.sqrt(dx * dx + dz * dz);
                    if (h >= within) continue;
                    // Keeps the player's bearing from the mob. With the mob at (0, 0), the player
                    // at (2, 0), within 2.5 and to 1.6, the player is put at (1.6, 0).
                    out.addAll(stage.run("tp " + (m.m_20185_() + dx / h * to) + " " + p.m_20186_() + " " + (m.m_20189_() + dz / h * to),
                            "face " + a[1]));
                    return out;
                }
                return out;
            }
            case "kill" -> { return stage.kill(e); }
            case "hitit" -> { return stage.hitit(a[1], e); }
            default -> { return stage.run(line); }
        }
    }

    /** Feet and head room free at that spot (no collision), in the player's level. */
    private static boolean open(double x, double y, double z) {
        ServerLevel l = (ServerLevel) stage.player().m_9236_();
        BlockPos b = BlockPos.m_274561_(x, y, z);
        return l.m_8055_(b).m_60812_(l, b).m_83281_() && l.m_8055_(b.m_7494_()).m_60812_(l, b.m_7494_()).m_83281_();
    }
}
