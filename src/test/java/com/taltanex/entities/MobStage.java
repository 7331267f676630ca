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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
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
final class MobStage {
    final Main game;

    /** Starts the game once per JVM in a fresh run folder target/<name>-run. */
    MobStage(String name) {
        Path run = FreshRun.of(name);
        game = Main.start(run, line -> {});
    }

    /** Runs one row (its lines separated by ';'), respawns, and asserts the mob spawned and its end line came. */
    void reachesItsEnd(String mob, String lines, String expected) {
        // Lines are not trimmed here; one() trims each before reading its verb.
        List<String> out = run(lines.split(";"));
        // respawn and the tick run after out is collected, so their lines never count toward the
        // checks.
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
                // Takes the text after "until <ticks> " and so assumes single spaces: "until 200
                // was heard" starts at index 10, giving "was heard".
                String want = line.trim().substring(a[0].length() + a[1].length() + 2);
                // Runs steps of 5 with the budget rounded up, so until 12 runs 15 ticks.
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
                // Even steps go +step and odd ones -step, so an even n ends where it began.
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
                    // The entity is looked up again each step because it may have moved.
                    Entity e = nearest(a[1]);
                    if (e == null) return List.of("[error] none " + a[1]);
                    ServerPlayer p = player();
                    // The length is floored at 1e-3 so a player on the entity's spot does not
                    // divide by zero.
                    double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_(), len = Math.max(1e-3, Math.sqrt(dx * dx + dz * dz));
                    // The step is clipped to the distance left: 2 blocks off with step 3 gives k =
                    // 1, landing on the entity's spot and never past it.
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
        // Scans columns within d + 2 of the entity on each axis at heights -3 to +3, so d = 4
        // scans 13 by 13 by 7.
        for (int dx = -(int) d - 2; dx <= d + 2; dx++) for (int dz = -(int) d - 2; dz <= d + 2; dz++) for (int dy = -3; dy <= 3; dy++) {
            BlockPos p = BlockPos.m_274561_(e.m_20185_() + dx, e.m_20186_() + dy, e.m_20189_() + dz);
            if (!l.m_8055_(p).m_60795_() || !l.m_8055_(p.m_7494_()).m_60795_() || l.m_8055_(p.m_7495_()).m_60795_()) continue;
            // The score is the miss from radius d, plus 0.5 per block of height, plus 1e-6 per
            // squared block to the player, which only breaks ties in the player's favour.
            double score = Math.abs(Math.sqrt(dx * dx + dz * dz) - d) + Math.abs(dy) * 0.5 + p.m_123331_(player().m_20183_()) * 1e-6;
            if (score < bestScore) { bestScore = score; best = p; }
        }
        // Returns null when no cell qualifies, which near reports as no room.
        return best;
    }

    /** As {@link #reachesItsEnd}, with two more stage directions: {@code sight <id> <d>} (tp to a standable spot about d
     *  blocks from the nearest entity of that type with a clear line between its eyes and the player's, facing it) and
     *  {@code pace <n> <step>} (n steps of the given length every 5 ticks round a square: +x, +z, -x, -z); and
     *  {@code behind <id> <d>} (see {@link #behind}). */
    void reachesItsEndInSight(String mob, String lines, String expected) {
        List<String> out = new ArrayList<>();
        // Lines that are not sight, behind or pace fall to run, so one()'s directions still apply.
        for (String l : lines.split(";")) out.addAll(direct(l));
        run("respawn", "tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + mob)), mob + " not spawned: " + out);
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), mob + ": no '" + expected + "' in "
                + out.stream().filter(l -> l.contains(mob) || l.startsWith("[chat]")).toList());
    }

    List<String> direct(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].equals("sight")) return sight(a);
        if (a[0].equals("behind")) return behind(a);
        if (!a[0].equals("pace")) return run(line);
        List<String> out = new ArrayList<>();
        double step = Double.parseDouble(a[2]);
        for (int i = 0; i < Integer.parseInt(a[1]); i++) {
            ServerPlayer p = player();
            // i % 4 cycles +x, +z, -x, -z, so after a multiple of 4 steps the player is back where
            // it began.
            double dx = i % 4 == 0 ? step : i % 4 == 2 ? -step : 0, dz = i % 4 == 1 ? step : i % 4 == 3 ? -step : 0;
            out.addAll(game.run("tp " + (p.m_20185_() + dx) + " " + p.m_20186_() + " " + (p.m_20189_() + dz)));
            out.addAll(game.run("tick 5"));
        }
        return out;
    }

    /** {@code behind <id> <d>}: tp to the standable spot nearest to d blocks behind the entity (against its body's
     *  facing), facing it. */
    List<String> behind(String[] a) {
        Entity e = nearest(a[1]);
        if (e == null) return List.of("[error] none " + a[1]);
        ServerLevel l = (ServerLevel) player().m_9236_();
        double d = Double.parseDouble(a[2]), yaw = Math.toRadians(e.m_146908_());
        // The game's forward for a yaw is (-sin, cos); this goes the opposite way, so yaw 0
        // (facing +z) gives a spot d blocks toward -z.
        Vec3 want = e.m_20182_().m_82520_(Math.sin(yaw) * d, 0, -Math.cos(yaw) * d);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Searches a 5 by 5 by 5 box round the wanted point; the closest qualifying cell wins.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -2; dy <= 2; dy++) {
            BlockPos p = BlockPos.m_274561_(want.f_82479_ + dx, want.f_82480_ + dy, want.f_82481_ + dz);
            if (!l.m_8055_(p).m_60795_() || !l.m_8055_(p.m_7494_()).m_60795_() || l.m_8055_(p.m_7495_()).m_60795_()) continue;
            double score = Vec3.m_82539_(p).m_82554_(want);
            if (score < bestScore) { bestScore = score; best = p; }
        }
        if (best == null) return List.of("[error] no room behind " + a[1]);
        List<String> out = game.run("tp " + (best.m_123341_() + 0.5) + " " + best.m_123342_() + " " + (best.m_123343_() + 0.5));
        look(e, false);
        return out;
    }

    List<String> sight(String[] a) {
        Entity e = nearest(a[1]);
        if (e == null) return List.of("[error] none " + a[1]);
        ServerLevel l = (ServerLevel) player().m_9236_();
        double d = Double.parseDouble(a[2]);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Heights reach 7 below and 3 above, with a penalty of 0.05 a block (a tenth of
        // standable's), so a lower spot with sight is readily taken.
        for (int dx = -(int) d - 2; dx <= d + 2; dx++) for (int dz = -(int) d - 2; dz <= d + 2; dz++) for (int dy = -7; dy <= 3; dy++) {
            BlockPos p = BlockPos.m_274561_(e.m_20185_() + dx, e.m_20186_() + dy, e.m_20189_() + dz);
            if (!l.m_8055_(p).m_60795_() || !l.m_8055_(p.m_7494_()).m_60795_() || l.m_8055_(p.m_7495_()).m_60795_()) continue;
            Vec3 eye = new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 1.62, p.m_123343_() + 0.5);
            // Any block shape hit between the entity's eyes and the candidate's eye, 1.62 above
            // its feet, rejects the cell. Fluids do not block.
            if (l.m_45547_(new ClipContext(e.m_146892_(), eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, e)).m_6662_() != HitResult.Type.MISS) continue;
            double score = Math.abs(Math.sqrt(dx * dx + dz * dz) - d) + Math.abs(dy) * 0.05;
            if (score < bestScore) { bestScore = score; best = p; }
        }
        if (best == null) return List.of("[error] no sight of " + a[1]);
        List<String> out = game.run("tp " + (best.m_123341_() + 0.5) + " " + best.m_123342_() + " " + (best.m_123343_() + 0.5));
        look(e, false);
        return out;
    }

    /** As {@link #reachesItsEnd}, with stage directions for a site built by hand: {@code unlock} (the config's
     *  sets_locked off, so console place lines hold in a set), {@code box dx0 dy0 dz0 dx1 dy1 dz1 <block id>} (one
     *  console {@code place} line per block of the box, relative to the player's block) and {@code turn <yaw> <pitch>}. */
    void reachesItsEndBuilt(String mob, String lines, String expected) {
        List<String> out = new ArrayList<>();
        // built trims each line and hands anything it does not know to run.
        for (String l : lines.split(";")) out.addAll(built(l.trim()));
        run("respawn", "tick 100");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + mob)), mob + " not spawned: " + out);
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), mob + ": no '" + expected + "' in "
                + out.stream().filter(l -> l.contains(mob) || l.startsWith("[chat]")).toList());
    }

    List<String> built(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            // The switch stays off for the rest of the game run, not only for this row.
            case "unlock" -> { com.taltanex.core.UsConfig.SETS_LOCKED.set(false); return List.of(); }
            case "by" -> {   // by <id> dx dy dz: tp to the block at that offset from the nearest entity of the type
                Entity e = nearest(a[1]);
                if (e == null) return List.of("[error] none " + a[1]);
                // The offset is taken from the entity's block position, not its exact coordinates.
                BlockPos b = e.m_20183_().m_7918_(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                return game.run("tp " + (b.m_123341_() + 0.5) + " " + b.m_123342_() + " " + (b.m_123343_() + 0.5));
            }
            case "turn" -> { player().m_146922_(Float.parseFloat(a[1])); player().m_146926_(Float.parseFloat(a[2])); player().m_5616_(Float.parseFloat(a[1])); return List.of(); }
            case "box" -> {
                List<String> out = new ArrayList<>();
                // The player's block is read once, so every place line is relative to where the
                // box began.
                BlockPos p = player().m_20183_();
                int[] b = new int[6];
                for (int i = 0; i < 6; i++) b[i] = Integer.parseInt(a[i + 1]);
                // Bounds are inclusive: 0 0 0 2 1 0 places 3 by 2 by 1, six blocks. A low bound
                // above its high bound places none.
                for (int x = b[0]; x <= b[3]; x++) for (int y = b[1]; y <= b[4]; y++) for (int z = b[2]; z <= b[5]; z++)
                    out.addAll(game.run("place " + (p.m_123341_() + x) + " " + (p.m_123342_() + y) + " " + (p.m_123343_() + z) + " " + a[7]));
                return out;
            }
            default -> { return run(line); }
        }
    }

    /** The notes the mod has written in the player's ledger so far, oldest first. */
    List<String> notes() { return new ArrayList<>(com.taltanex.ledger.LedgerData.of(player()).notes.values()); }

    ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    Entity nearest(String id) {
        ServerPlayer p = player();
        // Among all entities in the player's level whose registry id string equals id, returns the
        // nearest to the player, or null when there is none.
        return ((ServerLevel) p.m_9236_()).allEntities().stream()
                .filter(e -> BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(id))
                .min(Comparator.comparingDouble(e -> e.m_20280_(p))).orElse(null);
    }

    private void look(Entity e, boolean away) {
        ServerPlayer p = player();
        double dx = e.m_20185_() - p.m_20185_(), dz = e.m_20189_() - p.m_20189_();
        double dy = e.m_20188_() - p.m_20188_();
        // Yaw 0 faces +z, so an entity at +x gives atan2(0, 1) - 90 = -90. Facing away adds 180
        // and levels the pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0) + (away ? 180F : 0F);
        float pitch = away ? 0F : (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Body yaw, pitch and head yaw are all set to the same view.
        p.m_146922_(yaw); p.m_146926_(pitch); p.m_5616_(yaw);
    }

    /** Console for exploring: reads lines from stdin and prints what comes back. */
    public static void main(String[] args) throws Exception {
        MobStage s = new MobStage(args.length > 0 ? args[0] : "explore");
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        // Runs until stdin ends. Blank lines are skipped, and each line is echoed to stderr before
        // its output.
        for (String l; (l = in.readLine()) != null; ) {
            if (l.isBlank()) continue;
            System.err.println("> " + l);
            for (String o : s.run(l)) System.err.println(o);
        }
        System.exit(0);
    }

    /** Stage direction: every entity of e's type leaves (a rival resident that would take the player first). */
    List<String> kill(Entity e) {
        // Walks a copy of the level's entities, since the removals happen during the walk.
        if (e != null) for (Entity k : new ArrayList<>(((ServerLevel) e.m_9236_()).allEntities()))
            if (k.m_6095_() == e.m_6095_()) k.m_146870_();
        return List.of();
    }

    /** The console's attack verb (the player's blow) on the mob, then whether its health moved. */
    List<String> hitit(String id, Entity e) {
        if (!(e instanceof LivingEntity le)) return List.of("[error] none " + id);
        float was = le.m_21223_();
        List<String> out = new ArrayList<>(run("attack " + e.m_19879_()));
        // Reports true only if health dropped across the attack line.
        out.add("[hurt] " + id + " " + (le.m_21223_() < was));
        return out;
    }
}
