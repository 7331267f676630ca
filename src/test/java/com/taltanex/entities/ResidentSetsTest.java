package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.FreshRun;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Resident mobs: each is spawned by its set's residents list (Residents.tick calls its trySpawn), ticked,
 * and must show its own result. One game, sets entered in this order (the stand-in's random source is reproducible,
 * so the order is part of the setup); a death in one set is cleared by a respawn before the next.
 */
class ResidentSetsTest {
    /** set entered, ticks run there, the mob, and a pattern for the line its behaviour must print. */
    private record Row(String set, int ticks, String mob, String expect, String... then) {}

    /**
     * ROWS, then ACTED, then MOVED run in this sequence on one game. Moving a row shifts the
     * random state that later rows see.
     */
    private static final List<Row> ROWS = List.of(
        new Row("cul_de_sac", 1200, "paperboy", "\\[chat\\] Player made the late edition by Paperboy"),
        // The bag hangs 4 above the floor 8 blocks ahead of a still player's facing; standing still under it drops it.
        new Row("fly_lines", 100, "sandbag", "\\[chat\\] Player was caught by Sandbag",
                "at 0 0 0 0 0", "tick 800", "under sandbag", "until 200"),
        // Lit and right beside the player with a clear line: it snuffs its light and grabs.
        new Row("hotel_floors", 100, "lodger", "\\[chat\\] Player was caught by the Lodger", "wait 600", "near lodger 2", "until 300"),
        new Row("maze", 600, "seeker", "\\[sound\\] taltanex:seeker\\.(giggle|count|ready)"),
        // Two blocks in front of it (it faces away from its shelf, so nothing stands between): it winds, lurches, hooks.
        new Row("prop_store", 100, "prop_master", "\\[chat\\] Player was caught by Prop Master", "wait 600", "ahead prop_master 2 0", "until 800"),
        new Row("red_field", 1200, "poppy_bride", "\\[chat\\] Player was caught by Poppy Bride"),
        new Row("static_grid", 1200, "placeholder", "\\[chat\\] Player was caught by the Placeholder"),
        // Unwatched (the player steps onto its spot, facing on, so it is out of the look cone) and away from the candles
        // that melt it: it reaches, and finishes the pose.
        new Row("wax_works", 100, "waxwork", "\\[chat\\] Player was caught by the Waxwork", "wait 600", "under waxwork", "until 300"),
        // Spent after its catch: the kill lands with the card gone, so no killer is named.
        new Row("plane", 1200, "test_card", "\\[chat\\] Player was caught by the Test Card"));

    /** Residents whose result needs the player to move or look: the lines after the ticks are console lines or the
     *  stage directions of {@link #direct}. */
    private static final List<Row> MOVED = List.of(
        // Seen, it leads into the dark; followed there (stepping after it), it douses its lamp, stalks and grabs.
        new Row("lamp_marsh", 100, "lamp_keeper", "\\[chat\\] Player was caught by Lamp-Keeper",
                "wait 600", "tick 200", "near lamp_keeper 12", "tick 100", "every 40 20 follow lamp_keeper 8", "until 300"),
        // Standing on her stage runs her line out fast; nobody claps, so she comes down and reaches.
        new Row("theater", 100, "leading_lady", "\\[chat\\] Player was upstaged", "wait 600", "near leading_lady 2", "until 400"),
        // In the water in front of his chair: he dives and grabs.
        new Row("pools", 100, "lifeguard", "\\[chat\\] Player got out of their depth by Lifeguard",
                "wait 900", "ahead lifeguard 2 -1", "until 300"),
        // Close enough to hear: it rouses, rakes along the axes and reaches.
        new Row("crypt", 100, "ossuary", "\\[chat\\] Player was raked by Ossuary", "wait 900", "near ossuary 5", "until 600"),
        // Two blocks in front of a pane, back to it: it steps into the mirrored spot, copies the side-steps 12 ticks
        // late and rings while the player stands still.
        new Row("glasshouse", 100, "reflection", "\\[sound\\] taltanex:reflection\\.ring",
                "wait 600", "pane", "tick 60", "every 8 60 side 0.3"),
        // Walking right up to it wakes it; it sits up and clutches.
        new Row("snow_field", 100, "snow_angel", "\\[chat\\] Player left an imprint in the snow by Snow Angel",
                "wait 600", "near snow_angel 2", "until 300"),
        // The rule her hits rest on: she takes no damage, but her owner striking her mid-song ends the line at once,
        // unseen and from afar: the final note follows within a second.
        new Row("theater", 100, "leading_lady", "\\[sound\\] taltanex:leading_lady\\.final_note",
                "wait 600", "hit leading_lady", "until 40"),
        // Backed off a room corner (glass walls, frame pillar), facing out, until it mirrors; then in the corner: it
        // cracks the pillar, steps out and catches.
        new Row("glasshouse", 100, "reflection", "\\[chat\\] Player was caught by the Reflection",
                "wait 600", "corner 1", "tick 100", "corner 0", "until 400"));

    /** Residents driven by the player's own lines after the ticks. */
    private static final List<Row> ACTED = List.of(
        // Each line is a noise (LibrarianHush); noises 100 ticks apart are three strikes: shush, hard shush, rise
        // (the stamp), then the hunt and the catch.
        new Row("stacks", 400, "librarian", "\\[sound\\] taltanex:librarian\\.catch",
                "say hello", "tick 100", "say again", "tick 100", "say again", "tick 100", "say again", "tick 400"));

    private static Main game;

    @TestFactory
    Stream<DynamicTest> residentsShowTheirResult() {
        // The listener discards console output; only what run returns is checked.
        game = Main.start(FreshRun.of("ResidentSetsTest"), line -> {});
        List<Row> all = new ArrayList<>(ROWS);
        all.addAll(ACTED);
        all.addAll(MOVED);
        return all.stream().map(r -> DynamicTest.dynamicTest(r.mob() + " in " + r.set(), () -> {
            List<String> out = new ArrayList<>();
            // Respawning before the set is entered clears a death from the previous row.
            out.addAll(game.run("respawn"));
            out.addAll(game.run("/taltanex set " + r.set()));
            out.addAll(game.run("tick " + r.ticks()));
            Pattern want = Pattern.compile(r.expect());
            // The at offsets are measured from the player's position after the opening ticks.
            Vec3 origin = player().m_20182_();
            for (String line : r.then()) {
                // A wait collects output in its own list, so without this skip it would tick until
                // a second spawn or its limit. The skip applies once the mob has already spawned
                // during the opening ticks.
                if (line.startsWith("wait") && out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " "))) continue;
                out.addAll(direct(line, origin, want, r.mob()));
            }
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[dim] taltanex:set_" + r.set())), r.set() + " not entered: " + out);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[spawn] taltanex:" + r.mob() + " ")), r.mob() + " not spawned: " + out);
            // With an empty pattern, the spawn line alone passes. lookingAt anchors at the start
            // of a line but not at its end.
            assertTrue(r.expect().isEmpty() || out.stream().anyMatch(l -> want.matcher(l).lookingAt()), r.mob() + ": no " + r.expect() + " in " + out);
        }));
    }

    /**
     * A console line, or a stage direction the console lacks, turned into console lines ({@code tp}, {@code tick}):
     * {@code at dx dy dz yaw pitch} (tp relative to where the row's lines began), {@code near <mob> <d>} (tp to d blocks
     * from it on the side toward the player, facing it), {@code follow <mob> <d>} (the same, only once it is farther
     * than d + 1), {@code under <mob>} (tp below it at the player's height, same
     * facing), {@code ahead <mob> <d> <dy>} (tp d blocks along its facing, dy up, facing it), {@code pane} (tp to the nearest spot 2 blocks in front of a glass wall, back to it, the row's mob not ahead), {@code corner <d>} (tp d blocks diagonally out of the nearest glass corner, facing out), {@code hit <mob>} (attack it), {@code side <dx>} (step dx
     * along x and back on alternate calls), {@code every <n> <ticks> <direction>} (the direction then the ticks, n times,
     * until the row's line comes), {@code until <ticks>} (ticks in steps of 10 until the row's line comes, at most that
     * many) and {@code wait <ticks>} (the same until the row's mob has spawned).
     */
    private static List<String> direct(String line, Vec3 origin, Pattern want, String mob) {
        // The split is on single spaces, so a doubled space yields an empty argument.
        String[] a = line.split(" ");
        ServerPlayer p = player();
        switch (a[0]) {
            case "at" -> {
                // dx, dy and dz are added to origin; yaw and pitch are absolute.
                return game.run(tp(origin.f_82479_ + d(a[1]), origin.f_82480_ + d(a[2]), origin.f_82481_ + d(a[3]), d(a[4]), d(a[5])));
            }
            case "near", "follow" -> {
                Entity e = mob(a[1]);
                // Follow does nothing while the mob is within d + 1 blocks. Repeated follows in an
                // every loop therefore move the player only once the mob has pulled ahead.
                if (a[0].equals("follow") && e.m_20270_(p) <= d(a[2]) + 1) return List.of();
                // The 1e-3 floor avoids dividing by zero. With the player exactly on the mob, dx
                // and dz are 0 and the spot is the mob's own.
                double dx = p.m_20185_() - e.m_20185_(), dz = p.m_20189_() - e.m_20189_(), len = Math.max(1e-3, Math.sqrt(dx * dx + dz * dz));
                // The spot is d blocks from the mob toward the player, at the mob's height. For
                // example, a player 10 blocks east with d = 2 gives 2 blocks east of the mob.
                Vec3 at = standable(p.m_9236_(), new Vec3(e.m_20185_() + dx / len * d(a[2]), e.m_20186_(), e.m_20189_() + dz / len * d(a[2])));
                return game.run(tp(at.f_82479_, at.f_82480_, at.f_82481_, yawTo(e.m_20185_() - at.f_82479_, e.m_20189_() - at.f_82481_), 0));
            }
            case "under" -> {
                Entity e = mob(a[1]);
                // Only x and z move; the player's height and yaw are kept.
                return game.run(tp(e.m_20185_(), p.m_20186_(), e.m_20189_(), p.m_146908_(), 0));
            }
            case "ahead" -> {
                Entity e = mob(a[1]);
                Vec3 f = Vec3.m_82498_(0, e.m_146908_()).m_82490_(d(a[2]));
                // Reversing the offset faces the player back toward the mob.
                return game.run(tp(e.m_20185_() + f.f_82479_, e.m_20186_() + d(a[3]), e.m_20189_() + f.f_82481_, yawTo(-f.f_82479_, -f.f_82481_), 0));
            }
            case "pane" -> {
                // The nearest spot two blocks in front of a two-high glass wall, with room on its far side, back to it.
                Level l = p.m_9236_();
                // Pane takes no argument and always uses the row's mob.
                Entity m = mob(mob);
                BlockPos best = null;
                Direction back = null;
                // The search covers a 25 by 25 square, at the player's block height only.
                for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) {
                    BlockPos at = p.m_20183_().m_7918_(dx, 0, dz);
                    // A candidate needs room for the player and a solid floor.
                    if (!open(l, at) || open(l, at.m_7495_())) continue;
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockPos w = at.m_5484_(d, 2);
                        // The row's mob must be out of the view ahead (it only moves unseen).
                        Vec3 to = m.m_20182_().m_82546_(Vec3.m_82539_(at)).m_82542_(1, 0, 1).m_82541_();
                        // d points at the pane: one open block, glass two high at 2 blocks, and
                        // open ground with a floor at 4. The player faces -d, so the dot test
                        // keeps the mob more than about 63 degrees (cos = 0.45) off the facing.
                        if (open(l, at.m_121945_(d)) && glass(l, w) && glass(l, w.m_7494_()) && open(l, at.m_5484_(d, 4))
                                && !open(l, at.m_5484_(d, 4).m_7495_()) && -(to.f_82479_ * d.m_122429_() + to.f_82481_ * d.m_122431_()) < 0.45
                                && (best == null || at.m_123331_(p.m_20183_()) < best.m_123331_(p.m_20183_()))) {
                            best = at;
                            back = d;
                        }
                    }
                }
                // The row fails here rather than teleporting to an undefined spot.
                if (best == null) throw new AssertionError("no glass wall near the player");
                // The player stands at the block centre, facing opposite d, so their back is to
                // the glass.
                return game.run(tp(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5, back.m_122424_().m_122435_(), 0));
            }
            case "corner" -> {
                // The nearest cell with glass walls on an x and a z side, then a[1] blocks back from it diagonally, facing out.
                Level l = p.m_9236_();
                BlockPos best = null;
                int bx = 0, bz = 0;
                // sx and sz choose which x side and which z side must hold the glass.
                for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
                    BlockPos at = p.m_20183_().m_7918_(dx, 0, dz);
                    if (open(l, at) && !open(l, at.m_7495_()) && glass(l, at.m_7918_(sx, 0, 0)) && glass(l, at.m_7918_(sx, 1, 0))
                            && glass(l, at.m_7918_(0, 0, sz)) && glass(l, at.m_7918_(0, 1, sz))
                            && (best == null || at.m_123331_(p.m_20183_()) < best.m_123331_(p.m_20183_()))) { best = at; bx = sx; bz = sz; }
                }
                if (best == null) throw new AssertionError("no glass corner near the player");
                // For example, glass at +x and +z with d = 1 places the player 1 block back on
                // each axis from the cell centre, facing -x, -z. A corner of 0 is the cell centre
                // itself.
                return game.run(tp(best.m_123341_() + 0.5 - bx * d(a[1]), best.m_123342_(), best.m_123343_() + 0.5 - bz * d(a[1]), yawTo(-bx, -bz), 0));
            }
            case "hit" -> {
                // The attack targets the entity's id number.
                return game.run("attack " + mob(a[1]).m_19879_());
            }
            case "side" -> {
                // The flip happens before the step: the first call moves -dx, the next moves back.
                // The field is shared across rows, so a row that ends on an odd count starts the
                // next one reversed.
                sideStep = -sideStep;
                return game.run(tp(p.m_20185_() + (sideStep > 0 ? d(a[1]) : -d(a[1])), p.m_20186_(), p.m_20189_(), p.m_146908_(), 0));
            }
            case "every" -> {
                List<String> out = new ArrayList<>();
                // The direction is the text from the fourth word on, so it may carry its own
                // arguments, as in "follow lamp_keeper 8".
                String step = line.substring(line.indexOf(a[3]));
                // Only this loop's own output can stop it early.
                for (int i = 0; i < Integer.parseInt(a[1]) && out.stream().noneMatch(l -> want.matcher(l).lookingAt()); i++) {
                    out.addAll(direct(step, origin, want, mob));
                    out.addAll(game.run("tick " + a[2]));
                }
                return out;
            }
            case "until", "wait" -> {
                // wait: until the row's mob has spawned.
                Pattern stop = a[0].equals("wait") ? Pattern.compile("\\[spawn\\] taltanex:" + mob + " ") : want;
                List<String> out = new ArrayList<>();
                for (int t = 0; t < Integer.parseInt(a[1]) && out.stream().noneMatch(l -> stop.matcher(l).lookingAt()); t += 10) {
                    out.addAll(game.run("tick 10"));
                }
                return out;
            }
            default -> { return game.run(line); }
        }
    }

    private static int sideStep = 1;

    /** The spot itself when the player fits there, else the nearest open spot on a floor within 3 blocks (a wall there
     *  would smother the player). */
    private static Vec3 standable(Level l, Vec3 spot) {
        // This is the block that contains the spot.
        BlockPos c = BlockPos.m_274446_(spot);
        if (open(l, c)) return spot;
        BlockPos best = null;
        // The search covers a 7 by 3 by 7 box. On equal distance, the first block found is kept.
        for (int dx = -3; dx <= 3; dx++) for (int dy = -1; dy <= 1; dy++) for (int dz = -3; dz <= 3; dz++) {
            BlockPos at = c.m_7918_(dx, dy, dz);
            if (open(l, at) && !open(l, at.m_7495_()) && (best == null || at.m_123331_(c) < best.m_123331_(c))) best = at;
        }
        // If nothing is found, the original spot is returned even when it is inside a wall.
        return best == null ? spot : new Vec3(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
    }

    /** Air at the feet and the head. */
    private static boolean open(Level l, BlockPos at) {
        return l.m_8055_(at).m_60795_() && l.m_8055_(at.m_7494_()).m_60795_();
    }

    private static boolean glass(Level l, BlockPos at) {
        // Only the plain minecraft:glass id counts.
        return BuiltInRegistries.f_256975_.m_7981_(l.m_8055_(at).m_60734_()).toString().equals("minecraft:glass");
    }

    private static ServerPlayer player() {
        // This is the first player on the server's list; the rows drive that player.
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    /** The nearest living entity of taltanex:<name> within 128 blocks of the player. */
    private static Entity mob(String name) {
        ServerPlayer p = player();
        // The box is a cube grown 128 blocks on every side. Only living entities count, and the
        // nearest is chosen by squared distance.
        return p.m_9236_().m_6443_(Entity.class, p.m_20191_().m_82400_(128),
                        e -> e.m_6084_() && BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals("taltanex:" + name))
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(p)))
                .orElseThrow(() -> new AssertionError("no " + name + " near the player"));
    }

    private static String tp(double x, double y, double z, double yaw, double pitch) {
        // Locale.ROOT keeps '.' as the decimal separator, whatever the default locale.
        return String.format(Locale.ROOT, "tp %.3f %.3f %.3f %.1f %.1f", x, y, z, yaw, pitch);
    }

    /** The yaw that faces along (dx, dz): 0 = +z, 90 = -x. */
    private static double yawTo(double dx, double dz) {
        // For example, (1, 0), which points along +x, gives -90.
        return Math.toDegrees(Math.atan2(dz, dx)) - 90;
    }

    private static double d(String s) { return Double.parseDouble(s); }
}
