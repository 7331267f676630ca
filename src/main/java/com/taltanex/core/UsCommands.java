/*
 * Registers the operator-only /taltanex command tree, whose branches edit a player's PlayerLedger,
 * fire Cast events, move the player into Sets and margin places, revert logged world changes and
 * print a status line. The root literal is passed through DreadCommands.register, and that
 * method's result is what gets registered. The ledger seed and event branches delegate to the
 * private helpers seed and event below. The readiness branch and seed finish by calling m_77762_
 * on the server's LedgerData; the act branch does not.
 */
package com.taltanex.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.taltanex.director.Drift;
import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.director.RestorationLog;
import com.taltanex.director.SetDressing;
import com.taltanex.dread.DreadCommands;
import com.taltanex.entity.recorder.RecorderEntity;
import com.taltanex.entity.stand_in.StandInEntity;
import com.taltanex.entity.surveyor.SurveyorEntity;
import com.taltanex.entity.trapper.TrapperEntity;
import com.taltanex.entity.traveler.TravelerEntity;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.entity.visitor.VisitorKnocks;
import com.taltanex.entity.yesterday.YesterdayEntity;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.LedgerEvents;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.ledger.Tactic;
import com.taltanex.lore.LoreCommands;
import com.taltanex.world.Margin;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.Sets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The dev/admin command tree under {@code /taltanex}. Also hosts
 * {@code ledger seed}, which gives the player a starting house and a
 * plausible ledger history.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UsCommands {

    private UsCommands() {}

    /**
     * Forge calls this through the class's event-bus subscription; the requires check on the root
     * literal gates every subcommand beneath it.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(DreadCommands.register(Commands.m_82127_("taltanex")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("act").then(Commands.m_82129_("act", IntegerArgumentType.integer(-1, 4))
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    PlayerLedger l = LedgerData.of(p);
                    // The argument type rejects values outside -1 to 4 before this runs, so this
                    // branch can only store a value in that range, and the reply calls -1 natural.
                    l.forcedAct = IntegerArgumentType.getInteger(c, "act");
                    c.getSource().m_288197_(() -> Component.m_237113_(
                        "Act forced to " + l.forcedAct + " (-1 = natural)."), false);
                    return 1;
                })))
            .then(Commands.m_82127_("readiness").then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    PlayerLedger l = LedgerData.of(p);
                    l.readiness = IntegerArgumentType.getInteger(c, "value");
                    // The readiness value is stored, then m_77762_ is called on the server-wide
                    // LedgerData, the same step seed ends with.
                    LedgerData.get(p.f_8924_).m_77762_();
                    c.getSource().m_288197_(() -> Component.m_237113_("Readiness " + l.readiness), false);
                    return 1;
                })))
            .then(Commands.m_82127_("ledger")
                .then(Commands.m_82127_("seed").then(Commands.m_82129_("kind", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"builder", "miner", "caver"}, b))
                    .executes(c -> {
                        ServerPlayer p = c.getSource().m_81375_();
                        seed(p, StringArgumentType.getString(c, "kind"));
                        c.getSource().m_288197_(() -> Component.m_237113_("Ledger seeded."), false);
                        return 1;
                    }))))
            .then(Commands.m_82127_("event").then(Commands.m_82129_("name", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(EVENTS, b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    // The replay, yesterday, taltanex and traveler schedules act only on ticks where the
                    // player's tick count is a multiple of 200, 20, 40 and 40, so the event runs as on
                    // tick 0, and the count is put back after.
                    int ticks = p.f_19797_;
                    p.f_19797_ = 0;
                    boolean ok;
                    // The finally block restores the tick count even if event throws, so the
                    // player is never left at tick 0.
                    try { ok = event(p, StringArgumentType.getString(c, "name")); } finally { p.f_19797_ = ticks; }
                    c.getSource().m_288197_(() -> Component.m_237113_(
                        ok ? "Done." : "Nothing happened (conditions not met)."), false);
                    return 1;
                })))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82127_("back").executes(c -> {
                    SetDirector.sendBack(
                        c.getSource().m_81375_(),
                        SetDirector.Reason.COMMAND);
                    return 1;
                }))
                .then(Commands.m_82127_("exit").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    var g = Sets.generator(p.m_284548_());
                    // With no generator for the player's level, the command returns 0 without a
                    // message.
                    if (g == null) return 0;
                    var e = g.exit(SetDirector.visit(p).lot);
                    c.getSource().m_288197_(() -> Component.m_237113_(
                        "The way out of this scene is at " + e.m_123344_() + " ("
                        + (int) Math.sqrt(p.m_20183_().m_123331_(e)) + " blocks)."), false);
                    return 1;
                }))
                .then(Commands.m_82129_("set", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(Sets.ids(), b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    String want = StringArgumentType.getString(c, "set");
                    // Lookup is by id first; only if that fails and the word is all digits is it
                    // read as an index, so "3" reaches byIndex(3) unless a Set is named "3".
                    var info = Sets.get(want);
                    if (info == null && want.matches("[0-9]+"))
                        info = Sets.byIndex(Integer.parseInt(want));
                    if (info == null) { c.getSource().m_81352_(Component.m_237113_(
                        "No Set called " + want)); return 0; }
                    var l = LedgerData.of(p);
                    // tripCurrent is written before SetDirector.enter runs and is kept whatever
                    // enter returns.
                    l.tripCurrent = "set:" + info.id;
                    // info is assigned twice, so it cannot be captured by the reply lambda; id is
                    // an effectively final copy.
                    String id = info.id;
                    boolean ok = SetDirector.enter(p, id);
                    c.getSource().m_288197_(() -> Component.m_237113_(
                        ok ? "Into " + id + "." : "That Set is not loaded."), false);
                    return ok ? 1 : 0;
                })))
            .then(Commands.m_82127_("margin")
                .then(Commands.m_82129_("place", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                    new String[]{"first_morning", "rehearsal", "seam",
                                 "stillframe", "greybox", "next", "home"}, b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    String place = StringArgumentType.getString(c, "place");
                    // "next", "home" and "first_morning" map to dedicated Margin calls; every
                    // other word, suggested or not, goes to Margin.enter as a place name, and the
                    // command returns 1 in all cases.
                    switch (place) {
                        case "next" -> Margin.exitDimension(p);
                        case "home" -> Margin.leaveForHome(p, false);
                        case "first_morning" -> Margin.toHub(p);
                        default -> Margin.enter(p, place);
                    }
                    return 1;
                })))
            .then(LoreCommands.build())
            .then(Commands.m_82127_("restore").executes(c -> {
                MinecraftServer server = c.getSource().m_81377_();
                // The predicate e -> true selects every entry in the log, and n is the count that
                // revertWhere returns.
                int n = RestorationLog.get(server).revertWhere(server, e -> true);
                c.getSource().m_288197_(() -> Component.m_237113_("Restored " + n + " changes."), true);
                return 1;
            }))
            .then(Commands.m_82127_("notes").executes(c -> {
                ServerPlayer p = c.getSource().m_81375_();
                PlayerLedger l = LedgerData.of(p);
                c.getSource().m_288197_(() -> Component.m_237113_(
                    "Act " + Progress.act(p, l) + ", Readiness " + Math.round(l.readiness)
                    + "%, days " + Progress.days(p.m_284548_(), l)
                    + ", certain " + l.certain + ", stakes " + l.stakes
                    + ", refuge " + l.refuge + ", bed " + l.bed
                    + ", trip " + l.tripOrder + " visited " + l.tripVisited), false);
                return 1;
            }))));
    }

    /**
     * Used only for suggestions; event's switch covers the same eleven names and returns false for
     * any other.
     */
    private static final String[] EVENTS = {
        "drift", "replay", "surveyor", "stand_in", "knock",
        "yesterday", "taltanex", "traveler", "trapper", "dawn", "dressing"
    };

    /** Fire one Cast's arrival now, conditions permitting. */
    private static boolean event(ServerPlayer p, String name) {
        PlayerLedger l = LedgerData.of(p);
        // Act is floored at 2, so l.act 0 or 1 is scheduled as 2 and 3 stays 3; the traveler case
        // ignores it and passes 3.
        int act = Math.max(2, l.act);
        switch (name) {
            case "drift" -> { return Drift.drift(p, l); }
            case "replay" -> {
                RecorderEntity.schedule(p, l, act);
                return RecorderEntity.replayNear(p, l);
            }
            case "surveyor" -> {
                // schedule is called repeatedly in one tick and the case returns true whatever the
                // calls did, so "Done." means only that they ran.
                for (int i = 0; i < 200; i++)
                    SurveyorEntity.schedule(p, l, act);
                return true;
            }
            case "stand_in" -> {
                for (int i = 0; i < 400; i++)
                    StandInEntity.schedule(p, l, act);
                return true;
            }
            case "knock" -> {
                // Both visitor fields are set to -1 before the 60 schedule calls.
                l.visitorLastNight = -1; l.visitorAwayUntil = -1;
                for (int i = 0; i < 60; i++)
                    VisitorKnocks.schedule(p, l, act);
                return true;
            }
            case "yesterday" -> {
                for (int i = 0; i < 40; i++)
                    YesterdayEntity.schedule(p, l, act);
                return true;
            }
            case "taltanex" -> {
                for (int i = 0; i < 200; i++)
                    TaltanexEntity.schedule(p, l, act);
                return true;
            }
            case "traveler" -> {
                // The loop makes at most 400 calls and stops as soon as p.m_7500_() is true.
                for (int i = 0; i < 400 && !p.m_7500_(); i++)
                    TravelerEntity.schedule(p, l, 3);
                return true;
            }
            // Only the drift, replay, trapper and dressing cases return their callee's result, so
            // apart from unknown names they are the only ones that can report "Nothing happened".
            case "trapper" -> { return TrapperEntity.provoke(p); }
            case "dressing" -> {
                return SetDressing.dress(p, l, -1);
            }
            case "dawn" -> { Progress.dawn(p, l); return true; }
            default -> { return false; }
        }
    }

    /** Give the player a starting house and a stocked ledger history. */
    private static void seed(ServerPlayer p, String kind) {
        PlayerLedger l = LedgerData.of(p);
        ServerLevel level = p.m_284548_();
        BlockPos at = p.m_20183_();

        // A small house with windows, door, bed, crafting table, chest and
        // torch. Skipped if the spot is already enclosed.
        if (!LedgerEvents.enclosed(level, at)) {
            // o is the corner one block below the feet and three blocks back on x and z, so the
            // 7x5x7 box is centred on the player, who stands on the first interior layer.
            BlockPos o = at.m_7918_(-3, -1, -3);
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) for (int y = 0; y < 5; y++) {
                // edge marks the outer ring of each layer; layers 0 and 4 are floor and roof, and
                // the 5x5x3 interior of 75 blocks gets the third state.
                boolean edge = x == 0 || z == 0 || x == 6 || z == 6;
                BlockPos b = o.m_7918_(x, y, z);
                // The three windows sit at height 2: mid-wall at z 6, and at z 3 on the x 0 and x
                // 6 walls.
                boolean window = edge && y == 2 && ((x == 3 && z == 6) || (z == 3 && (x == 0 || x == 6)));
                if (window) level.m_7731_(b, Blocks.f_50185_.m_49966_(), 3);
                else if (y == 0 || y == 4 || edge) level.m_7731_(b, Blocks.f_50741_.m_49966_(), 3);
                else level.m_7731_(b, Blocks.f_50016_.m_49966_(), 3);
            }
            // Both door halves are written at x 3 on the z 0 wall, opposite the z 6 window, lower
            // at y 1 and upper at y 2.
            level.m_7731_(o.m_7918_(3, 1, 0), Blocks.f_50484_.m_49966_(), 3);
            level.m_7731_(o.m_7918_(3, 2, 0), Blocks.f_50484_.m_49966_()
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
            // The bed is written as two states, the foot here and the head one block north, which
            // is why the head is set at bed.m_122012_(): both keep the default facing, north.
            BlockPos bed = o.m_7918_(2, 1, 4);
            // The foot is at (2,1,4) from o and the head at (2,1,3).
            level.m_7731_(bed, Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            level.m_7731_(bed.m_122012_(),
                Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
            level.m_7731_(o.m_7918_(5, 1, 5), Blocks.f_50091_.m_49966_(), 3);
            level.m_7731_(o.m_7918_(5, 1, 1), Blocks.f_50087_.m_49966_(), 3);
            // Facing south, the wall torch hangs on the z 0 wall behind it.
            level.m_7731_(o.m_7918_(1, 3, 1),
                Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.SOUTH), 3);
            // l.bed records the head block, not the foot.
            l.bed = bed.m_122012_();
            // Mark every solid block of the house as player-placed.
            for (BlockPos b : BlockPos.m_121940_(o, o.m_7918_(6, 4, 6)))
                if (!level.m_8055_(b).m_60795_())
                    ChunkSafety.of(level.m_46745_(b)).markPlaced(b);
            // The block at (5,1,1) is the chest, keyed by its packed long position with a count of
            // 12.
            l.containerOpens.put(o.m_7918_(5, 1, 1).m_121878_(), 12);
        }
        // If the house was skipped, refuge falls back to an earlier bed if one is set, otherwise
        // to the player's position.
        l.refuge = l.bed != null ? l.bed : at;
        for (int i = 0; i < 6; i++) {
            // Bounds are exclusive, so sleep times fall in 12600 to 12999 and craft times in 12200
            // to 12999; six of each are appended, not replaced.
            l.sleepTimes.add(12600 + p.m_217043_().m_188503_(400));
            l.craftTimes.add(12200 + p.m_217043_().m_188503_(800));
        }
        // The kind shapes the build count and the tunnelling habits.
        l.placed = Math.max(l.placed, kind.equals("builder") ? 800 : 150);
        // merge adds to any existing counts, so seeding twice gives 800 spruce planks and 400
        // cobblestone.
        l.palette.merge("minecraft:spruce_planks", 400, Integer::sum);
        l.palette.merge("minecraft:cobblestone", 200, Integer::sum);
        for (int i = 0; i < 8; i++) {
            // Each of the four lists gains eight entries: torch spacing is 6 for "miner" and 8
            // otherwise, and width is 2 only for "caver".
            l.torchSpacing.add(kind.equals("miner") ? 6 : 8);
            l.tunnelHeight.add(2);
            l.tunnelWidth.add(kind.equals("caver") ? 2 : 1);
            l.branchSpacing.add(3);
        }
        // These bumps are additive, so each repeated seed raises them again.
        l.bearing[1] += 20;
        l.tactics[Tactic.MELEE_SWORD.ordinal()] += 30;
        l.lookBacks += 9;
        l.dayOneSpawn = level.m_220360_();
        l.firstNight = at;

        // A circular trail of radius 20 around the refuge at ground level,
        // one point per tick, starting a day and 900 ticks back.
        long now = level.m_46467_();
        long day0 = now - 24000L;
        for (int s = 0; s < 1800; s++) {
            // a advances 1/60 radian per step, so 1800 steps make about 4.8 turns; at s 30, a is
            // 0.5 and the offset truncates to (17, 0, 9).
            double a = s / 60.0;
            BlockPos t = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                l.refuge.m_7918_((int) (Math.cos(a) * 20), 0, (int) (Math.sin(a) * 20)));
            // Timestamps run from day0 - 900 to day0 + 899, and each point takes the heightmap's
            // top at its column.
            l.addTrail(t, day0 - 900L + s, Tactic.MELEE_SWORD);
        }
        // Dawn runs and the note is written after every ledger field is filled, and the final
        // m_77762_ call comes last.
        Progress.dawn(p, l);
        Notes.write(p, l, "Subject seeded (" + kind + ").");
        LedgerData.get(p.f_8924_).m_77762_();
    }
}
