/*
 * Builds a short written review of a player's behaviour over one scene. take() records the
 * player's stats and ledger tallies at the start of the scene, and write() later subtracts that
 * snapshot from the current values to get what changed. Each change that passes its threshold
 * becomes a scored Line. The highest-scoring line, an optional runner-up and a randomly picked
 * closing verdict are joined into one quoted sentence. The same ledger must be passed to both
 * calls, because its counters are compared against the snapshot's copies.
 */
package com.taltanex.entity.critic;

import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Writes the critic's review of what the player has been doing since a
 * snapshot was taken.
 */
public final class CriticReview {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private CriticReview() {}

    /**
     * The player's stats and ledger tallies as they stood when the scene began.
     */
    public static final class Snapshot {
        /**
         * Game time in ticks at the snapshot; write() divides the elapsed ticks by 20 to get
         * seconds.
         */
        long gameTime;
        int jumps;
        int walk;
        int sprint;
        int crouch;
        int swim;
        int fall;
        int damageTaken;
        int kills;
        int deaths;
        int fish;
        int chests;
        int crafting;
        int bred;
        // The ledger's own tallies, taken as they stood.
        int placed;
        int ores;
        int lookBacks;
        /**
         * Mined, by block. Indexed by registry id, which is why the review
         * checks the bounds: a block with an id past the snapshot's array was
         * not known when it was taken.
         */
        int[] mined;
        /**
         * A separate HashMap copy of the ledger palette, so later placements recorded in the
         * ledger do not change these starting counts.
         */
        Map<String, Integer> palette;
    }

    // Reads one of the custom (ResourceLocation-keyed) stats.
private static int custom(ServerStatsCounter stats, ResourceLocation stat) {
    // Looks the stat up through the custom stat type and returns its count from the player's
    // counter.
    return stats.m_13015_(Stats.f_12988_.m_12902_(stat));
    }

    /**
     * Must run before write() for the same player and ledger; every field here is later used as a
     * baseline and subtracted from a current value.
     */
    public static Snapshot take(ServerPlayer player, PlayerLedger ledger) {
        ServerStatsCounter s = player.m_8951_();
        Snapshot x = new Snapshot();
        x.gameTime = player.m_284548_().m_46467_();
        x.jumps = custom(s, Stats.f_12926_);
        x.walk = custom(s, Stats.f_12994_);
        x.sprint = custom(s, Stats.f_12996_);
        x.crouch = custom(s, Stats.f_12995_);
        x.swim = custom(s, Stats.f_12924_);
        x.fall = custom(s, Stats.f_12998_);
        x.damageTaken = custom(s, Stats.f_12931_);
        x.kills = custom(s, Stats.f_12936_);
        x.deaths = custom(s, Stats.f_12935_);
        x.fish = custom(s, Stats.f_12939_);
        x.chests = custom(s, Stats.f_12968_);
        x.crafting = custom(s, Stats.f_12967_);
        x.bred = custom(s, Stats.f_12937_);
        x.placed = ledger.placed;
        x.ores = ledger.oresTaken.size();
        x.lookBacks = ledger.lookBacks;
        // The array is sized to the block registry as it is now, so blocks registered later have
        // no slot and write() skips them.
        x.mined = new int[BuiltInRegistries.f_256975_.m_13562_()];
        for (Block block : BuiltInRegistries.f_256975_) {
            x.mined[BuiltInRegistries.f_256975_.m_7447_(block)] =
                    s.m_13017_(Stats.f_12949_, block);
        }
        x.palette = new HashMap<>(ledger.palette);
        return x;
    }

    /**
     * One observation the critic could make, with how much it matters.
     * The two highest-scoring lines make it into the review.
     */
    private record Line(int score, String text) {}

    private static String plural(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    private static String blockName(Block block) {
        return block.m_49954_().getString().toLowerCase(Locale.ROOT);
    }

    /**
     * Each observation is a delta between the current value and the snapshot. Deltas that fall
     * below their threshold add no line, so a quiet scene ends with only the fallback line.
     */
    public static String write(ServerPlayer player, PlayerLedger ledger, Snapshot then,
                               int act, boolean struck, boolean threwThings) {
        ServerStatsCounter stats = player.m_8951_();
        RandomSource rng = player.m_217043_();
        List<Line> lines = new ArrayList<>();

        // Elapsed ticks divided by 20, with a floor of one second: 1200 ticks gives 60, and 10
        // ticks gives 0, which is raised to 1.
        int seconds = (int) Math.max(1,
                (player.m_284548_().m_46467_() - then.gameTime) / 20);

        int deaths = custom(stats, Stats.f_12935_) - then.deaths;
        // Score 100 is the highest of all the lines, so a death always leads the review.
        if (deaths > 0) {
            lines.add(new Line(100,
                    "Died, mid-scene. The taltanex was ready, which was the only good news."));
        }

        int damage = custom(stats, Stats.f_12931_) - then.damageTaken;
        if (damage >= 40) {
            // Twenty stat units count as one heart here: a delta of 60 reads "3.0 hearts" and
            // scores 40 + 3 = 43. The threshold of 40 is two hearts.
            lines.add(new Line(40 + damage / 20, "Took "
                    + String.format(Locale.ROOT, "%.1f", damage / 20.0)
                    + " hearts of damage and learned nothing from any of them."));
        }

        int kills = custom(stats, Stats.f_12936_) - then.kills;
        if (kills > 0) {
            lines.add(new Line(30 + kills * 3, "Killed " + plural(kills, "thing")
                    + ". The deaths were the most convincing part of the evening."));
        }

        int minedTotal = 0;
        int minedMax = 0;
        // Stays as this default block unless some block's delta is positive. Because the
        // comparison is strict, a tie keeps the first block in registry order.
        Block minedWhat = Blocks.f_50016_;
        // Bounded by what the snapshot knew about; an id past its array would
        // index out of bounds.
        for (Block block : BuiltInRegistries.f_256975_) {
            int id = BuiltInRegistries.f_256975_.m_7447_(block);
            if (id >= then.mined.length) continue;
            int d = stats.m_13017_(Stats.f_12949_, block) - then.mined[id];
            if (d <= 0) continue;
            minedTotal += d;
            if (d > minedMax) { minedMax = d; minedWhat = block; }
        }
        if (minedTotal >= 6) {
            // Ten blocks mined in total gives a score of 30.
            lines.add(new Line(20 + minedTotal,
                    "Dug out " + minedTotal + " blocks, mostly "
                    + blockName(minedWhat) + ", and called it progress. A hole is not a plot."));
        }

        int ores = ledger.oresTaken.size() - then.ores;
        if (ores > 0) {
            lines.add(new Line(28 + ores * 2, "Took " + plural(ores, "ore")
                    + " out of the ground. Greedy, and not even quick about it."));
        }

        int laid = ledger.placed - then.placed;
        if (laid >= 6) {
            // The material placed most since the snapshot.
            String most = null;
            // The comparison is strict, so a tie keeps whichever key the HashMap iterates first,
            // and that order is not defined. Keys present only in the snapshot are never visited.
            int most$ = 0;
            for (var e : ledger.palette.entrySet()) {
                int d = e.getValue() - then.palette.getOrDefault(e.getKey(), 0);
                if (d > most$) { most$ = d; most = e.getKey(); }
            }
            String material = "something";
            if (most != null) {
                // The key may not parse; if it doesn't, the material stays unnamed.
                net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.m_135820_(most);
                if (id != null) material = blockName(BuiltInRegistries.f_256975_.m_7745_(id));
            }
            lines.add(new Line(20 + laid, "Laid " + laid + " blocks of " + material
                    + ", one after another, with the confidence of someone who has never been reviewed."));
        }

        int jumps = custom(stats, Stats.f_12926_) - then.jumps;
        if (jumps >= 10) {
            // The score is the jump count itself, so 25 jumps scores 25.
            lines.add(new Line(jumps, "Jumped " + jumps + " times. Over nothing. Nobody asked for choreography."));
        }

        // Distance stats are in centimetres; these are in blocks.
        int sprint = (custom(stats, Stats.f_12996_) - then.sprint) / 100;
        // Integer division drops any partial block: 3499 cm counts as 34 blocks. Eighty blocks
        // scores 18 + 10 = 28.
        if (sprint >= 30) {
            lines.add(new Line(18 + sprint / 8,
                    "Ran " + sprint + " blocks from nothing in particular. "
                    + "The audience could not see what it was fleeing. Neither could the subject."));
        }

        int crouch = (custom(stats, Stats.f_12995_) - then.crouch) / 100;
        if (crouch >= 3) {
            lines.add(new Line(26, "Crept " + plural(crouch, "block")
                    + ", crouched, as though that made it invisible. It did not."));
        }

        int swim = (custom(stats, Stats.f_12924_) - then.swim) / 100;
        if (swim >= 5) {
            lines.add(new Line(16, "Swam " + swim + " blocks. Graceless."));
        }

        int fall = (custom(stats, Stats.f_12998_) - then.fall) / 100;
        if (fall >= 5) {
            lines.add(new Line(22, "Fell " + fall + " blocks. Unrehearsed, and it showed."));
        }

        int fish = custom(stats, Stats.f_12939_) - then.fish;
        if (fish > 0) {
            lines.add(new Line(22, "Fished. Caught " + fish + ". It took the whole act."));
        }

        int loot = custom(stats, Stats.f_12968_) - then.chests;
        if (loot >= 3) {
            lines.add(new Line(18, "Opened chests " + loot + " times, as if what was inside might have changed since the last time."));
        }

        int crafts = custom(stats, Stats.f_12967_) - then.crafting;
        if (crafts > 0) {
            lines.add(new Line(14, "Went to the crafting table. Made something. Made nothing of itself."));
        }

        int bred = custom(stats, Stats.f_12937_) - then.bred;
        if (bred > 0) {
            lines.add(new Line(14, "Bred animals. Tender. Unconvincing."));
        }

        int looks = ledger.lookBacks - then.lookBacks;
        if (looks >= 2) {
            lines.add(new Line(34, "Looked over its shoulder " + looks
                    + " times. Never once toward me."));
        }

        // Total movement in centimetres; little of it over twenty seconds counts as standing still.
        int stood = custom(stats, Stats.f_12994_) - then.walk + sprint * 100
                + crouch * 100 + swim * 100;
        if (stood < 400 && seconds >= 20) {
            lines.add(new Line(15, "Stood in one place for " + seconds + " seconds. "
                    + "Either a dramatic pause or a forgotten line. It was the line."));
        }

        if (player.m_36324_().m_38702_() <= 6) {
            lines.add(new Line(12, "Visibly hungry. Unprofessional."));
        }
        // The value is halved for display, so 7.0 reads as "3.5 hearts".
        if (player.m_21223_() <= 8.0F) {
            lines.add(new Line(20, "Finished the scene on "
                    + String.format(Locale.ROOT, "%.1f", player.m_21223_() / 2.0F)
                    + " hearts, limping. Limping is not characterisation."));
        }

        // A reading of 3 or less at the player's block position adds this line.
        if (player.m_284548_().m_46803_(player.m_20183_()) <= 3) {
            lines.add(new Line(13, "Spent the scene in the dark. A kindness to everyone watching."));
        }

        // Within 24 blocks of the refuge.
        boolean held = ledger.refuge != null
                && player.m_20183_().m_123331_(ledger.refuge) < 24.0 * 24.0;
        if (held) {
            lines.add(new Line(11, "Stayed at home, behind its own walls. The walls gave the better performance."));
        }

        if (player.m_21205_().m_41619_()) {
            lines.add(new Line(5, "Carried nothing. Empty-handed is a choice. Not a brave one."));
        }

        if (threwThings) {
            // At 90, only a death outranks this line.
            lines.add(new Line(90, "Threw something at the critic. Predictable."));
        }

        if (lines.isEmpty()) {
            // Guarantees at least one entry, so get(0) below cannot fail.
            lines.add(new Line(1, "Did very little, and did it badly."));
        }

        // Sorts in descending score order. List.sort is stable, so lines with equal scores keep
        // the order they were added in.
        lines.sort((a, b) -> b.score() - a.score());

        StringBuilder body = new StringBuilder(lines.get(0).text());
        // The runner-up is included only if it scores 12 or more. Lines scoring 11 or less
        // (refuge, empty hand, the fallback) can appear only as the lead line.
        if (lines.size() > 1 && lines.get(1).score() >= 12) {
            body.append(' ').append(lines.get(1).text());
        }
        body.append(' ').append(verdict(rng, act, struck));

        // At act 3 or later the opening depends on struck. Before act 3 the opening is always the
        // hill version, even when struck, although verdict() still gives the in-person closing.
        String opening = act >= 3
                ? (struck ? "A review, delivered in person" : "A review, written very close by")
                : "A review, left on the hill";
        return opening + ": \"" + body + "\"";
    }


    /**
     * Used before act 3 when not struck; one entry is picked with the player's random source.
     */
    private static final String[] VERDICTS = {
        "One star.",
        "Half a star, for attendance.",
        "No stars.",
        "One star, withdrawn.",
        "I will not be staying for the second act.",
    };

    // Closing lines from act 3 on, when the critic is drawing nearer.
    private static final String[] CLOSER = {
        "Tomorrow I will sit nearer the stage.",
        "I could not see properly from where I was. I will move closer.",
        "No stars. I will come and look again.",
    };

    /**
     * Struck takes priority over the act. Otherwise, act 3 or later draws from CLOSER and earlier
     * acts draw from VERDICTS, each with an index below the array length.
     */
    private static String verdict(RandomSource rng, int act, boolean struck) {
        if (struck) return "The rest of the notes I gave in person.";
        if (act >= 3) return CLOSER[rng.m_188503_(CLOSER.length)];
        return VERDICTS[rng.m_188503_(VERDICTS.length)];
    }
}
