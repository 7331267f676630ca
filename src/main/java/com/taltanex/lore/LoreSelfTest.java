package com.taltanex.lore;

import com.taltanex.Taltanex;
import com.taltanex.director.RestorationLog;
import com.taltanex.item.PromptBookItem;
import com.taltanex.item.PromptCopyItem;
import com.taltanex.ledger.PlayerLedger;
import com.taltanex.world.set.Papers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the lore books and the welcome book on a running server.
 *
 * Runs when a file named {@code taltanex_lorecheck} is in the server directory:
 * every document is turned into a book and read back, a lectern, a chest and a
 * barrel are actually filled, the Prompt Copy and the Prompt Book are built for
 * a reader who has read and seen everything and for one who has not, and a
 * lectern is placed by Papers and then reverted.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LoreSelfTest {

    private LoreSelfTest() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Without the marker file the test never runs, so normal servers pay nothing.
        if (!new File(server.m_6237_(), "taltanex_lorecheck").exists()) return;
        List<String> fails = new ArrayList<>();
        // A crash in one test is logged and counted as a failure, so the welcome test still runs
        // after it.
        try {
            run(server, fails);
        } catch (Throwable t) {
            Taltanex.LOGGER.error("Lore self-test: crashed", t);
            fails.add("crashed: " + t);
        }
        if (fails.isEmpty()) Taltanex.LOGGER.info("Lore self-test: OK");
        else for (String f : fails) Taltanex.LOGGER.error("Lore self-test: FAIL {}", f);

        List<String> wfails = new ArrayList<>();
        try {
            welcome(server, wfails);
        } catch (Throwable t) {
            Taltanex.LOGGER.error("Welcome self-test: crashed", t);
            wfails.add("crashed: " + t);
        }
        if (wfails.isEmpty()) Taltanex.LOGGER.info("Welcome self-test: OK");
        else for (String f : wfails.subList(0, Math.min(40, wfails.size())))
            Taltanex.LOGGER.error("Welcome self-test: FAIL {}", f);
    }

    /**
     * Every page of Welcome must be JSON a vanilla client reads back as text: no
     * placeholder left showing, no tag left in it, no formatting code, and under
     * the page limit. The same seed must make the same book, the book must grow
     * only by the pages for what happened, and vanilla must resolve it.
     */
    private static void welcome(MinecraftServer server, List<String> fails) {
        // With no welcome.json loaded every book would fail, so a single failure is reported
        // instead.
        if (!Welcome.available()) {
            fails.add("welcome.json did not load (see the warning above)");
            return;
        }
        // names and world names that are hard to set in a page: one letter, the
        // widest sixteen, markup and placeholders, a line break, an empty world name.
        String[] names = {"Rowan", "q", "MMMMMMMMMMMMMMMM", "WWWWWWWWWWWWWWWW", "under_the_stairs", "x_9"};
        String[] worlds = {"New World", "", "MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM",
                "a<k>b</k>{name}§c{ }<r>", "Hollin\nRoad", "world"};
        // the command source vanilla resolves the book with.
        net.minecraft.commands.CommandSourceStack src = server.m_129893_().m_81324_();
        int least = Integer.MAX_VALUE;
        int most = 0;
        int mostFull = 0;
        int same = 0;
        int n = 300;
        // books from different seeds, names, worlds, spawns and days.
        for (int i = 0; i < n; i++) {
            long seed = Lore.mix(45068L + i);
            java.util.UUID who = new java.util.UUID(Lore.mix(i * 31L + 7), Lore.mix(i * 17L + 3));
            String name = names[i % names.length];
            // The world changes only once per full pass over the names, so every name is paired
            // with every world. With 6 names, book 7 is "q" in the empty world.
            String world = worlds[(i / names.length) % worlds.length];
            long r = Lore.mix(seed ^ 0x5a1dL);
            // One book in seven sits at the far corner with the top height, to test numbers at
            // their widest. The others take x and z from -30000 to 30000 and y from -64 to 319,
            // each from a different slice of r's bits.
            BlockPos spawn = i % 7 == 0 // some worlds set their spawn at the very far limit.
                    ? new BlockPos(-30_000_000 + 1, 319, 30_000_000 - 1)
                    : new BlockPos((int) Math.floorMod(r, 60_001) - 30_000,
                    (int) Math.floorMod(r >>> 20, 384) - 64,
                    (int) Math.floorMod(r >>> 40, 60_001) - 30_000);
            // One book in five has a very large day count, to test the longest number; the rest
            // fall between 1 and 400.
            long day = i % 5 == 0 ? 99_999 : 1 + Math.floorMod(r >>> 7, 400);
            String where = "book " + i + " (" + name + ", \"" + world + "\")";
            ItemStack b = Welcome.book(seed, who, name, spawn, world, day);
            // An empty book means every later check would be meaningless, so the test stops here.
            if (b.m_41619_()) {
                fails.add(where + ": no book");
                return;
            }
            // they are our pages, and vanilla's own rule for one must take them.
            if (!WrittenBookItem.m_43471_(b.m_41783_()))
                fails.add(where + ": vanilla rejects the book tag");
            if (LoreBooks.isLore(b))
                fails.add(where + ": carries the lore tag (it would be filed)");
            CompoundTag w = Welcome.tagOf(b);
            // A missing owner key, another owner or another seed all fail this check.
            if (w == null || !w.m_128403_("owner") || !who.equals(w.m_128342_("owner"))
                    || w.m_128454_("seed") != seed)
                fails.add(where + ": the welcome tag does not hold its seed and owner");
            List<String> first = pages(b);
            int pc = first.size();
            least = Math.min(least, pc);
            most = Math.max(most, pc);
            // eight to sixteen pages before any later page.
            if (pc < 8 || pc > 16)
                fails.add(where + ": " + pc + " pages before any later page (8-16)");
            readable(where, first, fails);
            // the same inputs must make the same book.
            if (!first.equals(pages(Welcome.book(seed, who, name, spawn, world, day))))
                fails.add(where + ": the same seed made a different book");
            // A different seed may sometimes give the same pages by chance; this only counts those
            // cases, and the check after the loop fails only when more than half match.
            if (first.equals(pages(Welcome.book(Lore.mix(seed ^ 0xd1ffL), who, name, spawn, world, day))))
                same++;
            // nothing has happened yet, so growing adds no page.
            BlockPos here = spawn.m_7918_(13, 0, -7);
            // Growing with a predicate that says nothing has happened must add no page.
            if (Welcome.grow(b, k -> false, name, world, day + 1, here) != 0)
                fails.add(where + ": grew with nothing happened");
            // two firsts happen, and the two pages say so.
            var l = new PlayerLedger(who);
            l.firstNight = net.minecraft.core.BlockPos.f_121853_;
            l.trips = 1;
            int two = Welcome.grow(b, k -> Welcome.happened(k, l), name, world, day + 1, here);
            if (two != 2 || !Welcome.laterIn(b).containsAll(List.of("night", "margin")))
                fails.add(where + ": a night and a trip added " + two + " pages "
                        + Welcome.laterIn(b));
            // Firsts already in the book must not be added a second time.
            if (Welcome.grow(b, k -> Welcome.happened(k, l), name, world, day + 2, here) != 0)
                fails.add(where + ": the same firsts added pages twice");
            // the rest, and the whole book: nothing held back.
            l.sightings.put("taltanex", 1);
            l.firstDeath = net.minecraft.core.BlockPos.f_121853_;
            l.act = 3;
            int rest = Welcome.grow(b, k -> Welcome.happened(k, l), name, world, day + 3, here);
            List<String> full = pages(b);
            mostFull = Math.max(mostFull, full.size());
            // The last grow adds every later page except the two already added, so the book ends
            // at its first count plus all of LATER. For example, 10 first pages and 6 later pages
            // give 16 pages, with 4 added here. Either way it must not pass 22.
            if (rest != Welcome.LATER.size() - 2 || full.size() != pc + Welcome.LATER.size()
                    || full.size() > 22)
                fails.add(where + ": with every later page " + full.size() + " pages ("
                        + rest + " added last), most is 22");
            // growing must not have touched the pages it was given.
            if (!full.subList(0, Math.min(pc, full.size())).equals(first))
                fails.add(where + ": growing changed the pages before it");
            readable(where + " grown", full, fails);
            // the game resolves a book from its tag when it is opened; a page it
            // refuses is a book that cannot be read.
            b.m_41783_().m_128379_("resolved", false);
            if (!WrittenBookItem.m_43461_(b, src, null))
                fails.add(where + ": vanilla would not resolve the grown book");
            else if (!plain(pages(b)).equals(plain(full)))
                fails.add(where + ": resolving changed what the pages say");
        }
        // with the other inputs the same, a different seed should make a
        // different book; mostly identical books mean the seed was ignored.
        if (same > n / 2)
            fails.add(same + " of " + n + " books came out the same with another seed");
        Taltanex.LOGGER.info("Welcome self-test: {}; {} books, {}-{} pages, {} with every "
                        + "later page at most, {} of {} the same with another seed",
                Welcome.summary(), n, least, most, mostFull, same, n);
    }

    /**
     * Returns an empty list for a stack with no tag.
     */
    private static List<String> pages(ItemStack b) {
        List<String> out = new ArrayList<>();
        // 8 is the string tag type
        if (b.m_41782_())
            for (Tag t : b.m_41783_().m_128437_("pages", 8)) out.add(t.m_7916_());
        return out;
    }

    /** Reduce json pages to the text a reader sees, so two differently-formatted runs compare. */
    private static List<String> plain(List<String> json) {
        List<String> out = new ArrayList<>();
        for (String j : json) {
            // A page that reads back as nothing becomes an empty string, so the two lists still
            // line up.
            Component c = Component.Serializer.m_130701_(j);
            out.add(c == null ? "" : c.getString());
        }
        return out;
    }

    // a tag or brace the player reads is a substitution that did not happen
    private static final java.util.regex.Pattern LEFT_TAG =
            java.util.regex.Pattern.compile("</?[a-z]>");

    private static void readable(String where, List<String> json, List<String> fails) {
        for (int p = 0; p < json.size(); p++) {
            String at = where + " page " + (p + 1);
            String text;
            try {
                Component c = Component.Serializer.m_130701_(json.get(p));
                if (c == null) {
                    fails.add(at + ": JSON reads back as nothing");
                    continue;
                }
                text = c.getString();
            } catch (RuntimeException e) {
                fails.add(at + ": JSON does not parse: " + e);
                continue;
            }
            // A book page may hold at most 32767 characters of JSON.
            if (json.get(p).length() > 32767) fails.add(at + ": longer than a book page may be");
            if (text.isBlank()) fails.add(at + ": shows nothing");
            // Any brace the reader sees means a placeholder was not substituted.
            if (text.indexOf('{') >= 0 || text.indexOf('}') >= 0)
                fails.add(at + ": a placeholder is left: " + text);
            if (LEFT_TAG.matcher(text).find()) fails.add(at + ": a tag is left: " + text);
            if (text.indexOf('§') >= 0) fails.add(at + ": a formatting code is left");
        }
    }

    private static void run(MinecraftServer server, List<String> fails) {
        // every document is a book, and the book is the document: the id reads back,
        // the tag is one vanilla accepts, and the page count matches.
        int books = 0;
        for (Lore.Doc d : Lore.all()) {
            ItemStack b = LoreBooks.book(d);
            if (!d.id().equals(LoreBooks.idOf(b))) fails.add("book id round trip " + d.id());
            if (!WrittenBookItem.m_43471_(b.m_41783_()))
                fails.add("vanilla rejects the book tag of " + d.id());
            // The page count vanilla reads must equal the document's own page count.
            if (WrittenBookItem.m_43477_(b) != d.pages().size()) fails.add("page count " + d.id());
            books++;
        }
        // a book that is not ours is not filed as one.
        if (LoreBooks.idOf(new ItemStack(net.minecraft.world.item.Items.f_42615_)) != null)
            fails.add("a plain written book reads as lore");

        // the scopes: picking the same one twice must give the same book, and one.
        for (String scope : Lore.scopes().keySet()) {
            Lore.Doc a = Lore.pick(scope, 12345L);
            Lore.Doc b = Lore.pick(scope, 12345L);
            // The same scope and seed must return the very same Doc object, not just an equal one.
            if (a == null || a != b) fails.add("pick is not repeatable in " + scope);
        }
        // what this scope picks is only reported.
        Lore.Doc any = Lore.pickFor("set:blank", 7L);
        // a note has four lines.
        String[] note = Lore.pickNote("set:drained_pool", 3L);
        // With no notes at all, a null note is allowed.
        if (!Lore.allNotes().isEmpty() && (note == null || note.length != 4))
            fails.add("pickNote returned " + (note == null ? "null" : note.length + " lines"));

        // put one in a lectern, a chest and a barrel, and find it again.
        ServerLevel level = server.m_129783_();
        // Capped 4 under the build limit so the blocks placed a few up from base stay inside the
        // world.
        BlockPos base = level.m_220360_().m_175288_(Math.min(level.m_151558_() - 4, 300));
        Lore.Doc first = Lore.all().isEmpty() ? null : Lore.all().get(0);
        int placed = 0;
        // the test blocks go in the air over spawn; if anything is built there,
        // nothing is placed.
        BlockPos clash = null;
        // The box runs 6 blocks out on x, 6 back to 10 forward on z, and 15 down to 2 up. That
        // covers the lectern, the chest, the barrel and the Papers floor 12 blocks lower, so a
        // built-up spot is found before anything is overwritten.
        for (BlockPos q : BlockPos.m_121940_(base.m_7918_(-6, -15, -6), base.m_7918_(6, 2, 10))) {
            if (!level.m_8055_(q).m_60795_()) {
                clash = q.m_7949_();
                break;
            }
        }
        if (clash != null && first != null) {
            fails.add("the space over spawn is not empty (" + clash.m_123344_() + "): "
                    + "nothing placed, the lectern and container checks were skipped");
            // Setting first to null skips both placement blocks and leaves the world as it was.
            first = null;
        }
        if (first != null) {
            ItemStack book = LoreBooks.book(first);
            BlockPos lp = base;
            BlockPos cp = base.m_122030_(2);
            BlockPos bp = base.m_122025_(2);
            try {
                if (!LoreBooks.lectern(level, lp, net.minecraft.core.Direction.SOUTH, book))
                    fails.add("lectern refused the book");
                else if (level.m_7702_(lp) instanceof net.minecraft.world.level.block.entity.LecternBlockEntity lb
                        && first.id().equals(LoreBooks.idOf(lb.m_59566_()))) placed++;
                else fails.add("lectern does not hold the book");

                // Two copies of the same book and one other, so a chest that merges or drops
                // duplicates would count fewer than 3.
                ItemStack[] three = {book, LoreBooks.book(Lore.all().get(Lore.size() - 1)), book};
                if (LoreBooks.chest(level, cp, net.minecraft.core.Direction.NORTH, 99L, three)
                        && count(level, cp) == 3) placed++;
                else fails.add("chest holds " + count(level, cp) + " of 3");

                if (LoreBooks.barrel(level, bp, net.minecraft.core.Direction.UP, 98L, book)
                        && count(level, bp) == 1) placed++;
                else fails.add("barrel holds " + count(level, bp) + " of 1");
            } finally {
                // Containers and the lectern are emptied before they become air, so breaking them
                // cannot drop the books into the world.
                for (BlockPos p : new BlockPos[]{lp, cp, bp}) {
                    if (level.m_7702_(p) instanceof net.minecraft.world.Container c) c.m_6211_();
                    if (level.m_7702_(p)
                            instanceof net.minecraft.world.level.block.entity.LecternBlockEntity lb)
                        lb.m_6211_();
                    level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                }
            }

            // and a lectern placed by Papers, twelve blocks further down.
            placing(server, level, base.m_6625_(12), book, first.id(), fails);
        }

        // the Prompt Copy of one who has read everything, and the Prompt Book of
        // one who has seen everyone.
        PlayerLedger all = new PlayerLedger(java.util.UUID.randomUUID());
        for (Lore.Doc d : Lore.all()) all.loreRead.add(d.id());
        // An id this build does not have must neither be counted nor break the index, which still
        // has to read N OF N.
        all.loreRead.add("no.such.document"); // one this build does not have: ignored.
        List<String> copy = PromptCopyItem.pages(all);
        int copyChars = check("Prompt Copy (all read)", copy, fails);
        if (!copy.get(0).equals("FILED " + Lore.size() + " OF " + Lore.size()))
            fails.add("Prompt Copy index says " + copy.get(0));
        // and one who has read nothing must still get pages.
        check("Prompt Copy (none read)", PromptCopyItem.pages(new PlayerLedger(java.util.UUID.randomUUID())), fails);

        PlayerLedger seen = new PlayerLedger(java.util.UUID.randomUUID());
        PlayerLedger glimpsed = new PlayerLedger(java.util.UUID.randomUUID());
        for (Lore.Member m : Lore.cast()) {
            seen.sightings.put(m.id(), 12);
            glimpsed.sightings.put(m.id(), 1);
        }
        List<String> book = PromptBookItem.pages(seen);
        int bookChars = check("Prompt Book (all seen)", book, fails);
        check("Prompt Book (glimpsed)", PromptBookItem.pages(glimpsed), fails);
        check("Prompt Book (nothing)", PromptBookItem.pages(new PlayerLedger(java.util.UUID.randomUUID())), fails);
        // one who has seen everyone is shown every member's fourth tier.
        for (Lore.Member m : Lore.cast()) {
            List<String> t = Lore.prompt(m.id());
            // The index 3 is the fourth tier; members with no prompt are skipped.
            if (t != null && !book.contains(t.get(3)))
                fails.add("Prompt Book does not show the fourth tier of " + m.id());
        }

        Taltanex.LOGGER.info("Lore self-test: {} books, {} scopes, {} containers filled, "
                        + "pickFor(set:blank) = {}, Prompt Copy {} lines / {} chars, "
                        + "Prompt Book {} lines / {} chars, cast {}",
                books, Lore.scopes().size(), placed,
                any == null ? "none" : any.id(),
                copy.size(), copyChars, book.size(), bookChars, Lore.cast().size());
    }

    /** Checks where Papers puts a lectern, and how RestorationLog reverts one. */
    private static void placing(MinecraftServer server, ServerLevel level, BlockPos c,
                                ItemStack book, String id, List<String> fails) {
        // Every column is allowed, so Papers' own rules decide the spot.
        java.util.function.BiPredicate<Integer, Integer> all = (x, z) -> true;
        // a stone floor with nothing built on it: the book has to find its own place.
        List<BlockPos> touched = new ArrayList<>();
        try {
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) {
                    touched.add(c.m_7918_(dx, -1, dz));
                    level.m_7731_(c.m_7918_(dx, -1, dz),
                            net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3); // STONE
                }
            // and a corridor one wide through it: a lectern in the slot between the
            // walls would close it.
            for (int dx = -4; dx <= 4; dx++)
                for (int dy = 0; dy <= 1; dy++)
                    for (int dz : new int[]{-1, 1}) {
                        touched.add(c.m_7918_(dx, dy, dz));
                        level.m_7731_(c.m_7918_(dx, dy, dz),
                                net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
                    }

            // no spot in the corridor, but one on the open floor beside it.
            if (Papers.spot(level, all, c.m_123341_(), c.m_123342_(), c.m_123343_(),
                    0L, false) != null)
                fails.add("a lectern would close a corridor one wide");
            if (Papers.spot(level, all, c.m_123341_(), c.m_123342_(), c.m_123343_() + 3,
                    0L, false) == null)
                fails.add("no place for a lectern on open floor");

            BlockPos at = Papers.leave(level, c.m_7918_(0, 0, 3), 0, 3, 5L, book);
            if (at == null || !(level.m_7702_(at)
                    instanceof net.minecraft.world.level.block.entity.LecternBlockEntity lb)
                    || !id.equals(LoreBooks.idOf(lb.m_59566_()))) {
                fails.add("Papers.leave left nothing at " + at);
                return;
            }
            touched.add(at);
            // the lectern faces a place where somebody can stand to read it.
            net.minecraft.core.Direction f = level.m_8055_(at)
                    .m_61143_(net.minecraft.world.level.block.LecternBlock.f_54465_);
            if (!Papers.standable(level, all, at.m_123341_() + f.m_122429_(),
                    at.m_123342_(), at.m_123343_() + f.m_122431_()))
                fails.add("lectern at " + at.m_123344_() + " faces nowhere to stand");
            // and not in the corridor either, which is where somebody still walks.
            if (Math.abs(at.m_123343_() - c.m_123343_()) <= 1)
                fails.add("lectern left in the corridor at " + at.m_123344_());

            // a revert takes the lectern back, and must not drop the paper.
            var e = new RestorationLog.Edit();
            e.dim = level.m_46472_();
            e.pos = at;
            // The edit records air before and the lectern after, so the revert puts air back.
            e.before = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
            e.after = level.m_8055_(at);
            e.owner = java.util.UUID.randomUUID();
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at).m_82400_(3);
            // Items already lying in the box are counted first, so only an item dropped by the
            // revert makes the count grow.
            int before = level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, box,
                    i -> !i.m_32055_().m_41619_()).size();
            RestorationLog.revert(server, e);
            if (!level.m_8055_(at).m_60795_())
                fails.add("a reverted lectern is still there");
            if (level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, box,
                    i -> !i.m_32055_().m_41619_()).size() > before)
                fails.add("a reverted lectern dropped its paper");

            // a lectern whose paper was taken is still reverted; one holding a
            // player's own book is left standing, with the book on it.
            LoreBooks.lectern(level, at, f, book);
            e.after = level.m_8055_(at);
            if (level.m_7702_(at)
                    instanceof net.minecraft.world.level.block.entity.LecternBlockEntity l) {
                // The book is removed and the has-book state set to false, so the block looks like
                // a lectern whose paper was taken.
                l.m_6211_();
                level.m_7731_(at, level.m_8055_(at)
                        .m_61124_(net.minecraft.world.level.block.LecternBlock.f_54467_, false), 2);
            }
            RestorationLog.revert(server, e);
            if (!level.m_8055_(at).m_60795_())
                fails.add("a lectern whose paper was taken is not reverted");

            LoreBooks.lectern(level, at, f, book);
            e.after = level.m_8055_(at);
            ItemStack theirs = new ItemStack(net.minecraft.world.item.Items.f_42614_);
            if (level.m_7702_(at)
                    instanceof net.minecraft.world.level.block.entity.LecternBlockEntity l)
                l.m_59536_(theirs);
            RestorationLog.revert(server, e);
            if (!level.m_8055_(at).m_60713_(net.minecraft.world.level.block.Blocks.f_50624_))
                fails.add("a lectern with a player's own book on it was reverted");
            else if (!(level.m_7702_(at)
                    instanceof net.minecraft.world.level.block.entity.LecternBlockEntity l)
                    || !l.m_59566_().m_150930_(net.minecraft.world.item.Items.f_42614_))
                fails.add("a player's own book was taken off a lectern by the revert");
        } finally {
            for (BlockPos p : touched) {
                if (level.m_7702_(p)
                        instanceof net.minecraft.world.level.block.entity.LecternBlockEntity l)
                    l.m_6211_();
                // Flag 18 sets the blocks without telling neighbours and without drops, so
                // clearing the floor and corridor cannot knock items loose or set off updates in
                // the test area; the item sweep below catches anything that fell anyway.
                level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 18);
            }
            // Items in an 8-block box around the test are discarded, whatever dropped them.
            for (net.minecraft.world.entity.item.ItemEntity i
                    : level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(c).m_82400_(8)))
                i.m_146870_();
        }
    }

    private static int count(ServerLevel level, BlockPos p) {
        // -1 means there is no container there, which cannot be confused with an empty one.
        if (!(level.m_7702_(p) instanceof net.minecraft.world.Container c)) return -1;
        int n = 0;
        for (int i = 0; i < c.m_6643_(); i++) if (LoreBooks.isLore(c.m_8020_(i))) n++;
        return n;
    }

    /** Counts the characters of the lines, and flags an empty list or an overlong line. */
    private static int check(String what, List<String> lines, List<String> fails) {
        int chars = 0;
        for (String s : lines) {
            chars += s.length();
            // Lines longer than 2048 characters are flagged, and every line counts toward the
            // total.
            if (s.length() > 2048) fails.add(what + ": a line of " + s.length() + " chars");
        }
        if (lines.isEmpty()) fails.add(what + ": no lines");
        return chars;
    }
}
