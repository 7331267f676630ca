// Stand-in for Minecraft 1.20.1 (net.minecraft.util.random.WeightedRandomList): the game is not served here; written from the mod's calls.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.RandomSource;

public class WeightedRandomList<E extends WeightedEntry> {
    private final List<E> items;
    private final int totalWeight;

    protected WeightedRandomList(List<? extends E> items) {
        this.items = List.copyOf(items);
        this.totalWeight = this.items.stream().mapToInt(e -> e.m_142631_().m_146281_()).sum();
    }

    public static <E extends WeightedEntry> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }
    public static <E extends WeightedEntry> WeightedRandomList<E> m_146328_(List<E> items) { return new WeightedRandomList<>(items); }

    public boolean m_146337_() { return items.isEmpty(); }
    public List<E> m_146338_() { return items; }
    public Optional<E> m_216829_(RandomSource r) {
        if (totalWeight == 0) return Optional.empty();
        int pick = r.m_188503_(totalWeight);
        for (E e : items) { pick -= e.m_142631_().m_146281_(); if (pick < 0) return Optional.of(e); }
        return Optional.empty();
    }
}
