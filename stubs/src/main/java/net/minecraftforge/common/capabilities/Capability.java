// Stand-in for Forge 47 (net.minecraftforge.common.capabilities.Capability): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

/** The key under which one kind of capability is looked up; one instance per capability type. */
public class Capability<T> {
    private final String name;

    Capability(String name) { this.name = name; }

    /** opt seen as the asked-for type when the asked capability is this one, else empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> opt) {
        return this == toCheck ? opt.cast() : LazyOptional.empty();
    }

    @Override public String toString() { return "Capability[" + name + "]"; }
}
