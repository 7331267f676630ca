// Stand-in for Minecraft 1.20.1 (net.minecraft.locale.Language): the game is not served here; written from the mod's calls.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The translation table: a plain map of keys to text; a key with no entry reads as itself. */
public abstract class Language {
    /**
     * Starts empty; the game instead preloads its bundled en_us table.
     */
    private static Language instance = new Table(new HashMap<>());

    public static Language m_128107_() { return instance; }

    public abstract String m_118919_(String key, String fallback);
    public abstract boolean m_6722_(String key);

    public String m_6834_(String key) { return m_118919_(key, key); }

    /** A language backed by a map (a stand-in host may fill it from the mod's lang JSON). */
    public static class Table extends Language {
        private final Map<String, String> entries;
        public Table(Map<String, String> entries) { this.entries = entries; }
        public Map<String, String> entries() { return entries; }
        @Override public String m_118919_(String key, String fallback) { return entries.getOrDefault(key, fallback); }
        @Override public boolean m_6722_(String key) { return entries.containsKey(key); }
    }
}
