/*
 * Drives one shared game session through the mod's items and blocks as a player would use them,
 * asserting on the lines the game prints (sounds, draws, screens, spawns, dimension changes) and
 * on world and saved-data state. The session is started once in start() and every test runs
 * against it, so @Order fixes the sequence and later tests inherit the inventory, ledger, blocks
 * and position earlier ones leave behind; the stage door test is order 10 and the creative tab
 * test 11, even though the tab test comes first in the source. The helpers send command lines
 * (run), find the first connected player and its level, and put a given item in hand (hold),
 * closing any open screen first so key presses reach the world.
 */
package com.taltanex.items;

import com.taltanex.FreshRun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.block.FlickerLampBlock;
import com.taltanex.block.GhostLightBlock;
import com.taltanex.block.GhostLightBlockEntity;
import com.taltanex.block.StageDoorBlock;
import com.taltanex.block.StillLanternBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModItems;
import com.taltanex.core.ModTab;
import com.taltanex.director.RestorationLog;
import com.taltanex.item.LedgerPageItem;
import com.taltanex.item.SealData;
import com.taltanex.lore.LoreBooks;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The mod's items and blocks, each through the player action that uses it, in one overworld (the trips last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemsBlocksTest {
    /**
     * The one session every test shares, set before any test runs.
     */
    static Main game;

    @BeforeAll
    static void start() throws IOException {
        // FreshRun.of gives this class its own run by name; the line callback ignores everything,
        // since each test reads printed lines from what run returns.
        game = Main.start(FreshRun.of("ItemsBlocksTest"), line -> {});
    }

    /**
     * Sends each line in turn and joins everything printed into one list, so a test can assert on
     * the whole sequence; no lines gives an empty list.
     */
    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    private static ServerPlayer player() {
        // The tests assume a single player, so the first entry of the server's player list is
        // taken; get(0) throws if none has joined.
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
    }

    private static ServerLevel level() { return player().m_284548_(); }

    /**
     * Reads from the player's current level, which changes once the stage door test moves the
     * player to another dimension.
     */
    private static BlockState at(int x, int y, int z) { return level().m_8055_(new BlockPos(x, y, z)); }

    /** Gives the item into the first empty hotbar slot and selects it with its number key. */
    private static void hold(String id, int n) {
        // Closed first so the give and key commands below act in the world and not in a leftover
        // screen.
        close();
        // The scan stops at the first empty slot in the whole inventory, so with all nine hotbar
        // slots taken it lands on 9 or later; the hotbar is then cleared and slot 0 used, on the
        // assumption that give fills the first empty slot.
        int slot = 0;
        while (!player().m_150109_().m_8020_(slot).m_41619_()) slot++;
        // A full hotbar is emptied first (the items given before are done with).
        if (slot > 8) { clearHotbar(); slot = 0; }
        // Number keys count from 1, so slot 0 is key 1 and slot 8 is key 9.
        run("give " + id + " " + n, "key " + (slot + 1));
        // Fails early if give put the item somewhere else or the key selected a different slot, by
        // comparing the held item's registry id with the id asked for.
        assertEquals(id, net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(player().m_21205_().m_41720_()).toString());
    }

    private static void clearHotbar() {
        // Only the nine hotbar slots are emptied; the rest of the inventory is left as it is.
        for (int i = 0; i < 9; i++) player().m_150109_().m_6836_(i, ItemStack.f_41583_);
    }

    /** Escape closes the open screen (with none open it would open the pause menu). */
    private static void close() {
        // Escape is sent only when the client has a screen open.
        if (net.minecraft.client.Minecraft.m_91087_().f_91080_ != null) run("key escape");
    }

    /**
     * Passes when any printed line starts with the prefix; on failure the whole output becomes the
     * message.
     */
    private static void assertHas(List<String> out, String start) {
        assertTrue(out.stream().anyMatch(l -> l.startsWith(start)), out.toString());
    }

    @Test @Order(1)
    void booksOpenTheNotesScreen() {
        // On an empty inventory this lands in slot 0; the prompt book and prompt copy below take
        // slots 1 and 2, which the later key 3 relies on.
        hold("taltanex:field_notes", 1);
        // No notes yet: the single fixed line.
        run("use");
        // Each draw line gives screen coordinates and then text, so the check pins both where the
        // text is drawn and how it starts.
        assertHas(run("frame"), "[draw] [135,46] read. NOTED.");
        close();
        // Seeding the builder profile fills the ledger, so the same book now draws a line taken
        // from it in place of the fixed one.
        run("/taltanex ledger seed builder", "use");
        assertHas(run("frame"), "[draw] [135,46] builds with spruce planks,");
        close();
        hold("taltanex:prompt_book", 1);
        // The prompt book opens the same notes screen class as the field notes, under its own
        // title.
        assertHas(run("use"), "[screen] open NotesScreen \"Prompt Book\"");
        List<String> book = run("frame");
        assertHas(book, "[draw] [135,36] WHAT LIVES HERE. Read");
        // Nothing seen yet.
        assertHas(book, "[draw] [135,76] ...");
        close();
        hold("taltanex:prompt_copy", 1);
        run("use");
        assertHas(run("frame"), "[draw] [135,106] Nothing has been filed.");
        close();
        // A lore paper used is filed, and the copy counts it.
        run("/taltanex lore random");
        // The lore paper's index in the main inventory list is looked up with LoreBooks.isLore;
        // key index+1 works only while it sits in the hotbar.
        int paper = player().m_150109_().f_35974_.indexOf(player().m_150109_().f_35974_.stream()
                .filter(LoreBooks::isLore).findFirst().orElseThrow());
        run("key " + (paper + 1), "use");
        close();
        // Key 3 selects slot 2 again, where hold put the prompt copy.
        run("key 3", "use");
        List<String> copy = run("frame");
        // Together with the next check this shows the filed count went from 0 to 1 after the paper
        // was used.
        assertFalse(copy.stream().anyMatch(l -> l.contains("FILED 0 OF")), copy.toString());
        assertHas(copy, "[draw] [135,36] FILED 1 OF");
        close();
    }

    @Test @Order(2)
    void promptBookEntriesDeepenWithSightings() {
        // The ledger is edited in place and pages() is called directly, with no screen opened.
        var ledger = com.taltanex.ledger.LedgerData.of(player());
        ledger.sightings.put("wick", 1);
        ledger.sightings.put("grandmother", 2);
        List<String> pages = com.taltanex.item.PromptBookItem.pages(ledger);
        // Page 1 is the seen count: wick and grandmother make 2, out of however many entries the
        // book has.
        assertTrue(pages.get(1).matches("2 OF \\d+ SEEN"), pages.toString());
        // Lore tiers: the first line and dots below 3 sightings; the built-in entry's short line below 3.
        assertTrue(pages.containsAll(List.of("An old woman at a laid table.", "...", "Your torches go out, the far ones first.")), pages.toString());
        // The last page counts the entries with no sightings yet.
        assertTrue(pages.get(pages.size() - 1).matches("\\d+ pages are still blank."));
        // Sighting counts of 3 and 12 push both entries past the tier below 3, which brings out
        // their fuller text.
        ledger.sightings.put("wick", 3);
        ledger.sightings.put("grandmother", 12);
        pages = com.taltanex.item.PromptBookItem.pages(ledger);
        assertTrue(pages.stream().anyMatch(l -> l.startsWith("WICK. It puts out your torch line")), pages.toString());
        assertTrue(pages.containsAll(List.of("GRANDMOTHER. She asks you to sit. She asks twice.", "The third time she does not ask. She gets up.",
                "Sit in the chair with the plate and she is only a grandmother.")), pages.toString());
        // Cleared so later tests see no sightings from this one.
        ledger.sightings.clear();
    }

    /**
     * Shares order 2 with the prompt book test, so JUnit chooses which of the two runs first;
     * neither uses state the other leaves.
     */
    @Test @Order(2)
    void waxSealSealsOncePerDoor() {
        // An iron door (a wooden one opens on use; sealing it takes sneaking).
        hold("minecraft:iron_door", 1);
        // Using the top face of the block at y 63 places the door's two halves at y 64 and 65.
        run("useon 0 63 -12");
        // The three seals are spent as follows: one on the door, none on the door already sealed,
        // none on the plain block, one on the chest, leaving 3, 2, 2, 2 and then 1.
        hold("taltanex:wax_seal", 3);
        ServerPlayer p = player();
        // Used on the upper half, the door is sealed by its lower half.
        assertHas(run("useon 0 65 -12"), "[sound] minecraft:block.candle.extinguish at 0.5 64.5 -11.5");
        // Already sealed: FAIL, no wax used.
        assertEquals(List.of(), run("useon 0 64 -12"));
        // Not a door, trapdoor or chest: passed on.
        run("useon 4 63 4");
        // The door took one seal; the repeat on the sealed door and the use on a plain block took
        // none.
        assertEquals(2, p.m_21205_().m_41613_());
        run("place 2 64 -12 minecraft:chest", "useon 2 64 -12");
        assertEquals(1, p.m_21205_().m_41613_());
        // Seals sit in per-server saved data as packed block positions; the door is stored under
        // its lower half at y 64, though the wax went on the upper half.
        SealData seals = SealData.get(level().m_7654_());
        assertTrue(seals.sealed.contains(new BlockPos(0, 64, -12).m_121878_()) && seals.sealed.contains(new BlockPos(2, 64, -12).m_121878_()));
    }

    @Test @Order(3)
    void homeThreadWithoutAWayHomeSoundsAndCoolsDown() {
        hold("taltanex:home_thread", 1);
        // Without a way home the thread only plays the bass note, and using it starts the
        // cooldown.
        assertHas(run("use"), "[sound] minecraft:block.note_block.bass");
        // The 40-tick cooldown refuses the next use.
        assertEquals(List.of(), run("tick 5", "use"));
        // 5 plus 40 ticks is 45 ticks after the first use, past the 40-tick cooldown, so the use
        // works again.
        assertHas(run("tick 40", "use"), "[sound] minecraft:block.note_block.bass");
    }

    @Test @Order(4)
    void plumbLinePointsAtAStaleEditAndRevertsIt() {
        hold("taltanex:plumb_line", 1);
        // The dressing event edits blocks and records each edit in the restoration log.
        run("/taltanex event dressing");
        RestorationLog log = RestorationLog.get(level().m_7654_());
        assertFalse(log.edits.isEmpty());
        // Younger than two days: no thread.
        assertFalse(run("tick 10").stream().anyMatch(l -> l.startsWith("[particle] minecraft:dust")));
        // Two days pass for the log (48,000 ticks would take a minute here); the holder stands by the edit.
        log.edits.forEach(e -> e.time -= 48_000);
        // The first logged edit is the one the thread should point to once every edit has been
        // aged.
        RestorationLog.Edit e = log.edits.get(0);
        // Stands 3 blocks east of the edit, centred on the block, at y 64.
        run("tp " + (e.pos.m_123341_() + 3.5) + " 64 " + (e.pos.m_123343_() + 0.5));
        // A single dust particle is the thread drawn toward the aged edit.
        assertHas(run("tick 10"), "[particle] minecraft:dust x1");
        BlockState before = e.before;
        int n = log.edits.size();
        // Used on the block above the edit (the edited block's own use comes first on the block itself).
        assertHas(run("useon " + e.pos.m_123341_() + " " + (e.pos.m_123342_() + 1) + " " + e.pos.m_123343_()),
                "[sound] minecraft:block.chain.place");
        // Reverting drops the edit from the log and puts back the block state saved before it.
        assertTrue(log.edits.size() < n);
        assertEquals(before, level().m_8055_(e.pos));
        // One use costs the plumb line one point of damage, the same way flint and steel reads 2
        // after two lightings below.
        assertEquals(1, player().m_21205_().m_41773_());
        // Back to the house spot so later tests start from a known place.
        run("tp 0.5 64 0.5");
    }

    @Test @Order(5)
    void tooltipsWrapTheStoredText() {
        // With the hotbar empty the page and then the stake are added to slots 0 and 1, which the
        // key 1 and key 2 presses rely on.
        clearHotbar();
        player().m_150109_().m_36054_(LedgerPageItem.create("Subject sleeps in the same bed every night and never looks behind the door."));
        // With greedy wrapping, "Subject sleeps in the same bed" is 30 characters, and adding "
        // every" would make 36, over 34, so the line breaks there.
        List<String> tip = run("key 1", "tooltip");
        // Greedy wrap at 34 characters.
        assertEquals(List.of("[tooltip] Ledger Page", "[tooltip] Subject sleeps in the same bed",
                "[tooltip] every night and never looks behind", "[tooltip] the door."), tip);
        ItemStack stake = new ItemStack(ModItems.SURVEY_STAKE.get());
        // The stake's text is read from the string "Tag" in its item tag; "LOT 7 - boundary marked
        // by the" is 30 characters, and adding " surveyor" would make 39, so it wraps.
        stake.m_41784_().m_128359_("Tag", "LOT 7 - boundary marked by the surveyor");
        player().m_150109_().m_36054_(stake);
        tip = run("key 2", "tooltip");
        // Only lines starting with [tooltip] are compared, so any other output from the key press
        // is ignored.
        assertEquals(List.of("[tooltip] Survey Stake", "[tooltip] LOT 7 - boundary marked by the", "[tooltip] surveyor"),
                tip.stream().filter(l -> l.startsWith("[tooltip]")).toList());
    }

    @Test @Order(6)
    void spentTorchesAreRelitByFlintAndSteel() {
        run("place 1 64 0 taltanex:spent_torch", "place 3 64 1 minecraft:stone");
        BlockState wall = ModBlocks.SPENT_WALL_TORCH.get().m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.SOUTH);
        // The spent wall torch is set straight into the level, facing south, with no player
        // placing it.
        level().m_7731_(new BlockPos(3, 64, 0), wall, 3);
        hold("minecraft:flint_and_steel", 1);
        assertHas(run("useon 1 64 0"), "[sound] minecraft:item.flintandsteel.use at 1.5 64.5 0.5");
        // A spent standing torch relit by flint and steel becomes the plain vanilla torch.
        assertEquals(Blocks.f_50081_, at(1, 64, 0).m_60734_());
        run("useon 3 64 0");
        // A relit wall torch becomes a vanilla wall torch and keeps its south facing.
        assertEquals(Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.SOUTH), at(3, 64, 0));
        // Two lightings cost the flint and steel two points of damage.
        assertEquals(2, player().m_21205_().m_41773_());
        // The spent torch item places the standing spent torch on a floor.
        hold("taltanex:spent_torch", 1);
        // The top face of 1 63 2 puts the torch on the floor at 1 64 2.
        run("useon 1 63 2");
        assertEquals(ModBlocks.SPENT_TORCH.get(), at(1, 64, 2).m_60734_());
    }

    @Test @Order(7)
    void ghostLightBurnsOilAndKeepsASafeZone() {
        run("place 2 64 -6 taltanex:ghost_light");
        hold("minecraft:stone", 1);
        // Anything but lamp oil passes.
        run("useon 2 64 -6");
        assertFalse(at(2, 64, -6).m_61143_(GhostLightBlock.LIT));
        hold("taltanex:lamp_oil", 2);
        assertHas(run("useon 2 64 -6"), "[sound] minecraft:item.flintandsteel.use at 2.5 64.5 -5.5");
        assertTrue(at(2, 64, -6).m_61143_(GhostLightBlock.LIT));
        // A lit ghost light gives off light level 13.
        assertEquals(13, at(2, 64, -6).m_60791_());
        // Lighting used one of the two oils.
        assertEquals(1, player().m_21205_().m_41613_());
        run("tick 2");
        BlockPos near = new BlockPos(6, 64, -6), far = new BlockPos(20, 64, -6);
        // A block 4 from the light is inside the safe zone and one 18 away is not.
        assertTrue(GhostLightBlockEntity.isSafe(level(), near));
        assertFalse(GhostLightBlockEntity.isSafe(level(), far));
        // A lit ghost light also counts as protection in StillLanternBlock's check.
        assertTrue(StillLanternBlock.protectedHere(level(), near));
        GhostLightBlockEntity be = (GhostLightBlockEntity) level().m_7702_(new BlockPos(2, 64, -6));
        // One oil fill is 24,000 fuel and one is burned each tick, so after 2 ticks it reads
        // 23,998.
        assertEquals(24_000 - 2, be.m_187482_().m_128451_("Fuel"));
        // Four fills at most.
        for (int i = 0; i < 5; i++) be.addFuel(24_000);
        assertEquals(96_000, be.m_187482_().m_128451_("Fuel"));
        // Out of fuel: unlit, and the zone is gone.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Fuel", 3);
        // Loading a tag with 3 fuel leaves the light 3 ticks, and the 5 ticks below use them up.
        be.m_142466_(tag);
        run("tick 5");
        assertFalse(at(2, 64, -6).m_61143_(GhostLightBlock.LIT));
        assertFalse(GhostLightBlockEntity.isSafe(level(), near));
    }

    @Test @Order(8)
    void stillLanternProtectsPlacedOrHeld() {
        // 4 blocks west of the lantern placed below.
        BlockPos spot = new BlockPos(30, 64, 30);
        assertFalse(StillLanternBlock.protectedHere(level(), spot));
        run("place 34 64 30 taltanex:still_lantern");
        assertTrue(StillLanternBlock.near(level(), spot));
        // 6 blocks straight up from the same spot is out of range.
        assertFalse(StillLanternBlock.near(level(), spot.m_7918_(0, 6, 0)));
        hold("taltanex:still_lantern", 1);
        assertTrue(StillLanternBlock.held(player()));
        // Held, a still lantern makes near() true for a spot 5 blocks off on each axis from the
        // holder, not just around a placed lantern.
        assertTrue(StillLanternBlock.near(level(), player().m_20183_().m_7918_(5, 5, 5)));
    }

    @Test @Order(9)
    void placedBlocksFaceThePlayerAndFlicker() {
        hold("taltanex:mannequin", 1);
        run("useon 6 63 6");
        BlockState m = at(6, 64, 6);
        assertEquals(ModBlocks.MANNEQUIN.get(), m.m_60734_());
        // The mannequin faces back toward the player: its facing is the opposite of the player's.
        assertEquals(player().m_6350_().m_122424_(), m.m_61143_(net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_));
        // The flicker lamp starts lit and goes dark now and then.
        run("place 1 65 9 taltanex:flicker_lamp");
        assertTrue(at(1, 65, 9).m_61143_(FlickerLampBlock.LIT));
        boolean dark = false;
        // Waits up to 900 steps of 10 ticks, 9,000 ticks in all, for the lamp's first dark spell.
        for (int i = 0; i < 900 && !dark; i++) { run("tick 10"); dark = !at(1, 65, 9).m_61143_(FlickerLampBlock.LIT); }
        assertTrue(dark);
        // A dark lamp gives off no light.
        assertEquals(0, at(1, 65, 9).m_60791_());
        // With flickering off in the config, the dark lamp is relit once and stays lit.
        com.taltanex.core.UsConfig.FLICKER.set(false);
        try {
            // 700 ticks is enough for the dark lamp to be lit again once flickering is off.
            run("tick 700");
            assertTrue(at(1, 65, 9).m_61143_(FlickerLampBlock.LIT));
            // Then it stays lit through 60 checks 20 ticks apart, 1,200 ticks in all.
            for (int i = 0; i < 60; i++) { run("tick 20"); assertTrue(at(1, 65, 9).m_61143_(FlickerLampBlock.LIT)); }
        } finally {
            com.taltanex.core.UsConfig.FLICKER.set(true);
        }
        // Each decorative block replaces the one before at the same spot and is checked by its
        // block name.
        for (String id : List.of("greybox_block", "stage_floor", "wallpaper_rose", "draught_vent", "taken_outline")) {
            run("place 12 64 12 taltanex:" + id);
            assertEquals("Block{taltanex:" + id + "}", at(12, 64, 12).m_60734_().toString());
        }
    }

    @Test @Order(11)
    void creativeTabListsEveryItemAndEggsSpawn() {
        var tab = ModTab.MAIN.get();
        // Fills the tab's display items, with true passed for the display parameter, before they
        // are read.
        tab.m_269498_(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(true));
        List<Item> listed = tab.m_261235_().stream().map(ItemStack::m_41720_).toList();
        // The tab lists every registered item and nothing else, in registration order.
        assertEquals(ModItems.ITEMS.getEntries().stream().map(r -> r.get()).toList(), listed);
        // The tab's icon is the field notes.
        assertEquals(ModItems.FIELD_NOTES.get(), tab.m_40787_().m_41720_());
        List<String> missing = new ArrayList<>();
        for (var egg : ModItems.ITEMS.getEntries()) {
            String id = egg.getId().m_135815_();
            if (!id.endsWith("_spawn_egg")) continue;
            hold("taltanex:" + id, 1);
            // 2 east, 1 down and 2 south of the player, so using its top face spawns the mob at
            // the player's level beside them.
            BlockPos by = player().m_20183_().m_7918_(2, -1, 2);
            List<String> out = run("useon " + by.m_123341_() + " " + by.m_123342_() + " " + by.m_123343_());
            // The mob id is the egg id without the suffix, as in wick_spawn_egg giving wick.
            String mob = id.substring(0, id.length() - "_spawn_egg".length());
            // The space after the mob id keeps a mob from matching a spawn of a longer id that
            // starts with its name.
            if (out.stream().noneMatch(l -> l.startsWith("[spawn] taltanex:" + mob + " "))) missing.add(mob);
        }
        // Collecting the failures lists every egg that spawned nothing, not just the first.
        assertEquals(List.of(), missing);
    }

    @Test @Order(10)
    void stageDoorAndHatchTakeThePlayerOn() {
        hold("taltanex:stage_door", 2);
        // Two doors: one for this spot and one for the placement after the break.
        run("useon 5 63 -9");
        BlockState lower = at(5, 64, -9), upper = at(5, 65, -9);
        assertEquals(DoubleBlockHalf.LOWER, lower.m_61143_(StageDoorBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, upper.m_61143_(StageDoorBlock.HALF));
        // No room above: not placed.
        run("place 7 65 -9 minecraft:stone", "useon 7 63 -9");
        // The stone at y 65 fills the space the upper half needs, so the lower half is not placed
        // either.
        assertTrue(at(7, 64, -9).m_60795_());
        // Breaking one half removes the other.
        run("break 5 65 -9");
        assertTrue(at(5, 64, -9).m_60795_());
        run("useon 5 63 -9");
        // A second click while the first transfer runs is ignored: one hum.
        List<String> out = run("useon 5 65 -9", "useon 5 64 -9", "tick 140");
        assertEquals(1, out.stream().filter(l -> l.startsWith("[sound] taltanex:stage_door.hum at 5.5 64.5 -8.5")).count(), out.toString());
        // The transfer takes the player to the first_morning dimension.
        assertHas(out, "[dim] taltanex:first_morning");
        // A HOME door in the hub leads home.
        BlockPos door = player().m_20183_().m_7918_(2, 0, 0);
        // Placed straight in code, 2 east of the player, facing west, with the HOME target.
        StageDoorBlock.placeDoor(level(), door, Direction.WEST, com.taltanex.world.StageTarget.HOME, ModBlocks.STAGE_DOOR.get());
        assertHas(run("useon " + door.m_123341_() + " " + door.m_123342_() + " " + door.m_123343_(), "tick 140"),
                "[dim] minecraft:overworld");
        // The margin seam event runs first, and the hatch is then placed beside wherever it left
        // the player.
        run("/taltanex margin seam", "tick 60");
        BlockPos by = player().m_20183_().m_7918_(1, 0, 0);
        out = run("place " + by.m_123341_() + " " + by.m_123342_() + " " + by.m_123343_() + " taltanex:way_home_hatch",
                "useon " + by.m_123341_() + " " + by.m_123342_() + " " + by.m_123343_(), "tick 60");
        // Any dimension change is enough, since where the hatch leads from here is not fixed by
        // this test.
        assertHas(out, "[dim] ");
    }
}
