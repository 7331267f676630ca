// Stand-in for Forge 47 (net.minecraftforge.registries.RegistryObject): Forge is not served here; written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.function.Supplier;

/** A handle on a registry entry by id; it holds the object once the registry phase has registered it. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<T> key) {
        this.name = name;
        this.key = key;
    }

    void bind(T value) { this.value = value; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public boolean isPresent() { return value != null; }
    public ResourceLocation getId() { return name; }
    public ResourceKey<T> getKey() { return key; }

    @Override public String toString() { return "RegistryObject[" + name + "]"; }
}
