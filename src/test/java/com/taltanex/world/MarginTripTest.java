/*
 * Takes one player through one world in order. The steps are: sleep into the backlot, a venue
 * door, the seam transfer, a trip entry that cannot be entered, an unknown place, home, a death
 * capture, the rehearsal cells, the greybox and the way-home door. The static g and venueDoor
 * carry state from step to step, so each step depends on where the steps before it left the player
 * and the ledger. Checks read console output lines by their prefix through Game.has, the ledger
 * notes, and block states read directly from the level.
 */
package com.taltanex.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.UsConfig;
import com.taltanex.world.hub.Backlot;
import com.taltanex.world.hub.Landmarks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The trip machine, its places and generators, Transfer, the sleep passage, exits and captures, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarginTripTest {
    /**
     * Created once, with no mapdump marker, and shared by all the steps.
     */
    static Game g;
    /**
     * Set in the venue step and used in the greybox step to skip that site.
     */
    static BlockPos venueDoor;

    @BeforeAll
    static void start() { g = new Game("MarginTripTest", null); }

    /**
     * The whole output is printed if the check fails.
     */
    private static void assertHas(List<String> out, String start) {
        assertTrue(Game.has(out, start), out.toString());
    }

    /**
     * Used to check what ground the player arrived on.
     */
    private static BlockState below(ServerPlayer p) {
        return p.m_284548_().m_8055_(p.m_20183_().m_7495_());
    }

    @Test @Order(1)
    void sleepPassageStartsATripOnTheBacklot() {
        // Set for the whole class and never reset.
        UsConfig.SLEEP_TO_HUB.set(1.0);
        // Sleeping at 0 64 2 at night records the bed that the rehearsal step later uses as the
        // refuge's centre.
        List<String> out = g.run("time 13000", "sleep 0 64 2", "tick 100");
        assertTrue(g.noted("Subject fell asleep and did not wake up at home."), out.toString());
        assertTrue(g.noted("Subject taken to the first place. Trip 1."));
        // The first trip's transfer is the long one.
        out = g.run("tick 140");
        assertHas(out, "[dim] taltanex:first_morning");
        assertHas(out, "[sound] taltanex:stage_door.appear");
        // Backlot ground: grass at y 64 under the arrival, and the trip drawn.
        assertEquals("minecraft:grass_block", id(below(g.player())));
        assertFalse(g.ledger().tripOrder.isEmpty());
    }

    @Test @Order(2)
    void hubVenueDoor() {
        ServerLevel hub = g.player().m_284548_();
        // Scans site indices -3 to 3 on both axes and takes the first real site whose set starts
        // with "@".
        long seed = hub.m_7328_();
        Backlot.Site venue = null;
        for (int ci = -3; ci <= 3 && venue == null; ci++)
            for (int cj = -3; cj <= 3 && venue == null; cj++) {
                Backlot.Site s = Backlot.site(seed, ci, cj);
                if (s != null && s.real() && s.set() != null && s.set().startsWith("@")) venue = s;
            }
        assertNotNull(venue);
        // The door position is computed from the seed and the site.
        BlockPos door = Landmarks.doorOf(seed, venue);
        venueDoor = door;
        // The player is put 2.5 blocks off the door's centre, and the door block is only checked
        // after the 20 ticks.
        List<String> out = g.run("tp " + (door.m_123341_() + 0.5) + " " + (door.m_123342_() + 0.2) + " "
                + (door.m_123343_() + 2.5), "tick 20");
        assertTrue(hub.m_8055_(door).m_60734_() instanceof StageDoorBlock, "no landmark door at " + door);
        out = g.run("useon " + door.m_123341_() + " " + door.m_123342_() + " " + door.m_123343_());
        assertTrue(g.noted("Subject went in through a door on the backlot. Into one of ours."), out.toString());
        // The dimension is named by the set without its leading "@".
        assertHas(g.run("tick 60"), "[dim] taltanex:" + venue.set().substring(1));
    }

    @Test @Order(3)
    void seamTransferAndNext() {
        List<String> out = g.run("/taltanex margin seam");
        assertHas(out, "[sound] taltanex:dark.corridor");
        assertTrue(Transfer.isTransferring(g.player()));
        // No damage while the transfer is pending.
        float health = g.player().m_21223_();
        // A 40-block fall while the transfer is pending leaves health unchanged.
        g.run("fall 40");
        assertEquals(health, g.player().m_21223_());
        out = g.run("tick 60");
        assertHas(out, "[dim] taltanex:seam");
        ServerPlayer p = g.player();
        assertFalse(Transfer.isTransferring(p));
        // The effect is present and the arrival spot is standable once the transfer ends.
        assertTrue(p.m_21023_(MobEffects.f_19610_));
        assertTrue(Transfer.standable(p.m_284548_(), p.m_20183_()));
        // The seam lot and its parameters are saved for the lot.
        Lots lots = Lots.get(p.f_8924_);
        // Asking twice gives the same lot, so a lot is kept per player and place.
        int lot = lots.lotFor(p.m_20148_(), "seam");
        assertEquals(lot, lots.lotFor(p.m_20148_(), "seam"));
        assertTrue(lots.hasSeam(lot));
        // The lot can also be found again from the player's position.
        assertEquals(lot, SeamParams.lotOf(p.m_146903_(), p.m_146907_()));
        out = g.run("/taltanex margin next", "tick 60");
        assertHas(out, "[sound] taltanex:scene.complete");
        assertTrue(g.ledger().tripVisited.contains("seam"));
    }

    @Test @Order(5)
    void tripEntryThatCannotBeEnteredIsSkipped() {
        var l = g.ledger();
        // The trip is rebuilt by hand so that the entry which cannot be entered comes first.
        l.tripOrder.clear();
        l.tripVisited.clear();
        l.tripDone = false;
        l.tripOrder.add("set:nosuch");
        l.tripOrder.add("stillframe");
        Margin.exitDimension(g.player());
        // The failed entry is still marked visited, and the trip moves on to stillframe.
        assertTrue(l.tripVisited.contains("set:nosuch"));
        assertHas(g.run("tick 60"), "[dim] taltanex:stillframe");
    }

    @Test @Order(6)
    void unknownPlaceGoesToTheHubArrival() {
        assertHas(g.run("/taltanex margin bogus", "tick 60"), "[dim] taltanex:first_morning");
        // The hub arrival, not a rehearsal cell on a far lot.
        ServerPlayer p = g.player();
        // Lands within 2000 blocks of the origin, the hub arrival, and not on a far lot.
        assertTrue(Math.abs(p.m_20185_()) < 2000 && Math.abs(p.m_20189_()) < 2000, p.m_20183_().toString());
    }

    @Test @Order(7)
    void deathCaptureAndStillframe() {
        List<String> out = g.run("/taltanex margin home", "tick 60");
        assertHas(out, "[dim] minecraft:overworld");
        // Going home clears the trip order.
        assertTrue(g.ledger().tripOrder.isEmpty());
        // Ticking 7 puts the player's tick count out of phase with game time, which the greybox
        // step relies on.
        out = g.run("tick 7", "die", "respawn");
        assertHas(out, "[file] world/generated/taltanex/structures/death/");
        out = g.run("/taltanex margin stillframe", "tick 60");
        assertHas(out, "[dim] taltanex:stillframe");
        assertTrue(g.noted("Everything is waiting for the lightning."), out.toString());
    }

    @Test @Order(8)
    void rehearsalRefugeAndRespawnEndsTheTrip() {
        // The bed slept in at the start is the refuge's centre; a real bed there is copied into each cell.
        g.run("/taltanex ledger seed builder");
        // The bed recorded at the start; a two-part bed is built there by hand so the cells can
        // copy it.
        BlockPos home = g.ledger().bed;
        net.minecraft.world.level.block.state.BlockState bedState = net.minecraft.world.level.block.Blocks.f_50066_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, net.minecraft.core.Direction.NORTH);
        ServerLevel overworld = g.player().f_8924_.m_129783_();
        overworld.m_7731_(home, bedState.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.FOOT), 2);
        overworld.m_7731_(home.m_122012_(), bedState.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                net.minecraft.world.level.block.state.properties.BedPart.HEAD), 2);
        // Entering the rehearsal writes a refuge structure file.
        List<String> out = g.run("/taltanex margin rehearsal", "tick 60");
        assertHas(out, "[dim] taltanex:rehearsal");
        // The arrival cell is built before the landing, so the subject lands in it, not under its floor.
        assertTrue(g.player().m_146904_() >= RehearsalBuilder.floorY(), g.player().m_20183_().toString());
        assertHas(out, "[file] world/generated/taltanex/structures/refuge/");
        assertTrue(g.noted("One room in it is right."), g.ledger().notes.values().toString());
        // Each cell holds its own copy, a mirrored one (ring 2 on) too: a bed in every cell around (0, 2).
        ServerPlayer p = g.player();
        int lot = Lots.get(p.f_8924_).lotFor(p.m_20148_(), Margin.REHEARSAL);
        // Moves into cell (0, 2) at an offset inside it and runs 200 ticks so the cells around it
        // are built.
        BlockPos c = RehearsalBuilder.cellOrigin(lot, 0, 2).m_7918_(21, 9, 20);
        g.run("tp " + c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_(), "tick 200");
        // Checks cells -1 to 1 by 1 to 3, each over a 42 by 32 by 42 box from its origin.
        for (int i = -1; i <= 1; i++) for (int j = 1; j <= 3; j++) {
            BlockPos o = RehearsalBuilder.cellOrigin(lot, i, j);
            boolean has = false;
            for (BlockPos q : BlockPos.m_121940_(o, o.m_7918_(41, 31, 41))) has |= p.m_284548_().m_8055_(q).m_60734_() instanceof BedBlock;
            assertTrue(has, "no bed in cell " + i + ", " + j);
        }
        // A bed in the copy: cancelled, and either the right copy or back to the beginning.
        BlockPos bed = null;
        // Takes the first bed found within 45 blocks across and 12 up or down.
        for (BlockPos q : BlockPos.m_121940_(p.m_20183_().m_7918_(-45, -12, -45), p.m_20183_().m_7918_(45, 12, 45)))
            if (p.m_284548_().m_8055_(q).m_60734_() instanceof net.minecraft.world.level.block.BedBlock) { bed = q.m_7949_(); break; }
        assertNotNull(bed, "no bed in the copy");
        g.run("tp " + (bed.m_123341_() + 0.5) + " " + (bed.m_123342_() + 1) + " " + (bed.m_123343_() + 0.5),
                "useon " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
        // Either outcome is accepted, and the player is not left sleeping.
        assertTrue(g.noted("Subject lay down in the wrong copy. Sent back to the beginning.")
                || g.noted("Subject found the right copy and lay down in it."));
        assertFalse(p.m_5803_());
        g.run("tick 60");
        // A trip entry is added so that the respawn has a trip to end.
        g.ledger().tripOrder.add("seam");
        g.run("die", "respawn");
        assertTrue(g.ledger().tripOrder.isEmpty());
    }

    @Test @Order(9)
    void greyboxExitsAndHubTitlesAfterRespawn() {
        // After the respawns the player's tick count is out of phase with game time (tick 7 below);
        // both gates still fire.
        g.run("/taltanex margin first_morning", "tick 140");
        // Finds another real site that is not the one nearest the venue door.
        long seed = g.player().m_284548_().m_7328_();
        Backlot.Site other = null;
        for (int ci = -3; ci <= 3 && other == null; ci++)
            for (int cj = -3; cj <= 3 && other == null; cj++) {
                Backlot.Site s = Backlot.site(seed, ci, cj);
                if (s != null && s.real() && s.set() != null && !s.equals(Backlot.nearest(seed, venueDoor.m_123341_(), venueDoor.m_123343_()))) other = s;
            }
        assertNotNull(other);
        // Near a site, the action bar names what is behind its door.
        assertHas(g.run("tp " + (other.x() + 0.5) + " 66 " + (other.z() + 3.5), "tick 60"), other.set().startsWith("@") ? "[actionbar] The " : "[actionbar] Set ");
        List<String> out = g.run("/taltanex margin greybox", "tick 200");
        assertHas(out, "[dim] taltanex:greybox");
        assertHas(out, "[spawn] taltanex:draft");
        // It is drawn desaturated: the game's desaturate chain runs its pass.
        assertHas(g.run("frame"), "[post] color_convolve");
        // Walking 30 blocks steps the crowd, once for each second's walk.
        assertTrue(g.run("walk 0 30").stream().filter(l -> l.startsWith("[sound] taltanex:draft.step")).count() > 3);
        ServerPlayer p = g.player();
        assertEquals("taltanex:greybox_block", id(below(p)));
        // An exit turns up 10-22 blocks away within 15 s of the first check.
        g.run("tick 400");
        assertTrue(doorNear(p.m_284548_(), p.m_20183_(), 23), "no exit door near " + p.m_20183_());
    }

    @Test @Order(10)
    void wayHomeDoorWhenTheTripIsDone() {
        g.run("/taltanex margin first_morning", "tick 140");
        // With the trip marked done, the 60 ticks let a HOME door appear.
        g.ledger().tripDone = true;
        g.run("tick 60");
        ServerPlayer p = g.player();
        BlockPos home = null;
        // Searches 20 blocks across and 4 up or down for a stage door whose target is HOME.
        for (BlockPos q : BlockPos.m_121940_(p.m_20183_().m_7918_(-20, -4, -20), p.m_20183_().m_7918_(20, 4, 20))) {
            BlockState s = p.m_284548_().m_8055_(q);
            if (s.m_60713_(ModBlocks.STAGE_DOOR.get()) && s.m_61143_(StageDoorBlock.TARGET) == StageTarget.HOME) { home = q.m_7949_(); break; }
        }
        assertNotNull(home, "no HOME door behind the player");
        g.run("tp " + (home.m_123341_() + 0.5) + " " + home.m_123342_() + " " + (home.m_123343_() + 0.5),
                "useon " + home.m_123341_() + " " + home.m_123342_() + " " + home.m_123343_());
        assertTrue(g.noted("Subject went home. It will be asked back."));
        // Going home puts a home thread in the inventory.
        assertTrue(p.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(com.taltanex.core.ModItems.HOME_THREAD.get())));
        assertHas(g.run("tick 60"), "[dim] minecraft:overworld");
    }

    /**
     * The block's registry id as a string, for example minecraft:grass_block.
     */
    private static String id(BlockState s) {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()));
    }

    /**
     * Only doors whose target is NEXT count, within r across and 7 up or down.
     */
    private static boolean doorNear(ServerLevel level, BlockPos c, int r) {
        for (BlockPos q : BlockPos.m_121940_(c.m_7918_(-r, -7, -r), c.m_7918_(r, 7, r)))
            if (level.m_8055_(q).m_60713_(ModBlocks.STAGE_DOOR.get())
                    && level.m_8055_(q).m_61143_(StageDoorBlock.TARGET) == StageTarget.NEXT) return true;
        return false;
    }
}
