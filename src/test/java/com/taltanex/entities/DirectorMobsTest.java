package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.taltanex.core.UsConfig;
import com.taltanex.entity.misc.TapeMarkEntity;
import com.taltanex.entity.misc.SurveyStakeEntity;
import com.taltanex.entity.mourner.MournerEntity;
import com.taltanex.entity.moth.MothEntity;
import com.taltanex.entity.surveyor.SurveyorEntity;
import com.taltanex.entity.pram.PramEntity;
import com.taltanex.entity.recorder.RecorderEntity;
import com.taltanex.entity.recorder.RecorderEntity;
import com.taltanex.entity.silhouette.SilhouetteEntity;
import com.taltanex.entity.stand_in.StandInEntity;
import com.taltanex.entity.listener.ListenerEntity;
import com.taltanex.entity.reacher.ReacherEntity;
import com.taltanex.entity.wick.WickEntity;
import com.taltanex.entity.yesterday.YesterdayEntity;
import com.taltanex.world.SeamParams;
import com.taltanex.ledger.LedgerData;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Mobs that the Director, a /taltanex event or a summon brings in the overworld, and the two plain entities.
 * One game; the steps run in order (the stand-in's random source is reproducible, so the order is part of the setup).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DirectorMobsTest {
    private static final Main game = Main.start(Path.of("target", "DirectorMobsTest-run"), line -> {});

    private static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(game.run(l));
        return out;
    }

    private static boolean has(List<String> out, String start) { return out.stream().anyMatch(l -> l.startsWith(start)); }

    private static ServerPlayer player() { return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0); }

    private static String notes() { return String.join("\n", LedgerData.of(player()).notes.values()); }

    /** The one live entity of this class near the player. */
    private static <T extends Entity> T one(Class<T> cls) {
        ServerPlayer p = player();
        return p.m_284548_().m_6443_(cls, p.m_20191_().m_82400_(128), e -> !e.m_213877_()).get(0);
    }

    /** Leaves on only the cast a step drives (and the given switches), as a server's config may: others would crowd it. */
    private static void castOnly(ForgeConfigSpec.BooleanValue... keep) {
        List<ForgeConfigSpec.BooleanValue> on = List.of(keep);
        for (ForgeConfigSpec.BooleanValue v : List.of(UsConfig.RECORDERS, UsConfig.WICK, UsConfig.SURVEYOR, UsConfig.STAND_IN,
                UsConfig.VISITOR, UsConfig.YESTERDAY, UsConfig.TALTANEX, UsConfig.CRITIC, UsConfig.MOURNER, UsConfig.TENANT,
                UsConfig.CHOIR, UsConfig.MOTH, UsConfig.DIGGER, UsConfig.BELLMAN, UsConfig.PRAM, UsConfig.SILHOUETTE,
                UsConfig.LISTENER, UsConfig.EVICTION, UsConfig.DRIFT, UsConfig.MARGIN, UsConfig.SET_DRESSING, UsConfig.TRAVELER))
            v.set(on.contains(v));
    }

    /** Lets a strike's delayed death play out, then brings the player back. */
    private static void settle() {
        tickUntil("[screen] open DeathScreen", 20, 10);
        run("respawn");
    }

    /** Clears a finished step's mob away (it would otherwise go on haunting the later steps). */
    private static void dismiss(Class<? extends Entity> cls) {
        ServerPlayer p = player();
        p.m_284548_().m_6443_(cls, p.m_20191_().m_82400_(1000), e -> true).forEach(Entity::m_146870_);
        run("tick 1");
    }

    /** tp line that puts the player at x y z looking at the entity's middle. */
    private static String tpFacing(double x, double y, double z, Entity e) {
        double dx = e.m_20185_() - x, dz = e.m_20189_() - z, dy = e.m_20186_() + e.m_20206_() * 0.6 - (y + 1.62);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)), pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        return "tp " + x + " " + y + " " + z + " " + yaw + " " + pitch;
    }

    /** Runs "tick n" up to tries times, stopping once a line starting with start came back. */
    private static List<String> tickUntil(String start, int n, int tries) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tries && !has(out, start); i++) out.addAll(run("tick " + n));
        return out;
    }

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

    /** Standing on yesterday's trail ahead of it makes it wait (the hotbar note); stepped round, it walks on and leaves at dawn. */
    @Test @Order(5)
    void yesterdayWaitsInTheWayAndLeavesAtDawn() {
        // A dawn moves today's hotbar to yesterday's, which the wait shows.
        List<String> out = run("/taltanex event dawn", "time 21100", "tick 200", "/taltanex event yesterday");
        assertTrue(has(out, "[spawn] taltanex:yesterday"), out.toString());
        YesterdayEntity y = one(YesterdayEntity.class);
        // The seeded trail is a circle of radius 20 round the refuge, walked with the angle rising: stand a little ahead.
        BlockPos r = LedgerData.of(player()).refuge;
        double a = Math.atan2(y.m_20189_() - r.m_123343_(), y.m_20185_() - r.m_123341_()) + 0.12;
        double x = r.m_123341_() + (int) (Math.cos(a) * 20) + 0.5, z = r.m_123343_() + (int) (Math.sin(a) * 20) + 0.5;
        run("tp " + x + " 64 " + z, "tick 400");
        assertEquals(YesterdayEntity.WAIT, y.actorState());
        assertTrue(notes().contains("Subject stood in yesterday's way. Shown what it carried."), notes());
        out = run("tp " + (x + 6) + " 64 " + z, "tick 5", "time 23600", "tick 5");
        assertTrue(has(out, "[remove] taltanex:yesterday"), out.toString());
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

    /** A day's time at this clock hour on a day no earlier step used. */
    private static String day(int d, int t) { return "time " + (d * 24000L + t); }

    /** The stand-in of step 2 steps one mark a night while unseen, waits at the bed, and recasts whoever sleeps in it. */
    @Test @Order(9)
    void standInReachesTheBedAndRecastsTheSleeper() {
        run("respawn", "/taltanex act 2", "tp 0.5 64 70.5 0 0");
        StandInEntity s = one(StandInEntity.class);
        for (int d = 1; d <= 14 && s.actorState() != StandInEntity.BEDSIDE; d++) run(day(d, 18000), "/taltanex event stand_in");
        assertEquals(StandInEntity.BEDSIDE, s.actorState());
        assertTrue(notes().contains("Stand-In: at the bed. Tonight it takes your place."), notes());
        BlockPos bed = LedgerData.of(player()).bed;
        run("tp " + (bed.m_123341_() + 1.5) + " 64 " + (bed.m_123343_() - 1.5));
        String sleep = "sleep " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_();
        List<String> out = run(sleep);
        assertTrue(has(out, "[actionbar] Someone is already lying in this bed."), out.toString());
        out = run(sleep, "tick 70");
        assertTrue(has(out, "[chat] Player was recast"), out.toString());
        run("respawn");
    }

    /** From act 3 the outline walks: watched it steps off its brace, mirrors the walking subject, and comes down on it still. */
    @Test @Order(10)
    void silhouetteStepsOffAndFlattensTheStillSubject() {
        run("/taltanex act 3", "tp 0.5 64 70.5");
        List<String> out = new ArrayList<>();
        for (int d = 15; d < 23 && !has(out, "[spawn] taltanex:silhouette"); d++) { out.addAll(run(day(d, 11700))); out.addAll(run("tick 300")); }
        assertTrue(has(out, "[spawn] taltanex:silhouette"), out.toString());
        SilhouetteEntity figure = one(SilhouetteEntity.class);
        out = run(tpFacing(0.5, 64, 70.5, figure));
        for (int i = 0; i < 40 && figure.actorState() != SilhouetteEntity.MIRROR; i++) out.addAll(run("tick 5"));
        // mirroring a walker, it keeps pace with the subject's reflection (10 blocks off in the 10 walked)
        Vec3 from = figure.m_20182_();
        out.addAll(run("walk 10 0 60"));
        assertTrue(figure.m_20182_().m_82554_(from) > 8, "the outline fell behind: " + figure.m_20182_().m_82554_(from));
        out.addAll(tickUntil("[chat] Player was flattened into the horizon by Silhouette", 100, 12));
        assertTrue(has(out, "[chat] Player was flattened into the horizon by Silhouette"), out.toString());
        assertTrue(notes().contains("Subject stood still. Its outline came down on it."), notes());
        settle();
        dismiss(SilhouetteEntity.class);
    }

    /** A light carried under the night sky brings the Moth; at act 2 it circles, shrieks and dives on the light. */
    @Test @Order(11)
    void mothDivesOnTheCarriedLight() {
        castOnly(UsConfig.MOTH);
        run("/taltanex act 2", "tp 0.5 64 70.5 0 0", day(24, 14000));
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42000_));
        List<String> out = tickUntil("[sound] taltanex:moth.hit", 300, 20);
        assertTrue(has(out, "[spawn] taltanex:moth"), out.toString());
        assertTrue(has(out, "[sound] taltanex:moth.dive"), out.toString());
        assertTrue(has(out, "[sound] taltanex:moth.hit"), out.toString());
        assertTrue(notes().contains("Subject carried a light out under the sky. It came down on the light."), notes());
        settle();
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        dismiss(MothEntity.class);
    }

    /** Looking down into the pram's basket from close by: the hand grabs. */
    @Test @Order(12)
    void pramGrabsWhoLooksIn() {
        // Full readiness shortens the pram's odds to one in six a roll.
        castOnly(UsConfig.PRAM);
        run("/taltanex act 1", "/taltanex readiness 100", "tp 0.5 64 70.5 0 0", day(25, 14000));
        List<String> out = tickUntil("[spawn] taltanex:pram", 300, 10);
        assertTrue(has(out, "[spawn] taltanex:pram"), out.toString());
        PramEntity pram = one(PramEntity.class);
        double dx = player().m_20185_() - pram.m_20185_(), dz = player().m_20189_() - pram.m_20189_(), len = Math.hypot(dx, dz);
        double x = pram.m_20185_() + dx / len * 2, z = pram.m_20189_() + dz / len * 2;
        out = run(tpFacing(x, 64, z, pram).replaceAll(" [-0-9.]+$", " 30"), "tick 60");
        assertTrue(has(out, "[sound] taltanex:pram.grab"), out.toString());
        assertTrue(notes().contains("Subject looked into the pram."), notes());
        run("/taltanex readiness 20");
        settle();
        dismiss(PramEntity.class);
    }

    /** She keeps vigil where the subject died; come near, she walks to it and lays a wreath at its feet. */
    @Test @Order(13)
    void mournerLaysAWreath() {
        castOnly(UsConfig.MOURNER);
        run("tp 300.5 64 0.5", "die", "respawn", "/taltanex act 1", "tp 330.5 64 0.5 -90 0", day(26, 14000));
        // She is placed only where the subject is not looking: it faces away from the grave.
        List<String> out = tickUntil("[spawn] taltanex:mourner", 200, 12);
        assertTrue(has(out, "[spawn] taltanex:mourner"), out.toString());
        MournerEntity m = one(MournerEntity.class);
        out = run(tpFacing(m.m_20185_() + 3, 64, m.m_20189_(), m), "tick 200");
        assertTrue(has(out, "[sound] taltanex:mourner.sting"), out.toString());
        assertTrue(notes().contains("A wreath was laid at subject's feet. Subject was still alive."), notes());
        settle();
        dismiss(MournerEntity.class);
    }

    /** Away from the refuge at night the Surveyor plants a stake; pulling it in its sight starts the hunt. */
    @Test @Order(14)
    void surveyorPlantsAStakeAndHuntsWhoPullsIt() {
        castOnly();
        run("/taltanex act 2", "tp 60.5 64 0.5", day(27, 15000));
        List<String> out = run("/taltanex event surveyor");
        assertTrue(has(out, "[spawn] taltanex:surveyor"), out.toString());
        out = tickUntil("[spawn] taltanex:survey_stake", 100, 8);
        assertTrue(notes().contains("Stake planted."), notes());
        SurveyStakeEntity stake = one(SurveyStakeEntity.class);
        out = run("tp " + (stake.m_20185_() + 3) + " 64 " + (stake.m_20189_() - 2), "attack " + stake.m_19879_(), "tick 200");
        assertTrue(has(out, "[sound] taltanex:surveyor.lunge_warn"), out.toString());
        assertTrue(has(out, "[sound] taltanex:surveyor.lunge"), out.toString());
        settle();
        dismiss(SurveyorEntity.class);
    }

    /** Digging underground wakes the Listener in the rock; a sound close to it while it listens brings the lunge. */
    @Test @Order(15)
    void listenerHearsTheDiggingAndLunges() {
        castOnly(UsConfig.LISTENER);
        run("/taltanex act 3", day(28, 6000), "break 200 40 0", "break 200 41 0", "tp 200.5 40 0.5");
        // A ring tunnel 22 out from the subject's cell, dug from the cell: each break is a loud noise. Twelve ticks a cell
        // give the one-in-eight roll, made every 60 ticks, some 27 tries round the ring.
        List<String> out = new ArrayList<>();
        for (int x = -23; x <= 23 && !has(out, "[spawn] taltanex:listener"); x++)
            for (int z = -23; z <= 23; z++) {
                double d = Math.hypot(x + 0.5, z + 0.5);
                if (d < 21.5 || d >= 22.5) continue;
                out.addAll(run("break " + (200 + x) + " 40 " + z, "break " + (200 + x) + " 41 " + z, "tick 12"));
            }
        assertTrue(has(out, "[spawn] taltanex:listener"), out.toString());
        ListenerEntity l = one(ListenerEntity.class);
        int lx = l.m_146903_(), lz = l.m_146907_();
        // A straight passage to it; the subject stands in it four blocks off and makes two sounds.
        for (int x = lx - 1; x >= lx - 5; x--) run("break " + x + " 40 " + lz, "break " + x + " 41 " + lz);
        out = run("tp " + (lx - 3.5) + " 40 " + (lz + 0.5) + " -90 0", "tick 30");
        for (String cell : List.of((lx - 4) + " 42 ", (lx - 6) + " 40 ", (lx - 6) + " 41 ", (lx - 3) + " 42 ", (lx - 2) + " 42 "))
            if (!has(out, "[sound] taltanex:listener.strike")) out.addAll(run("break " + cell + lz, "tick 20"));
        assertTrue(has(out, "[sound] taltanex:listener.shriek"), out.toString());
        assertTrue(has(out, "[sound] taltanex:listener.strike"), out.toString());
        assertTrue(notes().contains("Subject made a sound. It was heard."), notes());
        settle();
        dismiss(ListenerEntity.class);
    }

    /** In the seam the Wick puts the torches out step by step, then reaches. */
    @Test @Order(16)
    void wickSnuffsTheSeamAndReaches() {
        castOnly(UsConfig.WICK, UsConfig.MARGIN);
        // The seam's branches follow the ledger's branch spacing, which the digging of the rows before shifts: a full ring
        // of the seeded 3 keeps its torch rows off the branch rows (on a branch row no torch hangs). The Wick is sent from
        // 1800 ticks after the arrival, tried every tick until a dark spot near the far torch is out of sight.
        for (int i = 0; i < 24; i++) LedgerData.of(player()).branchSpacing.add(3);
        List<String> out = run("/taltanex margin seam", "tick 2500");
        assertTrue(has(out, "[spawn] taltanex:wick"), out.toString());
        ServerPlayer p = player();
        double x = p.m_20185_(), z = p.m_20189_();
        boolean alongX = SeamParams.at(p.m_146903_(), p.m_146907_()).alongX();
        for (int i = 0; i < 50; i++)
            out.addAll(run("tp " + (x + (alongX ? i % 2 : 0)) + " " + p.m_20186_() + " " + (z + (alongX ? 0 : i % 2)), "tick 12"));
        assertTrue(has(out, "[sound] taltanex:wick.snuff"), out.toString());
        WickEntity w = one(WickEntity.class);
        out = run("tp " + w.m_20185_() + " " + w.m_20186_() + " " + w.m_20189_(), "tick 40");
        assertTrue(has(out, "[sound] taltanex:wick.strike"), out.toString());
        assertTrue(notes().contains("Subject was in the dark again."), notes());
        settle();
    }

    /** In the maze a Reacher waits behind a column; stepping within its reach gets the subject grabbed. */
    @Test @Order(17)
    void reacherGrabsBesideItsColumn() {
        castOnly(UsConfig.MARGIN);
        run("dim minecraft:overworld", "/taltanex set maze");
        List<String> out = tickUntil("[spawn] taltanex:reacher", 100, 8);
        assertTrue(has(out, "[spawn] taltanex:reacher"), out.toString());
        ReacherEntity r = one(ReacherEntity.class);
        // It stands beside its column; one step further out from the column is within its reach.
        BlockPos at = r.m_20183_(), c = at;
        for (Direction d : Direction.Plane.HORIZONTAL) if (r.m_9236_().m_8055_(at.m_121945_(d)).m_280296_()) c = at.m_121945_(d);
        out = run("tp " + (r.m_20185_() + at.m_123341_() - c.m_123341_()) + " " + r.m_20186_() + " " + (r.m_20189_() + at.m_123343_() - c.m_123343_()), "tick 30");
        assertTrue(has(out, "[sound] taltanex:reacher.grab"), out.toString());
        // The catch holds the subject until its scare ends, then sends them back to the set's start: let both end here.
        run("tick 200");
    }

    /** A mark cut after the stand-in stepped onto the one before sends it back to where it was placed. */
    @Test @Order(18)
    void cutTapeSendsTheStandInBack() {
        castOnly(UsConfig.STAND_IN);
        run("dim minecraft:overworld");
        // The stand-in of step 9 still waits at the bed.
        dismiss(StandInEntity.class);
        dismiss(TapeMarkEntity.class);
        // The event places it at its own odds (1 in 400 a call, 400 calls), so it is asked again while none came.
        run("tp 0.5 64 0.5", day(30, 6000));
        for (int i = 0; i < 4 && player().m_284548_().m_6443_(StandInEntity.class, player().m_20191_().m_82400_(128), e -> true).isEmpty(); i++)
            run("/taltanex event stand_in");
        StandInEntity s = one(StandInEntity.class);
        double ox = s.m_20185_(), oz = s.m_20189_();
        // A night with the subject far off: it steps onto its first mark (which goes).
        run("tp 0.5 64 -80.5", day(30, 18000), "/taltanex event stand_in", "tp 0.5 64 0.5");
        ServerPlayer p = player();
        assertTrue(Math.hypot(s.m_20185_() - ox, s.m_20189_() - oz) > 1, "stand-in did not advance");
        TapeMarkEntity mark = one(TapeMarkEntity.class);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42574_));
        assertEquals(InteractionResult.CONSUME, mark.m_6096_(p, InteractionHand.MAIN_HAND));
        List<String> out = run("tick 1");
        assertTrue(has(out, "[remove] taltanex:tape_mark"), out.toString());
        assertEquals(ox, s.m_20185_(), 1e-6);
        assertEquals(oz, s.m_20189_(), 1e-6);
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /** The flock replays what it heard: out within earshot of the refuge (act 3) the door; nearer, the steps, from a bird. */
    @Test @Order(19)
    void recorderReplaysTheDoorAndTheSteps() {
        castOnly(UsConfig.RECORDERS);
        // Opening the door is heard (the door sound plays within 6 blocks of the subject).
        run("/taltanex act 3", "tp 0.5 64 -5.5", day(31, 6000), "tick 20", "useon 0 64 -3", "tp 4.5 64 -19.5");
        // The flock is sent for over 20 blocks off the refuge, on a tick that is a multiple of 200 of the subject's.
        List<String> out = run("tick " + (200 - player().f_19797_ % 200), "/taltanex event replay");
        assertTrue(has(out, "[spawn] taltanex:recorder"), out.toString());
        out = run("tp 4.5 64 -17.5", "/taltanex event replay");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[sound] minecraft:block.wooden_door.") && l.endsWith(" at 0.5 64.5 -2.5")), out.toString());
        assertTrue(notes().contains("Opened subject's door while subject was outside. Subject heard it."), notes());
        // Nearer the refuge: the subject's own steps (walked, so heard) come back from one of the birds.
        run("tp 3.5 64 -8.5", "walk 0 -4");
        out = run("/taltanex event replay");
        assertTrue(has(out, "[chat] Done."), out.toString());
        ServerPlayer p = player();
        assertEquals(1, p.m_284548_().m_6443_(RecorderEntity.class, p.m_20191_().m_82400_(48), r -> r.actorState() == RecorderEntity.REPLAY).size());
    }

    /** Out under the sky at night she stands beside the bed where only a window shows her; seen through it, she is noted. */
    @Test @Order(20)
    void mournerWatchesThroughTheWindow() {
        castOnly(UsConfig.MOURNER);
        // A house at 600 600: east of it, the line to her (beside the bed head) passes the east window's pane.
        run("tp 600.5 64 600.5", "/taltanex ledger seed builder", "/taltanex act 2", "tp 609.5 64 600.5 -90 0", day(32, 14000));
        List<String> out = tickUntil("[spawn] taltanex:mourner", 200, 12);
        assertTrue(has(out, "[spawn] taltanex:mourner"), out.toString());
        run(tpFacing(609.5, 64, 600.5, one(MournerEntity.class)), "tick 100");
        assertTrue(notes().contains("Subject saw her at the window."), notes());
        dismiss(MournerEntity.class);
    }
}
