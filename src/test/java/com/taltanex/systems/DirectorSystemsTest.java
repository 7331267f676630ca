/*
 * Tests the director systems on one shared game session, seeded with the builder's house once
 * before any test. The tests run in @Order and build on one another: the act set in the first
 * test, the lowered act and cleared sting lull in the second, and edits and notes in the ledger
 * and restoration log. Most checks read printed lines or the player's ledger notes; tickUntil
 * advances time in fixed steps until a wanted line appears. The last test shows the eviction
 * holding the house door until it is resolved, and that resolving twice changes nothing more.
 */
package com.taltanex.systems;

import com.taltanex.FreshRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.core.UsConfig;
import com.taltanex.director.Director;
import com.taltanex.director.Drift;
import com.taltanex.director.Eviction;
import com.taltanex.director.RestorationLog;
import com.taltanex.director.SetDressing;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Director's heartbeat and beats, Drift, Eviction, SetDressing and the restoration log, on a seeded house. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DirectorSystemsTest {
    /**
     * The one session every test shares, started before any test runs.
     */
    static Main game;

    @BeforeAll
    static void start() throws Exception {
        game = Main.start(FreshRun.of("DirectorSystemsTest"), line -> {});
        // A house around 0 64 0: bed head at -1 64 0, door at 0 64 -3, chest at 2 64 -2 (opened 12 times).
        game.run("/taltanex ledger seed builder");
    }

    /**
     * The first player on the server's list; the tests assume there is only one.
     */
    static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }
    static PlayerLedger ledger() { return LedgerData.of(player()); }
    /**
     * Any note containing the text counts, wherever it falls in the note.
     */
    static boolean noted(String text) { return ledger().notes.values().stream().anyMatch(n -> n.contains(text)); }
    /**
     * Matches anywhere in a line, not only at its start.
     */
    static boolean has(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    /** Runs ticks in steps until a line with the text is printed (or the limit passes). */
    static boolean tickUntil(String text, int steps, int step) {
        // Stops at the first step that prints the text; at most steps times step ticks pass, for
        // example 300 times 100 is 30,000.
        for (int i = 0; i < steps; i++) if (has(game.run("tick " + step), text)) return true;
        return false;
    }

    @Test @Order(1)
    void wickIsScheduledAlongAnUndergroundTorchLine() {
        // Underground (a block far overhead), a torch line east of the house wall, act 1.
        game.run("place 0 75 0 minecraft:stone");
        // Torches at x 6, 12, 18 and 24 form the line east of the house.
        for (int x = 6; x <= 24; x += 6) game.run("place " + x + " 64 0 minecraft:torch");
        game.run("/taltanex act 1");
        UsConfig.WICK.set(false);
        // With the wick off in the config, 20 steps of 100 ticks, 2,000 ticks in all, bring no
        // wick.
        assertFalse(tickUntil("[spawn] taltanex:wick", 20, 100));
        UsConfig.WICK.set(true);
        assertTrue(tickUntil("[spawn] taltanex:wick", 300, 100));
        // The overhead block is removed so later tests are not underground.
        game.run("place 0 75 0 minecraft:air");
    }

    @Test @Order(2)
    void beatsLeaveAPageAndStingsKeepTheirBudget() {
        // Waits up to 400 steps of 200 ticks, 80,000 ticks in all, for the beat's note.
        for (int i = 0; i < 400 && !noted("where subject keeps its things."); i++) game.run("tick 200");
        assertTrue(noted("where subject keeps its things."));
        Container chest = (Container) player().m_284548_().m_7702_(new BlockPos(2, 64, -2));
        boolean paper = false;
        // Any item in the seeded chest counts as the page the beat left.
        for (int i = 0; i < chest.m_6643_(); i++) paper |= !chest.m_8020_(i).m_41619_();
        assertTrue(paper);

        ServerPlayer p = player();
        Director.State s = Director.state(p);
        // The lull and the sting history are cleared so this sting is not refused by earlier ones.
        s.lullUntil = 0;
        s.stings.clear();
        float t = s.tension;
        assertTrue(Director.sting(p));
        // A sting adds 0.35 tension, capped at 1, so 0.8 becomes 1.0.
        assertEquals(Math.min(1f, t + 0.35f), s.tension, 1e-4);
        // The lull after a sting refuses the next one.
        assertFalse(Director.stingFree(p));
        assertFalse(Director.sting(p));
        // The act is lowered so the scheduled beats and visitors stop taking over later tests.
        game.run("/taltanex act -1");
    }

    @Test @Order(3)
    void driftAndEveryDressingKindAreLoggedAndRestored() {
        ServerPlayer p = player();
        PlayerLedger l = ledger();
        // The log is per server and shared with the dressing edits below.
        RestorationLog log = RestorationLog.get(p.f_8924_);
        int before = log.edits.size();
        assertTrue(Drift.drift(p, l));
        assertTrue(log.edits.size() > before);
        // At dawn an unnoticed edit older than 72,000 ticks is put back; a noticed one stays.
        RestorationLog.Edit drift = log.edits.get(log.edits.size() - 1);
        // Aged 80,000 ticks, past the 72,000-tick limit.
        drift.time -= 80_000;
        drift.noticed = true;
        // Kept, because it is marked noticed.
        Drift.housekeeping(p.m_284548_());
        assertTrue(log.edits.contains(drift));
        drift.noticed = false;
        Drift.housekeeping(p.m_284548_());
        assertFalse(log.edits.contains(drift));
        // Reverting wrote the saved block state back into the world.
        assertEquals(drift.before, p.m_284548_().m_8055_(drift.pos));
        String[] notes = {"Set out seats for an audience.", "Hung a door where there is no wall.", "Made up the subject's bed outside.",
            "Dug the subject a grave.", "Put up a light where the subject would see it from far off.", "Left the subject some lines.",
            "Lit the way home.", "Taped a mark.", "Left the subject something to read."};
        // Kinds 0 to 8 each dress the house and leave their own note, in the order of the notes
        // array.
        for (int kind = 0; kind < 9; kind++) {
            assertTrue(SetDressing.dress(p, l, kind), "kind " + kind);
            assertTrue(noted(notes[kind]), notes[kind]);
        }
        int logged = log.edits.size();
        List<String> out = game.run("/taltanex restore");
        // The restore command reports every logged change and empties the log.
        assertTrue(has(out, "[chat] Restored " + logged + " changes."), out + " " + logged);
        assertTrue(log.edits.isEmpty());
        // Off by config, nothing is dressed.
        UsConfig.SET_DRESSING.set(false);
        assertFalse(SetDressing.dress(p, l, 0));
        UsConfig.SET_DRESSING.set(true);
    }

    @Test @Order(4)
    void evictionHoldsTheDoorsUntilResolved() {
        // Readiness 100, away from the bed, at night: the conditions that let the eviction start.
        game.run("/taltanex readiness 100");
        game.run("tp 40 64 0");
        game.run("time 14000");
        assertTrue(tickUntil("[spawn] taltanex:taltanex", 5, 20));
        assertTrue(ledger().evicted && noted("Role recast. Subject may watch."));
        game.run("tp 0 64 0");
        BlockPos door = new BlockPos(0, 64, -3);
        // The held door only scrapes and stays shut.
        assertTrue(has(game.run("useon 0 64 -3"), "[sound] taltanex:eviction.scrape"));
        assertFalse(player().m_284548_().m_8055_(door).m_61143_(DoorBlock.f_52727_));

        Eviction.resolve(player());
        assertFalse(ledger().evicted);
        // Resolving brings readiness down to 50 and ends the eviction.
        assertEquals(50f, ledger().readiness);
        assertTrue(noted("Subject resumed the role. NOTED."));
        assertFalse(has(game.run("useon 0 64 -3"), "eviction.scrape"));
        // A second resolve, with nothing held, changes nothing.
        ledger().readiness = 60f;
        Eviction.resolve(player());
        // With no eviction held, resolve leaves readiness at 60.
        assertEquals(60f, ledger().readiness);
    }
}
