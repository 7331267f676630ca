/*
 * Runs the /taltanex commands in one overworld, in @Order sequence, and each step builds on the
 * state the earlier ones left. The act is forced and then set back to natural, readiness is left
 * at 30, and the builder seed lays down the house, bed and refuge that the later events use. Each
 * event test first sets the time of day it needs. Events that only fire by chance are retried with
 * Console.until, capped at a few tries.
 */
package com.taltanex.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** act, readiness, notes, ledger seed, restore and every /taltanex event in the overworld, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LedgerEventCommandsTest {
    /**
     * Shared by every test, so the world carries over from one test to the next.
     */
    static Console c;

    @BeforeAll
    static void start() { c = new Console("LedgerEventCommandsTest"); }

    /**
     * Passes when any output line starts with the given text; on failure it prints the whole
     * output.
     */
    private static void assertHas(List<String> out, String start) {
        assertTrue(Console.has(out, start), out.toString());
    }

    @Test @Order(1)
    void notesBeforeSeeding() {
        // Before any seed, every ledger field reads empty or zero.
        assertHas(c.run("/taltanex notes"), "[chat] Act 0, Readiness 0%, days 0, certain [], stakes 0, refuge null, bed null");
    }

    @Test @Order(2)
    void actForcesTheAct() {
        assertHas(c.run("/taltanex act 3"), "[chat] Act forced to 3 (-1 = natural).");
        assertHas(c.run("/taltanex notes"), "[chat] Act 3,");
        // Sets the act back to natural (-1), so later tests are not held at act 3.
        c.run("/taltanex act -1");
    }

    @Test @Order(3)
    void readinessSetsTheValue() {
        assertHas(c.run("/taltanex readiness 100", "/taltanex notes"), "[chat] Act 0, Readiness 100%");
        // Leaves readiness at 30 for the later tests.
        c.run("/taltanex readiness 30");
    }

    @Test @Order(4)
    void ledgerSeedBuildsTheHouseAndRefuge() {
        assertHas(c.run("/taltanex ledger seed builder"), "[chat] Ledger seeded.");
        // The builder seed puts both the refuge and the bed at [-1, 64, 0].
        assertTrue(c.run("/taltanex notes").get(0).contains("refuge [-1, 64, 0], bed [-1, 64, 0]"));
        // The stored head's facing leads to its foot (as drift turns the bed), and the wall torch backs onto the wall.
        ServerLevel level = c.player().m_284548_();
        BlockPos head = LedgerData.of(c.player()).bed, torch = new BlockPos(-2, 66, -2);
        BlockPos foot = head.m_121945_(level.m_8055_(head).m_61143_(BedBlock.f_54117_).m_122424_());
        assertEquals(BedPart.FOOT, level.m_8055_(foot).m_61143_(BedBlock.f_49440_));
        // The block behind the torch, against its facing, must not be air.
        assertFalse(level.m_8055_(torch.m_121945_(level.m_8055_(torch).m_61143_(WallTorchBlock.f_58119_).m_122424_())).m_60795_());
    }

    @Test @Order(5)
    void seedKindsShapeTheHabits() {
        PlayerLedger l = LedgerData.of(c.player());
        c.run("/taltanex ledger seed miner", "/taltanex ledger seed caver");
        // Newest first (caver, miner, builder): only the miner spaces torches 6 apart, only the caver digs 2 wide.
        assertEquals(List.of(8, 6, 8), List.of(l.torchSpacing.get(0), l.torchSpacing.get(8), l.torchSpacing.get(16)));
        assertEquals(List.of(2, 1, 1), List.of(l.tunnelWidth.get(0), l.tunnelWidth.get(8), l.tunnelWidth.get(16)));
    }

    @Test @Order(6)
    void driftEditsAndRestoreRevertsIt() {
        assertHas(c.run("/taltanex event drift"), "[chat] Done.");
        String restored = c.run("/taltanex restore").get(0);
        // At least one change must be restored; the pattern rejects 0 and leading zeros.
        assertTrue(restored.matches("\\[chat] Restored [1-9][0-9]* changes\\."), restored);
    }

    @Test @Order(7)
    void dawnAndDressing() {
        assertHas(c.run("/taltanex event dawn"), "[chat] Done.");
        // One tick passes between dawn and dressing.
        assertHas(c.run("tick 1", "/taltanex event dressing"), "[chat] Done.");
    }

    @Test @Order(8)
    void standInPosesNearTheBed() {
        assertHas(c.until("/taltanex event stand_in", "[spawn] taltanex:stand_in", 10), "[spawn] taltanex:stand_in");
    }

    @Test @Order(9)
    void surveyorSightedByDay() {
        // Time 2000 is daytime; the surveyor gets 8 tries.
        c.run("time 2000");
        assertHas(c.until("/taltanex event surveyor", "[spawn] taltanex:surveyor", 8), "[spawn] taltanex:surveyor");
    }

    @Test @Order(10)
    void taltanexAtAWindowAtNight() {
        // Time 14000 is night.
        c.run("time 14000");
        assertHas(c.until("/taltanex event taltanex", "[spawn] taltanex:taltanex", 5), "[spawn] taltanex:taltanex");
    }

    @Test @Order(11)
    void knockAtTheHouseDoor() {
        // A chest is placed at 0 64 1, then the clock is set to 18000 before knocking.
        c.run("place 0 64 1 minecraft:chest", "time 18000");
        assertHas(c.until("/taltanex event knock", "[sound] taltanex:visitor.knock_", 8), "[sound] taltanex:visitor.knock_");
    }

    @Test @Order(12)
    void yesterdayWalksTheSeededTrail() {
        c.run("time 21100");
        assertHas(c.run("/taltanex event yesterday"), "[spawn] taltanex:yesterday");
    }

    @Test @Order(13)
    void replayOnAnyTickLeavesTheTickCount() {
        // The door sound is recorded for the birds to play back; tick 7 is no multiple of 200.
        c.run("useon 0 64 -3", "tp 20 64 0", "tick 7");
        // The player's tick count is taken before the replay, so the test can check that the
        // replay leaves it unchanged.
        int ticks = c.player().f_19797_;
        List<String> out = c.run("/taltanex event replay");
        assertTrue(Console.has(out, "[spawn] taltanex:recorder") && Console.has(out, "[chat] Done."), out.toString());
        assertEquals(ticks, c.player().f_19797_);
    }

    @Test @Order(14)
    void travelerSetsOutAtNight() {
        // The stand-in loads chunks within 3 of the player only; the Traveler starts 64 to 80 blocks out.
        c.run("tp 72 64 0", "tick 1", "tp -72 64 0", "tick 1", "tp 0 64 72", "tick 1", "tp 0 64 -72", "tick 1",
                "tp 0.5 64 0.5", "time 14000");
        // Five tries, after the chunk loading above.
        assertHas(c.until("/taltanex event traveler", "[spawn] taltanex:traveler", 5), "[spawn] taltanex:traveler");
    }

    @Test @Order(15)
    void badArguments() {
        // Trapper and an unknown name both fall back to the same "conditions not met" reply.
        assertHas(c.run("/taltanex event trapper"), "[chat] Nothing happened (conditions not met).");
        assertHas(c.run("/taltanex event nosuch"), "[chat] Nothing happened (conditions not met).");
        // The act argument is capped at 4.
        assertHas(c.run("/taltanex act 7"), "[chat] Integer must not be more than 4, found 7");
        assertHas(c.run("/taltanex ledger seed"), "[chat] Unknown or incomplete command");
    }
}
