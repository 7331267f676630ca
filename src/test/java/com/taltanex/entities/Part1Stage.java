package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.FreshRun;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The stand-in game driven by console lines plus a few stage directions the console lacks:
 * {@code near <id> <d>} (tp to d blocks from the nearest entity of that type, facing it),
 * {@code walk <id> <step> <n>} (step toward it every 5 ticks), {@code jig <n> <step>}
 * (step back and forth every 5 ticks), {@code face <id>},
 * {@code away <id>} (turn toward / away from it) and {@code until <ticks> <text>} (tick in steps of 5 until a line
 * contains the text, at most that many ticks).
 */
final class Part1Stage {
    final Main game;

    /** Starts the game once per JVM in a fresh run folder target/<name>-run. */
    Part1Stage(String name) {
        Path run = FreshRun.of(name);
        game = Main.start(run, line -> {});
    }

    /** Runs one row (its lines separated by ';'), respawns, and asserts the mob spawned and its end line came. */
    void reachesItsEnd(String mob, String lines, String expected) {
        List<String> out = run(lines.split(";"));
        run("respawn", "tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + mob)), mob + " not spawned: " + out);
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), mob + ": no '" + expected + "' in "
                + out.stream().filter(l -> l.contains(mob) || l.startsWith("[chat]")).toList());
    }

    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(one(l));
        return out;
    }

    private List<String> one(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "near" -> {
                Entity e = nearest(a[1]);
                if (e == null) return List.of("[error] none " + a[1]);
                BlockPos at = standable(e, Double.parseDouble(a[2]));
                if (at == null) return List.of("[error] no room near " + a[1]);
                List<String> out = game.run("tp " + (at.m_123341_() + 0.5) + " " + at.m_123342_() + " " + (at.m_123343_() + 0.5));
                look(e, false);
                return out;
            }
            case "face", "away" -> {
                Entity e = nearest(a[1]);
                if (e == null) return List.of("[error] none " + a[1]);
                look(e, a[0].equals("away"));
                return List.of();
            }
            case "until" -> {
                List<String> out = new ArrayList<>();
                String want = line.trim().substring(a[0].length() + a[1].length() + 2);
                for (int t = Integer.parseInt(a[1]); t > 0; t -= 5) {
                    List<String> got = game.run("tick 5");
                    out.addAll(got);
                    if (got.stream().anyMatch(l -> l.contains(want))) break;
                }
                return out;
            }
            case "jig" -> {
                // Steps back and forth along x by the given step every 5 ticks, n times (walking on the spot).
                List<String> out = new ArrayList<>();
                double step = Double.parseDouble(a[2]);
                for (int i = 0; i < Integer.parseInt(a[1]); i++) {
                    ServerPlayer p = player();
                    out.addAll(game.run("tp " + (p.m_20185_() + (i % 2 == 0 ? step : -step)) + " " + p.m_20186_() + " " + p.m_20189_()));
                    out.addAll(game.run("tick 5"));
                }
                return out;
            }
            case "walk" -> {
                // Walks toward the nearest entity of the type: the given step every 5 ticks, n times, facing it.
                List<String> out = new ArrayList<>();
                double step = Double.parseDouble(a[2]);
                for (int i = 0; i < Integer.parseInt(a[3]); i++) {
                    Entity e = nearest(a[1]);
                    if (e == null) return List.of("[error] none " + a[1]);
                    ServerPlayer p = player();
                    double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_(), len = Math.max(1e-3, Math.sqrt(dx * dx + dz * dz));
                    double k = Math.min(step, len) / len;
                    out.addAll(game.run("tp " + (p.m_20185_() + dx * k) + " " + p.m_20186_() + " " + (p.m_20189_() + dz * k)));
                    look(e, false);
                    out.addAll(game.run("tick 5"));
                }
                return out;
            }
            default -> { return game.run(line); }
        }
    }

    /** The standable spot (air at feet and head, solid below) nearest to d blocks from e, toward the player first. */
    private BlockPos standable(Entity e, double d) {
        ServerLevel l = (ServerLevel) player().m_9236_();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -(int) d - 2; dx <= d + 2; dx++) for (int dz = -(int) d - 2; dz <= d + 2; dz++) for (int dy = -3; dy <= 3; dy++) {
            BlockPos p = BlockPos.m_274561_(e.m_20185_() + dx, e.m_20186_() + dy, e.m_20189_() + dz);
            if (!l.m_8055_(p).m_60795_() || !l.m_8055_(p.m_7494_()).m_60795_() || l.m_8055_(p.m_7495_()).m_60795_()) continue;
            double score = Math.abs(Math.sqrt(dx * dx + dz * dz) - d) + Math.abs(dy) * 0.5 + p.m_123331_(player().m_20183_()) * 1e-6;
            if (score < bestScore) { bestScore = score; best = p; }
        }
        return best;
    }

    ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    Entity nearest(String id) {
        ServerPlayer p = player();
        return ((ServerLevel) p.m_9236_()).allEntities().stream()
                .filter(e -> BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(id))
                .min(Comparator.comparingDouble(e -> e.m_20280_(p))).orElse(null);
    }

    private void look(Entity e, boolean away) {
        ServerPlayer p = player();
        double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_();
        double dy = e.m_20188_() - p.m_20188_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0) + (away ? 180F : 0F);
        float pitch = away ? 0F : (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.m_146922_(yaw); p.m_146926_(pitch); p.m_5616_(yaw);
    }

    /** Console for exploring: reads lines from stdin and prints what comes back. */
    public static void main(String[] args) throws Exception {
        Part1Stage s = new Part1Stage(args.length > 0 ? args[0] : "explore");
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String l; (l = in.readLine()) != null; ) {
            if (l.isBlank()) continue;
            System.err.println("> " + l);
            for (String o : s.run(l)) System.err.println(o);
        }
        System.exit(0);
    }
}
