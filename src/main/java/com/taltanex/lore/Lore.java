package com.taltanex.lore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltanex.Taltanex;
import com.taltanex.core.UsConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The server-side reader over the lore resources. Everything is loaded once
 * from the bundled JSON and indexed by id, scope, entity and section, with
 * deterministic picks: the same pool and the same seed always give the same
 * text.
 *
 * <p>No client classes here, and keep it that way: this also loads on
 * dedicated servers.
 */
public final class Lore {
    private static final String DIR = "/assets/taltanex/lore/";

    /** The tabs of the lectern, and the museum's sections. */
    public enum Section {
        PLAY("The Play"),
        COMPANY("The Company"),
        SETS("Sets"),
        CAST("Cast"),
        MARGIN("The Margin"),
        WORLD("Your World");

        public final String title;

        Section(String title) { this.title = title; }
    }

    /** One document, one book. */
    public record Doc(String id, String kind, String title, String author,
                      String where, int act, List<String> entities, List<String> pages) {

        /** The museum section this document is collected under. */
        public Section section() {
            // Prefixes are tested in order and the first match wins; any id no branch claims falls
            // through to COMPANY.
            if (id.startsWith("story.")) return Section.PLAY;
            // A "prog." id whose next character is "@" names a place, not a set, so it is kept out
            // of SETS here and collected under MARGIN below.
            if (id.startsWith("set.")
                    || (id.startsWith("prog.") && !id.startsWith("prog.@"))) return Section.SETS;
            if (id.startsWith("ent.")) return Section.CAST;
            if (id.startsWith("margin.") || id.startsWith("hub.") || id.startsWith("prog.@"))
                return Section.MARGIN;
            // A "world." document only counts as WORLD when its scope is exactly "overworld"; one
            // in any other scope lands in COMPANY.
            if (id.startsWith("world.") && "overworld".equals(where)) return Section.WORLD;
            return Section.COMPANY;
        }

        public int words() {
            int n = 0;
            for (String p : pages) n += Lore.words(p);
            return n;
        }

        /** "theatre_major" reads better the way it is spoken. */
        public String kindName() {
            return kind.replace('_', ' ');
        }
    }

    /** One placard: always four lines. */
    public record Note(String where, List<String> lines) {
        public String[] array() {
            return lines.toArray(new String[0]);
        }
    }

    /** One cast member. */
    public record Member(String id, String name, String home) {}

    /** One set, with its number, name and note. */
    public record SetInfo(String id, int index, String name, String note) {}

    /** The loaded museum, built once. */
    private static final class Data {
        /**
         * Sorted by id and immutable, so every index below keeps each list in id order and picks
         * stay stable from run to run.
         */
        final List<Doc> docs;
        final Map<String, Doc> byId = new HashMap<>();
        /**
         * A TreeMap keeps scopes in name order, so scopes() and the summary's scope count come out
         * the same on every load.
         */
        final Map<String, List<Doc>> byWhere = new TreeMap<>();
        final Map<String, List<Doc>> byEntity = new HashMap<>();
        final Map<Section, List<Doc>> bySection = new EnumMap<>(Section.class);
        final List<Note> notes;
        final Map<String, List<Note>> notesByWhere = new TreeMap<>();
        /**
         * Insertion order follows prompt.json; a later entry for the same entity replaces the
         * earlier one in place.
         */
        final Map<String, List<String>> prompt = new LinkedHashMap<>();   // entity id -> 4 tiers
        final List<Member> cast;
        final Map<String, Member> castById = new HashMap<>();
        final List<SetInfo> sets;
        final Map<String, SetInfo> setsById = new HashMap<>();
        final int docWords;
        final int noteWords;
        final int promptWords;

        Data(List<Doc> docs, List<Note> notes, Map<String, List<String>> prompt,
             List<Member> cast, List<SetInfo> sets) {
            this.docs = docs;
            this.notes = notes;
            this.cast = cast;
            this.sets = sets;
            // Every section gets a list up front, so bySection.get never returns null, even for a
            // section with no documents.
            for (Section s : Section.values()) bySection.put(s, new ArrayList<>());
            int dw = 0;
            for (Doc d : docs) {
                // On a duplicate id the later document wins here, while both stay in docs and in
                // every list index.
                byId.put(d.id(), d);
                byWhere.computeIfAbsent(d.where(), k -> new ArrayList<>()).add(d);
                for (String e : d.entities()) byEntity.computeIfAbsent(e, k -> new ArrayList<>()).add(d);
                bySection.get(d.section()).add(d);
                dw += d.words();
            }
            int nw = 0;
            for (Note n : notes) {
                notesByWhere.computeIfAbsent(n.where(), k -> new ArrayList<>()).add(n);
                for (String l : n.lines()) nw += words(l);
            }
            int pw = 0;
            this.prompt.putAll(prompt);
            for (List<String> t : prompt.values()) for (String s : t) pw += words(s);
            for (Member m : cast) castById.put(m.id(), m);
            for (SetInfo s : sets) setsById.put(s.id(), s);
            this.docWords = dw;
            this.noteWords = nw;
            this.promptWords = pw;
        }
    }

    private Lore() {}

    /**
     * Volatile so the double-checked lock in data() publishes a fully built Data to other threads.
     */
    private static volatile Data DATA;

    private static Data data() {
        Data d = DATA;
        if (d == null) {
            synchronized (Lore.class) {
                d = DATA;
                // Loaded at most once; a load that finds nothing still stores an empty Data, which
                // is kept for the life of the JVM.
                if (d == null) DATA = d = load();
            }
        }
        return d;
    }

    private static Data load() {
        List<Doc> docs = new ArrayList<>();
        for (var e : array("documents.json")) {
            try {
                JsonObject o = e.getAsJsonObject();
                docs.add(new Doc(str(o, "id"), str(o, "kind"), str(o, "title"), str(o, "author"),
                        str(o, "where"), o.has("act") ? o.get("act").getAsInt() : 1,
                        strings(o.get("entities")), strings(o.get("pages"))));
            } catch (RuntimeException ex) {
                Taltanex.LOGGER.warn("Lore: skipped a malformed document: {}", ex.toString());
            }
        }
        // Documents without an id or without any text are dropped.
        docs.removeIf(d -> d.id().isEmpty() || d.pages().isEmpty());
        // Sorting by id fixes the order of every pool, and so which document a given seed picks.
        docs.sort((a, b) -> a.id().compareTo(b.id()));
        List<Note> notes = new ArrayList<>();
        for (var e : array("notes.json")) {
            try {
                JsonObject o = e.getAsJsonObject();
                List<String> lines = new ArrayList<>(strings(o.get("lines")));
                while (lines.size() < 4) lines.add("");   // a placard is always four lines
                // Extra lines past four are cut off, so a Note always holds exactly four lines.
                notes.add(new Note(str(o, "where"), List.copyOf(lines.subList(0, 4))));
            } catch (RuntimeException ex) {
                Taltanex.LOGGER.warn("Lore: skipped a malformed note: {}", ex.toString());
            }
        }
        Map<String, List<String>> prompt = new LinkedHashMap<>();
        for (var e : array("prompt.json")) {
            try {
                JsonObject o = e.getAsJsonObject();
                List<String> tiers = strings(o.get("tiers"));
                // Entries without exactly four tiers are dropped quietly, so prompt() only ever
                // returns four-tier lists.
                if (tiers.size() == 4) prompt.put(str(o, "entity"), tiers);
            } catch (RuntimeException ex) {
                Taltanex.LOGGER.warn("Lore: skipped a malformed Prompt Book entry: {}", ex.toString());
            }
        }
        List<Member> cast = new ArrayList<>();
        List<SetInfo> sets = new ArrayList<>();
        JsonElement idx = read("index.json");
        // Unlike the other files, a malformed cast or set entry is not caught here; the exception
        // escapes from load().
        if (idx != null && idx.isJsonObject()) {
            JsonObject o = idx.getAsJsonObject();
            if (o.has("cast")) for (var e : o.getAsJsonArray("cast")) {
                JsonObject m = e.getAsJsonObject();
                cast.add(new Member(str(m, "id"), str(m, "name"), str(m, "home")));
            }
            if (o.has("sets")) for (var e : o.getAsJsonArray("sets")) {
                JsonObject s = e.getAsJsonObject();
                // A set with no "index" gets 0.
                sets.add(new SetInfo(str(s, "id"), s.has("index") ? s.get("index").getAsInt() : 0,
                        str(s, "name"), str(s, "note")));
            }
        }
        return new Data(List.copyOf(docs), List.copyOf(notes), prompt, List.copyOf(cast), List.copyOf(sets));
    }

    // ------------------------------------------------------------------
    // JSON reading: a missing or unreadable resource is logged and read as empty.
    // ------------------------------------------------------------------

    @Nullable
    private static JsonElement read(String name) {
        try (InputStream in = Lore.class.getResourceAsStream(DIR + name)) {
            if (in == null) {
                Taltanex.LOGGER.warn("Lore: {} is missing from the jar (run tools/build_lore.py)", name);
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Parse errors also land here, so a broken file reads as empty rather than failing the
            // load.
            Taltanex.LOGGER.error("Lore: could not read " + name, e);
            return null;
        }
    }

    private static JsonArray array(String name) {
        JsonElement e = read(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // A missing or JSON-null field reads as "", so a record field is never null.
        return e != null && !e.isJsonNull() ? e.getAsString() : "";
    }

    private static List<String> strings(@Nullable JsonElement e) {
        if (e == null || !e.isJsonArray()) return List.of();
        List<String> out = new ArrayList<>();
        // A non-string element such as an object throws here, and the enclosing entry is skipped
        // by the caller's catch.
        for (var x : e.getAsJsonArray()) out.add(x.getAsString());
        return List.copyOf(out);
    }

    /** Counts whitespace-separated tokens that contain at least one ASCII letter or digit. */
    public static int words(String text) {
        int n = 0;
        boolean in = false;
        boolean alnum = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                // A token is counted when it ends, and only if it held an ASCII letter or digit:
                // "a -- b!" gives 2, because "--" is not counted.
                if (in && alnum) n++;
                in = false;
                alnum = false;
            } else {
                in = true;
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) alnum = true;
            }
        }
        // Counts a final token that has no whitespace after it.
        if (in && alnum) n++;
        return n;
    }

    // ------------------------------------------------------------------
    // The queries
    // ------------------------------------------------------------------

    /** One line describing what was loaded. */
    public static String summary() {
        Data d = data();
        return d.docs.size() + " documents (" + d.docWords + " words) in " + d.byWhere.size()
                + " scopes, " + d.notes.size() + " notes, " + d.prompt.size() + "/"
                + Math.max(d.cast.size(), 81) + " Prompt Book entries (" + d.promptWords
                + " words), " + (d.docWords + d.noteWords + d.promptWords) + " words in all";
    }

    public static int size() {
        return data().docs.size();
    }

    public static int totalWords() {
        Data d = data();
        return d.docWords + d.noteWords + d.promptWords;
    }

    public static int documentWords() {
        return data().docWords;
    }

    /** Words across every placard. */
    public static int noteWords() {
        return data().noteWords;
    }

    /** Words across every Prompt Book entry. */
    public static int promptWords() {
        return data().promptWords;
    }

    public static List<Doc> all() {
        return data().docs;
    }

    @Nullable
    public static Doc get(String id) {
        return data().byId.get(id);
    }

    public static List<Doc> in(String scope) {
        List<Doc> l = data().byWhere.get(scope);
        // The read-only view stops callers from changing the shared index.
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    public static Map<String, Integer> scopes() {
        Map<String, Integer> m = new TreeMap<>();
        data().byWhere.forEach((k, v) -> m.put(k, v.size()));
        return m;
    }

    public static List<Doc> about(String entity) {
        List<Doc> l = data().byEntity.get(entity);
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    public static List<Doc> section(Section s) {
        return Collections.unmodifiableList(data().bySection.get(s));
    }

    /** Every overworld collectible at or below an act, for a save mid-campaign. */
    public static List<Doc> overworld(int act) {
        List<Doc> out = new ArrayList<>();
        // Keeps the scope's id order; a document with no "act" was loaded as act 1.
        for (Doc d : in("overworld")) if (d.act() <= act) out.add(d);
        return out;
    }

    /** Several scopes as one pool, in order, without duplicates. */
    public static List<Doc> pool(String... scopes) {
        List<Doc> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The first scope that holds a document decides its position; later repeats are skipped by
        // id.
        for (String s : scopes) for (Doc d : in(s)) if (seen.add(d.id())) out.add(d);
        return out;
    }

    /** Search titles (case-insensitively) and ids; title matches come first, each in id order. */
    public static List<Doc> find(String text) {
        // Only the query is lower-cased for ids, so an id with capitals matches only a lower-case
        // query.
        String t = text.toLowerCase(Locale.ROOT).trim();
        List<Doc> hits = new ArrayList<>();
        List<Doc> idHits = new ArrayList<>();
        // An empty or blank query returns no hits rather than every document.
        if (t.isEmpty()) return hits;
        for (Doc d : data().docs) {
            if (d.title().toLowerCase(Locale.ROOT).contains(t)) hits.add(d);
            else if (d.id().contains(t)) idHits.add(d);
        }
        hits.addAll(idHits);
        return hits;
    }

    // ------------------------------------------------------------------
    // The draw: one seeded hash
    // ------------------------------------------------------------------

    /** splitmix64 finaliser: a well-mixed 64-bit hash of small fixed inputs. */
    public static long mix(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** An order-sensitive combination of several inputs. */
    public static long seed(long... parts) {
        long h = 0x5DEECE66DL;
        for (long p : parts) h = mix(h ^ p);
        return h;
    }

    /** A unit double from a seed: the same seed is drawn the same way, always. */
    public static double unit(long seed) {
        // The top 53 bits over 2^53 give a double in [0, 1), never 1.0.
        return (mix(seed) >>> 11) * (1.0 / (1L << 53));
    }

    /** The one draw: the same pool and the same seed pick the same book, always. */
    @Nullable
    public static Doc pick(List<Doc> pool, long seed) {
        if (pool.isEmpty()) return null;
        // floorMod keeps the index non-negative, since mix can return a negative long.
        return pool.get((int) Math.floorMod(mix(seed), (long) pool.size()));
    }

    /** Pick within a scope. */
    @Nullable
    public static Doc pick(String scope, long seed) {
        return pick(in(scope), seed);
    }

    /** Pick a book for a scope, drawing from the scope itself three times in four. */
    @Nullable
    public static Doc pickFor(String scope, long seed) {
        return pickFor(scope, seed, 0.75);
    }

    /** Pick a book for a scope, drawing from the scope itself with the given share. */
    @Nullable
    public static Doc pickFor(String scope, long seed, double ownShare) {
        return pickFrom(in(scope), seed, ownShare);
    }

    /**
     * Pick from {@code own} with probability {@code ownShare}, otherwise from
     * the "any" scope. If either pool is empty the other one is used.
     */
    @Nullable
    public static Doc pickFrom(List<Doc> own, long seed, double ownShare) {
        List<Doc> any = in("any");
        if (own.isEmpty()) return pick(any, seed);
        // The own-or-any choice uses a salted seed, while the pick itself uses the plain seed, so
        // the two draws are independent.
        if (any.isEmpty() || unit(seed ^ 0x51ED270B27FEL) < ownShare) return pick(own, seed);
        return pick(any, seed);
    }

    /** As {@link #pickFrom(List, long, double)} over the overworld documents up to an act, three times in four. */
    @Nullable
    public static Doc pickForOverworld(int act, long seed) {
        List<Doc> own = overworld(act);
        List<Doc> any = in("any");
        if (own.isEmpty()) return pick(any, seed);
        // This repeats pickFrom with a 0.75 share over overworld(act), using the same salt, so
        // both give the same draw for the same inputs.
        if (any.isEmpty() || unit(seed ^ 0x51ED270B27FEL) < 0.75) return pick(own, seed);
        return pick(any, seed);
    }

    /** Pick among the books not yet read; when all of them are, from the whole pool. */
    @Nullable
    public static Doc pickUnread(List<Doc> pool, Collection<String> read, long seed) {
        // With nothing read, this is the same draw as pick, so the seed picks the same book.
        if (read.isEmpty()) return pick(pool, seed);
        List<Doc> fresh = new ArrayList<>(pool.size());
        for (Doc d : pool) if (!read.contains(d.id())) fresh.add(d);
        // Falling back to the full pool means a non-empty pool always gives a book, even after
        // everything has been read.
        return pick(fresh.isEmpty() ? pool : fresh, seed);
    }

    // ------------------------------------------------------------------
    // Frequency
    // ------------------------------------------------------------------

    /** The configured lore density, or 1.0 if the config cannot be read. */
    public static double density() {
        try {
            return UsConfig.LORE_DENSITY.get();
        } catch (RuntimeException e) {
            // Any exception from the config read falls back to the unscaled density of 1.0.
            return 1.0;
        }
    }

    /**
     * The scaled roll, clamped to [0, 1]. Keyed off its own seed arm so the
     * chance of a book never changes which book a seed picks.
     */
    public static boolean roll(long seed, double base) {
        // For example, base 0.3 at density 2.0 gives 0.6; at density 5.0 it gives 1.5, clamped to
        // 1.0.
        double p = Math.max(0.0, Math.min(1.0, base * density()));
        // A p of 0 never rolls true, even with a draw of exactly 0.0.
        return p > 0.0 && unit(seed ^ 0x10BE5EED) < p;
    }

    // ------------------------------------------------------------------
    // Placards
    // ------------------------------------------------------------------

    /** The placards written for one scope. */
    public static List<Note> notes(String scope) {
        List<Note> l = data().notesByWhere.get(scope);
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    public static List<Note> allNotes() {
        return data().notes;
    }

    /** A placard for a scope, drawn from the scope itself two times in three. */
    @Nullable
    public static String[] pickNote(String scope, long seed) {
        return pickNote(scope, seed, 0.67);
    }

    /**
     * As {@link #pickNote(String, long)}, with the odds the scope's own
     * placards take over the "any" pool. Null when there is nothing to pick.
     */
    @Nullable
    public static String[] pickNote(String scope, long seed, double ownShare) {
        // For "any" itself the own pool is left empty, so the draw comes straight from "any" and
        // the share never applies.
        List<Note> own = "any".equals(scope) ? List.of() : notes(scope);
        List<Note> any = notes("any");
        List<Note> from = own.isEmpty()
                ? any
                : (any.isEmpty() || unit(seed ^ 0xA0E5L) < ownShare) ? own : any;
        if (from.isEmpty()) return null;
        return from.get((int) Math.floorMod(mix(seed), (long) from.size())).array();
    }

    // ------------------------------------------------------------------
    // The Prompt Book
    // ------------------------------------------------------------------

    /** The four tiers for an entity, or null for an entity without an entry. */
    @Nullable
    public static List<String> prompt(String entity) {
        return data().prompt.get(entity);
    }

    public static int promptCount() {
        return data().prompt.size();
    }

    // ------------------------------------------------------------------
    // The cast and the sets, as the museum names them
    // ------------------------------------------------------------------

    public static List<Member> cast() {
        return data().cast;
    }

    public static String castName(String entity) {
        Member m = data().castById.get(entity);
        if (m != null && !m.name().isEmpty()) return m.name();
        String s = entity.replace('_', ' ');
        // For an unknown id, underscores become spaces and the first letter is capitalised:
        // "stage_hand" becomes "Stage hand".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static List<SetInfo> sets() {
        return data().sets;
    }

    /** The set's display name, or its id when it has none. */
    public static String setName(String setId) {
        SetInfo s = data().setsById.get(setId);
        return s != null && !s.name().isEmpty() ? s.name() : setId;
    }

    // ------------------------------------------------------------------
    // The scope vocabulary the mod speaks: one place the strings are made
    // ------------------------------------------------------------------

    /** The scope of a set. */
    public static String setScope(String setId) {
        return "set:" + setId;
    }

    /** The scope of a Margin place. */
    public static String marginScope(String place) {
        return "margin:" + place;
    }

    /** The scope of a building, by set id or "@place". */
    public static String buildingScope(String setIdOrAtPlace) {
        return "hub:" + setIdOrAtPlace;
    }

    /** The programme document for a set id or "@place". */
    @Nullable
    public static Doc programme(String setIdOrAtPlace) {
        return get("prog." + setIdOrAtPlace);
    }
}
