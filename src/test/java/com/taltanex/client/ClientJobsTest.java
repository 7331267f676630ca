/*
 * Starts one game for the whole class in an emptied run folder and drives it two ways: console
 * lines (screen, frame, key, click, tick, use) and packets sent straight to the server player
 * through Net. It then checks printed lines and the ClientState fields. The start callback adds
 * every printed line to the shared list seen, so lines a packet handler prints outside a console
 * line can be checked after clearing it. All tests share this one game and player, so inventory,
 * screens and ClientState left by one test are there for the next.
 */
package com.taltanex.client;

import com.taltanex.FreshRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.taltanex.core.Net;
import com.taltanex.dread.client.DreadClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client jobs in one started game: screens, packet handlers, the title, renderers. */
class ClientJobsTest {
    /**
     * The same folder FreshRun.of("ClientJobsTest") builds (target/ClientJobsTest-run), so the
     * notes test can read the file the game wrote there.
     */
    static final Path RUN = Path.of("target", "ClientJobsTest-run");
    static Main game;
    /** Every printed line, also those a packet prints outside a console line. */
    static final List<String> seen = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Runs once, before any test, so every test shares the same game.
     */
    @BeforeAll
    static void start() throws Exception {
        // A fresh run folder: Continue saves disclosed=true in its config.
        game = Main.start(FreshRun.of("ClientJobsTest"), seen::add);
    }

    /**
     * Matches anywhere in a line, unlike Console.has, which only matches line starts.
     */
    static boolean has(List<String> out, String s) { return out.stream().anyMatch(l -> l.contains(s)); }

    /**
     * The first player in the server's list; the tests run with a single player.
     */
    static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    static String title() { return Minecraft.m_91087_().m_91268_().title(); }

    @Test
    void disclosureScreenReplacesTheTitleScreen() {
        List<String> out = game.run("screen title");
        assertTrue(has(out, "[screen] open DisclosureScreen \"Taltanex\""), out.toString());
        out = game.run("frame");
        assertTrue(has(out, "This mod is a horror mod.") && has(out, "Continue") && has(out, "Show the full list"), out.toString());
        // Esc does not close it.
        out = game.run("key escape");
        assertFalse(has(out, "[screen] close DisclosureScreen"), out.toString());
        // The list toggle changes the button label, so the next frame must show "Hide the list".
        game.run("click Show the full list");
        assertTrue(has(game.run("frame"), "Hide the list"));
        out = game.run("click Continue");
        assertTrue(has(out, "[screen] open TitleScreen"), out.toString());
        // A second "screen title" now opens the TitleScreen directly, because Continue stored
        // disclosed=true.
        assertTrue(has(game.run("screen title"), "[screen] open TitleScreen"));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void fieldNotesOpenPagedWriteTheFileAndTypeLiveLines() throws Exception {
        // The hand slot is emptied so the given notes land in it.
        player().m_150109_().f_35974_.set(player().m_150109_().f_35977_, net.minecraft.world.item.ItemStack.f_41583_);
        game.run("give taltanex:field_notes");
        List<String> out = game.run("use");
        assertTrue(has(out, "[screen] open NotesScreen \"Field Notes\""), out.toString());
        // Opening the notes also writes them to a file under the run folder, named after the world
        // and player.
        assertTrue(has(out, "[file] taltanex/notes/world-Player.txt"), out.toString());
        assertTrue(has(game.run("frame"), "1 / 1"));
        // Seeding the ledger adds notes while the book is open, and each addition plays the write
        // sound.
        out = game.run("/taltanex ledger seed builder");
        assertTrue(has(out, "[sound] taltanex:notes.write"), out.toString());
        game.run("tick 80");
        out = game.run("frame");
        // The six notes arrive in one tick; the earlier ones join the page too.
        assertTrue(has(out, "seeded (builder).") && has(out, "builds with spruce planks,"), out.toString());
        // The same text reaches the file on disk, read through RUN.
        assertTrue(Files.readString(RUN.resolve("taltanex/notes/world-Player.txt")).contains("seeded (builder)."));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void notesBookIsPagedAndOpensOnTheLastPage() {
        List<String> lines = new java.util.ArrayList<>();
        // A blank row follows each note: 40 notes, the first on two rows, fill 81 rows; the last, a blank,
        // makes no page of its own, so 5 pages of 16.
        for (int i = 1; i <= 40; i++) lines.add(i == 1 ? "a first line that wraps onto a second row" : "line " + i);
        Net.book(player(), 0, lines);
        List<String> first = game.run("frame");
        // The book opens on its last page: 5 of 5 for the 81 rows.
        assertTrue(has(first, "5 / 5"), first.toString());
        // Home jumps to page 1 and plays the page-turn sound, because the page changed.
        List<String> out = game.run("key home");
        assertTrue(has(out, "[sound] minecraft:item.book.page_turn"), out.toString());
        assertTrue(has(game.run("frame"), "1 / 5"));
        // Past the first page the clamp holds: no turn, no sound.
        assertFalse(has(game.run("key page_up"), "page_turn"));
        game.run("key page_down");
        // From page 1 a single page_down press must reach 5 / 5, as this assertion expects.
        assertTrue(has(game.run("frame"), "5 / 5"));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void metaPacketSetsTitlePauseLabelAndObservations() {
        Net.metaState(player(), true, 3);
        // One tick runs before the title is read, so the packet's effect is in place by then.
        game.run("tick 1");
        assertEquals("Minecraft* 1.20.1 - Singleplayer (2 players)", title());
        game.run("screen pause");
        assertTrue(has(game.run("frame"), "(2 players)"));
        game.run("screen death");
        assertTrue(has(game.run("frame"), "Observations: 3"));
        Minecraft.m_91087_().m_91152_(null);
        // A forced title wins over the suffix; off again, the plain title returns.
        DreadClient.setTitleOverride("test", () -> "Forced");
        assertEquals("Forced", title());
        DreadClient.setTitleOverride("test", null);
        Net.metaState(player(), false, 3);
        game.run("tick 1");
        assertEquals("Minecraft* 1.20.1 - Singleplayer", title());
    }

    @Test
    void clientTickTimesOutTheDarkAndCountsDownSoot() {
        // The assertions pair each sent value with a phase: 0 gives phase 1, which is gone 400
        // ticks later; 2 gives phase 2, which lasts past 20 ticks but not 25.
        Net.dark(player(), 0, 2);
        game.run("tick 1");
        assertEquals(1, ClientState.darkPhase);
        game.run("tick 400");
        assertEquals(0, ClientState.darkPhase);
        Net.dark(player(), 2, 0);
        game.run("tick 20");
        assertEquals(2, ClientState.darkPhase);
        game.run("tick 5");
        assertEquals(0, ClientState.darkPhase);
        // Any other phase changes nothing.
        Net.dark(player(), 5, 0);
        game.run("tick 1");
        assertEquals(0, ClientState.darkPhase);
        // After 10 ticks the soot count must have fallen from 60 to somewhere between 40 and 60,
        // while its maximum stays 60.
        Net.soot(player(), 60);
        game.run("tick 10");
        assertTrue(ClientState.soot < 60 && ClientState.soot > 40 && ClientState.sootMax == 60, ClientState.soot + "/" + ClientState.sootMax);
    }

    @Test
    void scareAndHotbarPacketsStartTheirOverlays() {
        seen.clear();
        // No tick is run, so the caught sound must be printed while the packet is handled;
        // clearing seen first keeps older lines out.
        Net.scare(player());
        assertTrue(has(seen, "[sound] taltanex:set.caught"), seen.toString());
        Net.hotbar(player(), List.of(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42000_)), 30);
        game.run("tick 10");
        assertEquals(1, ClientState.hotbar.size());
        // Ten of the 30 ticks have run, so the remaining count must be strictly between 0 and 30.
        assertTrue(ClientState.hotbarTicks > 0 && ClientState.hotbarTicks < 30, "" + ClientState.hotbarTicks);
    }

    @Test
    void facePacketStartsTheJumpscareWithItsSounds() {
        seen.clear();
        Net.jumpscare(player(), "critic", -1, 20, false);
        assertTrue(has(seen, "[sound] taltanex:jumpscare.hit"), seen.toString());
        // Either the critic's own sound or the set's caught sound is accepted.
        assertTrue(has(seen, "[sound] taltanex:critic.jumpscare") || has(seen, "[sound] taltanex:set.caught"), seen.toString());
        // 25 ticks run afterwards, more than the 20 passed in.
        game.run("tick 25");
    }

    @Test
    void loginSendsTheViewDistance() {
        game.run("logout");
        game.run("login");
        // The stored value for the player's UUID must be the client's view distance, clamped to
        // 2–32.
        assertEquals(Math.max(2, Math.min(32, Minecraft.m_91087_().f_91066_.m_231984_().m_231551_())),
                Net.VIEW_DISTANCE.get(player().m_20148_()));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void wayHomePacketIsStoredOnTheClient() {
        BlockPos home = new BlockPos(3, 64, -14);
        Net.wayHome(player(), home, true);
        game.run("tick 1");
        assertEquals(home, ClientState.wayHome);
        assertTrue(ClientState.wayHomeActive);
    }

    @Test
    void everyModEntityTypeHasItsOwnRenderer() {
        game.run("frame");
        var dispatcher = Minecraft.m_91087_().m_91290_();
        int n = 0;
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            if (!BuiltInRegistries.f_256780_.m_7981_(type).m_135827_().equals("taltanex")) continue;
            // Types whose factory returns null for the client level are skipped and not counted
            // toward the 83.
            Entity e = type.m_20615_(Minecraft.m_91087_().f_91073_);
            if (e == null) continue;
            n++;
            // An anonymous renderer class fails, so each type needs a named renderer class of its
            // own.
            assertFalse(dispatcher.m_114382_(e).getClass().isAnonymousClass(), type.toString());
        }
        assertEquals(83, n);
    }

    @Test
    void everyModMobDrawsItsModelInAFrame() {
        // GeckoLib throws at the first frame that draws a mob whose geo or animation file is missing.
        for (EntityType<?> type : BuiltInRegistries.f_256780_) {
            String id = BuiltInRegistries.f_256780_.m_7981_(type).toString();
            if (!id.startsWith("taltanex:")) continue;
            game.run("summon " + id);
            List<String> out = game.run("frame");
            assertFalse(has(out, "[error]"), id + ": " + out);
            // Summoned mobs of this type are removed, so later frames draw only the next type's
            // mob and nothing piles up.
            for (Entity e : player().m_284548_().allEntities()) if (e.m_6095_() == type) e.m_146870_();
        }
    }
}
