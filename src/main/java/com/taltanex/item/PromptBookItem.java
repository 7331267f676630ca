package com.taltanex.item;

import com.taltanex.core.Net;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.Lore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * WHAT LIVES HERE — the prompt book. One entry per kind the player has seen,
 * written deeper the more often it has been seen; unseen kinds are only
 * counted as blank pages.
 */
public class PromptBookItem extends Item {

    /** Sighting counts at which an entry deepens: its first line from 1, the
     *  next from 3, then 6, then 12. */
    public static final int[] TIERS = { 1, 3, 6, 12 };

    /**
     * Written entries for kinds Lore has no four-line prompt for; entry reads e[1] before TIERS[1]
     * sightings and e[2] from then on.
     */
    private static final String[][] ENTRIES = {
        // { id, line before the third sighting, line from the third sighting on }
        { "taltanex",
          "Someone stands where you stand, the way you stand.",
          "THE TALTANEX. It does what you always do, at the times you always do it. " +
          "It fights the way you fight, and it has watched you fight. " +
          "It does not know what you have never done in front of it." },
        { "yesterday",
          "A faded shape walks a path you know.",
          "YESTERDAY. At three in the morning it walks where you walked the day before, " +
          "at the same pace. Stand in its way and it waits for you." },
        { "surveyor",
          "Something on three legs, far off, looking at your home.",
          "THE SURVEYOR. It measures. It plants stakes, and the stakes are right. " +
          "Come close and it is only a pole. Pull a stake where it can see you and it will come down off the ridge." },
        { "stand_in",
          "A wooden figure, posed. It was further away yesterday.",
          "THE STAND-IN. It moves when you are not there: while you sleep, while you are away, while you are in another room. " +
          "It follows marks on the ground. Do not sleep in a bed it is bending over." },
        { "recorder",
          "Black birds that never blink.",
          "RECORDERS. They keep the sounds you make, and they give them back where you are not. " +
          "What they give back is heard by other things." },
        { "wick",
          "Your torches go out, the far ones first.",
          "WICK. It puts out your torch line one light at a time, in step with you. " +
          "In the dark it reaches for you. Vanilla light does not stop it. A flame that does not move does." },
        { "visitor",
          "Knocking. Each night, one door nearer.",
          "THE VISITOR. It knocks on a different door each night, always one closer to where you sleep. " +
          "On the last door it is there. Go to it with a still flame in your hand, or seal the door." },
    };

    public PromptBookItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            Net.book(sp, 1, pages(LedgerData.of(sp)));
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    /**
     * A title page, a count of kinds seen, each seen kind's entry, then how
     * many pages are still blank.
     */
    public static List<String> pages(PlayerLedger ledger) {
        // Every kind the book knows, seen or not: the cast first, then the written entries.
        Set<String> known = new LinkedHashSet<>();
        // A LinkedHashSet keeps this order and drops ids that are both in the cast and in ENTRIES,
        // so each kind is counted once.
        for (Lore.Member m : Lore.cast()) known.add(m.id());
        for (String[] e : ENTRIES) known.add(e[0]);

        List<String> pages = new ArrayList<>();
        pages.add("WHAT LIVES HERE. Read slowly. Watch three times before you trust a page.");

        int written = 0, blank = 0;
        List<String> body = new ArrayList<>();
        for (String id : known) {
            int seen = ledger.sightings.getOrDefault(id, 0);
            // Zero or missing sightings make a blank page, counted but not shown.
            if (seen <= 0) { blank++; continue; }
            written++;
            body.addAll(entry(id, seen));
        }

        // With nothing seen yet, only the title and a dots page, with no count.
        if (written == 0) { pages.add("..."); return pages; }

        pages.add(written + " OF " + known.size() + " SEEN");
        pages.addAll(body);
        if (blank > 0) pages.add(blank == 1 ? "One page is still blank." : (blank + " pages are still blank."));
        return pages;
    }

    /** One id at the depth its sightings have earned; unknown ids still get
     *  an entry rather than a blank. */
    public static List<String> entry(String id, int seen) {
        List<String> out = new ArrayList<>();
        List<String> prompt = Lore.prompt(id);
        // The tiered path needs exactly four prompt lines; any other size falls through to
        // ENTRIES.
        if (prompt != null && prompt.size() == 4) {
            // 1 to 2 sightings: the first line and a dots placeholder.
            if (seen < TIERS[1]) { out.add(prompt.get(0)); out.add("..."); return out; }
            out.add(prompt.get(1));
            if (seen >= TIERS[2]) out.add(prompt.get(2));
            // Dots stand in for the last line until TIERS[3] (12) sightings.
            if (seen >= TIERS[3]) out.add(prompt.get(3)); else out.add("...");
            return out;
        }
        for (String[] e : ENTRIES) {
            if (e[0].equals(id)) {
                out.add(seen < TIERS[1] ? e[1] : e[2]);
                return out;
            }
        }
        // A kind with no written entry still gets its name.
        out.add(Lore.castName(id).toUpperCase(Locale.ROOT)
                + ". Seen " + times(seen) + ". Nobody has written anything here yet.");
        return out;
    }

    private static String times(int n) {
        // Below 1 this gives "n times", for example "0 times".
        return switch (n) { case 1 -> "once"; case 2 -> "twice"; default -> n + " times"; };
    }

}
