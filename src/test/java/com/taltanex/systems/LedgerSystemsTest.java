/*
 * Drives one game, started in a fresh run folder, through ordered steps. Each step checks that
 * console actions such as place, break, use, sleep and die show up in the first player's ledger,
 * the chunk marks, readiness, notes, lore filing and the seals the client receives. Before the
 * start, the setup writes an edited common config and the self-test marker. It also copies
 * standard error into LOG, so the first step can read the boot output. All steps share one game
 * and one player, so each step depends on what the earlier steps did to the world and the ledger.
 */
package com.taltanex.systems;

import com.taltanex.FreshRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.client.ClientState;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Progress;
import com.taltanex.entity.UsDamage;
import com.taltanex.item.SealData;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.LoreBooks;
import com.taltanex.lore.Welcome;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The ledger, chunk safety, progress and notes, lore filing, the welcome book, seals, the configs and the lore self-test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LedgerSystemsTest {
    /**
     * The game is started in this folder, and the edited config and the marker file are written
     * into it before the start.
     */
    static final Path RUN = Path.of("target", "LedgerSystemsTest-run");
    /**
     * LOG is never cleared, so it holds everything written to standard error since boot, including
     * the self-test lines.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static Main game;

    @BeforeAll
    static void start() throws Exception {
        // Runs before anything is written, so the folder starts empty for the files below.
        FreshRun.of("LedgerSystemsTest");
        Files.createDirectories(RUN.resolve("config"));
        // An edited common config before the start, and the self-test's marker file.
        Files.writeString(RUN.resolve("config/taltanex-common.toml"), "[lore]\nloreDensity = 2.0\n");
        // Files.createFile throws FileAlreadyExistsException if the file is already there, so this
        // only works in a fresh folder.
        Files.createFile(RUN.resolve("taltanex_lorecheck"));
        // The original stream is kept so that output still reaches the console.
        PrintStream err = System.err;
        // Every byte goes to both LOG and the original stream, and the true argument turns on
        // autoflush.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) { LOG.write(b); err.write(b); }
        }, true));
        // Console lines printed during boot are dropped; the self-test is checked through LOG
        // instead.
        game = Main.start(RUN, line -> {});
    }

    /**
     * Reads the first entry of the server's player list on each call, so these tests assume
     * exactly one player.
     */
    static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }
    /**
     * Calls player() again each time, so after a logout and login the current player's ledger is
     * read.
     */
    static PlayerLedger ledger() { return LedgerData.of(player()); }
    /**
     * Matches the text anywhere in a line, unlike Game.has, which only matches the start of a
     * line.
     */
    static boolean has(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }
    /**
     * Searches the note texts, the values of the notes map, not their keys.
     */
    static boolean noted(String text) { return ledger().notes.values().stream().anyMatch(n -> n.contains(text)); }

    @Test @Order(1)
    void configsAndSelfTestRunAtTheStart() throws Exception {
        // 2.0 comes from the edited file; 48 was not in the file, so it is the value filled in on
        // start.
        assertEquals(2.0, UsConfig.LORE_DENSITY.get());
        assertEquals(48, UsConfig.PROTECTED_RADIUS.get());
        String common = Files.readString(RUN.resolve("config/taltanex-common.toml"));
        // The common file is rewritten on start: the edited value stays and the missing entries
        // are added.
        assertTrue(common.contains("loreDensity = 2.0") && common.contains("sleepToHub = 0.5") && common.contains("[entities]"), common);
        assertTrue(Files.readString(RUN.resolve("config/taltanex-client.toml")).contains("disclosed = false"));
        String log = LOG.toString();
        // Both self-test lines must have gone to standard error during boot.
        assertTrue(log.contains("Lore self-test: OK") && log.contains("Welcome self-test: \""), log);
    }

    @Test @Order(2)
    void loginAndTicksTrackTheLedger() {
        PlayerLedger l = ledger();
        // The login at boot counts as one session, on day 0, and the spawn point is stored.
        assertEquals(1, l.sessions);
        assertEquals(0, l.firstDay);
        assertNotNull(l.dayOneSpawn);
        // A logout and login counts one more session.
        game.run("logout");
        game.run("login");
        assertEquals(2, ledger().sessions);
        long before = ledger().playTicks;
        game.run("tick 600");
        // 600 ticks are run but only 580 are required, which allows some slack.
        assertTrue(ledger().playTicks - before >= 580 && ledger().trailSize > 0);
        // The welcome book came 100 ticks after the login.
        assertTrue(ledger().welcomeGiven && Welcome.isWelcome(player().m_150109_().m_8020_(0)));
    }

    @Test @Order(3)
    void placingBreakingSleepingOpeningAndDyingAreRecorded() {
        // One placement counts once in both the total and the palette for that block id.
        game.run("place 2 64 0 minecraft:oak_planks");
        assertEquals(1, ledger().placed);
        assertEquals(1, ledger().palette.get("minecraft:oak_planks"));
        var level = player().m_284548_();
        // Only the placed position is marked; the block under it is not.
        assertTrue(ChunkSafety.isPlayerPlaced(level, new BlockPos(2, 64, 0)));
        assertFalse(ChunkSafety.isPlayerPlaced(level, new BlockPos(2, 63, 0)));
        // An unloaded chunk counts as placed.
        assertTrue(ChunkSafety.isPlayerPlaced(level, new BlockPos(5000, 64, 5000)));
        // A chunk with no placement is untouched, and the chunk holding 2 64 0 is touched.
        assertFalse(ChunkSafety.isTouched(level.m_46745_(new BlockPos(200, 64, 200))));
        assertTrue(ChunkSafety.isTouched(level.m_46745_(new BlockPos(2, 64, 0))));
        // The break comes before the check below, which still finds the chunk initialised.
        game.run("break 2 64 0");
        // The capability as attached to a chunk: loaded chunks are initialised, and the marks survive its NBT.
        var chunk = level.m_46745_(new BlockPos(2, 64, 0));
        // The chunk was loaded while playing, so it is initialised and not marked preexisting.
        assertTrue(ChunkSafety.of(chunk).initialised && !ChunkSafety.of(chunk).preexisting);
        var event = new AttachCapabilitiesEvent<>(LevelChunk.class, chunk);
        ChunkSafety.attach(event);
        // The attach call registers the capability under taltanex:safety; the test reads it back
        // by that key.
        @SuppressWarnings("unchecked") var cap = (ICapabilitySerializable<CompoundTag>) event.getCapabilities().get(new ResourceLocation("taltanex", "safety"));
        // A position with a negative y is marked, to check that it survives the NBT round trip.
        cap.getCapability(ChunkSafety.CAP, null).orElse(null).markPlaced(new BlockPos(9, -5, 9));
        var copy = new AttachCapabilitiesEvent<>(LevelChunk.class, chunk);
        ChunkSafety.attach(copy);
        // The only value is taken, so this relies on attach adding exactly one capability.
        var loaded = (ICapabilitySerializable<CompoundTag>) copy.getCapabilities().values().iterator().next();
        // The first capability's NBT is loaded into the second, fresh one.
        loaded.deserializeNBT(cap.serializeNBT());
        ChunkSafety read = loaded.getCapability(ChunkSafety.CAP, null).orElse(null);
        // The neighbour one block up is not marked, so marks are kept per position, not per
        // column.
        assertTrue(read.isPlaced(new BlockPos(9, -5, 9)) && !read.isPlaced(new BlockPos(9, -4, 9)));

        game.run("place 4 64 4 minecraft:chest");
        // Two uses of the same chest count as two opens, under that position's long key.
        game.run("useon 4 64 4");
        game.run("useon 4 64 4");
        assertEquals(2, ledger().containerOpens.get(new BlockPos(4, 64, 4).m_121878_()));
        // Sleeping records the bed position in the ledger.
        game.run("sleep -1 64 2");
        assertEquals(new BlockPos(-1, 64, 2), ledger().bed);

        List<String> out = game.run("die");
        // A death writes a structure file named by the player's UUID.
        assertTrue(has(out, "[file] world/generated/taltanex/structures/death/" + player().m_20148_() + ".nbt"), out.toString());
        assertEquals(1, ledger().deaths.size());
        assertTrue(noted("Subject died (generic). Recorded where, and what it was carrying."));
        // After the generic death readiness reads 3; step 5 gets 4 from a death by one of the
        // mod's own damage types.
        assertEquals(3f, ledger().readiness);
        // Respawning leaves a living player for the later steps.
        game.run("respawn");
    }

    @Test @Order(4)
    void readinessDawnNoveltyAndNotes() throws Exception {
        // Sets readiness to 79 before seeding, and the seeded notes below include the readiness
        // ones.
        game.run("/taltanex readiness 79");
        game.run("/taltanex ledger seed builder");
        PlayerLedger l = ledger();
        // Seeding the builder profile leaves five certain habits.
        assertEquals(5, l.certain.size());
        assertTrue(noted("Performance is nearly ready.") && noted("Lines learned.") && noted("Tonight, or the night after."));
        assertTrue(noted("Subject builds with spruce planks, cobblestone"));
        // Notes.write reaches the client and the notes file; a quiet note stays in the ledger.
        assertTrue(ClientState.liveLines.stream().anyMatch(s -> s.endsWith("Subject fights with a sword, close. CERTAIN.")));
        // The death note is quiet: it is in the ledger but never reached the client.
        assertFalse(ClientState.liveLines.stream().anyMatch(s -> s.contains("Subject died")));
        // Only the first file in the notes folder is read.
        try (Stream<Path> s = Files.list(RUN.resolve("taltanex/notes"))) {
            assertTrue(Files.readString(s.findFirst().orElseThrow()).contains("CERTAIN."));
        }
        // A block id never used before, after 200 placements: building is no longer certain.
        float r = l.readiness;
        // 200 placements are seeded; gold_block was never placed before.
        game.run("place 3 64 3 minecraft:gold_block");
        assertFalse(ledger().certain.contains(Progress.BUILDING));
        // Losing a certain habit costs exactly 6 readiness.
        assertEquals(r - 6, ledger().readiness);
        assertTrue(noted("Revision: building is no longer certain. Subject changed it. Relearning."));
        // Sheltering in the seeded house: after four enclosed samples (600 ticks apart) the refuge is its cell.
        l.refuge = null;
        l.bed = null;
        // 2400 ticks give the four samples at 600 apart.
        game.run("tick 2400");
        assertEquals(new BlockPos(4, 65, 4), ledger().refuge);
    }

    @Test @Order(5)
    void readinessRules() {
        ServerPlayer p = player();
        PlayerLedger l = ledger();
        // Gains are halved under mercy; losses are not.
        l.mercyUntil = p.m_284548_().m_46467_() + 1000;
        l.readiness = 10;
        // Under mercy +4 becomes +2 (10 to 12), while -4 counts in full (12 to 8).
        Progress.addReadiness(p, l, 4);
        assertEquals(12f, l.readiness);
        Progress.addReadiness(p, l, -4);
        assertEquals(8f, l.readiness);
        l.mercyUntil = 0;
        // Below 75 the warnings come back; at most ten catches a day raise readiness.
        l.readiness = 70;
        // Adding 0 at 70 is enough to re-arm the 80 warning.
        Progress.addReadiness(p, l, 0);
        assertFalse(l.warned80);
        // Twelve catches from 70 end at 90, which fits ten counted catches of 2 each: 70 + 10 × 2
        // = 90.
        for (int i = 0; i < 12; i++) Progress.onCatch(p, l, "caught " + i);
        assertEquals(90f, l.readiness);
        // Passing 80 and 90 sets those warnings; 95 was not reached.
        assertTrue(l.warned80 && l.warned90 && !l.warned95);
        // A death by one of the mod's own damage types counts more, and is noted differently.
        l.readiness = 0;
        Progress.onDeath(p, l, UsDamage.source(p, UsDamage.MEASURED, null));
        // From 0 the mod's own damage type adds 4.
        assertEquals(4f, l.readiness);
        assertTrue(noted("Subject stopped. Recorded how."));
        l.readiness = 90;
        // Novelty on a habit that is not certain changes nothing.
        Progress.novelty(p, l, "route");
        assertEquals(90f, l.readiness);
    }

    @Test @Order(6)
    void loreFilingAndTheWelcomeBookPages() {
        ServerPlayer p = player();
        var inv = p.m_150109_();
        // The first book was dropped at the death; the command hands out another.
        game.run("/taltanex lore welcome");
        int welcome = -1;
        // Only hotbar slots 0 to 8 are searched, and the last match wins.
        for (int i = 0; i < 9; i++) if (Welcome.isWelcome(inv.m_8020_(i))) welcome = i;
        assertTrue(welcome >= 0);
        // Time 14000 is at night, and 20 ticks are run before the book is read.
        game.run("time 14000");
        game.run("tick 20");
        // The book's slot is selected so that use reads it.
        inv.f_35977_ = welcome;
        game.run("use");
        // The night and the death have happened.
        assertTrue(Welcome.laterIn(inv.m_8020_(welcome)).containsAll(List.of("night", "death")));

        game.run("/taltanex lore random");
        int book = -1;
        for (int i = 0; i < 9; i++) if (LoreBooks.idOf(inv.m_8020_(i)) != null) book = i;
        inv.f_35977_ = book;
        List<String> out = game.run("use");
        // The first reading files the book, plays the note sound and starts a prompt copy.
        assertTrue(has(out, "[actionbar] Filed. (1 of ") && has(out, "[sound] taltanex:notes.write"), out.toString());
        assertTrue(has(out, "[chat] Someone has started a prompt copy in your name."), out.toString());
        // Using the same book again prints nothing, since it is already filed.
        assertTrue(game.run("use").isEmpty());

        // A lectern holding another document files it too; the copy is still held, so no new copy.
        game.run("place 6 64 6 minecraft:lectern");
        String first = LoreBooks.idOf(inv.m_8020_(book));
        // Any document other than the held one is used, so the count rises to 2.
        var doc = com.taltanex.lore.Lore.all().stream().filter(d -> !d.id().equals(first)).findFirst().orElseThrow();
        ((LecternBlockEntity) p.m_284548_().m_7702_(new BlockPos(6, 64, 6))).m_59536_(LoreBooks.book(doc));
        out = game.run("useon 6 64 6");
        // The lectern files the new document, but no prompt copy is started, because one is
        // already held.
        assertTrue(has(out, "[actionbar] Filed. (2 of ") && !has(out, "prompt copy"), out.toString());
        assertTrue(ledger().loreRead.contains(doc.id()));
    }

    @Test @Order(7)
    void sealsAreSyncedToTheClient() {
        var seals = SealData.get(ServerLifecycleHooks.getCurrentServer());
        long near = new BlockPos(3, 64, 3).m_121878_(), far = new BlockPos(300, 64, 0).m_121878_();
        // Three positions are sealed: near, far, and 5 64 5, which is cracked next.
        seals.sealed.add(near);
        seals.sealed.add(far);
        seals.sealed.add(new BlockPos(5, 64, 5).m_121878_());
        seals.crack(new BlockPos(5, 64, 5));
        seals.crack(new BlockPos(7, 64, 7)); // never sealed: nothing cracks
        // The tick lets the sync reach the client.
        game.run("tick 100");
        // Only the near seal reaches the client: the cracked one and the far one are left out.
        assertEquals(List.of(near), java.util.Arrays.stream(ClientState.sealed).boxed().toList());
        // The cracked list holds only 5 64 5, since cracking 7 64 7 did nothing.
        assertEquals(List.of(new BlockPos(5, 64, 5).m_121878_()), java.util.Arrays.stream(ClientState.cracked).boxed().toList());
    }
}
