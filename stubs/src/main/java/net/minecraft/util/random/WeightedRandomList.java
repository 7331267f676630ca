// Stand-in for Minecraft 1.20.1 (net.minecraft.util.random.WeightedRandomList): the game is not served here; written from the mod's calls.
package net.minecraft.util.random;

import java.util.List;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;

    protected WeightedRandomList(List<? extends E> items) { this.items = List.copyOf(items); }

    public static <E extends WeightedEntry> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }

    @Override public String toString() { return items.toString(); }
}
