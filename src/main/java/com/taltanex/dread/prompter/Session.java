package com.taltanex.dread.prompter;

import com.taltanex.director.Notes;
import com.taltanex.dread.DreadMemory;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The prompter's record of the player: this session's log of notable events, the excerpt kept for
 * the next login, whether the last logout came during a chase, and recent logout times. Kept in
 * DreadMemory.
 */
final class Session {

    static final String MEM = "prompter";

    private static final int LOG_MAX = 24;
    private static final int OUTS_MAX = 8;

    private Session() {}

    static CompoundTag mem(ServerPlayer p) {
        return DreadMemory.of(p, MEM);
    }

    // Tonight -----------------------------------------------------------------

    /** Starts a fresh log for this session. */
    static void begin(ServerPlayer p) {
        var m = mem(p);
        m.m_128365_("log", new ListTag());
        m.m_128473_("ambientDir");
        DreadMemory.dirty(p);
    }

    /** Appends an observation, replacing any earlier entry of the same kind; the oldest entries
     *  are dropped past LOG_MAX. */
    static void log(ServerPlayer p, String kind, String arg, int n) {
        var m = mem(p);
        // Type 10 is the compound tag type; entries of another type are not read.
        var log = m.m_128437_("log", 10);
        // Walking backwards keeps indices valid while removing.
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.m_128728_(i).m_128461_("k").equals(kind)) log.remove(i);
        var e = new CompoundTag();
        e.m_128359_("k", kind);
        e.m_128359_("a", arg == null ? "" : arg);
        e.m_128405_("n", n);
        e.m_128356_("t", Watcher.now(p));
        log.add(e);
        while (log.size() > LOG_MAX) log.remove(0);
        m.m_128365_("log", log);
        DreadMemory.dirty(p);
    }

    /** Closes the session: logs what the watch and the ledger differences show, keeps the most
     *  notable entries for the next login, and records the logout time. */
    static void end(ServerPlayer p, Watcher.Watch w) {
        var m = mem(p);
        var l = LedgerData.of(p);
        long dayTime = p.f_8924_.m_129783_().m_46468_();

        // Checked before logging because log() replaces an entry of the same kind, so only the
        // latest mine, chest or build figure survives.
        if (w.mined >= 48 && w.minedBlock != null) // the block mined most this session
            log(p, "mine", w.minedBlock + "~" + Script.phase(dayTime), w.mined);
        if (w.chests >= 3) log(p, "chest", "", w.chests);
        // Differences against login values give this session's counts, not lifetime totals.
        int placed = l.placed - w.placedAtLogin;
        if (placed >= 64) log(p, "build", "", placed);
        int seen = sightings(l) - w.sightingsAtLogin;
        if (seen > 0) log(p, "sighting", "", seen);
        BlockPos at = p.m_20183_();
        log(p, "logout", Notes.clock(dayTime) + "~" + at.m_123341_() + "~" + at.m_123343_(), 0);

        // Up to six entries for the next login, ordered by RANK.
        var log = m.m_128437_("log", 10);
        var last = new ListTag();
        // Outer loop over RANK keeps whole kinds in rank order; since log keeps one entry per
        // kind, at most one entry per kind is copied, and copies detach them from the log cleared
        // below.
        for (String kind : RANK)
            for (int i = 0; i < log.size() && last.size() < 6; i++)
                if (log.m_128728_(i).m_128461_("k").equals(kind))
                    last.add(log.m_128728_(i).m_6426_());
        m.m_128365_("last", last);
        // Whether the player left during a chase.
        m.m_128379_("chase", w.pursued);

        var outs = m.m_128465_("outs");
        // Newest logout goes first and the list grows by one up to OUTS_MAX; past that the oldest
        // time falls off the end.
        var merged = new int[Math.min(OUTS_MAX, outs.length + 1)];
        // Stores time of day only, so a logout at day time 50000 is kept as 2000.
        merged[0] = (int) Math.floorMod(dayTime, 24000L);
        System.arraycopy(outs, 0, merged, 1, merged.length - 1);
        m.m_128385_("outs", merged);

        // Cleared after the excerpt is taken, so the next session starts from an empty log even if
        // begin() is not reached.
        m.m_128365_("log", new ListTag());
        DreadMemory.dirty(p);
    }

    // This morning ------------------------------------------------------------

    /** The entries kept from the last session, most notable first, or empty. */
    static List<CompoundTag> last(ServerPlayer p) {
        var out = new ArrayList<CompoundTag>();
        var t = mem(p).m_128437_("last", 10);
        for (int i = 0; i < t.size(); i++) out.add(t.m_128728_(i));
        return out;
    }

    /** Forgets the kept entries and the chase flag. */
    static void forgetLast(ServerPlayer p) {
        var m = mem(p);
        m.m_128473_("last");
        m.m_128473_("chase");
        DreadMemory.dirty(p);
    }

    /** Whether the last session's logout happened during a chase. */
    static boolean leftDuringChase(ServerPlayer p) {
        return mem(p).m_128471_("chase");
    }

    /** The in-game hour most often logged out at, or null unless some hour occurs at least twice. */
    @Nullable
    static String usualLogout(ServerPlayer p) {
        int[] outs = mem(p).m_128465_("outs");
        if (outs.length < 2) return null;
        var hours = new int[24];
        // Time of day 0 is 06:00, hence the shift by 6: 18000 ticks gives hour (18 + 6) % 24 = 0,
        // printed "00:00".
        for (int o : outs) hours[(o / 1000 + 6) % 24]++;
        int best = 0;
        // Ties keep the earliest hour, since only a strictly larger count replaces best.
        for (int i = 1; i < 24; i++) if (hours[i] > hours[best]) best = i;
        return hours[best] >= 2 ? String.format("%02d:00", best) : null;
    }

    // Order in which logged kinds are kept for the next login.
    private static final String[] RANK = {"death", "sighting", "mine", "build", "chest", "sleep", "logout"};

    static int sightings(PlayerLedger l) {
        int n = 0;
        for (int v : l.sightings.values()) n += v;
        return n;
    }

    static int chestOpens(PlayerLedger l) {
        int n = 0;
        for (int v : l.containerOpens.values()) n += v;
        return n;
    }
}
