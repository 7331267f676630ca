/*
 * Keeps the server's record of one player and converts it to and from a single compound tag. The
 * record covers identity and playtime, a fixed-size movement trail, building and mining habits,
 * deaths, tactic tallies, observed facts, story progress and a notes log. Callers change the
 * public fields directly or through helpers such as addTrail, note and observe. save writes each
 * persisted field under its own key, and load builds a fresh ledger from such a tag. Positions are
 * stored as packed longs, and an optional position that is null is left out of the tag, which load
 * turns back into null.
 */
package com.taltanex.ledger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent, server-side record of one player, with its NBT serialization.
 *
 * <p>The trail is a ring buffer of {@link #TRAIL_LEN} samples; older samples are
 * overwritten. {@link #MAX_NOTES} bounds the notes ledger; the oldest notes are
 * dropped once the cap is reached.</p>
 */
public final class PlayerLedger {

    /** Trail ring buffer capacity, in samples. */
    public static final int TRAIL_LEN = 3600;
    /** Max persistent notes to keep. */
    public static final int MAX_NOTES = 240;

    /**
     * Only the constructor sets owner, and save does not write it; load takes it as a parameter
     * instead.
     */
    public final UUID owner;
    public String name = "";
    /** -1 = not yet recorded. */
    public long firstDay = -1;
    public long playTicks;
    public int sessions;
    public long lastSeen;

    /**
     * When bed is null, putPos leaves its key out of the tag, and getPos returns null when the key
     * is missing.
     */
    public @Nullable BlockPos bed;
    public final IntRing sleepTimes = new IntRing(16);
    public final IntRing craftTimes = new IntRing(16);

    public @Nullable BlockPos refuge;
    /** Refuge weights by packed position. */
    public final Map<Long, Float> refugeWeights = new HashMap<>();
    /** Scenes already played, by id. */
    public final Set<String> scenesDone = new HashSet<>();

    // ─── Field notebook: player movement / blocks / tactics ──────────────
    /** Timestamped trail: position + tactic held at the sample. Ring buffer. */
    public final long[] trailPos = new long[TRAIL_LEN];
    /**
     * trailPos, trailTime and trailTactic are parallel arrays, so slot k of each describes the
     * same sample; all three must be written and read with the same index.
     */
    public final long[] trailTime = new long[TRAIL_LEN];
    public final byte[] trailTactic = new byte[TRAIL_LEN];
    /**
     * trailHead is the next slot to write, and trailSize counts valid samples up to TRAIL_LEN.
     * Once the ring is full, head points at the oldest sample, which the next addTrail overwrites.
     */
    public int trailHead, trailSize;

    /**
     * Keys are block id strings that save uses directly as tag keys; topPalette ranks them by
     * count.
     */
    public final Map<String, Integer> palette = new HashMap<>();   // id -> count
    public int placed;                                             // blocks they've placed (total)
    public final IntRing torchSpacing = new IntRing(24);
    public final IntRing tunnelHeight = new IntRing(24);
    public final IntRing tunnelWidth = new IntRing(24);
    public final IntRing branchSpacing = new IntRing(24);
    /**
     * load copies at most four ints into this array, so a stored array of any other length cannot
     * overflow it.
     */
    public final int[] bearing = new int[4];

    /** Packed positions of ores taken. */
    public final List<Long> oresTaken = new ArrayList<>();
    /**
     * Unlike lastCaveTorch, lastBranchStart is not written by save, so a loaded ledger starts with
     * it null.
     */
    public @Nullable BlockPos lastCaveTorch;
    public @Nullable BlockPos lastBranchStart;

    /** Container usage frequency: packed-pos -> opens. */
    public final Map<Long, Integer> containerOpens = new HashMap<>();

    /** A death record: where, in which dimension, when, and what caused it. */
    public static final class Death {
        /**
         * pos must be non-null before save, because save reads its packed form without a check.
         */
        public BlockPos pos;
        public String dim;
        public long gameTime;
        public String cause, killer;
        public long[] lastTrail;
        /**
         * A null killer is stored as an empty string and a null trail as an empty array, so after
         * load these fields hold "" and an empty array instead of null.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", pos.m_121878_());
            t.m_128359_("Dim", dim);
            t.m_128356_("Time", gameTime);
            t.m_128359_("Cause", cause);
            t.m_128359_("Killer", killer == null ? "" : killer);
            t.m_128388_("Trail", lastTrail == null ? new long[0] : lastTrail);
            return t;
        }
        static Death load(CompoundTag t) {
            Death d = new Death();
            d.pos = BlockPos.m_122022_(t.m_128454_("Pos"));
            d.dim = t.m_128461_("Dim");
            d.gameTime = t.m_128454_("Time");
            d.cause = t.m_128461_("Cause");
            d.killer = t.m_128461_("Killer");
            d.lastTrail = t.m_128467_("Trail");
            return d;
        }
    }
    /**
     * lastDeath treats the final element as the most recent one, so deaths are expected to be
     * appended in time order.
     */
    public final List<Death> deaths = new ArrayList<>();

    /** Tally per tactic, indexed by ordinal. */
    public final int[] tactics = new int[Tactic.values().length];

    /** Observed values, grouped by dimension. */
    public final Map<String, Set<String>> observed = new HashMap<>();
    public int lookBacks;
    public @Nullable BlockPos firstNight;
    public @Nullable BlockPos firstDeath;
    public @Nullable BlockPos firstCave;

    public @Nullable BlockPos dayOneSpawn;
    public float readiness;
    /** -1 = no override. */
    public int forcedAct = -1;
    public int act;
    public final Set<String> certain = new HashSet<>();
    public int stakes;
    public boolean surveyComplete;
    public boolean refugeCaptured;
    public int visitorStep;
    public long visitorLastNight = -1;
    public long visitorAwayUntil = -1;
    public boolean evicted;

    public final Map<String, Integer> sightings = new HashMap<>();
    /**
     * A LinkedHashMap keeps insertion order, so the first key from its iterator is the
     * earliest-inserted note; that is the note eviction removes.
     */
    public final LinkedHashMap<Long, String> notes = new LinkedHashMap<>();
    public int observations;
    public int deathsRecent;
    public long mercyUntil;
    public long lastCatchDay = -1;
    public int catchesToday;
    public boolean warned80, warned90, warned95;
    public final List<Long> yesterdayWalked = new ArrayList<>();

    public final List<String> tripOrder = new ArrayList<>();
    public final Set<String> tripVisited = new HashSet<>();
    public String tripCurrent = "";
    public boolean tripDone;
    public int trips;
    /** -1 = never. */
    public long stillframePasted = -1;
    public long marginEnteredAt;
    public @Nullable BlockPos sceneTarget;
    public CompoundTag dread = new CompoundTag();
    /**
     * Being a LinkedHashSet, loreRead keeps the order entries were read, and save writes them in
     * that order.
     */
    public final Set<String> loreRead = new LinkedHashSet<>();
    public boolean welcomeGiven;


    public final List<ItemStack> hotbarToday = new ArrayList<>();
    public final List<ItemStack> hotbarYesterday = new ArrayList<>();
    /** Promote today's hotbar to yesterday, then snapshot the current hotbar. */
    public void snapshotHotbar(Inventory inv) {
        // Yesterday must be filled from today before today is cleared. With the steps the other
        // way round, yesterday would come out empty.
        hotbarYesterday.clear();
        hotbarYesterday.addAll(hotbarToday);
        hotbarToday.clear();
        // Slots 0 to 8 are the nine hotbar slots, so each call leaves exactly nine entries in
        // hotbarToday.
        for (int i = 0; i < 9; i++) hotbarToday.add(inv.m_8020_(i).m_41777_());
    }

    /**
     * Only owner is set here; every other field keeps its declared default until a caller or load
     * changes it.
     */
    public PlayerLedger(UUID owner) { this.owner = owner; }

    // ── trail ring ───────────────────────────────────────────────────────
    public static long pack(BlockPos p) { return p.m_121878_(); }

    /**
     * Example: with head at 3599 the sample goes into slot 3599 and head wraps to 0. Size grows by
     * one per call but stops at 3600.
     */
    public void addTrail(BlockPos pos, long gameTime, Tactic held) {
        trailPos[trailHead] = pos.m_121878_();
        trailTime[trailHead] = gameTime;
        trailTactic[trailHead] = (byte) held.ordinal();
        trailHead = (trailHead + 1) % TRAIL_LEN;
        trailSize = Math.min(TRAIL_LEN, trailSize + 1);
    }
    /** i-th most recent trail sample (0 = newest). */
    public BlockPos trailAt(int i) {
        // floorMod keeps the index non-negative. With head 0 and i 0, floorMod(-1, 3600) is 3599,
        // the slot written last. Callers should keep i below trailSize.
        int idx = Math.floorMod(trailHead - 1 - i, TRAIL_LEN);
        return BlockPos.m_122022_(trailPos[idx]);
    }
    /**
     * Uses the same index arithmetic as trailAt, so trailAt(i) and trailTimeAt(i) always describe
     * the same sample.
     */
    public long trailTimeAt(int i) { return trailTime[Math.floorMod(trailHead - 1 - i, TRAIL_LEN)]; }
    /** All trail positions between two game-times, oldest first. */
    public List<long[]> trailBetween(long from, long to) {
        List<long[]> out = new ArrayList<>();
        // The loop counts down from the oldest valid sample (i = trailSize - 1) to the newest (i =
        // 0), which makes the output oldest first. It scans every sample without stopping early,
        // and both bounds are inclusive: with from = 100 and to = 200, samples at exactly 100 and
        // 200 are returned as {packedPos, time}.
        for (int i = trailSize - 1; i >= 0; i--) {
            long t = trailTimeAt(i);
            if (t >= from && t <= to) out.add(new long[]{trailAt(i).m_121878_(), t});
        }
        return out;
    }

    public void note(long gameTime, String line) {
        // Because keys are timestamps, a clash moves the key up by one. Three notes at time 500
        // get the keys 500, 501 and 502.
        long key = gameTime;
        while (notes.containsKey(key)) key++;       // keys ARE timestamps; bump on collision, never overwrite
        // After the insert, the map is trimmed back to MAX_NOTES by removing the earliest-inserted
        // entry. The 241st note pushes out the first.
        notes.put(key, line);
        while (notes.size() > MAX_NOTES) notes.remove(notes.keySet().iterator().next());
    }

    /** Mark a fact observed; returns true if it was new. */
    public boolean observe(String dimension, String value) {
        // computeIfAbsent creates the dimension's set on first use. Set.add returns false for a
        // duplicate, so the result is true only the first time a value is seen in that dimension.
        return observed.computeIfAbsent(dimension, k -> new HashSet<>()).add(value);
    }
    public boolean hasObserved(String dimension, String value) {
        // No set is created here, so a lookup never changes state, and an unknown dimension gives
        // false.
        Set<String> s = observed.get(dimension);
        return s != null && s.contains(value);
    }

    public Tactic favouriteTactic() {
        // n starts at -1, so the first tactic always beats it even with a zero tally. The strict
        // comparison keeps the lower ordinal on a tie, so all-zero tallies give MELEE_SWORD.
        Tactic best = Tactic.MELEE_SWORD; int n = -1;
        for (Tactic t : Tactic.values()) if (tactics[t.ordinal()] > n) { n = tactics[t.ordinal()]; best = t; }
        return best;
    }
    public List<String> topPalette(int n) {
        // Sorts by descending count. If n exceeds the palette size, every id is returned.
        // Stream.toList returns an unmodifiable list.
        return palette.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(n).map(Map.Entry::getKey).toList();
    }
    public @Nullable BlockPos mostOpenedContainer() {
        // The container key is unpacked back into a BlockPos. When no container has been opened,
        // the result is null.
        return containerOpens.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> BlockPos.m_122022_(e.getKey())).orElse(null);
    }
    public @Nullable Death lastDeath() { return deaths.isEmpty() ? null : deaths.get(deaths.size() - 1); }

    // ── NBT ──────────────────────────────────────────────────────────────
    public CompoundTag save() {
        // Compound keys are strings, so maps keyed by packed longs are written with Long.toString
        // keys, and load parses them back with Long.parseLong.
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", name);
        t.m_128356_("FirstDay", firstDay);
        t.m_128356_("PlayTicks", playTicks);
        t.m_128405_("Sessions", sessions);
        putPos(t, "Bed", bed);
        t.m_128385_("SleepTimes", sleepTimes.save());
        t.m_128385_("CraftTimes", craftTimes.save());
        putPos(t, "Refuge", refuge);
        t.m_128365_("RefugeW", saveMapLF(refugeWeights));
        // The whole arrays are saved, unused slots included, together with head and size, so load
        // restores the ring's exact layout.
        t.m_128365_("TrailPos", new LongArrayTag(trailPos));
        t.m_128365_("TrailTime", new LongArrayTag(trailTime));
        t.m_128382_("TrailTactic", trailTactic);
        t.m_128405_("TrailHead", trailHead);
        t.m_128405_("TrailSize", trailSize);
        CompoundTag pal = new CompoundTag();
        palette.forEach(pal::m_128405_); t.m_128365_("Palette", pal);
        t.m_128405_("Placed", placed);
        t.m_128385_("TorchSpacing", torchSpacing.save());
        t.m_128385_("TunnelH", tunnelHeight.save());
        t.m_128385_("TunnelW", tunnelWidth.save());
        t.m_128385_("Branch", branchSpacing.save());
        t.m_128385_("Bearing", bearing);
        t.m_128388_("Ores", oresTaken.stream().mapToLong(Long::longValue).toArray());
        putPos(t, "LastCaveTorch", lastCaveTorch);
        CompoundTag co = new CompoundTag();
        containerOpens.forEach((k, v) -> co.m_128405_(Long.toString(k), v));
        t.m_128365_("Containers", co);
        ListTag dl = new ListTag();
        for (Death d : deaths) dl.add(d.save());
        t.m_128365_("Deaths", dl);
        t.m_128385_("Tactics", tactics);
        CompoundTag ob = new CompoundTag();
        observed.forEach((k, v) -> {
            ListTag l = new ListTag();
            v.forEach(s -> l.add(StringTag.m_129297_(s)));
            ob.m_128365_(k, l);
        });
        t.m_128365_("Observed", ob);
        t.m_128405_("LookBacks", lookBacks);
        putPos(t, "FirstNight", firstNight);
        putPos(t, "FirstDeath", firstDeath);
        putPos(t, "FirstCave", firstCave);
        putPos(t, "DayOneSpawn", dayOneSpawn);
        t.m_128350_("Readiness", readiness);
        t.m_128405_("ForcedAct", forcedAct);
        t.m_128405_("Act", act);
        ListTag cl = new ListTag();
        certain.forEach(s -> cl.add(StringTag.m_129297_(s))); t.m_128365_("Certain", cl);
        t.m_128405_("Stakes", stakes);
        t.m_128379_("Survey", surveyComplete);
        t.m_128379_("Captured", refugeCaptured);
        t.m_128405_("VisitorStep", visitorStep);
        t.m_128356_("VisitorLast", visitorLastNight);
        t.m_128356_("VisitorAway", visitorAwayUntil);
        t.m_128379_("Evicted", evicted);
        ListTag sd = new ListTag();
        scenesDone.forEach(s -> sd.add(StringTag.m_129297_(s))); t.m_128365_("Scenes", sd);
        CompoundTag si = new CompoundTag();
        sightings.forEach(si::m_128405_); t.m_128365_("Sightings", si);
        ListTag nl = new ListTag();
        // Notes are saved as a list of {T, L} compounds in insertion order. load reinserts them in
        // that order, which keeps the eviction order that note relies on.
        notes.forEach((k, v) -> { CompoundTag n = new CompoundTag(); n.m_128356_("T", k); n.m_128359_("L", v); nl.add(n); });
        t.m_128365_("Notes", nl);
        t.m_128405_("Observations", observations);
        t.m_128356_("MercyUntil", mercyUntil);
        t.m_128356_("LastCatchDay", lastCatchDay);
        t.m_128405_("CatchesToday", catchesToday);
        t.m_128379_("W80", warned80); t.m_128379_("W90", warned90); t.m_128379_("W95", warned95);
        ListTag to = new ListTag(); ListTag tv = new ListTag();
        tripOrder.forEach(x -> to.add(StringTag.m_129297_(x)));
        tripVisited.forEach(x -> tv.add(StringTag.m_129297_(x)));
        t.m_128365_("TripOrder", to); t.m_128365_("TripVisited", tv);
        t.m_128359_("TripCurrent", tripCurrent); t.m_128379_("TripDone", tripDone);
        t.m_128405_("Trips", trips); t.m_128356_("StillPasted", stillframePasted);
        putPos(t, "SceneTarget", sceneTarget);
        ListTag ht = new ListTag(); ListTag hy = new ListTag();
        // Each hotbar stack is serialized into its own fresh compound so that its list entry
        // stands alone.
        hotbarToday.forEach(s -> ht.add(s.m_41739_(new CompoundTag())));
        hotbarYesterday.forEach(s -> hy.add(s.m_41739_(new CompoundTag())));
        t.m_128365_("HotbarToday", ht); t.m_128365_("HotbarYesterday", hy);
        t.m_128365_("Dread", dread);
        ListTag lr = new ListTag(); loreRead.forEach(s -> lr.add(StringTag.m_129297_(s)));
        t.m_128365_("LoreRead", lr);
        t.m_128379_("WelcomeGiven", welcomeGiven);
        return t;
    }
    public static PlayerLedger load(UUID owner, CompoundTag t) {
        // Starts from a fresh ledger, then fills each field from the keys save wrote. Collections
        // are added to rather than replaced, so the final fields keep their identity.
        PlayerLedger l = new PlayerLedger(owner);
        l.name = t.m_128461_("Name");
        l.firstDay = t.m_128454_("FirstDay");
        l.playTicks = t.m_128454_("PlayTicks");
        l.sessions = t.m_128451_("Sessions");
        l.bed = getPos(t, "Bed");
        l.sleepTimes.load(t.m_128465_("SleepTimes"));
        l.craftTimes.load(t.m_128465_("CraftTimes"));
        l.refuge = getPos(t, "Refuge");
        loadMapLF(t.m_128469_("RefugeW"), l.refugeWeights);
        copy(t.m_128467_("TrailPos"), l.trailPos);
        copy(t.m_128467_("TrailTime"), l.trailTime);
        // Copying min(length, TRAIL_LEN) means a shorter or longer stored array never overflows
        // the fixed buffers; slots it does not cover stay zero.
        byte[] tt = t.m_128463_("TrailTactic"); System.arraycopy(tt, 0, l.trailTactic, 0, Math.min(tt.length, TRAIL_LEN));
        // The modulo keeps head inside the array and the min caps size at the capacity. For
        // example, a stored head of 3600 becomes 0.
        l.trailHead = t.m_128451_("TrailHead") % TRAIL_LEN;
        l.trailSize = Math.min(TRAIL_LEN, t.m_128451_("TrailSize"));
        CompoundTag pal = t.m_128469_("Palette");
        for (String k : pal.m_128431_()) l.palette.put(k, pal.m_128451_(k));
        l.placed = t.m_128451_("Placed");
        l.torchSpacing.load(t.m_128465_("TorchSpacing"));
        l.tunnelHeight.load(t.m_128465_("TunnelH"));
        l.tunnelWidth.load(t.m_128465_("TunnelW"));
        l.branchSpacing.load(t.m_128465_("Branch"));
        int[] br = t.m_128465_("Bearing"); System.arraycopy(br, 0, l.bearing, 0, Math.min(br.length, 4));
        for (long o : t.m_128467_("Ores")) l.oresTaken.add(o);
        l.lastCaveTorch = getPos(t, "LastCaveTorch");
        CompoundTag co = t.m_128469_("Containers");
        // This reverses save's Long.toString keys. A key that is not a decimal long makes
        // Long.parseLong throw NumberFormatException.
        for (String k : co.m_128431_()) l.containerOpens.put(Long.parseLong(k), co.m_128451_(k));
        // list element types: 10 = compound, 8 = string
        for (Tag d : t.m_128437_("Deaths", 10)) l.deaths.add(Death.load((CompoundTag) d));
        // The tactics array is sized by the enum, and the bounded copy accepts a stored array with
        // more or fewer entries than there are tactics.
        int[] ta = t.m_128465_("Tactics"); System.arraycopy(ta, 0, l.tactics, 0, Math.min(ta.length, l.tactics.length));
        CompoundTag ob = t.m_128469_("Observed");
        for (String k : ob.m_128431_()) {
            Set<String> s = new HashSet<>();
            // Element type 8 reads the list as strings; each element's text goes into the
            // dimension's set.
            for (Tag e : ob.m_128437_(k, 8)) s.add(e.m_7916_());
            l.observed.put(k, s);
        }
        l.lookBacks = t.m_128451_("LookBacks");
        l.firstNight = getPos(t, "FirstNight");
        l.firstDeath = getPos(t, "FirstDeath");
        l.firstCave = getPos(t, "FirstCave");
        l.dayOneSpawn = getPos(t, "DayOneSpawn");
        l.readiness = t.m_128457_("Readiness");
        // The presence check is needed because an absent key must mean -1 (no override) rather
        // than the reader's default.
        l.forcedAct = t.m_128441_("ForcedAct") ? t.m_128451_("ForcedAct") : -1;
        l.act = t.m_128451_("Act");
        for (Tag e : t.m_128437_("Certain", 8)) l.certain.add(e.m_7916_());
        l.stakes = t.m_128451_("Stakes");
        l.surveyComplete = t.m_128471_("Survey");
        l.refugeCaptured = t.m_128471_("Captured");
        l.visitorStep = t.m_128451_("VisitorStep");
        l.visitorLastNight = t.m_128454_("VisitorLast");
        l.visitorAwayUntil = t.m_128454_("VisitorAway");
        l.evicted = t.m_128471_("Evicted");
        for (Tag e : t.m_128437_("Scenes", 8)) l.scenesDone.add(e.m_7916_());
        CompoundTag si = t.m_128469_("Sightings");
        for (String k : si.m_128431_()) l.sightings.put(k, si.m_128451_(k));
        for (Tag e : t.m_128437_("Notes", 10)) {
            // Entries go back in list order, so the oldest saved note is again first in line for
            // eviction.
            CompoundTag n = (CompoundTag) e; l.notes.put(n.m_128454_("T"), n.m_128461_("L"));
        }
        l.observations = t.m_128451_("Observations");
        l.mercyUntil = t.m_128454_("MercyUntil");
        l.lastCatchDay = t.m_128454_("LastCatchDay");
        l.catchesToday = t.m_128451_("CatchesToday");
        l.warned80 = t.m_128471_("W80"); l.warned90 = t.m_128471_("W90"); l.warned95 = t.m_128471_("W95");
        for (Tag e : t.m_128437_("TripOrder", 8)) l.tripOrder.add(e.m_7916_());
        for (Tag e : t.m_128437_("TripVisited", 8)) l.tripVisited.add(e.m_7916_());
        l.tripCurrent = t.m_128461_("TripCurrent"); l.tripDone = t.m_128471_("TripDone");
        l.trips = t.m_128451_("Trips");
        // The same presence check as ForcedAct keeps a missing key as -1, meaning never.
        l.stillframePasted = t.m_128441_("StillPasted") ? t.m_128454_("StillPasted") : -1;
        l.sceneTarget = getPos(t, "SceneTarget");
        for (Tag e : t.m_128437_("HotbarToday", 10))
            l.hotbarToday.add(ItemStack.m_41712_((CompoundTag) e));
        for (Tag e : t.m_128437_("HotbarYesterday", 10))
            l.hotbarYesterday.add(ItemStack.m_41712_((CompoundTag) e));
        l.dread = t.m_128469_("Dread");
        for (Tag e : t.m_128437_("LoreRead", 8)) l.loreRead.add(e.m_7916_());
        l.welcomeGiven = t.m_128471_("WelcomeGiven");
        return l;
    }

    /**
     * Copies only as many elements as both arrays hold, so a length mismatch never throws.
     */
    private static void copy(long[] src, long[] dst) { System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length)); }
    private static void putPos(CompoundTag t, String k, @Nullable BlockPos p) { if (p != null) t.m_128356_(k, p.m_121878_()); }
    /**
     * The inverse of putPos: a missing key gives null, otherwise the packed long is unpacked into
     * a BlockPos.
     */
    private static @Nullable BlockPos getPos(CompoundTag t, String k) { return t.m_128441_(k) ? BlockPos.m_122022_(t.m_128454_(k)) : null; }
    /**
     * Each float weight is stored under the decimal string of its packed position, and loadMapLF
     * parses it back.
     */
    private static CompoundTag saveMapLF(Map<Long, Float> m) {
        CompoundTag t = new CompoundTag(); m.forEach((k, v) -> t.m_128350_(Long.toString(k), v)); return t;
    }
    private static void loadMapLF(CompoundTag t, Map<Long, Float> m) {
        for (String k : t.m_128431_()) m.put(Long.parseLong(k), t.m_128457_(k));
    }
}
