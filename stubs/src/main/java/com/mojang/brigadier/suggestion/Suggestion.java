// Stand-in for brigadier (com.mojang.brigadier.suggestion.Suggestion): the library is not served here; written from the mod's calls.
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from {@code start} on. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) { this.start = start; this.text = text; }

    public String getText() { return text; }

    @Override public boolean equals(Object o) {
        return o instanceof Suggestion s && s.start == start && s.text.equals(text);
    }
    @Override public int hashCode() { return text.hashCode() * 31 + start; }
    @Override public String toString() { return text; }
}
