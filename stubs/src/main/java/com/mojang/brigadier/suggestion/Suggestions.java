// Stand-in for brigadier (com.mojang.brigadier.suggestion.Suggestions): the library is not served here; written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> emptyFuture() { return CompletableFuture.completedFuture(EMPTY); }

    /** All suggestions of several sets, each once, sorted by text. */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> set = new LinkedHashSet<>();
        for (Suggestions s : all) set.addAll(s.list);
        List<Suggestion> out = new ArrayList<>(set);
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(out);
    }

    @Override public String toString() { return list.toString(); }
}
