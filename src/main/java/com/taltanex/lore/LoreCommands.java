/*
 * Builds the Brigadier subtree under the "lore" literal and runs each branch through a static
 * handler that reads the Lore catalogue and reports back to the command source. Each handler
 * returns an int that becomes the command result. That int is a count (documents, scopes, hits or
 * players served), or 1 or 0 for success or failure. Handlers that give or file a book need a
 * player source and answer any other source with an error. Give and random both go through hand,
 * which builds the item with LoreBooks, while welcome leaves building, growing and handing the
 * book to Welcome.
 */
package com.taltanex.lore;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.WrittenBookItem;

/**
 * {@code /taltanex lore …}: the commands that put the library in a
 * player's hand.
 *
 * <ul>
 *   <li>{@code /taltanex lore stats}: what is in the bundle.</li>
 *   <li>{@code /taltanex lore all}: the scopes and their sizes.</li>
 *   <li>{@code /taltanex lore give <id>}: put any one book in your hand.</li>
 *   <li>{@code /taltanex lore random [scope]}: a random piece, optionally
 *       narrowed to one scope.</li>
 *   <li>{@code /taltanex lore find <text>}: titles and ids matching a
 *       fragment, each one clickable.</li>
 *   <li>{@code /taltanex lore read <id>}: file a book without the physical
 *       copy.</li>
 *   <li>{@code /taltanex lore welcome} / {@code welcome full}: hand out the
 *       welcome book ({@link Welcome}) at any time, for yourself or whoever
 *       is selected.</li>
 * </ul>
 */
public final class LoreCommands {

    /**
     * Caps how many clickable lines find prints, while the total hit count is still reported and
     * returned: 35 hits print "35 found, the first 20" and 20 lines.
     */
    private static final int FIND_MAX = 20;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LoreCommands() {}

    /**
     * Returns the "lore" node unattached, for the caller to hang under its parent command. Every
     * text argument is a greedy string, so ids, scopes and search text may contain spaces and must
     * end the line. Give, random and read trim their argument; find passes it untrimmed.
     * Suggestions for give and read list every document id, and random's list the scope keys,
     * rebuilt on each request. Welcome without targets serves the source's own player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("lore")
                .then(Commands.m_82127_("stats").executes(c -> stats(c.getSource())))
                .then(Commands.m_82127_("all").executes(c -> all(c.getSource())))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider
                                        .m_82981_(Lore.all().stream().map(Lore.Doc::id), b))
                                .executes(c -> give(c.getSource(),
                                        StringArgumentType.getString(c, "id").trim()))))
                .then(Commands.m_82127_("random")
                        .executes(c -> random(c.getSource(), null))
                        .then(Commands.m_82129_("scope", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider
                                        .m_82970_(Lore.scopes().keySet(), b))
                                .executes(c -> random(c.getSource(),
                                        StringArgumentType.getString(c, "scope").trim()))))
                .then(Commands.m_82127_("find")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(c -> find(c.getSource(),
                                        StringArgumentType.getString(c, "text")))))
                .then(Commands.m_82127_("read")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider
                                        .m_82981_(Lore.all().stream().map(Lore.Doc::id), b))
                                .executes(c -> read(c.getSource(),
                                        StringArgumentType.getString(c, "id").trim()))))
                .then(Commands.m_82127_("welcome")
                        .executes(c -> welcome(c.getSource(),
                                List.of(c.getSource().m_81375_()), false))
                        .then(Commands.m_82127_("full")
                                .executes(c -> welcome(c.getSource(),
                                        List.of(c.getSource().m_81375_()), true)))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(c -> welcome(c.getSource(),
                                        EntityArgument.m_91477_(c, "targets"), false))
                                .then(Commands.m_82127_("full")
                                        .executes(c -> welcome(c.getSource(),
                                                EntityArgument.m_91477_(c, "targets"),
                                                true)))));
    }

    /**
     * Sends one multi-line summary and returns the document count as the result.
     */
    private static int stats(CommandSourceStack src) {
        StringBuilder sb = new StringBuilder();
        // The Prompt Book denominator is the cast size but never below 81: with 60 cast entries it
        // reads n/81, with 90 it reads n/90.
        sb.append("Lore: ").append(Lore.size()).append(" documents (")
                .append(Lore.documentWords()).append(" words), ")
                .append(Lore.allNotes().size()).append(" notes (")
                .append(Lore.noteWords()).append(" words), ")
                .append(Lore.promptCount()).append("/")
                .append(Math.max(81, Lore.cast().size()))
                .append(" Prompt Book entries (").append(Lore.promptWords())
                .append(" words). ").append(Lore.totalWords()).append(" words in all, in ")
                .append(Lore.scopes().size()).append(" scopes.");
        // One line per Section value, in declaration order, with its word total summed from each
        // document's own count.
        for (Lore.Section s : Lore.Section.values()) {
            List<Lore.Doc> docs = Lore.section(s);
            int w = 0;
            for (Lore.Doc d : docs) {
                w += d.words();
            }
            sb.append("\n  ").append(s.title).append(": ").append(docs.size())
                    .append(" (").append(w).append(" words)");
        }
        sb.append("\nDensity ").append(Lore.density()).append(".");
        // Only a player source has a ledger, so the console gets the summary without the filed
        // count.
        if (src.m_81373_() instanceof ServerPlayer p) {
            PlayerLedger ledger = LedgerData.of(p);
            sb.append(" You have filed ").append(LoreTracking.filed(ledger))
                    .append(" of ").append(Lore.size()).append(".");
        }
        // The message is fixed into a local so the success supplier can capture it.
        String msg = sb.toString();
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return Lore.size();
    }

    private static int all(CommandSourceStack src) {
        // TreeMap keeps groups sorted by name, so the listing comes out in a stable order.
        Map<String, StringBuilder> groups = new TreeMap<>();
        for (Map.Entry<String, Integer> e : Lore.scopes().entrySet()) {
            String scope = e.getKey();
            int colon = scope.indexOf(':');
            // The group is the text before the first colon, so a scope "region:north" lands in
            // "region", and a scope with no colon goes under "other".
            String group = colon < 0 ? "other" : scope.substring(0, colon);
            StringBuilder sb = groups.computeIfAbsent(group, k -> new StringBuilder());
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(scope).append(" ").append(e.getValue());
        }
        // Groups are empty exactly when there are no scopes, which means the build holds no lore.
        if (groups.isEmpty()) {
            src.m_81352_(Component.m_237113_("There is no lore in this build (run tools/build_lore.py)."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(Lore.scopes().size() + " scopes:"), false);
        // One chat line per group, each listing its scopes with their document counts.
        groups.forEach((g, sb) -> src.m_288197_(() -> Component.m_237113_(g + ": " + sb), false));
        Map<String, Integer> notes = new TreeMap<>();
        for (Lore.Note n : Lore.allNotes()) {
            // Counts notes per location. TreeMap's toString prints them sorted, as in {a=2, b=1}.
            notes.merge(n.where(), 1, Integer::sum);
        }
        if (!notes.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("notes: " + notes), false);
        }
        return Lore.scopes().size();
    }

    /**
     * Hands one document by exact id to the executing player, returning 1 on success and 0
     * otherwise.
     */
    private static int give(CommandSourceStack src, String id) {
        ServerPlayer p = src.m_230896_();
        if (p == null) {
            src.m_81352_(Component.m_237113_("Only a player can be given a book."));
            return 0;
        }
        Lore.Doc d = Lore.get(id);
        // An unknown id gets no book and points the user to find.
        if (d == null) {
            src.m_81352_(Component.m_237113_("No document called " + id
                    + ". Try /taltanex lore find <text>."));
            return 0;
        }
        hand(p, d);
        src.m_288197_(() -> Component.m_237113_("Gave \"" + d.title() + "\" ("
                + d.id() + ", " + d.where() + ", " + d.pages().size() + " pages)."), false);
        return 1;
    }

    /**
     * Hands a random document, from one scope or from the whole library.
     */
    private static int random(CommandSourceStack src, String scope) {
        ServerPlayer p = src.m_230896_();
        if (p == null) {
            src.m_81352_(Component.m_237113_("Only a player can be given a book."));
            return 0;
        }
        // A null or empty scope draws from everything. Otherwise the pool is that scope's
        // documents, which may be empty for an unknown scope.
        List<Lore.Doc> pool = scope == null || scope.isEmpty() ? Lore.all() : Lore.in(scope);
        // The draw uses a value from the player's own random source. A null result means the pool
        // was empty.
        Lore.Doc d = Lore.pick(pool, p.m_217043_().m_188505_());
        if (d == null) {
            // Only a missing scope gets the "no lore" message. A named scope with no documents
            // gets the hint to list scopes.
            src.m_81352_(Component.m_237113_(scope == null
                    ? "There is no lore in this build."
                    : "Nothing in scope " + scope + ". Try /taltanex lore all."));
            return 0;
        }
        hand(p, d);
        src.m_288197_(() -> Component.m_237113_("Gave \"" + d.title() + "\" ("
                + d.id() + ", " + d.where() + ")."), false);
        return 1;
    }

    /**
     * Lists matches for a title or id fragment and returns the total hit count, which may exceed
     * the lines printed.
     */
    private static int find(CommandSourceStack src, String text) {
        List<Lore.Doc> hits = Lore.find(text);
        if (hits.isEmpty()) {
            // The echo is trimmed, but the search itself received the raw text.
            src.m_81352_(Component.m_237113_("No title or id contains \"" + text.trim() + "\"."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(hits.size() + " found"
                + (hits.size() > FIND_MAX ? ", the first " + FIND_MAX : "")
                + " (click one to take it):"), false);
        // subList takes at most FIND_MAX entries and handles lists shorter than the cap.
        for (Lore.Doc d : hits.subList(0, Math.min(FIND_MAX, hits.size()))) {
            // Clicking the title runs give with that id, and hovering shows kind, author and
            // location. The id follows in dark gray.
            MutableComponent line = Component.m_237113_("  " + d.title())
                    .m_130938_(s -> s.m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND,
                                    "/taltanex lore give " + d.id()))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_(d.kindName() + ", " + d.author()
                                            + ", " + d.where()))))
                    .m_7220_(Component.m_237113_("  " + d.id())
                            .m_130940_(ChatFormatting.DARK_GRAY));
            src.m_288197_(() -> line, false);
        }
        return hits.size();
    }

    /**
     * Files a document in the player's ledger without handing out a book.
     */
    private static int read(CommandSourceStack src, String id) {
        ServerPlayer p = src.m_230896_();
        if (p == null) {
            src.m_81352_(Component.m_237113_("Only a player can read."));
            return 0;
        }
        // Unknown ids are rejected before recording, so only real documents can be filed.
        if (Lore.get(id) == null) {
            src.m_81352_(Component.m_237113_("No document called " + id + "."));
            return 0;
        }
        // The record call reports whether this filing is new. The result is 1 for a new filing and
        // 0 for a repeat.
        boolean fresh = LoreTracking.record(p, id);
        src.m_288197_(() -> Component.m_237113_(fresh
                ? "Filed " + id + "." : id + " was already filed."), false);
        return fresh ? 1 : 0;
    }

    /**
     * Returns the number of players who actually received a book.
     */
    private static int welcome(CommandSourceStack src,
                                 Collection<ServerPlayer> targets, boolean full) {
        // Checked once up front, so a missing welcome book fails the whole command rather than
        // each target.
        if (!Welcome.available()) {
            src.m_81352_(Component.m_237113_(
                    "There is no welcome book in this build (welcome.json is "
                            + "missing or malformed; see the log)."));
            return 0;
        }
        int n = 0;
        for (ServerPlayer target : targets) {
            ItemStack book = Welcome.bookFor(target);
            // An empty stack for a target is skipped silently and not counted.
            if (book.m_41619_()) {
                continue;
            }
            if (full) {
                // The full variant grows the book with a filter that accepts every key, passing
                // the player's name, world name, today's date and current position.
                Welcome.grow(book, k -> true, target.m_36316_().getName(),
                        Welcome.worldName(target.f_8924_),
                        Welcome.today(target.f_8924_),
                        target.m_20183_());
            }
            Welcome.hand(target, book);
            n++;
            String who = target.m_36316_().getName();
            // Pages are counted after growing, so the message includes any pages the full variant
            // added.
            int pages = WrittenBookItem.m_43477_(book);
            src.m_288197_(() -> Component.m_237113_("Gave " + who
                    + " the welcome book (" + pages + " pages"
                    + (full ? ", every later page" : "") + ")."), false);
        }
        return n;
    }

    /**
     * Builds the document's book and puts it in the player's inventory, dropping the stack instead
     * when the inventory will not take it.
     */
    private static void hand(ServerPlayer p, Lore.Doc d) {
        ItemStack b = LoreBooks.book(d);
        if (!p.m_150109_().m_36054_(b)) {
            p.m_36176_(b, false);
        }
    }
}
