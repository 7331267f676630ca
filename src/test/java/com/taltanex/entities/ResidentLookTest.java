package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.ledger.LedgerData;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Residents whose result needs the player to move or look: each is spawned by its set's residents list, then
 * the player steps where the mob's own senses reach (its light, its beam, its hatch, its blind side) and the mob
 * runs to its own end. One game, rows in this order (the stand-in's random source is reproducible, so the order is
 * part of the setup). Besides MobStage's verbs a row may use {@code front <id> <d>} (the farthest free spot up to
 * d blocks ahead along its yaw, facing it), {@code behind <id> <d>} (the same on its back side), {@code kill <id>}
 * (discards a rival resident), {@code hitit <id>} (the attack verb on it, then [hurt] and whether its health fell),
 * {@code notes} (prints the ledger notes as [note] lines), {@code mark <id>} and {@code moved <id>} (prints [moved]
 * or [still] against the marked position).
 */
class ResidentLookTest {
    /** The mob, its set, the lines run after the set is entered (';' between), and texts that must all come back. */
    private record Row(String mob, String set, String lines, String... expect) {}

    /**
     * Rows run in list order on one shared game, so moving a row changes the random state that
     * every later row sees.
     */
    private static final List<Row> ROWS = List.of(
        // The harmless mistake first: no trapper within 48 blocks of the player, so nothing is provoked.
        new Row("trapper", "trap_room", "tick 300;near taltanex:trapper 12;/taltanex event trapper;tick 70;notes;"
                + "tick 60;near taltanex:trapper 1;until 300 hauled",
                "[sound] taltanex:trapper.hatch", "[chat] Done.",
                "Subject has been shown the understage. Something under there keeps the time.",
                "[chat] Player was hauled under the stage by Trapper"),
        // Struck by its owner it takes nothing and turns to him; walking on the spot near it is heard.
        new Row("thresher", "field", "tick 300;near taltanex:thresher 8;hitit taltanex:thresher;jig 10 1;until 600 reap",
                "[hurt] taltanex:thresher false", "[sound] taltanex:thresher.notice", "[sound] taltanex:thresher.reap",
                "[remove] taltanex:thresher"),
        // Watched from its open side it stays put; unwatched it lurches in and reaches.
        new Row("topiary", "topiary_garden", "tick 800;behind taltanex:topiary 4;tick 4;mark taltanex:topiary;tick 100;"
                + "moved taltanex:topiary;away taltanex:topiary;until 300 catch;moved taltanex:topiary",
                "[still] taltanex:topiary", "[sound] taltanex:topiary.reach", "[sound] taltanex:topiary.catch",
                "[moved] taltanex:topiary"),
        new Row("usher", "corridors", "tick 300;front taltanex:usher 8;until 200 usher.fix;until 400 jumpscare",
                "[sound] taltanex:usher.fix", "[sound] taltanex:usher.catch", "[remove] taltanex:usher"),
        // The suburb's paperboy would catch a player standing still first.
        new Row("neighbour", "suburb", "tick 300;kill taltanex:paperboy;hitit taltanex:neighbour;near taltanex:neighbour 20;"
                + "away taltanex:neighbour;until 800 welcomed;notes",
                "[hurt] taltanex:neighbour false", "[sound] taltanex:neighbour.whistle", "[sound] taltanex:neighbour.step",
                "The neighbour was behind subject on the pavement. He had his hand out.",
                "Subject shook hands with the neighbour. He did not let go.",
                "[chat] Player was welcomed to the neighbourhood by Neighbour"),
        // Seen from 6 blocks it freezes and does not shove; within 2 it shoves and vanishes.
        new Row("stagehand", "curtain_maze", "tick 300;near taltanex:stagehand 6;face taltanex:stagehand;tick 60;"
                + "mark taltanex:stagehand;tick 20;moved taltanex:stagehand;near taltanex:stagehand 1.5;until 100 vanish",
                "[still] taltanex:stagehand", "[sound] taltanex:stagehand.vanish", "[remove] taltanex:stagehand"),
        // She is 2.6 high: the player stays on her side of the 2-high doorways, in her beam 3 blocks ahead.
        new Row("night_nurse", "nursery_rooms", "tick 300;hitit taltanex:night_nurse;front taltanex:night_nurse 3;tick 20;"
                + "front taltanex:night_nurse 3;until 600 jumpscare;notes",
                "[hurt] taltanex:night_nurse false", "[sound] taltanex:night_nurse.notice",
                "Subject was found out of bed on Ward C.", "[sound] taltanex:night_nurse.jumpscare"));

    private static MobStage stage;
    private static Vec3 marked;

    @TestFactory
    Stream<DynamicTest> residentsReachTheirEnd() {
        // One stage serves all rows. It is made when the factory runs, before any row executes.
        stage = new MobStage("ResidentLookTest");
        return ROWS.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            // The respawn and 20 ticks clear a death from the previous row before this set is
            // entered.
            List<String> out = new ArrayList<>(stage.run("respawn", "tick 20"));
            // The trapper event fires before its set is entered, with no trapper near the player.
            // The check below requires the "conditions not met" reply.
            if (r.mob().equals("trapper")) out.addAll(stage.run("/taltanex event trapper"));
            out.addAll(stage.run("/taltanex set " + r.set()));
            // Rows are split on ';' only. Spaces inside a line separate a verb from its arguments
            // in line().
            for (String l : r.lines().split(";")) out.addAll(line(l));
            // The space after the id keeps "taltanex:trapper" from matching a longer id that
            // starts the same way.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            if (r.mob().equals("trapper"))
                assertTrue(out.contains("[chat] Nothing happened (conditions not met)."), "trapper provoked from afar: " + out);
            // Expectations are substring matches in any order. The failure message drops particle
            // and position lines to keep it readable.
            for (String want : r.expect())
                assertTrue(out.stream().anyMatch(l -> l.contains(want)), r.mob() + ": no '" + want + "' in "
                        + out.stream().filter(l -> !l.startsWith("[particle]") && !l.startsWith("[pos]")).toList());
        }));
    }

    private static List<String> line(String line) {
        String[] a = line.trim().split("\\s+");
        // Only an argument with the taltanex: prefix is looked up. The result may be null, which
        // front, behind and moved report as an error line.
        Entity e = a.length > 1 && a[1].startsWith("taltanex:") ? stage.nearest(a[1]) : null;
        switch (a[0]) {
            case "front", "behind" -> {
                if (e == null) return List.of("[error] none " + a[1]);
                // A level unit vector along the mob's yaw, turned 180 degrees for behind.
                Vec3 f = Vec3.m_82498_(0F, e.m_146908_() + (a[0].equals("behind") ? 180F : 0F));
                ServerLevel l = (ServerLevel) e.m_9236_();
                double got = 0;
                // This walks out in half-block steps from 1 block and stops at the first step
                // without room. For example, with d = 3 and a wall at 2.5, got is 2. If even the
                // first step is blocked, got stays 0 and the player lands on the mob's own spot.
                for (double k = 1; k <= Double.parseDouble(a[2]); k += 0.5) {
                    BlockPos b = BlockPos.m_274561_(e.m_20185_() + f.f_82479_ * k, e.m_20186_(), e.m_20189_() + f.f_82481_ * k);
                    // The player needs air at both the feet block and the head block.
                    if (!l.m_8055_(b).m_60795_() || !l.m_8055_(b.m_7494_()).m_60795_()) break;
                    got = k;
                }
                // The player keeps the mob's height, then turns to face it.
                return stage.run("tp " + (e.m_20185_() + f.f_82479_ * got) + " " + e.m_20186_() + " " + (e.m_20189_() + f.f_82481_ * got),
                        "face " + a[1]);
            }
            case "kill" -> { return stage.kill(e); }
            case "hitit" -> { return stage.hitit(a[1], e); }
            case "notes" -> {
                return LedgerData.of(stage.player()).notes.values().stream().map(n -> "[note] " + n).toList();
            }
            case "mark" -> {
                // A missing mob clears the mark, so a later moved reports an error rather than
                // comparing against an old spot.
                marked = e == null ? null : e.m_20182_();
                return List.of();
            }
            case "moved" -> {
                if (e == null || marked == null) return List.of("[error] none " + a[1]);
                // Drift of 0.05 blocks or less reads as still.
                return List.of((e.m_20182_().m_82554_(marked) > 0.05 ? "[moved] " : "[still] ") + a[1]);
            }
            // Any other verb goes to MobStage as the whole line.
            default -> { return stage.run(line); }
        }
    }
}
