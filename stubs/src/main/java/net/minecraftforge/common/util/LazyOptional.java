// Stand-in for Forge 47 (net.minecraftforge.common.util.LazyOptional): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

/** A value made on first use; empty() holds none. */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T resolved;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    /** The same optional seen as another type (the caller vouches for the type). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    private T getValue() {
        if (supplier == null) return null;
        if (resolved == null) {
            resolved = supplier.get();
            // Forge logs a null supplier result instead; this stub throws.
            if (resolved == null) throw new IllegalStateException("Supplier of a LazyOptional returned null");
        }
        return resolved;
    }

    public boolean isPresent() { return getValue() != null; }

    public T orElse(T other) {
        T v = getValue();
        return v != null ? v : other;
    }
}
