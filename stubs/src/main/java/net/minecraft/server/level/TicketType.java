// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.TicketType): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: name, how values compare, and how many ticks it lasts (0 = until removed). */
public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name; this.comparator = comparator; this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long m_9470_() { return timeout; }
    @Override public String toString() { return name; }
}
