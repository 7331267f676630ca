package com.taltanex.world;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModItems;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Notes;
import com.taltanex.director.Progress;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.entity.draft.DraftEntity;
import com.taltanex.entity.drench.DrenchEntity;
import com.taltanex.entity.infill.InfillEntity;
import com.taltanex.entity.traveler.TravelerEntity;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.entity.visitor.VisitorKnocks;
import com.taltanex.entity.wick.WickEntity;
import com.taltanex.entity.yesterday.YesterdayEntity;
import com.taltanex.ledger.ChunkSafety;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;
import com.taltanex.world.hub.Backlot;
import com.taltanex.world.hub.Landmarks;
import com.taltanex.world.hub.MarginLandmarks;
import com.taltanex.world.set.Papers;
import com.taltanex.world.set.SetDirector;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The trip machine.
 *
 * Every trip starts in the hub, then walks a seeded order of the venues (and,
 * when enabled, some sets), and ends back in the hub where the way home opens.
 * Sets not yet completed are preferred over ones already seen.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Margin {

    public static final String HUB = "first_morning";
    public static final String REHEARSAL = "rehearsal";
    public static final String SEAM = "seam";
    public static final String STILLFRAME = "stillframe";
    public static final String GREYBOX = "greybox";

    /** The per-trip shuffle pool of venues. */
    public static final String[] PLACES = { REHEARSAL, SEAM, STILLFRAME, GREYBOX };

    /** Transient per-player per-trip state. Server-session only. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Per-lot set of built rehearsal cells. */
    private static final Map<Integer, Set<Long>> BUILT = new HashMap<>();

    private static final class Session {
        int[] lastCell;
        long arrived;
        boolean hunterSent, wickSent;
        long nextKnock, nextFlash;
        int onTarget;
        /** Transient doors placed in the hub for this trip. */
        @Nullable BlockPos hubExit, wayHome;
        /** Player-placed blocks around the refuge or bed, shown in the hub. */
        long[] chalk = new long[0];
        /** Steps from the first spawn to the refuge or bed. */
        long[] footprints = new long[0];
        /** Where on the backlot to come back out, after going in through a landmark door. */
        @Nullable BlockPos hubFrom;
        /** Last sign we showed (site key) — re-title only when it changes. */
        long shownSite = Long.MIN_VALUE;
        /** Where the papers are left, and how many tries that's taken. */
        @Nullable BlockPos arrivedAt;
        @Nullable String arrivedIn;
        int papersTries;
    }

    private Margin() {}

    // ===== identity =====

    public static ResourceKey<Level> keyOf(String place) {
        if (place.startsWith("set:")) {
            Sets.Info info = Sets.get(place.substring(4));
            if (info != null) return info.key;
        }
        return switch (place) {
            case REHEARSAL -> ModWorld.REHEARSAL;
            case SEAM -> ModWorld.SEAM;
            case STILLFRAME -> ModWorld.STILLFRAME;
            case GREYBOX -> ModWorld.GREYBOX;
            default -> ModWorld.FIRST_MORNING;
        };
    }

    /**
     * @return the place a dimension is, by id — a venue's name, the hub,
     *         or {@code "set:<id>"} for one of ours. Null if it isn't ours.
     */
    @Nullable
    public static String placeOf(Level level) {
        ResourceKey<Level> k = level.m_46472_();
        if (k == ModWorld.FIRST_MORNING) return HUB;
        if (k == ModWorld.REHEARSAL) return REHEARSAL;
        if (k == ModWorld.SEAM) return SEAM;
        if (k == ModWorld.STILLFRAME) return STILLFRAME;
        if (k == ModWorld.GREYBOX) return GREYBOX;
        Sets.Info set = Sets.of(k);
        if (set != null) return "set:" + set.id;
        return null;
    }

    public static boolean isMargin(Level level) {
        return placeOf(level) != null;
    }

    private static Session session(ServerPlayer p) {
        return SESSIONS.computeIfAbsent(p.m_20148_(), k -> new Session());
    }

    @SubscribeEvent
    public static void serverStarting(ServerStartingEvent event) {
        // A new world must not inherit an old one's seams, sessions or built cells.
        SeamParams.clear();
        SESSIONS.clear();
        BUILT.clear();
        Lots.get(event.getServer()).publishSeams();
    }

    // ===== scheduling =====

    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        if (!UsConfig.MARGIN.get()) return;
        TravelerEntity.schedule(p, l, act);
    }

    // ===== the lobby =====

    /**
     * Send a player to the hub and start a new trip (see {@link #startTrip}).
     */
    public static void toHub(ServerPlayer p) {
        if (!UsConfig.MARGIN.get() || Transfer.isTransferring(p)) return;
        ServerLevel hub = p.f_8924_.m_129880_(ModWorld.FIRST_MORNING);
        if (hub == null) return;
        PlayerLedger l = LedgerData.of(p);
        Session s = session(p);
        // Coming from the overworld: gather chalk and footprints to show in the hub.
        if (p.m_9236_().m_46472_() == Level.f_46428_) gatherChalk(p.m_284548_(), l, s);
        startTrip(p, l);
        // A trip started from toHub lands at the backlot arrival, not next to a landmark door left
        // from an earlier trip.
        s.hubFrom = null;
        // The flag passed to Transfer.send is 1 only on the first trip, since startTrip has
        // already raised l.trips.
        Transfer.send(p, hub, hubLanding(hub, p.f_8924_), p.m_146908_(), l.trips <= 1 ? 1 : 0,
            Margin::arriveHub);
        Notes.write(p, l, "Subject taken to the first place. Trip " + l.trips + ".");
    }

    /**
     * A trip is a venue order drawn fresh: every venue, plus — if sets are on —
     * up to the configured number of sets, unseen ones first, all in a seeded shuffle.
     */
    private static void startTrip(ServerPlayer p, PlayerLedger l) {
        l.trips++;
        l.tripVisited.clear();
        l.tripOrder.clear();
        l.tripDone = false;
        List<String> order = new ArrayList<>(List.of(PLACES));
        // The shuffle seed mixes the overworld seed, the player's UUID high bits and the trip
        // count times 7919, so one player's trip order repeats on the same world and trip number
        // but differs between players and between trips.
        RandomSource r = RandomSource.m_216335_(p.f_8924_.m_129783_().m_7328_()
            ^ p.m_20148_().getMostSignificantBits() ^ (l.trips * 7919L));
        if (UsConfig.SETS.get()) {
            List<String> unseen = new ArrayList<>(), seen = new ArrayList<>();
            for (String id : Sets.ids()) (l.scenesDone.contains("set:" + id) ? seen : unseen)
                .add("set:" + id);
            // Each group gets its own java.util.Random seeded from the trip source, so the order
            // inside the group follows from the same trip seed as the main shuffle.
            Collections.shuffle(unseen, new Random(r.m_188505_()));
            Collections.shuffle(seen, new Random(r.m_188505_()));
            unseen.addAll(seen);          // unseen sets first
            // Sets are taken from the front of the combined list, so seen sets are used only when
            // there are too few unseen ones to reach SETS_PER_TRIP. With 2 unseen, 5 seen and a
            // limit of 3, both unseen sets and one seen set go in.
            order.addAll(unseen.subList(0, Math.min(UsConfig.SETS_PER_TRIP.get(), unseen.size())));
        }
        // A Fisher–Yates shuffle driven by the seeded source, so the venues and the chosen sets
        // are interleaved rather than sets always trailing the venues.
        for (int i = order.size() - 1; i > 0; i--) {
            int j = r.m_188503_(i + 1);
            String t = order.get(i);
            order.set(i, order.get(j));
            order.set(j, t);
        }
        l.tripOrder.addAll(order);
        LedgerData.get(p.f_8924_).m_77762_();
    }

    /**
     * Read the player's overworld for chalk and footfalls: the player-placed
     * blocks around the refuge (or bed), and a straight trail from the first
     * spawn to it.
     */
    private static void gatherChalk(ServerLevel level, PlayerLedger l, Session s) {
        List<Long> chalk = new ArrayList<>();
        BlockPos c = l.refuge != null ? l.refuge : l.bed;
        if (c != null) {
            for (BlockPos pos : BlockPos.m_121940_(
                c.m_7918_(-40, -12, -40), c.m_7918_(40, 20, 40))) {
                // The box is 81 by 33 by 81 blocks, more than 200,000 positions, so the list is
                // capped at 4096 entries. Blocks past the cap are dropped in iteration order.
                if (chalk.size() >= 4096) break;
                // Unloaded chunks are skipped, not loaded, so chalk only shows what was loaded
                // when the trip began.
                if (level.m_46749_(pos) && !level.m_8055_(pos).m_60795_()
                    && ChunkSafety.isPlayerPlaced(level, pos)) {
                    chalk.add(pos.m_121878_());
                }
            }
        }
        s.chalk = chalk.stream().mapToLong(Long::longValue).toArray();
        // Footfalls, from the first spawn to the refuge or bed.
        List<Long> steps = new ArrayList<>();
        if (l.dayOneSpawn != null && c != null) {
            Vec3 a = Vec3.m_82512_(l.dayOneSpawn), b = Vec3.m_82512_(c);
            // One step every 1.6 blocks. A 16-block walk gives n = 10 and 11 steps, with i running
            // from 0 to n. Math.max(1, n) keeps the lerp from dividing by zero when the ends are
            // within 1.6 blocks. The list stops at 1024 steps.
            int n = (int) (a.m_82554_(b) / 1.6);
            for (int i = 0; i <= n && steps.size() < 1024; i++) {
                Vec3 at = a.m_165921_(b, (double) i / Math.max(1, n));
                // a little alternation, so it reads as walking
                Vec3 side = b.m_82546_(a).m_82541_().m_82537_(new Vec3(0, 1, 0))
                    .m_82490_(i % 2 == 0 ? 0.25 : -0.25);
                steps.add(BlockPos.m_274446_(at.m_82549_(side)).m_121878_());
            }
        }
        s.footprints = steps.stream().mapToLong(Long::longValue).toArray();
    }

    private static void arriveHub(ServerPlayer p) {
        PlayerLedger l = LedgerData.of(p);
        Session s = session(p);
        ServerLevel hub = p.m_284548_();
        l.tripCurrent = HUB;
        s.arrived = hub.m_46467_();
        s.arrivedAt = p.m_20183_();
        s.arrivedIn = HUB;
        s.papersTries = 0;
        // Chalk is shifted to the hub's ground level, footfalls flattened onto it.
        s.chalk = rebase(s.chalk);
        s.footprints = flatten(s.footprints);
        Net.chalk(p, s.chalk, s.footprints);
        // First trip: hand over the prompt book unless it is already carried.
        if (!p.m_150109_().m_36063_(new ItemStack(ModItems.PROMPT_BOOK.get())) && l.trips == 1) {
            p.m_150109_().m_36054_(new ItemStack(ModItems.PROMPT_BOOK.get()));
        }
        Vec3 look = p.m_20252_(1f).m_82542_(1, 0, 1).m_82541_();
        // Remove the doors left from the previous visit before placing new ones.
        takeInDoors(p.f_8924_, s);
        if (l.tripDone) {
            // The way home appears 14 blocks behind the player. The next door appears 12 blocks
            // ahead.
            s.wayHome = placeDoorAt(hub, p.m_20182_().m_82549_(look.m_82490_(-14)), StageTarget.HOME, p);
            if (s.wayHome != null) Net.wayHome(p, s.wayHome, true);
            Notes.write(p, l, "Subject passed through everything it was shown. The way home is open.");
        } else {
            // The next place is one door ahead of the player.
            s.hubExit = placeDoorAt(hub, p.m_20182_().m_82549_(look.m_82490_(12)), StageTarget.NEXT, p);
        }
    }

    /**
     * Place a door at the surface near a point, facing the player. In the hub
     * it goes on a clear lawn cell.
     */
    @Nullable
    private static BlockPos placeDoorAt(ServerLevel level, Vec3 near, StageTarget target,
        ServerPlayer facing) {
        BlockPos column = BlockPos.m_274446_(near);
        level.m_46865_(column);
        Direction f = Direction.m_122364_(facing.m_146908_()).m_122424_();
        BlockPos top;
        // In the hub the door needs a clear lawn cell with open ground on both sides. Failing
        // that, it falls back to the nearest clear lawn, and then to the backlot arrival point, at
        // the surface of that column.
        if (level.m_46472_() == ModWorld.FIRST_MORNING) {
            // Look for a lawn spot with open ground on both sides of the door.
            top = onLawn(level, column.m_123341_(), column.m_123343_(), f);
            if (top == null) {
                BlockPos lawn = lawnNear(level, column.m_123341_(), column.m_123343_());
                level.m_46865_(lawn);
                top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lawn);
            }
        } else {
            top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        }
        StageDoorBlock.placeDoor(level, top, f, target, ModBlocks.STAGE_DOOR.get());
        level.m_5594_(null, top, ModSounds.get("stage_door.appear"), SoundSource.BLOCKS, 0.8f, 1.0f);
        return top;
    }

    /** Where a trip lands in the hub: the backlot arrival for the overworld spawn. */
    private static BlockPos hubLanding(ServerLevel hub, MinecraftServer server) {
        BlockPos spawn = server.m_129783_().m_220360_();
        return onSurface(Backlot.arrival(hub.m_7328_(), spawn.m_123341_(), spawn.m_123343_()));
    }

    /** The column at the top of the build height; the transfer finds the ground. */
    private static BlockPos onSurface(BlockPos at) {
        // y 320 is the top of the column. Transfer.send is left to drop the player to the ground.
        return at.m_175288_(320);
    }

    /** The nearest clear lawn cell, searched in rings out to 16. */
    private static BlockPos lawnNear(ServerLevel hub, int x, int z) {
        long seed = hub.m_7328_();
        for (int r = 0; r <= 16; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring at Chebyshev distance r are tested, so nearer rings
                    // are searched first. Within a ring the first match in dx-then-dz order wins.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    if (Backlot.clearLawn(seed, x + dx, z + dz)) return new BlockPos(x + dx, Backlot.FLOOR, z + dz);
                }
        }
        return Backlot.arrival(seed, x, z);
    }

    /** The nearest clear lawn cell with room for a door and open ground in front and behind. */
    @Nullable
    private static BlockPos onLawn(ServerLevel level, int x, int z, Direction f) {
        long seed = level.m_7328_();
        for (int r = 0; r <= 10; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    if (!Backlot.clearLawn(seed, x + dx, z + dz)) continue;
                    BlockPos at = new BlockPos(x + dx, Backlot.FLOOR, z + dz);
                    level.m_46865_(at);
                    // A spot counts as open when the block below is sturdy on top and the spot and
                    // the block above are air. It must hold on the door cell and on the cells in
                    // front and behind.
                    if (open(level, at) && open(level, at.m_121945_(f))
                        && open(level, at.m_121945_(f.m_122424_()))) return at;
                }
        }
        return null;
    }

    private static boolean open(ServerLevel level, BlockPos at) {
        return level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
            && level.m_8055_(at).m_60795_() && level.m_8055_(at.m_7494_()).m_60795_();
    }

    /** Remove the doors this trip placed in the hub. */
    private static void takeInDoors(MinecraftServer server, Session s) {
        ServerLevel hub = server.m_129880_(ModWorld.FIRST_MORNING);
        if (hub != null) {
            removeDoor(hub, s.hubExit);
            removeDoor(hub, s.wayHome);
        }
        s.hubExit = null;
        s.wayHome = null;
    }

    private static void removeDoor(ServerLevel level, @Nullable BlockPos at) {
        if (at == null) return;
        level.m_46865_(at);
        BlockState s = level.m_8055_(at);
        // Only stage doors are removed, never BACK doors and never landmark doors. A door slot
        // that something else has taken over is left alone.
        if (s.m_60734_() instanceof StageDoorBlock && s.m_61143_(StageDoorBlock.TARGET) != StageTarget.BACK
            && Landmarks.doorAt(level.m_7328_(), at) == null) {
            // The upper half is cleared before the lower half. Flag 3 updates neighbours and sends
            // the change to clients.
            level.m_7731_(at.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Shift the chalk so the median of the column bottoms sits at y 65,
     * keeping only what lands between y 65 and 89.
     */
    private static long[] rebase(long[] chalk) {
        if (chalk.length == 0) return chalk;
        Map<Long, Integer> low = new HashMap<>();
        int min = Integer.MAX_VALUE;
        for (long l : chalk) {
            BlockPos b = BlockPos.m_122022_(l);
            low.merge(BlockPos.m_121882_(b.m_123341_(), 0, b.m_123343_()), b.m_123342_(), Math::min);
            min = Math.min(min, b.m_123342_());
        }
        // Chalk whose lowest block already sits at 65 is kept as it is. This also makes a second
        // rebase of the same chalk return it unchanged.
        if (min == 65) return chalk;
        int[] lows = low.values().stream().mapToInt(Integer::intValue).sorted().toArray();
        // The shift uses the median of the per-column lowest y, not the overall minimum, so one
        // deep block does not pull the whole build up. Column bottoms of 60, 62 and 70 give a
        // shift of 65 - 62 = 3.
        int shift = 65 - lows[lows.length / 2];     // the median column bottom
        List<Long> out = new ArrayList<>();
        for (long l : chalk) {
            BlockPos b = BlockPos.m_122022_(l).m_6630_(shift);
            // Only blocks from y 65 to 89 after the shift are kept. That is 25 layers above the
            // lawn, and anything that lands below the lawn is dropped.
            if (b.m_123342_() >= 65 && b.m_123342_() <= 89) out.add(b.m_121878_());
        }
        return out.stream().mapToLong(Long::longValue).toArray();
    }

    /** Footfalls flattened onto the lawn at y 65. */
    private static long[] flatten(long[] steps) {
        long[] out = new long[steps.length];
        for (int i = 0; i < steps.length; i++) {
            BlockPos b = BlockPos.m_122022_(steps[i]);
            out[i] = BlockPos.m_121882_(b.m_123341_(), 65, b.m_123343_());
        }
        return out;
    }

    /** Back to the hub — near the landmark door the player went in by, if any. */
    private static void backToHub(ServerPlayer p) {
        ServerLevel hub = p.f_8924_.m_129880_(ModWorld.FIRST_MORNING);
        if (hub == null) return;
        Session s = session(p);
        float yaw = p.m_146908_();
        BlockPos at;
        if (s.hubFrom != null) {
            // Land on clear lawn near that door, facing the way its site faces.
            at = onSurface(lawnNear(hub, s.hubFrom.m_123341_(), s.hubFrom.m_123343_()));
            Backlot.Site site = Backlot.nearest(hub.m_7328_(), s.hubFrom.m_123341_(), s.hubFrom.m_123343_());
            if (site != null) yaw = site.facing().m_122435_();
        } else {
            at = hubLanding(hub, p.f_8924_);
        }
        s.hubFrom = null;
        Transfer.send(p, hub, at, yaw, 0, Margin::arriveHub);
    }

    /** Through a landmark door on the backlot, into the set or venue behind it. */
    private static void throughLandmark(ServerPlayer p, Backlot.Site site, BlockPos door) {
        if (!site.real() || site.set() == null) return;
        PlayerLedger l = LedgerData.of(p);
        if (site.set().startsWith("@")) {
            // "@" names one of the Margin's own venues.
            String place = site.set().substring(1);
            enter(p, place);
            // Enter can return early, for example when the level is missing, so hubFrom is set
            // only when enter really sent the player on to the named place (it sets tripCurrent
            // before the transfer, which moves the player ticks later).
            if (place.equals(l.tripCurrent)) {
                // hubFrom is the point 7 blocks out from the door along the site's facing.
                // backToHub lands on lawn near there.
                session(p).hubFrom = door.m_5484_(site.facing(), 7);
                Notes.writeQuietly(p, l, "Subject went in through a door on the backlot. Into one of ours.");
                LedgerData.get(p.f_8924_).m_77762_();
            }
            return;
        }
        cleanup(p);
        if (!SetDirector.enter(p, site.set())) return;
        l.tripCurrent = "set:" + site.set();
        session(p).hubFrom = door.m_5484_(site.facing(), 7);
        Notes.writeQuietly(p, l, "Subject went in through a door on the backlot.");
        LedgerData.get(p.f_8924_).m_77762_();
    }

    /**
     * Title the nearest site on the action bar when the player is within 20
     * blocks of it.
     */
    private static void signs(ServerLevel hub, ServerPlayer p, Session s) {
        Backlot.Site site = Backlot.nearest(hub.m_7328_(), p.m_146903_(), p.m_146907_());
        // Returns early when the nearest site was already titled. The title is shown again only
        // after a different site has been shown.
        if (site == null || site.set() == null || site.key() == s.shownSite) return;
        // The 20-block check is per axis, so the area is a 41 by 41 square, not a circle.
        if (Math.abs(p.m_146903_() - site.x()) > 20 || Math.abs(p.m_146907_() - site.z()) > 20) return;
        if (site.set().startsWith("@")) {
            s.shownSite = site.key();
            p.m_5661_(Component.m_237113_(MarginLandmarks.title(site.set()))
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        Sets.Info info = Sets.get(site.set());
        if (info == null) return;
        s.shownSite = site.key();
        p.m_5661_(Component.m_237113_("Set " + info.index + "  \u2014  ").m_130940_(ChatFormatting.DARK_GRAY)
            .m_7220_(Component.m_237115_("set.taltanex." + info.id).m_130940_(ChatFormatting.GRAY)), true);
    }

    // ===== doors =====

    /**
     * Called when a player steps through a stage door.
     */
    public static void enterThroughDoor(ServerPlayer p, Level level, BlockPos door,
        StageTarget target) {
        // Landmark doors on the backlot lead to their own site.
        if (target == StageTarget.NEXT && level instanceof ServerLevel sl
            && sl.m_46472_() == ModWorld.FIRST_MORNING) {
            Backlot.Site site = Landmarks.doorAt(sl.m_7328_(), door);
            if (site != null) {
                throughLandmark(p, site, door);
                return;
            }
        }
        switch (target) {
            case HOME -> leaveForHome(p, true);
            case FIRST_MORNING -> toHub(p);
            case NEXT -> exitDimension(p);
            case BACK -> SetDirector.sendBack(p, SetDirector.Reason.PAINTED_DOOR);
            default -> {}
        }
    }

    /**
     * Leave the current place and go to the next one on the trip, or back to
     * the hub when the trip is done.
     */
    public static void exitDimension(ServerPlayer p) {
        PlayerLedger l = LedgerData.of(p);
        // Leaving a venue counts as having seen it.
        String here = placeOf(p.m_9236_());
        // The hub is never added to tripVisited or scenesDone. Sets count through their "set:<id>"
        // name, which startTrip uses to sort seen from unseen.
        if (here != null && !here.equals(HUB)) {
            l.tripVisited.add(here);
            l.scenesDone.add(here);
            p.m_284548_().m_5594_(null, p.m_20183_(), ModSounds.get("scene.complete"),
                SoundSource.AMBIENT, 0.6f, 1.0f);
            // Each place left lowers readiness by 2.
            Progress.addReadiness(p, l, -2f);
        }
        // A done trip whose order was cleared goes back to the hub. An empty order on a trip that
        // is not done draws a fresh trip on the next line before the walk.
        if (l.tripOrder.isEmpty() && l.tripDone) { backToHub(p); return; }
        if (l.tripOrder.isEmpty()) startTrip(p, l);
        // The first entry in tripOrder that is not in tripVisited is entered, so the order is
        // walked from front to back and visited entries are skipped.
        for (String next : l.tripOrder) {
            if (!l.tripVisited.contains(next)) {
                session(p).hubFrom = null;
                enter(p, next);
                return;
            }
        }
        // Everything on the trip has been visited.
        l.tripDone = true;
        backToHub(p);
    }

    /**
     * Send the player to a specific place by id and set them up there.
     * Prefer {@link #exitDimension} for normal play.
     */
    public static void enter(ServerPlayer p, String place) {
        ServerLevel level = p.f_8924_.m_129880_(keyOf(place));
        if (level == null) return;
        // The hub is checked after the level lookup. keyOf maps unknown names to the hub, so a
        // typo still ends up in toHub.
        if (place.equals(HUB) || !place.startsWith("set:") && level.m_46472_() == ModWorld.FIRST_MORNING) {
            toHub(p);
            return;
        }

        PlayerLedger l = LedgerData.of(p);
        cleanup(p);
        if (place.startsWith("set:")) {
            if (SetDirector.enter(p, place.substring(4))) l.tripCurrent = place;
            else {
                // the set couldn't be entered: count it as visited, so exitDimension moves on past it
                l.tripVisited.add(place);
                exitDimension(p);
            }
            return;
        }

        Lots lots = Lots.get(p.f_8924_);
        int lot = lots.lotFor(p.m_20148_(), place);
        BlockPos at;

        switch (place) {
            case SEAM -> {
                // A seam's parameters are drawn once per lot from the ledger and the overworld
                // seed, and reused from then on.
                if (!lots.hasSeam(lot)) {
                    lots.saveSeam(SeamParams.fromLedger(lot, l, p.f_8924_.m_129783_().m_7328_()));
                }
                SeamParams sp = SeamParams.at(SeamParams.originXOf(lot), SeamParams.originZOf(lot));
                at = sp.entry();
            }
            case GREYBOX -> {
                // Arrive high above the lot's origin.
                BlockPos o = Lots.origin(lot, 0);
                // GREYBOX arrival is at y 320 above the lot origin, and Transfer.send finds the
                // ground.
                at = new BlockPos(o.m_123341_(), 320, o.m_123343_());
            }
            case STILLFRAME -> at = stillframeSpot(l, p);
            default -> {
                // Arrival in the first cell; the cells around it are built as you go
                // (see {@link #buildAround}).
                BlockPos c = RehearsalBuilder.cellOrigin(lot, 0, 0);
                // x 21 is the cell's middle, matching the knock wall midpoint of 21 with walls at
                // 0 and 41.
                at = c.m_7918_(21, RehearsalBuilder.floorY() - c.m_123342_(),
                    4 + RefugeCapture.SIZE.m_123343_() / 2);
                // The arrival cell is built first. A radius of 1 with at most one cell built per
                // call then means only one neighbour is ready at arrival. The rest are built as
                // tickPlayer calls buildAround.
                buildAround(level, p, l, lot, 0, 0, 0);
                buildAround(level, p, l, lot, 0, 0, 1);
            }
        }
        l.tripCurrent = place;
        Transfer.send(p, level, at, p.m_146908_(), 0, arrived -> arrive(arrived, place, lot));
    }

    private static BlockPos stillframeSpot(PlayerLedger l, ServerPlayer p) {
        PlayerLedger.Death d = lastOverworldDeath(l);
        if (d != null) return d.pos;
        if (l.firstNight != null) return l.firstNight;
        return l.dayOneSpawn != null ? l.dayOneSpawn : p.f_8924_.m_129783_().m_220360_();
    }

    @Nullable
    private static PlayerLedger.Death lastOverworldDeath(PlayerLedger l) {
        for (int i = l.deaths.size() - 1; i >= 0; i--) {
            if (l.deaths.get(i).dim.equals("minecraft:overworld")) return l.deaths.get(i);
        }
        return null;
    }

    // ===== on arrival =====

    private static void arrive(ServerPlayer p, String place, int lot) {
        ServerLevel level = p.m_284548_();
        PlayerLedger l = LedgerData.of(p);
        Session s = session(p);
        s.arrived = level.m_46467_();
        s.arrivedAt = p.m_20183_();
        s.arrivedIn = place;
        s.papersTries = 0;
        s.hunterSent = false;
        s.wickSent = false;
        s.onTarget = 0;
        // The first knock comes 1800 ticks after arrival and the first flash 100 ticks after.
        s.nextKnock = level.m_46467_() + 1800;
        s.nextFlash = level.m_46467_() + 100;
        l.marginEnteredAt = level.m_46467_();

        RandomSource r = level.f_46441_;
        switch (place) {
            case REHEARSAL -> {
                // One cell in the grid is the perfect copy; its middle is the target.
                s.lastCell = RehearsalBuilder.cellOf(lot, p.m_20183_());
                long seed = RehearsalBuilder.seedFor(level, p, lot);
                int[] perfect = RehearsalBuilder.perfectCell(seed);
                BlockPos pc = RehearsalBuilder.cellOrigin(lot, perfect[0], perfect[1]);
                l.sceneTarget = pc.m_7918_(4 + RefugeCapture.SIZE.m_123341_() / 2, 8,
                    4 + RefugeCapture.SIZE.m_123343_() / 2);
                // Two infill figures: one in this cell's walls, one in the next cell's.
                for (int i = 0; i < 2; i++) {
                    InfillEntity.spawnInWalls(level, p, lot,
                        s.lastCell[0] + (i == 0 ? 0 : 1), s.lastCell[1]);
                }
                Notes.writeQuietly(p, l, "Subject is in the copy. One room in it is right.");
            }
            case SEAM -> {
                // The target is down the seam's shaft.
                SeamParams sp = SeamParams.at(p.m_146903_(), p.m_146907_());
                int sx = sp.originX() + (sp.alongX() ? sp.shaftA() : sp.shaftC());
                int sz = sp.originZ() + (sp.alongX() ? sp.shaftC() : sp.shaftA());
                l.sceneTarget = new BlockPos(sx, SeamGenerator.FLOOR, sz);
                Notes.writeQuietly(p, l, "Subject is in its own mine. It goes on.");
            }
            case GREYBOX -> {
                // The target is the exit door, placed if it isn't there yet.
                BlockPos exit = GreyboxGenerator.exitOf(lot);
                level.m_46865_(exit);
                BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, exit);
                if (!(level.m_8055_(top).m_60734_() instanceof StageDoorBlock)) {
                    StageDoorBlock.placeDoor(level, top, Direction.NORTH, StageTarget.NEXT,
                        ModBlocks.STAGE_DOOR.get());
                }
                l.sceneTarget = top;
                DraftEntity.spawnCrowd(level, p, 8 + r.m_188503_(5));
                Notes.writeQuietly(p, l, "Subject is in an unfinished draft.");
            }
            case STILLFRAME -> stillframe(level, p, l, s);
        }
        LedgerData.get(p.f_8924_).m_77762_();
    }

    /** The frozen death scene: paste it, freeze the killer, set the target. */
    private static void stillframe(ServerLevel level, ServerPlayer p, PlayerLedger l, Session s) {
        PlayerLedger.Death d = lastOverworldDeath(l);
        BlockPos centre = p.m_20183_();
        List<Vec3> take = new ArrayList<>();

        if (d != null) {
            // Paste the captured death site once per death.
            if (l.stillframePasted != d.gameTime) {
                StructureTemplate t = level.m_215082_()
                    .m_230407_(DeathCapture.idFor(p)).orElse(null);
                if (t != null) {
                    t.m_230328_(level, DeathCapture.originFor(d.pos),
                        DeathCapture.originFor(d.pos), new StructurePlaceSettings(),
                        level.f_46441_, 2);
                }
                l.stillframePasted = d.gameTime;
            }
            for (long pos : d.lastTrail) take.add(Vec3.m_82539_(BlockPos.m_122022_(pos)));
            spawnKiller(level, p, d);
        }

        // A trail of at least 5 points is needed for the Yesterday walk. Shorter trails fall back
        // to a target 24 blocks behind the player.
        if (take.size() >= 5) {
            YesterdayEntity.spawn(level, p, take, 2);
            l.sceneTarget = BlockPos.m_274446_(take.get(0));
            // The trail is shown as footprints.
            s.footprints = d.lastTrail.clone();
            Net.chalk(p, new long[0], s.footprints);
        } else {
            // No usable trail: the target is a spot 24 blocks behind the player.
            Vec3 away = p.m_20182_().m_82549_(p.m_20252_(1f).m_82542_(1, 0, 1).m_82541_().m_82490_(-24));
            BlockPos t = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(away));
            l.sceneTarget = t;
            Net.chalk(p, new long[0], new long[] { t.m_121878_() });
        }

        // One or two drenches around the arrival.
        int drench = 1 + level.f_46441_.m_188503_(2);
        for (int i = 0; i < drench; i++) DrenchEntity.spawnNear(level, p, centre);
        Notes.writeQuietly(p, l, "Subject is standing where it stopped. Everything is waiting for the lightning.");
    }

    /** The killer, frozen in place. */
    private static void spawnKiller(ServerLevel level, ServerPlayer p, PlayerLedger.Death d) {
        Entity killer = null;
        ResourceLocation id = d.killer == null || d.killer.isEmpty() ? null
            : ResourceLocation.m_135820_(d.killer);
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_6612_(id).orElse(null);
        BlockPos at = d.lastTrail.length > 0 ? BlockPos.m_122022_(d.lastTrail[d.lastTrail.length - 1]) : d.pos;
        // Player kills cannot be created by type, so a Yesterday stands in for them, as it does
        // for unknown or empty killer ids.
        if (type != null && type != EntityType.f_20532_) killer = type.m_20615_(level);
        if (killer instanceof Mob m) {
            m.m_21557_(true);
            m.m_20225_(true);
            m.m_21530_();
            m.m_7678_(d.pos.m_123341_() + 1.5, d.pos.m_123342_(), d.pos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0);
            m.m_20049_("taltanex_frozen");
            // The owner tag lets cleanup remove this plain mob, since the mob is not a UsActor.
            m.m_20049_("taltanex_owner_" + p.m_20148_());   // so cleanup finds it
            level.m_7967_(m);
        } else {
            // A player killer, or one we can't read: a Yesterday stands in.
            List<Vec3> last = List.of(Vec3.m_82539_(at), Vec3.m_82539_(at));
            YesterdayEntity y = YesterdayEntity.spawn(level, p, last, 3);
            y.m_20049_("taltanex_frozen");
        }
    }

    /**
     * The lightning: a visual bolt somewhere nearby, and every frozen figure
     * within 64 blocks steps up to two blocks toward the player.
     */
    private static void flash(ServerLevel level, ServerPlayer p, PlayerLedger l) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double r = 16 + level.f_46441_.m_188500_() * 24;
            BlockPos b = level.m_5452_(Heightmap.Types.MOTION_BLOCKING,
                BlockPos.m_274561_(p.m_20185_() + Math.cos(a) * r, 0, p.m_20189_() + Math.sin(a) * r));
            bolt.m_20219_(Vec3.m_82539_(b));
            bolt.m_20874_(true);          // visual only; the harm comes from reach()
            level.m_7967_(bolt);
        }
        level.m_5594_(null, p.m_20183_(), ModSounds.get("stillframe.flash"),
            SoundSource.AMBIENT, 1.2f, 0.9f + level.f_46441_.m_188501_() * 0.2f);

        // Frozen figures step toward the player.
        for (Entity e : level.m_6249_((Entity) null,
            p.m_20191_().m_82400_(64),
            e -> e.m_19880_().contains("taltanex_frozen"))) {
            Vec3 to = p.m_20182_().m_82546_(e.m_20182_()).m_82542_(1, 0, 1);
            double dist = to.m_82553_();
            if (dist < 0.5) continue;
            // The step is at most 2 blocks and stops 1 block short. A figure 2.5 blocks away moves
            // 1.5.
            Vec3 step = to.m_82541_().m_82490_(Math.min(2.0, Math.max(0, dist - 1.0)));
            BlockPos np = BlockPos.m_274446_(e.m_20182_().m_82549_(step));
            BlockPos safe = Transfer.safeSpot(level, np);
            if (safe != null) {
                e.m_7678_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5,
                    (float) (Math.atan2(-to.f_82479_, to.f_82481_) * 180 / Math.PI), 0);
            }
            // Close enough: it reaches the player.
            if (e.m_20270_(p) < 1.6 && !p.m_7500_()) reach(level, p, e);
        }
        DrenchEntity.onFlash(level, p);
    }

    private static void reach(ServerLevel level, ServerPlayer p, Entity e) {
        if (e instanceof Creeper) {
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2f, 0.8f);
            level.m_8767_(ParticleTypes.f_123812_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 1, 0, 0, 0, 0);
            UsDamage.hurt(p, UsDamage.STILLFRAME, 12f, null);
            return;
        }
        float dmg = 8f;
        if (e instanceof LivingEntity le
            && le.m_21204_().m_22171_(Attributes.f_22281_)) {
            // Damage is twice the attack attribute, and never below 4. A zombie with 3 attack
            // deals 6. Creepers always deal 12.
            dmg = (float) le.m_21133_(Attributes.f_22281_) * 2f;
        }
        UsDamage.hurt(p, UsDamage.STILLFRAME, Math.max(4f, dmg), null);
    }

    // ===== ticking =====

    /**
     * Per-tick work for a player in one of the Margin's places.
     */
    public static void tickPlayer(ServerPlayer p, PlayerLedger l) {
        ServerLevel level = p.m_284548_();
        String place = placeOf(level);
        if (place == null || Transfer.isTransferring(p)) return;
        // Saturation is zeroed every tick while in a Margin place.
        p.m_36324_().m_150378_(0.0F);   // no saturation in the Margin

        if (!place.equals(HUB)) ExitSpawner.tick(p);

        Session s = session(p);
        long now = level.m_46467_();
        long since = now - s.arrived;
        Lots lots = Lots.get(p.f_8924_);
        // Sets are driven by SetDirector and skip the papers and the venue logic below.
        if (place.startsWith("set:")) { SetDirector.tick(p); return; }

        leavePapers(level, p, l, s, place, since);

        switch (place) {
            case REHEARSAL -> {
                int lot = lots.lotFor(p.m_20148_(), REHEARSAL);
                int[] cell = RehearsalBuilder.cellOf(lot, p.m_20183_());
                // build the cells around the player as they walk
                buildAround(level, p, l, lot, cell[0], cell[1], 1);
                if (s.lastCell != null && (cell[0] != s.lastCell[0] || cell[1] != s.lastCell[1])) {
                    InfillEntity.onRoomChanged(level, p, lot, cell);
                }
                s.lastCell = cell;
                // The Taltanex hunts, once, after 3600 ticks.
                if (!s.hunterSent && since > 3600 && UsConfig.TALTANEX.get()) {
                    s.hunterSent = true;
                    BlockPos spot = RehearsalBuilder.floorSpot(level, lot,
                        cell[0] + 2, cell[1], level.f_46441_, null);
                    if (spot != null) {
                        buildAround(level, p, l, lot, cell[0] + 2, cell[1], 0);
                        TaltanexEntity.spawnHunter(level, p, Vec3.m_82539_(spot));
                    }
                }
                // Now and then, a knock on the wall facing the perfect cell.
                if (now > s.nextKnock) {
                    s.nextKnock = now + 1800 + level.f_46441_.m_188503_(1200);
                    long seed = RehearsalBuilder.seedFor(level, p, lot);
                    int[] perfect = RehearsalBuilder.perfectCell(seed);
                    int dx = Integer.signum(perfect[0] - cell[0]), dz = Integer.signum(perfect[1] - cell[1]);
                    if (dx != 0 || dz != 0) {
                        Direction d = dx != 0 ? (dx > 0 ? Direction.EAST : Direction.WEST)
                            : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
                        BlockPos c = RehearsalBuilder.cellOrigin(lot, cell[0], cell[1]);
                        // the middle of that side wall, at floor height
                        int mid = 21;
                        // A knock sits on the wall at 0 or 41 in the direction of the perfect
                        // cell. X wins when both axes differ.
                        int wx = d.m_122429_() == 0 ? mid : (d.m_122429_() > 0 ? 41 : 0);
                        int wz = d.m_122431_() == 0 ? mid : (d.m_122431_() > 0 ? 41 : 0);
                        VisitorKnocks.knock(level, c.m_7918_(wx, RehearsalBuilder.floorY() - c.m_123342_(), wz), 3);
                    }
                }
            }
            case SEAM -> {
                // After 1800 ticks, try to send the Wick; give up trying after 6000.
                if (!s.wickSent && since > 1800) {
                    // The flag also sets once 6000 ticks pass, so spawning stops being retried
                    // even when it never worked.
                    s.wickSent = WickEntity.spawnBehindTorchLine(level, p, false) != null || since > 6000;
                }
            }
            case STILLFRAME -> {
                // The flash interval is fixed per world, between 240 and 399 ticks.
                int interval = 240 + (int) Math.floorMod(p.f_8924_.m_129783_().m_7328_(), 160L);
                if (now > s.nextFlash) {
                    s.nextFlash = now + interval;
                    flash(level, p, l);
                }
                // the scene ends after a few ticks standing on the target
                if (l.sceneTarget != null && p.m_20183_().m_123331_(l.sceneTarget) < 3) {
                    if (++s.onTarget >= 3) {
                        level.m_5594_(null, p.m_20183_(), ModSounds.get("stillframe.shatter"),
                            SoundSource.AMBIENT, 1.4f, 1.0f);
                        exitDimension(p);
                    }
                } else {
                    s.onTarget = 0;
                }
            }
            case GREYBOX -> {
                DraftEntity.tickCrowd(level, p);
            }
            default -> {
                // Trip done: the way home also appears behind a player already in the hub.
                if (l.tripDone && s.wayHome == null && since > 40) {
                    Vec3 look = p.m_20252_(1f).m_82542_(1, 0, 1).m_82541_();
                    s.wayHome = placeDoorAt(level, p.m_20182_().m_82549_(look.m_82490_(-14)),
                        StageTarget.HOME, p);
                }
                // Signs: within a few paces of a site, name what is behind its door. tickPlayer
                // already runs only every 20 ticks, so no game-time gate here.
                if (since > 40) signs(level, p, s);
            }
        }
    }

    /**
     * In the rehearsal and the stillframe, leave one or two unread lore papers
     * near where the player came in, once per trip.
     */
    private static void leavePapers(ServerLevel level, ServerPlayer p, PlayerLedger l,
        Session s, String place, long since) {
        if (!REHEARSAL.equals(place) && !STILLFRAME.equals(place)) return;
        if (!place.equals(s.arrivedIn) || s.arrivedAt == null) return;
        String trip = place + "#" + l.trips;
        // Papers wait 200 ticks in the rehearsal and 60 in the stillframe, and at most 8 tries are
        // made per arrival.
        if (since < ("rehearsal".equals(place) ? 200 : 60) || s.papersTries >= 8
            || l.hasObserved("papers", trip)) return;
        s.papersTries++;         // a few tries, in case the arrival chunk is unloaded
        List<Lore.Doc> pool = Lore.in(Lore.marginScope(place));
        List<Lore.Doc> unread = new ArrayList<>();
        for (Lore.Doc d : pool) if (!l.loreRead.contains(d.id())) unread.add(d);
        int trips = 0;
        Set<String> given = l.observed.get("papers");
        if (given != null) for (String g : given) if (g.startsWith(place + "#")) trips++;
        // Setting tries to 8 stops retries on this arrival when nothing is left to give or density
        // is off.
        if (unread.isEmpty() || trips >= pool.size() || Lore.density() <= 0) {
            s.papersTries = 8;
            return;
        }
        // An unloaded arrival chunk uses up a try but is not loaded.
        if (!level.m_46749_(s.arrivedAt)) return;
        long seed = Lore.seed(level.m_7328_(), p.m_20148_().getLeastSignificantBits(),
            place.hashCode(), l.trips);
        int n = unread.size() > 1 && Lore.roll(seed, 0.5) ? 2 : 1;
        int left = 0;
        for (int i = 0; i < n; i++) {
            Lore.Doc d = Lore.pick(unread, seed + i);
            if (d == null) break;
            unread.remove(d);
            // Each paper is left a little further out than the last.
            if (Papers.leave(level, s.arrivedAt, 2 + 2 * i, 8 + 2 * i, seed + i,
                LoreBooks.book(d)) != null) left++;
            if (unread.isEmpty()) break;
        }
        if (left > 0) {
            // The trip is marked only when a paper was placed, so failed placements retry on a
            // later tick.
            l.observe("papers", trip);       // once per trip
            Notes.writeQuietly(p, l, left == 1
                ? "Left a paper out where the subject came in."
                : "Left papers out where the subject came in.");
            LedgerData.get(p.f_8924_).m_77762_();
        }
    }

    /**
     * Build the rehearsal cells around a cell, at most one new cell per call.
     * Cells whose origin is already the marker block count as built.
     */
    private static void buildAround(ServerLevel level, ServerPlayer p, PlayerLedger l,
        int lot, int ci, int cj, int radius) {
        Set<Long> built = BUILT.computeIfAbsent(lot, k -> new HashSet<>());
        StructureTemplate template = null;
        boolean loaded = false;
        for (int i = ci - radius; i <= ci + radius; i++)
            for (int j = cj - radius; j <= cj + radius; j++) {
                long key = BlockPos.m_121882_(i, 0, j);
                if (built.contains(key)) continue;
                BlockPos c = RehearsalBuilder.cellOrigin(lot, i, j);
                level.m_46865_(c);
                // A marker block at the origin means the cell is already built, for example from
                // an earlier server session, since BUILT is cleared on start.
                if (level.m_8055_(c).m_60713_(Blocks.f_50745_)) { built.add(key); continue; }
                if (!loaded) {
                    template = RefugeCapture.load(p);
                    // no saved capture yet: take one from the bed or refuge, then build with it
                    if (template == null && (l.bed != null || l.refuge != null)) {
                        RefugeCapture.capture(p, l);
                        template = RefugeCapture.load(p);
                    }
                    loaded = true;
                }
                RehearsalBuilder.build(level, p, l, lot, i, j, built, template);
                // At most one new cell per call, to spread the building over several ticks.
                return;                      // one new cell per call
            }
    }

    /**
     * Right-click a bed in the Margin: beds never work here. In the rehearsal,
     * lying down in the perfect copy ({@link RehearsalBuilder#isPerfect}) ends
     * the scene; any other bed sends the player back to the first cell.
     */
    @SubscribeEvent
    public static void useBed(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !isMargin(p.m_9236_())) return;
        BlockState s = p.m_9236_().m_8055_(event.getPos());
        if (!(s.m_60734_() instanceof BedBlock)) return;
        // Every bed in a Margin place is cancelled, so none ever sets a spawn or sleeps.
        event.setCanceled(true);
        if (!REHEARSAL.equals(placeOf(p.m_9236_()))) return;
        int lot = Lots.get(p.f_8924_).lotFor(p.m_20148_(), REHEARSAL);
        int[] cell = RehearsalBuilder.cellOf(lot, event.getPos());
        long seed = RehearsalBuilder.seedFor(p.m_284548_(), p, lot);
        PlayerLedger l = LedgerData.of(p);
        if (RehearsalBuilder.isPerfect(seed, cell[0], cell[1])) {
            Notes.write(p, l, "Subject found the right copy and lay down in it.");
            exitDimension(p);
            return;
        }
        Progress.onCatch(p, l, "Subject lay down in the wrong copy. Sent back to the beginning.");
        // Back to the arrival spot in the first cell.
        BlockPos c = RehearsalBuilder.cellOrigin(lot, 0, 0);
        BlockPos back = c.m_7918_(21, RehearsalBuilder.floorY() - c.m_123342_(),
            4 + RefugeCapture.SIZE.m_123343_() / 2);
        Transfer.send(p, p.m_284548_(), back, p.m_146908_(), 0,
            arrived -> InfillEntity.spawnInWalls(arrived.m_284548_(), arrived, lot, 0, 0));
    }

    /**
     * Leave the Margin for the player's bed (or the world spawn), clearing the
     * trip. {@code completed} hands out the keepsakes: a thread the first
     * time, and some unwritten pages.
     */
    public static void leaveForHome(ServerPlayer p, boolean completed) {
        ServerLevel overworld = p.f_8924_.m_129783_();
        PlayerLedger l = LedgerData.of(p);
        BlockPos bed = p.m_8961_();
        ServerLevel dest = bed != null ? p.f_8924_.m_129880_(p.m_8963_()) : null;
        // A bed in a missing level or in a Margin place sends the player to the overworld spawn.
        if (dest == null || isMargin(dest)) {        // no bed, or it was set in the Margin
            dest = overworld;
            bed = overworld.m_220360_();
        }
        if (completed) {
            if (!l.hasObserved("thread", "first")) {
                l.observe("thread", "first");
                p.m_150109_().m_36054_(new ItemStack(ModItems.HOME_THREAD.get()));
            }
            p.m_150109_().m_36054_(new ItemStack(ModItems.UNWRITTEN_PAGE.get(),
                1 + p.m_217043_().m_188503_(3)));
            Notes.write(p, l, "Subject went home. It will be asked back.");
        }
        cleanup(p);
        l.tripOrder.clear();
        l.tripVisited.clear();
        l.tripDone = false;
        l.tripCurrent = "";
        l.sceneTarget = null;
        takeInDoors(p.f_8924_, session(p));
        Transfer.send(p, dest, bed.m_7494_(), p.m_146908_(), 0, null);
    }

    /** The way out to point at — null where there isn't one. */
    @Nullable
    public static BlockPos wayHomeFor(ServerPlayer p) {
        if (!isMargin(p.m_9236_())) return null;
        Session s = SESSIONS.get(p.m_20148_());
        // In the hub: the way home door, else the next door. Elsewhere: the scene's target.
        return HUB.equals(placeOf(p.m_9236_()))
            ? (s == null ? null : s.wayHome != null ? s.wayHome : s.hubExit)
            : LedgerData.of(p).sceneTarget;
    }

    private static void cleanup(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        if (!isMargin(level)) return;
        // Owned actors are removed only within 256 blocks of the player.
        for (Entity e : level.m_6249_((Entity) null,
            p.m_20191_().m_82400_(256),
            e -> (e instanceof UsActor a && p.m_20148_().equals(a.ownerId()))
                || e.m_19880_().contains("taltanex_owner_" + p.m_20148_()))) {
            e.m_146870_();
        }
    }

    // ===== returns =====

    /** On respawn: evicted players go to the hub with the trip done; others lose the trip. */
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isEndConquered()) return;
        PlayerLedger l = LedgerData.of(p);
        if (l.evicted) {
            // Deferred to the server thread so the respawn finishes before the transfer.
            p.f_8924_.execute(() -> {
                l.tripDone = true;
                ServerLevel hub = p.f_8924_.m_129880_(ModWorld.FIRST_MORNING);
                session(p).hubFrom = null;
                if (hub != null) Transfer.send(p, hub, hubLanding(hub, p.f_8924_), p.m_146908_(), 0,
                    Margin::arriveHub);
            });
        } else if (!l.tripOrder.isEmpty()) {
            // dying ends the trip
            l.tripOrder.clear();
            l.tripVisited.clear();
            l.tripDone = false;
            takeInDoors(p.f_8924_, session(p));
        }
    }

    public static boolean placeIs(Level level, String place) {
        return place.equals(placeOf(level));
    }

    /** Spawn a mob at a block with a random yaw, finalized as an event spawn. */
    public static void spawnMob(ServerLevel level, Mob m, BlockPos at) {
        m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0);
        m.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        level.m_7967_(m);
    }

    public static BlockPos surface(ServerLevel level, BlockPos column) {
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
    }

    /** The player's bounding box grown by {@code r}. */
    public static AABB around(ServerPlayer p, double r) {
        return p.m_20191_().m_82400_(r);
    }
}
