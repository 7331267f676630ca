/*
 * Tracks a per-player Visit record that enter, sendBack and tick share through a static map keyed
 * by the player's UUID. enter picks a lot and start position and resets the record, then
 * Transfer.send moves the player and runs arrive, which sets the timers and writes the ledger.
 * tick resyncs the record with the set the player's level belongs to, sends back players below the
 * fall limit, and fires ambient sounds and resident updates when their game-time deadlines pass.
 * The Forge handlers cancel block breaking, placing, bucket use and pearl or chorus teleports for
 * players in locked sets, cancel farmland trampling in sets and the first morning level, and drop
 * the record on logout.
 */
package com.taltanex.world.set;

import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Notes;
import com.taltanex.entity.UsActor;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.Lots;
import com.taltanex.world.Margin;
import com.taltanex.world.ModWorld;
import com.taltanex.world.Transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Moves players into sets, sends them back to the start on resets, plays ambient sounds
 * and enforces the rules of locked sets.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SetDirector {

    /**
     * Causes given to sendBack: PAINTED_DOOR also plays a sound, CAUGHT also calls Net.scare, and
     * COMMAND falls to the default branch and writes no note.
     */
    public enum Reason { PAINTED_DOOR, FELL, CAUGHT, COMMAND }

    /**
     * Mutable per-player state; the long fields hold game times that tick compares with
     * level.m_46467_().
     */
    public static final class Visit {
        public String set = "";
        public int lot;
        public long arrived;          // game time of arrival
        public long nextMood;         // next ambient sound
        /**
         * Zeroed by enter and raised by every sendBack that gets past its early return, whatever
         * the reason.
         */
        public int resets;            // number of resets in this set
        public long nextResident;     // next residents tick
        /**
         * Cleared whenever enter starts a new visit.
         */
        public final Map<String, Long> residentNext = new HashMap<>();
    }

    /**
     * Entries are created lazily by visit and removed only by leave.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    private SetDirector() {}

    /**
     * Never returns null; a player without a record gets a fresh Visit with all timers at zero.
     */
    public static Visit visit(ServerPlayer p) {
        return VISITS.computeIfAbsent(p.m_20148_(), u -> new Visit());
    }

    // ---------------------------------------------------------------------------------- scene transfer

    /** Sends the player to the start of the given set; false if the set can't be entered. */
    public static boolean enter(ServerPlayer p, String id) {
        Sets.Info info = Sets.get(id);
        ServerLevel level = info == null ? null : p.f_8924_.m_129880_(info.key);
        SetGenerator g = level == null ? null : Sets.generator(level);
        // An unknown id, an unloaded level or a level without a generator all return false before
        // the visit is touched.
        if (g == null) return false;
        int lot = Lots.get(p.f_8924_).lotFor(p.m_20148_(), "set:" + id);
        BlockPos at = g.start(lot);
        Visit v = visit(p);
        // Must happen before the transfer, because arrive and later resets read v.lot to find the
        // start and exit.
        v.set = id; v.lot = lot; v.resets = 0; v.residentNext.clear();
        // The player faces roughly toward the exit, with pitch 0, and arrive runs once the
        // transfer finishes.
        Transfer.send(p, level, at, yawToward(at, g.exit(lot)), 0, SetDirector::arrive);
        return true;
    }

    private static void arrive(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        SetGenerator g = Sets.generator(level);
        Sets.Info info = Sets.of(level.m_46472_());
        if (g == null || info == null) return;
        Visit v = visit(p);
        v.arrived = level.m_46467_();
        // The first ambient sound comes at least 600 ticks after arrival, plus a random part drawn
        // with bound 600.
        v.nextMood = v.arrived + 600 + level.f_46441_.m_188503_(600);
        // Residents are first updated 100 ticks after arrival.
        v.nextResident = v.arrived + 100;
        // the ledger tracks the set's exit and when the player came in
        PlayerLedger l = LedgerData.of(p);
        l.sceneTarget = g.exit(v.lot);
        l.marginEnteredAt = v.arrived;

        p.m_5661_(Component.m_237113_("Set " + info.index + "  —  ")
                .m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237115_("set.taltanex." + info.id).m_130940_(ChatFormatting.GRAY)), true);

        // note the set in the ledger
        Notes.writeQuietly(p, l, Component.m_237115_("set.taltanex." + info.id).getString()
                + ". " + Component.m_237115_("set.taltanex." + info.id + ".note").getString());
        LedgerData.get(p.f_8924_).m_77762_();
    }

    // ---------------------------------------------------------------------------------- resets

    /** Back to the start of the current set; the player's actors nearby are removed. */
    public static void sendBack(ServerPlayer p, Reason why) {
        ServerLevel level = p.m_284548_();
        // A painted door sounds also where the level is no set and nobody is sent back.
        if (why == Reason.PAINTED_DOOR) level.m_5594_(null, p.m_20183_(), ModSounds.get("set.painted_door"),
                SoundSource.BLOCKS, 1.0F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
        SetGenerator g = Sets.generator(level);
        // Outside a set level, or while a transfer is still running, nothing happens and resets is
        // not counted.
        if (g == null || Transfer.isTransferring(p)) return;
        Visit v = visit(p);
        Sets.Info info = Sets.of(level.m_46472_());
        // Covers players who reached a set level without enter, so the start position comes from
        // the right lot.
        if (info != null && !info.id.equals(v.set)) {
            v.set = info.id;
            v.lot = Lots.get(p.f_8924_).lotFor(p.m_20148_(), "set:" + info.id);
        }
        // Counted before the transfer so the callback sees the new count.
        v.resets++;
        BlockPos at = g.start(v.lot);
        PlayerLedger l = LedgerData.of(p);

        switch (why) {
            case PAINTED_DOOR -> {
                Notes.writeQuietly(p, l, "Subject opened a painted door. Back to the top of the scene.");
            }
            case FELL -> Notes.writeQuietly(p, l, "Subject fell out of the scene. Back to the top.");
            case CAUGHT -> {
                Net.scare(p);
                Notes.writeQuietly(p, l, "Subject was caught in the scene. Back to the top.");
            }
            default -> {}
        }
        // remove the player's actors around them
        for (Entity e : level.m_6249_((Entity) null,
                p.m_20191_().m_82400_(96), e -> e instanceof UsActor a && p.m_20148_().equals(a.ownerId()))) {
            e.m_146870_();
        }
        // Runs after landing; residents are held off for 200 ticks, while the mood timer keeps its
        // old deadline.
        Transfer.send(p, level, at, yawToward(at, g.exit(v.lot)), 0, pl -> {
            Visit vv = visit(pl);
            vv.nextResident = pl.m_284548_().m_46467_() + 200;
            // Resets from every reason count, so a fall followed by two painted doors gives resets
            // 3 and shows "Again." on the second door.
            if (why == Reason.PAINTED_DOOR && (vv.resets % 3 == 0)) {
                pl.m_5661_(Component.m_237113_("Again.")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
            }
        });
    }

    /**
     * From (0,y,0) to (10,y,0): dx 10, dz 0, atan2 gives 0, so yaw is -90; the offset is 310 % 90
     * - 45 = -5, giving -85. The same two positions always give the same yaw.
     */
    private static float yawToward(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
        // deterministic offset of up to 45 degrees either way
        return yaw + (float) (Math.abs(dx * 31 + dz * 17) % 90 - 45);
    }

    // ---------------------------------------------------------------------------------- tick

    public static void tick(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        SetGenerator g = Sets.generator(level);
        // Players outside set levels or mid-transfer are skipped entirely.
        if (g == null || Transfer.isTransferring(p)) return;
        Visit v = visit(p);
        Sets.Info info = Sets.of(level.m_46472_());
        if (info != null && !info.id.equals(v.set)) {   // resync the visit with the current set
            v.set = info.id;
            v.lot = Lots.get(p.f_8924_).lotFor(p.m_20148_(), "set:" + info.id);
        }

        // fell below the set
        if (p.m_20186_() < g.layout.fallLimit() && !p.m_7500_() && !p.m_5833_()) {
            sendBack(p, Reason.FELL);
            return;
        }

        // no gliding in locked sets
        if (UsConfig.SETS_LOCKED.get() && p.m_21255_() && !p.m_7500_()) {
            p.m_36321_();
        }

        long now = level.m_46467_();
        // The next deadline is set before playing, 500 ticks plus a random part with bound 1100
        // later.
        if (now >= v.nextMood) {
            v.nextMood = now + 500 + level.f_46441_.m_188503_(1100);
            mood(level, p);
        }
        if (now >= v.nextResident) {
            // After the first update, residents run at most once every 40 ticks.
            v.nextResident = now + 40;
            Residents.tick(level, p, g.spec);
        }
    }

    /** An ambient sound somewhere behind the player. */
    private static void mood(ServerLevel level, ServerPlayer p) {
        RandomSource r = level.f_46441_;
        // Each call picks one of these six sound ids at random.
        String[] pool = { "set.far_door", "set.far_steps", "set.whisper", "set.knock", "set.breath", "set.drop" };
        Vec3 dir = p.m_20252_(1.0F).m_82542_(1, 0, 1).m_82541_();
        // The distance is 8 plus a random part with bound 16; the sound's height comes from
        // m_20188_, not from this point.
        Vec3 behind = p.m_20182_().m_82546_(dir.m_82490_(8 + r.m_188503_(16)));
        level.m_6263_(null, behind.f_82479_, p.m_20188_(), behind.f_82481_,
                ModSounds.get(pool[r.m_188503_(pool.length)]), SoundSource.AMBIENT,
                0.8F, 0.85F + r.m_188501_() * 0.3F);
    }

    // ---------------------------------------------------------------------------------- locked-set rules

    public static void leave(ServerPlayer p) {
        // A record made again after this starts with zero deadlines, so the next tick in a set
        // fires mood and residents at once.
        VISITS.remove(p.m_20148_());
    }

    /**
     * False for null, for non-player entities, when SETS_LOCKED is off, or when the level is not a
     * set.
     */
    private static boolean locked(@Nullable Entity e) {
        return e instanceof ServerPlayer p && !p.m_7500_()
                && UsConfig.SETS_LOCKED.get() && Sets.isSet(p.m_9236_());
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent e) {
        if (locked(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void placeBlock(BlockEvent.EntityPlaceEvent e) {
        if (locked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void bucket(FillBucketEvent e) {
        if (locked(e.getEntity())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) leave(p);
    }

    // no trampling farmland in sets or in the first morning
    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent e) {
        // Applies to any trampling entity and does not depend on SETS_LOCKED.
        if (e.getLevel() instanceof ServerLevel sl
                && (Sets.isSet(sl) || sl.m_46472_() == ModWorld.FIRST_MORNING)) {
            e.setCanceled(true);
        }
    }

    // pearls and chorus fruit don't teleport players in locked sets
    @SubscribeEvent
    public static void pearl(EntityTeleportEvent.EnderPearl e) {
        // The pearl event reads the player with getPlayer, while the chorus event uses getEntity.
        if (locked(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void chorus(EntityTeleportEvent.ChorusFruit e) {
        if (locked(e.getEntity())) e.setCanceled(true);
    }

    public static boolean inSet(ServerPlayer p) {
        // True only when the same level passes both Sets.isSet and Margin.isMargin.
        return Sets.isSet(p.m_9236_()) && Margin.isMargin(p.m_9236_());
    }
}
