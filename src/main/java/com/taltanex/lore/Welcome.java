package com.taltanex.lore;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taltanex.Taltanex;
import com.taltanex.core.UsConfig;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * The book each player is handed shortly after their first login, once per player
 * (welcomeGiven in PlayerLedger records it). If the book data is missing or malformed, nobody
 * is given anything and play goes on.
 *
 * The pages are read from welcome.json. The middle pages are picked from pools by a seed made
 * of the world seed and the player's id, so the same player in the same world always gets the
 * same book. The "later" pages are not printed at first: each is added to the book when its
 * event has happened and the owner uses the book.
 *
 * Only written books are handled.
 */
@Mod.EventBusSubscriber(modid = "taltanex")
public final class Welcome {

    private Welcome() {
    }

    /** The item tag that marks a welcome book and holds what it needs to grow. */
    public static final String TAG = "taltanex_welcome";

    /**
     * The pages that wait, by what has to happen first. welcome.json must have pages for each of
     * these keys under "later"; other keys there are ignored.
     */
    public static final List<String> LATER = List.of("night", "sighting", "death", "margin", "act2", "act3");

    private static final String FILE = "/assets/taltanex/lore/welcome.json";

    /** Ticks after login before the book is handed over. */
    private static final int DELAY = 100;

    /** Mixed into the seed, so "which pages were picked" and "which later line" differ. */
    private static final long POOL_SALT = 1588063503L;

    private static final long LATER_SALT = 444504686L;

    /** {name} {spawn} {world} {day} {here}; unknown keys are left as written. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z]*)\\}");

    private static final Pattern SPAN = Pattern.compile("<(/?)([kgrsi])>");
    private static final Pattern ANY_TAG = Pattern.compile("</?[a-z]>");

    // ---------- the book as authored ----------

    public record Pool(int pick, List<String> pages) {}

    private record Data(String title, String author, List<String> opening, List<Pool> middle,
                        List<String> closing, Map<String, List<String>> later) {}

    private static final class Holder {
        @Nullable
        static final Data DATA = Welcome.load();
    }

    @Nullable
    private static Data data() {
        return Holder.DATA;
    }

    /** False if the book file is missing or malformed: given to nobody, and the mod keeps going. */
    public static boolean available() {
        return data() != null;
    }

    @Nullable
    private static Data load() {
        try (InputStream in = Welcome.class.getResourceAsStream(FILE)) {
            if (in == null) {
                Taltanex.LOGGER.warn("Welcome: welcome.json is missing from the jar, so nobody is given the book");
                return null;
            }
            var o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String title = o.get("title").getAsString();
            String author = o.get("author").getAsString();
            var opening = strings(o.get("opening"));
            var closing = strings(o.get("closing"));
            var middle = new ArrayList<Pool>();
            for (var e : o.getAsJsonArray("middle")) {
                var p = e.getAsJsonObject();
                int pick = p.get("pick").getAsInt();
                var pages = strings(p.get("pages"));
                // A pool must pick from 1 up to its page count, or the whole book is dropped.
                if (pick < 1 || pick > pages.size()) {
                    throw new IllegalStateException("a pool picks " + pick + " of " + pages.size() + " pages");
                }
                middle.add(new Pool(pick, pages));
            }
            var later = new LinkedHashMap<String, List<String>>();
            for (var e : o.getAsJsonObject("later").entrySet()) {
                if (LATER.contains(e.getKey())) later.put(e.getKey(), strings(e.getValue()));
            }
            // Every key in LATER must have at least one page, so later() only returns null for
            // keys the book does not know.
            for (String k : LATER) {
                if (later.getOrDefault(k, List.of()).isEmpty()) {
                    throw new IllegalStateException("later." + k + " has no pages");
                }
            }
            // && binds tighter than ||: this rejects a blank title, or a book with no pages in any
            // section.
            if (title.isBlank() || opening.isEmpty() && middle.isEmpty() && closing.isEmpty()) {
                throw new IllegalStateException("no title, or no pages");
            }
            return new Data(title, author, opening, List.copyOf(middle), closing, later);
        } catch (Exception e) {
            Taltanex.LOGGER.warn("Welcome: welcome.json is malformed, so nobody is given the book: {}", e.toString());
            return null;
        }
    }

    private static List<String> strings(JsonElement e) {
        var a = e.getAsJsonArray();
        var out = new ArrayList<String>(a.size());
        for (var x : a) out.add(x.getAsString());
        return List.copyOf(out);
    }

    /** A one-line description of the loaded book, for the server log. */
    public static String summary() {
        var d = data();
        if (d == null) return "no book (welcome.json missing or malformed)";
        int first = d.opening.size() + d.closing.size();
        int pool = 0;
        int later = 0;
        for (var p : d.middle) {
            first += p.pick();
            pool += p.pages().size();
        }
        for (var l : d.later.values()) later += l.size();
        return "\"" + d.title + "\", " + first + " pages to begin with (" + pool + " in "
                + d.middle.size() + " pools), " + later + " later pages for " + d.later.size() + " firsts";
    }

    // ---------- building ----------

    /**
     * A filled book with no later pages yet: those grow in (see grow).
     */
    public record Book(String title, String author, List<Component> pages) {}

    /**
     * The same inputs give the same book, every time.
     *
     * @return null if there is no book to give.
     */
    @Nullable
    public static Book build(long seed, String name, BlockPos spawn, String world, long day) {
        var d = data();
        if (d == null) return null;

        // spawn is passed as "here" too, so {here} in the first pages reads the spawn.
        var v = values(name, spawn, world, day, spawn);
        var pages = new ArrayList<Component>();

        for (String p : d.opening) pages.add(page(fill(p, v)));

        for (int i = 0; i < d.middle.size(); i++) {
            var pool = d.middle.get(i);
            for (int j : picks(seed, i, pool.pages().size(), pool.pick())) {
                pages.add(page(fill(pool.pages().get(j), v)));
            }
        }

        for (String p : d.closing) pages.add(page(fill(p, v)));

        // Title and author are plain strings of at most 32 characters; tags are stripped from
        // the author.
        String title = d.title.length() > 32 ? d.title.substring(0, 32) : d.title;
        // Filled before stripping tags, so a name put in cannot add tags; clean also drops them.
        String author = clean(ANY_TAG.matcher(fill(d.author, v)).replaceAll(""), 32);

        return new Book(title, author, List.copyOf(pages));
    }

    /**
     * The later page for one key. Null if the book does not know that key: growth must never
     * throw over a key it has not heard of.
     */
    @Nullable
    public static Component later(long seed, String key, String name, BlockPos spawn,
                                  String world, long day, BlockPos here) {
        var d = data();
        var pool = d == null ? null : d.later.get(key);
        if (pool == null || pool.isEmpty()) return null;
        // The later line is picked from the book seed, a separate salt and the key's hash, so each
        // key draws on its own and the pick does not follow the middle pages.
        int i = (int) Math.floorMod(Lore.mix(Lore.seed(seed, LATER_SALT, key.hashCode())), pool.size());
        return page(fill(pool.get(i), values(name, spawn, world, day, here)));
    }

    /**
     * Which {@code pick} of a pool's {@code size} pages are printed: a seeded partial
     * Fisher-Yates draw, so the same seed always picks the same pages. Returned in page order.
     */
    public static int[] picks(long seed, int pool, int size, int pick) {
        // Load already rejects pick outside 1..size; the min keeps direct callers in range.
        int n = Math.min(pick, size);
        var idx = new int[size];
        for (int i = 0; i < size; i++) idx[i] = i;
        long s = Lore.seed(seed, POOL_SALT, pool);
        for (int i = 0; i < n; i++) {
            s = Lore.mix(s);
            // j is drawn from i to size-1, so each drawn page is swapped out of the rest and none
            // is picked twice.
            int j = i + (int) Math.floorMod(s, size - i);
            int t = idx[i];
            idx[i] = idx[j];
            idx[j] = t;
        }
        // The first n slots hold the drawn indices; sorting them keeps picked pages in authored
        // order. For example size 5, pick 2, drawn {3, 0}, gives pages 0 then 3.
        int[] out = Arrays.copyOf(idx, n);
        Arrays.sort(out);
        return out;
    }

    private static Map<String, String> values(String name, BlockPos spawn, String world,
                                              long day, BlockPos here) {
        var v = new HashMap<String, String>();
        v.put("name", clean(name, 16));
        v.put("spawn", xyz(spawn));
        v.put("world", clean(world, 24));
        v.put("day", Long.toString(day));
        v.put("here", xyz(here));
        return v;
    }

    private static String xyz(BlockPos p) {
        return p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
    }

    /**
     * Makes a name from the save safe to put in a book: no tags, no placeholders, no formatting
     * codes, no control characters, and at most {@code max} characters.
     */
    public static String clean(String s, int max) {
        var b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops the tag and placeholder brackets and the section sign, so save names cannot
            // open spans, placeholders or formatting codes.
            if (c == '<' || c == '>' || c == '{' || c == '}' || c == '§' || c < 0x20 || c == 0x7f) continue;
            b.append(c);
        }
        String out = b.toString().strip();
        // Stripped again after the cut, so the result never ends in a space.
        return out.length() > max ? out.substring(0, max).strip() : out;
    }

    // ---------- pages ----------

    static String fill(String page, Map<String, String> v) {
        var m = PLACEHOLDER.matcher(page);
        var b = new StringBuilder(page.length() + 32);
        while (m.find()) {
            String r = v.get(m.group(1));
            // Unknown keys keep their text; quoteReplacement stops "$" or "\" in a value being
            // read as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(r != null ? r : m.group()));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** Authored style spans become styled components; spans do not nest. */
    static Component page(String text) {
        var root = Component.m_237113_("");
        var m = SPAN.matcher(text);
        int at = 0;
        ChatFormatting open = null;
        while (m.find()) {
            piece(root, text.substring(at, m.start()), open);
            at = m.end();
            // A close tag of any letter ends the open span, and an open tag replaces the current
            // one; spans never stack.
            open = m.group(1).isEmpty() ? format(m.group(2).charAt(0)) : null;
        }
        piece(root, text.substring(at), open);
        return root;
    }

    private static void piece(MutableComponent root, String text, @Nullable ChatFormatting f) {
        // The formatting character is stripped from the data.
        String t = text.replace("§", "");
        if (t.isEmpty()) return;
        root.m_7220_(f == null ? Component.m_237113_(t) : Component.m_237113_(t).m_130940_(f));
    }

    private static ChatFormatting format(char c) {
        return switch (c) {
            case 'k' -> ChatFormatting.OBFUSCATED;
            case 'i' -> ChatFormatting.ITALIC;
            case 's' -> ChatFormatting.STRIKETHROUGH;
            case 'g' -> ChatFormatting.DARK_GRAY;
            case 'r' -> ChatFormatting.DARK_RED;
            default -> ChatFormatting.ITALIC;
        };
    }

    // ---------- the item ----------

    /** A stamped written book for this character as known on that day (see {@link #build}). */
    public static ItemStack book(long seed, UUID owner, String name, BlockPos spawn,
                                 String world, long day) {
        var b = build(seed, name, spawn, world, day);
        if (b == null) return ItemStack.f_41583_;

        var s = new ItemStack(Items.f_42615_);
        var t = s.m_41784_();
        t.m_128359_("title", b.title());
        t.m_128359_("author", b.author());
        t.m_128379_("resolved", true);
        t.m_128405_("generation", 0);

        var pages = new ListTag();
        for (var c : b.pages()) pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(c)));
        t.m_128365_("pages", pages);

        // What grow needs to add pages later, and whose book it is.
        var w = new CompoundTag();
        w.m_128356_("seed", seed);
        w.m_128362_("owner", owner);
        w.m_128356_("spawn", spawn.m_121878_());
        w.m_128365_("later", new ListTag());
        t.m_128365_(TAG, w);
        return s;
    }

    /**
     * The book for this player, stamped with the spawn and day from the ledger when it has them,
     * and with the current position and day otherwise.
     */
    public static ItemStack bookFor(ServerPlayer p) {
        var l = LedgerData.of(p);
        var spawn = l.dayOneSpawn != null ? l.dayOneSpawn : p.m_20183_();
        // firstDay counts from 0 in the ledger, so +1 matches today(), which counts from 1.
        long day = l.firstDay >= 0 ? l.firstDay + 1 : today(p.f_8924_);
        return book(seedFor(p.f_8924_, p.m_20148_()), p.m_20148_(), p.m_36316_().getName(),
                spawn, worldName(p.f_8924_), day);
    }

    /**
     * Same world, same player, same seed, however often they ask.
     */
    public static long seedFor(MinecraftServer server, UUID who) {
        long world = server.m_129783_().m_7328_();
        return Lore.seed(world, who.getMostSignificantBits(), who.getLeastSignificantBits());
    }

    /**
     * The overworld's day, counting from 1.
     */
    public static long today(MinecraftServer server) {
        return server.m_129783_().m_46468_() / 24000L + 1;
    }

    public static String worldName(MinecraftServer server) {
        return server.m_129910_().m_5462_();
    }

    // ---------- the grower ----------

    /** The welcome tag of a written book, or null if it is not a welcome book. */
    @Nullable
    public static CompoundTag tagOf(@Nullable ItemStack s) {
        if (s == null || s.m_41619_()) return null;
        if (!s.m_150930_(Items.f_42615_) || !s.m_41782_()) return null;
        var t = s.m_41783_();
        return t != null && t.m_128425_(TAG, 10) ? t.m_128469_(TAG) : null;
    }

    public static boolean isWelcome(@Nullable ItemStack s) {
        return tagOf(s) != null;
    }

    /** Which later pages this book has already printed. */
    public static List<String> laterIn(ItemStack s) {
        var w = tagOf(s);
        var out = new ArrayList<String>();
        if (w == null) return out;
        for (var e : w.m_128437_("later", 8)) out.add(e.m_7916_());
        return out;
    }

    /**
     * Append every later page whose event happened and is not already in this book, while the
     * book has fewer than 100 pages. The book's "later" list records which keys are printed.
     *
     * @return pages added.
     */
    public static int grow(ItemStack s, Predicate<String> happened,
                           String name, String world, long day, BlockPos here) {
        var w = tagOf(s);
        var d = data();
        if (w == null || d == null) return 0;
        var t = s.m_41783_();
        long seed = w.m_128454_("seed");
        // Old books with no stored spawn fall back to the current position.
        var spawn = w.m_128425_("spawn", 4) ? BlockPos.m_122022_(w.m_128454_("spawn")) : here;

        var have = w.m_128437_("later", 8);
        var pages = t.m_128437_("pages", 8);
        var done = new HashSet<String>();
        for (var e : have) done.add(e.m_7916_());

        int added = 0;
        for (String key : d.later.keySet()) {
            // continue, not break: the page cap also stops every later key, but the loop still
            // visits each.
            if (done.contains(key) || pages.size() >= 100) continue;
            if (!happened.test(key)) continue;
            var c = later(seed, key, name, spawn, world, day, here);
            if (c == null) continue;
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(c)));
            // The key is recorded in the same step as its page, so a page is never printed twice.
            have.add(StringTag.m_129297_(key));
            done.add(key);
            added++;
        }
        // Tags are only written back when something was added, leaving an unchanged book as it
        // was.
        if (added > 0) {
            t.m_128365_("pages", pages);
            w.m_128365_("later", have);
            t.m_128365_(TAG, w);
        }
        return added;
    }

    /** Which later keys have come true for this player. */
    public static boolean happened(String key, PlayerLedger l) {
        return switch (key) {
            case "night" -> l.firstNight != null;
            case "sighting" -> l.sightings.values().stream().anyMatch(n -> n > 0);
            // Either record counts, so a death is seen whichever field has it.
            case "death" -> l.firstDeath != null || !l.deaths.isEmpty();
            case "margin" -> l.trips > 0;
            case "act2" -> l.act >= 2;
            case "act3" -> l.act >= 3;
            default -> false;
        };
    }

    // ---------- the gift ----------

    /**
     * On unless the config says otherwise; also on when the config cannot be read.
     */
    public static boolean enabled() {
        try {
            // A config that is not loaded yet throws here; that falls back to on.
            return UsConfig.WELCOME_BOOK.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Into the main inventory if there is room, otherwise dropped just above the player.
     */
    public static void hand(ServerPlayer p, ItemStack book) {
        var rest = ItemHandlerHelper.insertItemStacked(
                new PlayerMainInvWrapper(p.m_150109_()), book, false);
        if (rest.m_41619_()) return;
        var e = new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), rest);
        // A short pickup delay, and the velocity is cut to vertical only so the book falls
        // straight down.
        e.m_32010_(40);
        e.m_20256_(e.m_20184_().m_82542_(0, 1, 0));
        p.m_9236_().m_7967_(e);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (available()) Taltanex.LOGGER.info("Welcome: {}", summary());
    }

    private static final Map<UUID, Long> PENDING = new HashMap<>();

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!enabled() || LedgerData.of(p).welcomeGiven) return;
        // Stores the server tick at login; the hand-over waits DELAY ticks from it.
        PENDING.put(p.m_20148_(), (long) p.f_8924_.m_129921_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who leaves before the delay loses the pending book until they log in again.
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // The empty-map check is first, so most ticks do no more work.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer p)) return;
        var at = PENDING.get(p.m_20148_());
        if (at == null || p.f_8924_.m_129921_() - at < DELAY) return;
        // A dead player or spectator stays pending and is tried again on later ticks.
        if (!p.m_6084_() || p.m_5833_()) return;
        // Removed before the checks below, so a player who already has the book or has it turned
        // off is not tried again.
        PENDING.remove(p.m_20148_());

        // Checked again, this tick: the config can have turned while the delay ran.
        var l = LedgerData.of(p);
        if (l.welcomeGiven || !enabled()) return;
        var book = bookFor(p);
        // With no book data, welcomeGiven stays false and the player is asked again at the next
        // login.
        if (book.m_41619_()) return; // no book data: nothing is given
        hand(p, book);
        // Set only after handing over, so the book is given at most once per player.
        l.welcomeGiven = true;
        LedgerData.get(p.f_8924_).m_77762_();

        p.m_6330_(SoundEvents.f_11713_, SoundSource.PLAYERS, 0.35f, 0.9f);
    }

    /**
     * A welcome book grows when it is used. Runs at low priority and skips cancelled events;
     * never grows a book that belongs to someone else.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        var s = event.getItemStack();
        var w = tagOf(s);
        if (w == null || !enabled()) return;
        // Books with no owner tag grow for anyone who uses them.
        if (w.m_128403_("owner") && !w.m_128342_("owner").equals(p.m_20148_())) return;

        var l = LedgerData.of(p);
        if (grow(s, k -> happened(k, l), p.m_36316_().getName(), worldName(p.f_8924_),
                today(p.f_8924_), p.m_20183_()) > 0) {
            // Mark the book unresolved so its new pages are resolved again.
            s.m_41784_().m_128379_("resolved", false);
        }
    }
}
