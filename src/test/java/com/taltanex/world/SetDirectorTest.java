/*
 * Drives one shared game world through a fixed order of set scenarios and checks the output lines
 * each step returns. The single Game is built once before all tests, so each test starts from the
 * state the earlier ones left. The ambience test plays out in the set the arrival test entered,
 * and the last test leaves the sets for the overworld. Checks combine the printed lines
 * (dimension, actionbar, sound, spawn), the ledger's notes, and direct reads of blocks and the
 * player's position.
 */
package com.taltanex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.Sets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sets: every layout, the arrival, the locked rules, the resets, ambience and residents, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetDirectorTest {
    static Game g;

    /**
     * Built once for the whole class, so the world and player carry over between tests; this is
     * why the method order is fixed.
     */
    @BeforeAll
    static void start() { g = new Game("SetDirectorTest", null); }

    /**
     * Fails with the whole output as the message, so a missing line shows what was printed
     * instead.
     */
    private static void assertHas(List<String> out, String start) {
        assertTrue(Game.has(out, start), out.toString());
    }

    @Test @Order(1)
    void everySetLayoutGivesAFloorAtTheStart() {
        // Failures are collected instead of asserted one at a time, so a single run reports every
        // set whose arrival is wrong, each as id, position and the block below.
        List<String> bad = new ArrayList<>();
        for (String id : Sets.ids()) {
            List<String> out = g.run("/taltanex set " + id, "tick 45");
            ServerPlayer p = g.player();
            BlockState under = p.m_284548_().m_8055_(p.m_20183_().m_7495_());
            // A set is bad if either arrival line is missing, the block below the player is air,
            // or Transfer.standable rejects the spot.
            if (!Game.has(out, "[dim] taltanex:set_" + id) || !Game.has(out, "[actionbar] Set ")
                    || under.m_60795_() || !Transfer.standable(p.m_284548_(), p.m_20183_())) {
                bad.add(id + " " + p.m_20183_() + " on " + under);
            }
        }
        assertEquals(List.of(), bad);
    }

    @Test @Order(2)
    void arrivalAndLockedRules() {
        List<String> out = g.run("/taltanex set office", "tick 60");
        assertHas(out, "[actionbar] Set 3  —  The Office");
        // Its own faint tint (sets.json) over the screen.
        assertHas(g.run("frame"), "[fill] screen #0cb2e5cc");
        assertTrue(g.noted("The Office. "), g.ledger().notes.values().toString());
        ServerPlayer p = g.player();
        ServerLevel level = p.m_284548_();
        BlockPos at = p.m_20183_();
        BlockPos floor = at.m_7495_();
        BlockState before = level.m_8055_(floor);
        BlockPos air = at.m_7918_(0, 1, 0);
        // Water one block along +x, and farmland one block along -x and one down, give the fill
        // and trample attempts something to change.
        BlockPos water = at.m_7918_(1, 0, 0), farm = at.m_7918_(-1, -1, 0);
        level.m_7731_(water, Blocks.f_49990_.m_49966_(), 3);
        level.m_7731_(farm, Blocks.f_50093_.m_49966_(), 3);
        // Every attempt must be refused. The pearl line aims six blocks along x at height 65, so
        // from x 10 it targets 16, and the player must still be on the same block afterwards.
        g.run(line("break", floor), line("place", air) + " minecraft:stone", line("fill", water),
                line("trample", farm), "pearl " + (at.m_123341_() + 6) + " 65 " + at.m_123343_(), "chorus");
        assertEquals(before, level.m_8055_(floor));
        assertTrue(level.m_8055_(air).m_60795_());
        assertTrue(level.m_8055_(water).m_60713_(Blocks.f_49990_));
        assertTrue(level.m_8055_(farm).m_60713_(Blocks.f_50093_));
        assertEquals(at, p.m_20183_());
    }

    @Test @Order(3)
    void ambienceAndResidents() {
        // The ambient sound lands 8-23 blocks behind, often beyond hearing, so it is taken as played.
        List<String> played = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayLevelSoundEvent.AtPosition.class,
                e -> played.add(String.valueOf(e.getSound().m_203334_().m_11660_())));
        // No set is entered here: the 1600 ticks run in whichever set the previous test left the
        // player in.
        List<String> out = g.run("tick 1600");
        assertTrue(played.stream().anyMatch(s -> s.matches("taltanex:set\\.(far_door|far_steps|whisper|knock|breath|drop)")),
                played.toString());
        assertHas(out, "[spawn] taltanex:");
    }

    @Test @Order(4)
    void paintedDoorFallAndCatchSendBack() {
        assertHas(g.run("/taltanex set maze", "tick 60"), "[dim] taltanex:set_maze");
        ServerPlayer p = g.player();
        BlockPos start = p.m_20183_();
        BlockPos door = backDoorNear(p.m_284548_(), start, 40);
        assertNotNull(door, "no painted door near the maze start");
        // The +0.5 on x and z puts the player at the centre of the door block before it is used.
        g.run("tp " + (door.m_123341_() + 0.5) + " " + door.m_123342_() + " " + (door.m_123343_() + 0.5));
        List<String> out = g.run(line("useon", door));
        assertHas(out, "[sound] taltanex:set.painted_door");
        assertTrue(g.noted("Subject opened a painted door. Back to the top of the scene."));
        g.run("tick 60");
        assertEquals(start, g.player().m_20183_());
        // Below the layout's fall limit.
        g.run("tp " + (start.m_123341_() + 0.5) + " -20 " + (start.m_123343_() + 0.5), "tick 20");
        assertTrue(g.noted("Subject fell out of the scene. Back to the top."));
        g.run("tick 60");
        // Called directly because nothing in the world catches the player here; it is the third
        // reset in a row.
        SetDirector.sendBack(g.player(), SetDirector.Reason.CAUGHT);
        assertTrue(g.noted("Subject was caught in the scene. Back to the top."));
        // The third reset: the painted door's "Again." shows only for painted-door resets.
        out = g.run("tick 60");
        assertEquals(start, g.player().m_20183_());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[actionbar] Again.")), out.toString());
    }

    @Test @Order(5)
    void paintedDoorOutsideASetStillSounds() {
        // Outside a set nobody is sent back, but the painted door still sounds.
        g.run("dim minecraft:overworld", "tick 20");
        // Two blocks along +x from the player, with a BACK target like the maze's doors, so the
        // same use line can be replayed outside a set.
        BlockPos door = g.player().m_20183_().m_7918_(2, 0, 0);
        StageDoorBlock.placeDoor(g.player().m_284548_(), door, Direction.WEST, StageTarget.BACK, ModBlocks.STAGE_DOOR.get());
        assertHas(g.run(line("useon", door)), "[sound] taltanex:set.painted_door");
    }

    /**
     * Formats a verb and a block position as a command line, e.g. "useon" at 3, 64, -2 gives
     * "useon 3 64 -2".
     */
    private static String line(String verb, BlockPos p) {
        return verb + " " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    /**
     * Scans every position within r horizontally and 4 vertically of c, 81 by 9 by 81 positions
     * for r = 40. It returns a copy of the first lower door half with a BACK target, since the
     * scan reuses one position object, or null if none is found.
     */
    private static BlockPos backDoorNear(ServerLevel level, BlockPos c, int r) {
        for (BlockPos q : BlockPos.m_121940_(c.m_7918_(-r, -4, -r), c.m_7918_(r, 4, r))) {
            BlockState s = level.m_8055_(q);
            if (s.m_60713_(ModBlocks.STAGE_DOOR.get()) && s.m_61143_(StageDoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && s.m_61143_(StageDoorBlock.TARGET) == StageTarget.BACK) return q.m_7949_();
        }
        return null;
    }
}
