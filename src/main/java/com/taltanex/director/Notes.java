package com.taltanex.director;

import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * The taltanex's notes on the subject, each stamped with the in-game day
 * and time of day.
 */
public final class Notes {
    private Notes() {}

    /** Time of day as HH:MM, with tick 0 at 06:00. */
    public static String clock(long gameTime) {
        // floorMod keeps negative game times in 0 to 23999.
        long f = Math.floorMod(gameTime, 24000);
        // Each hour is 1000 ticks, so tick 18000 gives (18 + 6) % 24 = 00:00.
        int h = (int) ((f / 1000 + 6) % 24);
        // Minutes from the rest of the hour: tick 500 gives 30, for 06:30.
        int m = (int) ((f % 1000) * 60 / 1000);
        return String.format("%02d:%02d", h, m);
    }

    public static void write(ServerPlayer p, PlayerLedger L, String line) {
        // A negative firstDay counts as 0, so day numbers are never shifted upward by it.
        long day = p.m_284548_().m_46468_() / 24000L - Math.max(0, L.firstDay);
        String stamped = "Day " + day + ", " + clock(p.m_284548_().m_46468_()) + ". " + line;
        // The ledger stores the entry under the level's game time, while the stamp uses day time.
        L.note(p.m_284548_().m_46467_(), stamped);
        // Counts toward observations just as a quiet note does.
        L.observations++;
        Net.notesLine(p, stamped);
    }

    /** Records the line without sending it to the player. */
    public static void writeQuietly(ServerPlayer p, PlayerLedger L, String line) {
        long day = p.m_284548_().m_46468_() / 24000L - Math.max(0, L.firstDay);
        L.note(p.m_284548_().m_46467_(), "Day " + day + ", " + clock(p.m_284548_().m_46468_()) + ". " + line);
        L.observations++;
    }

    public static void scratch(ServerPlayer p) {
        p.m_284548_().m_5594_(null, p.m_20183_(), ModSounds.get("notes.write"),
            SoundSource.AMBIENT, 0.25f, 1f);
    }
}
