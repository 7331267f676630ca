// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.Property): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Equality is identity here, whereas the game compares name, value class and values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String m_61708_() { return name; }
    public abstract Collection<T> m_6908_();
    public abstract String m_6940_(T value);
    public Optional<T> m_6215_(String s) {
        for (T v : m_6908_()) if (m_6940_(v).equals(s)) return Optional.of(v);
        return Optional.empty();
    }
    public T first() { return m_6908_().iterator().next(); }
    @Override public String toString() { return "Property{" + name + "=" + m_6908_() + "}"; }
}
