/*
 * Builds the list of book entries that shows what a player has filed, and m_7203_ sends it through
 * Net.book when the player is a ServerPlayer. pages groups the filed documents by section and
 * writes a totals entry and a per-section count entry. It then adds one title list per section,
 * followed by full copies of up to RECENT of the last filed documents, newest first. The title
 * lists and copied documents pass through one shared Budget. It cuts each entry to ENTRY_CHARS and
 * stops once MAX_CHARS would be passed. Headings, counts and form-feed entries are added outside
 * it.
 */
package com.taltanex.item;

import com.taltanex.core.Net;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Opens a book listing the papers the player has filed, by section, followed
 * by the most recently filed ones copied out in full.
 */
public class PromptCopyItem extends Item {
    /**
     * How many of the last filed documents are copied out in full at the end of the book.
     */
    public static final int RECENT = 10;

    /**
     * Cap on titles listed per section; the rest become one "... and N more." line, so 2,150 filed
     * in a section shows 2,000 titles and "... and 150 more."
     */
    private static final int TITLES_PER_SECTION = 2000;
    /** Ceiling on the total characters across the whole book. */
    private static final int MAX_CHARS = 120_000;
    /**
     * Maximum length of one list chunk or copied page; Budget truncates anything longer.
     */
    private static final int ENTRY_CHARS = 1800;

    public PromptCopyItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only a ServerPlayer gets the book; for any other player the method just returns the
        // holder below.
        if (player instanceof ServerPlayer sp) Net.book(sp, 2, pages(LedgerData.of(sp)));
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    public static List<String> pages(PlayerLedger ledger) {
        List<Lore.Doc> filed = LoreTracking.filedDocs(ledger);
        int total = Lore.size();

        List<String> out = new ArrayList<>();
        Budget budget = new Budget();
        Map<Lore.Section, List<Lore.Doc>> by = new EnumMap<>(Lore.Section.class);
        for (Lore.Section s : Lore.Section.values()) by.put(s, new ArrayList<>());
        // Every section was given a list on the line above, so by.get never returns null here.
        for (Lore.Doc d : filed) by.get(d.section()).add(d);

        out.add("FILED " + filed.size() + " OF " + total);

        StringBuilder counts = new StringBuilder();
        for (Lore.Section s : Lore.Section.values()) {
            // Sections with no documents at all are left out of the counts.
            if (Lore.section(s).isEmpty()) continue;
            if (!counts.isEmpty()) counts.append('\n');
            counts.append(s.title).append(": ").append(by.get(s).size()).append(" of ")
                    .append(Lore.section(s).size());
        }
        out.add(counts.toString());

        // With nothing filed the book ends after three entries: totals, counts and this hint.
        if (filed.isEmpty()) {
            out.add("Nothing has been filed. Read what you find: scripts, letters, "
                    + "programmes, the notes people leave. It will be kept here.");
            return out;
        }

        out.add("Turn the pages with the arrows, the arrow keys, Page Up and Page "
                + "Down, or the wheel.");

        for (Lore.Section s : Lore.Section.values()) {
            List<Lore.Doc> ds = new ArrayList<>(by.get(s));
            if (ds.isEmpty()) continue;
            // Sorting a copy leaves the filing order kept in by untouched.
            ds.sort((a, b) -> a.id().compareTo(b.id()));

            out.add("\f");
            out.add(s.title.toUpperCase(Locale.ROOT) + " (" + ds.size() + " of "
                    + Lore.section(s).size() + ")");

            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (Lore.Doc d : ds) {
                if (shown >= TITLES_PER_SECTION) break;
                String line = "- " + d.title() + where(d);
                // Flushes the chunk before it would pass ENTRY_CHARS, counting the newline that
                // joins this line on; if the budget refuses, listing stops and the unlisted titles
                // go into the "more" line.
                if (sb.length() + line.length() + 1 > ENTRY_CHARS) {
                    if (!budget.take(out, sb.toString())) break;
                    sb.setLength(0);
                }
                if (!sb.isEmpty()) sb.append('\n');
                sb.append(line);
                shown++;
            }
            if (shown < ds.size()) {
                if (!sb.isEmpty()) sb.append('\n');
                sb.append("... and ").append(ds.size() - shown).append(" more.");
            }
            // The result is ignored: if the budget refuses this last chunk it is dropped and the
            // next section is still tried.
            if (sb.length() > 0) budget.take(out, sb.toString());
        }

        // The last few filings, copied out. Newest first.
        int from = Math.max(0, filed.size() - RECENT);
        List<Lore.Doc> recent = new ArrayList<>(filed.subList(from, filed.size()));
        Collections.reverse(recent);

        out.add("\f");
        // One paper reads "THE LAST PAPER FILED", three read "THE LAST 3 PAPERS FILED".
        out.add("THE LAST "
                + (recent.size() == 1 ? "PAPER" : recent.size() + " PAPERS")
                + " FILED, COPIED OUT IN FULL");

        for (Lore.Doc d : recent) {
            out.add("\f");
            String head = d.title().toUpperCase(Locale.ROOT)
                    + "\n" + capital(d.kindName()) + ", " + d.author() + where(d);
            // Once the budget refuses a heading or a page, no later document is copied, so no
            // shorter document follows one that was cut short.
            if (!budget.take(out, head)) break;
            boolean ok = true;
            for (String page : d.pages()) {
                if (!(ok = budget.take(out, page))) break;
            }
            if (!ok) break;
        }
        return out;
    }

    private static String where(Lore.Doc d) {
        String l = d.where();
        if (l.startsWith("set:")) return " (" + Lore.setName(l.substring(4)) + ")";
        // Checked before "hub:" because "hub:@..." also starts with "hub:"; "hub:@prop_room" gives
        // " (the Backlot, Prop room)".
        if (l.startsWith("hub:@")) return " (the Backlot, " + capital(l.substring(5).replace('_', ' ')) + ")";
        if (l.startsWith("hub:")) return " (the Backlot, " + Lore.setName(l.substring(4)) + ")";
        if (l.equals("hub")) return " (the Backlot)";
        // Underscores become spaces and only the first letter is raised, so "margin:stage_door"
        // gives " (Stage door)"; unrecognised codes add nothing.
        if (l.startsWith("margin:")) return " (" + capital(l.substring(7).replace('_', ' ')) + ")";
        return "";
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Accumulates across the whole book so one long body of text can't flood it. */
    private static final class Budget {
        int used;

        boolean take(List<String> out, String s) {
            // Truncation happens before the total check, so an over-long entry costs exactly
            // ENTRY_CHARS.
            if (s.length() > ENTRY_CHARS) s = s.substring(0, ENTRY_CHARS);
            if (used + s.length() > MAX_CHARS) return false;
            used += s.length();
            out.add(s);
            return true;
        }
    }
}
