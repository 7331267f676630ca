// Stand-in for Forge 47 (net.minecraftforge.common.util.NonNullConsumer): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
