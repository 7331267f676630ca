package com.taltanex.director;

import com.taltanex.core.UsConfig;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.ledger.Tactic;
import com.taltanex.world.Margin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Readiness, acts, and the habits of the subject that have become certain.
 */
public final class Progress {
    public static final String BEDTIME = "bedtime";
    public static final String CRAFT_HOUR = "crafting hour";
    public static final String TORCHES = "torch spacing";
    public static final String TACTIC = "fighting";
    public static final String BUILDING = "building";

    private Progress() {}

    /** Whole days since the ledger's first day, on the overworld clock. */
    public static long days(ServerLevel any, PlayerLedger L) {
        // Always read from the overworld clock, whichever level is passed in, and never negative.
        return Math.max(0, any.m_7654_().m_129783_().m_46468_() / 24000L
            - Math.max(0, L.firstDay));
    }

    /** The current act, from days played and readiness. A forced act wins;
     * with the Margin disabled the act stops at 2. */
    public static int act(ServerPlayer p, PlayerLedger L) {
        if (L.forcedAct >= 0) return L.forcedAct;
        ServerLevel lvl = p.m_284548_();
        // PACE divides the day thresholds: at a pace of 2 each act comes twice as soon.
        double pace = 1.0 / UsConfig.PACE.get();
        // Readiness shortens the wait, by up to half.
        double discount = 1.0 - 0.5 * Math.min(1.0, L.readiness / 40.0);
        long d = days(lvl, L);
        int a = 0;
        if (d >= UsConfig.ACT1_DAY.get() * pace * discount) a = 1;
        if (d >= UsConfig.ACT2_DAY.get() * pace * discount) a = 2;
        if (d >= UsConfig.ACT3_DAY.get() * pace * discount
            && (L.surveyComplete || d >= (UsConfig.ACT3_DAY.get() + 3) * pace)) a = 3;
        // A subject who has built little and has no refuge stays an act
        // behind until the act 3 day.
        if (a > 0 && L.placed < 64 && L.refuge == null
            && d < UsConfig.ACT3_DAY.get() * pace) {
            a -= 1;
        }
        if (!UsConfig.MARGIN.get()) a = Math.min(a, 2);
        return a;
    }

    public static void addReadiness(ServerPlayer p, PlayerLedger L, float n) {
        if (n > 0) {
            n *= UsConfig.READINESS_RATE.get().floatValue();
            // Only gains are scaled and halved; losses apply at full size.
            if (p.m_284548_().m_46467_() < L.mercyUntil) n *= 0.5f;
        }
        // Clamped to 0 to 100 after scaling.
        L.readiness = Math.max(0, Math.min(100, L.readiness + n));
        LedgerData.get(p.f_8924_).m_77762_();
        warnings(p, L);
    }

    // A note at 80, 90 and 95 readiness, each once.
    private static void warnings(ServerPlayer p, PlayerLedger L) {
        if (L.readiness >= 80 && !L.warned80) {
            L.warned80 = true;
            Notes.write(p, L,
                "Performance is nearly ready. Subject has not noticed how little is left.");
        }
        if (L.readiness >= 90 && !L.warned90) {
            L.warned90 = true;
            Notes.write(p, L,
                "Lines learned. Blocking learned. The bed will be needed soon.");
        }
        if (L.readiness >= 95 && !L.warned95) {
            L.warned95 = true;
            Notes.write(p, L,
                "Tonight, or the night after. Subject should sleep somewhere else.");
        }
        // Below 75 the warnings can be given again.
        if (L.readiness < 75) L.warned80 = L.warned90 = L.warned95 = false;
    }

    /** When a certain habit changes, readiness drops and the notes say so. */
    public static void novelty(ServerPlayer p, PlayerLedger L, String habit) {
        // Acts only on a habit that was certain, so a repeated change costs readiness once.
        if (!L.certain.remove(habit)) return;
        addReadiness(p, L, -6);
        Notes.write(p, L, "Revision: " + habit + " is no longer certain. Subject "
            + "changed it. Relearning.");
    }

    public static void onDeath(ServerPlayer p, PlayerLedger L, DamageSource s) {
        // Deaths from the mod's own damage sources count a little more.
        boolean ours = s.m_19385_().startsWith("taltanex.");
        addReadiness(p, L, ours ? 4f : 3f);
        long now = p.m_284548_().m_46467_();
        L.deathsRecent++;
        // Three deaths before dawn halve readiness gains for a day.
        if (L.deathsRecent >= 3 && now >= L.mercyUntil) L.mercyUntil = now + 24000;
        Notes.writeQuietly(p, L, ours ? "Subject stopped. Recorded how."
            : "Subject died (" + s.m_19385_() + "). Recorded where, and what it was carrying.");
    }

    /** A caught habit: a readiness gain for up to ten a day, and always a note. */
    public static void onCatch(ServerPlayer p, PlayerLedger L, String what) {
        long day = days(p.m_284548_(), L);
        // The counter resets when the day changes; the post-increment lets exactly ten gains
        // through.
        if (L.lastCatchDay != day) { L.lastCatchDay = day; L.catchesToday = 0; }
        if (L.catchesToday++ < 10) addReadiness(p, L, 2f);
        Notes.write(p, L, what);
    }

    /** At dawn: reset the death count, record the hotbar, and note any habit
     * that has become certain. */
    public static void dawn(ServerPlayer p, PlayerLedger L) {
        L.deathsRecent = 0;
        L.snapshotHotbar(p.m_150109_());
        check(p, L, BEDTIME, L.sleepTimes.certain(1000),
            "Subject sleeps at " + Notes.clock(L.sleepTimes.mode(1000)[0]) + ". CERTAIN.");
        check(p, L, CRAFT_HOUR, L.craftTimes.certain(1500),
            "Subject works at the crafting table around "
            + Notes.clock(L.craftTimes.mode(1500)[0]) + ". CERTAIN.");
        check(p, L, TORCHES, L.torchSpacing.certain(1),
            "Subject places torches every " + L.torchSpacing.mode(1)[0]
            + " blocks underground. CERTAIN.");
        int tot = 0; for (int t : L.tactics) tot += t;
        Tactic fav = L.favouriteTactic();
        // Certain fighting needs at least 8 recorded fights, with 60% of them using the favourite
        // tactic.
        boolean certain = tot >= 8 && L.tactics[fav.ordinal()] >= tot * 0.6;
        check(p, L, TACTIC, certain, "Subject fights with " + describe(fav) + ". CERTAIN.");
        check(p, L, BUILDING, L.placed >= 300,
            "Subject builds with " + String.join(", ",
                L.topPalette(3).stream().map(Progress::blockName).toList())
            + ". CERTAIN.");
    }

    private static void check(ServerPlayer p, PlayerLedger L, String habit,
                              boolean nowCertain, String line) {
        // Only a habit that was not yet certain counts.
        if (nowCertain && L.certain.add(habit)) {
            addReadiness(p, L, 4);
            Notes.write(p, L, line);
        }
    }

    public static String describe(Tactic t) {
        // Exhaustive over Tactic: a new constant will not compile here until it is given a phrase.
        return switch (t) {
            case MELEE_SWORD -> "a sword, close";
            case MELEE_AXE -> "an axe, close";
            case MELEE_OTHER -> "whatever is in its hand";
            case RANGED_BOW -> "a bow, from a distance";
            case RANGED_CROSSBOW -> "a crossbow";
            case TRIDENT -> "a trident";
            case SHIELD -> "a shield raised";
            case PILLAR -> "height";
            case POTION -> "thrown potions";
        };
    }

    /** A block id's readable name for the notes: minecraft:oak_planks -> "oak planks". */
    public static String blockName(String id) {
        // Keeps only what follows the first colon.
        String short_ = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return short_.replace('_', ' ');
    }

    /** Is the player currently in the Margin? */
    public static boolean inMargin(ServerPlayer p) {
        return Margin.isMargin(p.m_284548_());
    }
}
