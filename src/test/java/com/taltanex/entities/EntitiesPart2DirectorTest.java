package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.taltanex.entity.misc.TapeMarkEntity;
import com.taltanex.ledger.LedgerData;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Part 2 mobs that the Director, a /taltanex event or a summon brings in the overworld, and the two plain entities.
 * One game; the steps run in order (the stand-in's random source is reproducible, so the order is part of the setup).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EntitiesPart2DirectorTest {
    private static final Main game = Main.start(Path.of("target", "EntitiesPart2DirectorTest-run"), line -> {});

    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    private static boolean has(List<String> out, String start) { return out.stream().anyMatch(l -> l.startsWith(start)); }

    private static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    private static String notes() { return String.join("\n", LedgerData.of(player()).notes.values()); }

    /** A knock is left to the Visitor's own odds (1 in 30 per try, 60 tries a command), so a night may pass quiet. */
    private static List<String> knock() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 4 && !has(out, "[sound] taltanex:visitor.knock_"); i++) out.addAll(run("/taltanex event knock"));
        return out;
    }

    @Test @Order(1)
    void surveyStakePulledByTheSubject() {
        List<String> out = run("summon taltanex:survey_stake 2 64 0");
        String id = out.stream().filter(l -> l.startsWith("[summon] taltanex:survey_stake id ")).findFirst().orElseThrow().split(" ")[3];
        out = run("attack " + id, "tick 5");
        assertTrue(has(out, "[sound] taltanex:stake.tag"), out.toString());
        assertTrue(has(out, "[remove] taltanex:survey_stake"), out.toString());
        assertTrue(player().m_150109_().f_35974_.stream().anyMatch(s -> s.toString().contains("survey_stake")), "stake item not given");
        assertTrue(notes().contains("Subject pulled a stake. The next one will be closer."), notes());
    }

    @Test @Order(2)
    void standInLaysTapeMarksAndShearsCutThem() {
        List<String> out = run("/taltanex ledger seed builder", "/taltanex event stand_in");
        assertTrue(has(out, "[spawn] taltanex:stand_in"), out.toString());
        assertTrue(has(out, "[spawn] taltanex:tape_mark"), out.toString());
        ServerPlayer p = player();
        List<TapeMarkEntity> marks = p.m_284548_().m_6443_(TapeMarkEntity.class, new AABB(p.m_20183_()).m_82400_(64), m -> true);
        TapeMarkEntity mark = marks.get(0);
        // Bare hands: the mark is not cut.
        assertEquals(InteractionResult.PASS, mark.m_6096_(p, InteractionHand.MAIN_HAND));
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        assertEquals(InteractionResult.CONSUME, mark.m_6096_(p, InteractionHand.MAIN_HAND));
        out = run("tick 1");
        assertTrue(has(out, "[remove] taltanex:tape_mark"), out.toString());
    }

    @Test @Order(3)
    void visitorKnocksAndComesInAtTheLastDoor() {
        run("place 0 64 1 minecraft:chest", "time 18000");
        List<String> out = knock();
        assertTrue(has(out, "[sound] taltanex:visitor.knock_"), out.toString());
        run("useon 0 64 -3");
        assertTrue(notes().contains("Subject answered the door. Nothing was there. Subject checked anyway."), notes());
        knock();
        out = run("useon 0 64 1");
        assertTrue(has(out, "[spawn] taltanex:visitor"), out.toString());
        out = run("tick 400");
        assertTrue(has(out, "[sound] taltanex:visitor.smother"), out.toString());
        assertTrue(has(out, "[chat] Player was smothered by Visitor"), out.toString());
        run("respawn");
    }

    @Test @Order(4)
    void taltanexComesByEvent() {
        List<String> out = run("time 14000", "tick 200", "/taltanex event taltanex", "tick 200");
        assertTrue(has(out, "[spawn] taltanex:taltanex"), out.toString());
        assertTrue(has(out, "[sound] taltanex:taltanex.notice"), out.toString());
    }

    @Test @Order(5)
    void yesterdayWalksByEvent() {
        List<String> out = run("time 21100", "tick 200", "/taltanex event yesterday", "tick 200");
        assertTrue(has(out, "[spawn] taltanex:yesterday"), out.toString());
    }

    @Test @Order(6)
    void travelerPacksTheSubjectOffToTheHub() {
        List<String> out = run("tp 0.5 64 12", "time 14000", "/taltanex event traveler", "tick 1200");
        assertTrue(has(out, "[spawn] taltanex:traveler"), out.toString());
        assertTrue(has(out, "[sound] taltanex:traveler.grab"), out.toString());
        assertTrue(has(out, "[dim] taltanex:first_morning"), out.toString());
        assertTrue(notes().contains("Subject was packed."), notes());
        assertFalse(has(out, "[error]"), out.toString());
    }

    @Test @Order(7)
    void seekerAdoptsAndIsFoundWhenHit() {
        run("dim minecraft:overworld", "tp 40.5 64 40.5");
        List<String> out = run("summon taltanex:seeker 40 64 50");
        String id = out.stream().filter(l -> l.startsWith("[summon] taltanex:seeker id ")).findFirst().orElseThrow().split(" ")[3];
        out = run("tick 200");
        assertTrue(has(out, "[sound] taltanex:seeker."), out.toString());
        out = run("attack " + id, "tick 30");
        assertTrue(has(out, "[sound] taltanex:seeker.shriek"), out.toString());
        assertTrue(has(out, "[sound] taltanex:seeker.vanish"), out.toString());
        assertTrue(notes().contains("Subject found the Seeker. It showed them the way."), notes());
    }

    @Test @Order(8)
    void recorderBirdsGatherAwayFromTheRefuge() {
        // The player is 40 blocks out from the refuge the seed built; act 3 lets the Director send the birds.
        List<String> out = run("/taltanex act 3", "time 11700", "tick 900");
        assertTrue(out.stream().filter(l -> l.startsWith("[spawn] taltanex:recorder")).count() >= 3, out.toString());
    }
}
