// Stand-in for Forge 47 (net.minecraftforge.registries.RegistryManager): Forge is not served here; written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Finds the game's built-in registry for a registry key (through the root registry). */
public final class RegistryManager {
    private RegistryManager() {}

    @SuppressWarnings("unchecked")
    public static <V> Registry<V> vanilla(ResourceKey<? extends Registry<V>> key) {
        Registry<?> r = BuiltInRegistries.f_257047_.m_7745_(key.m_135782_());
        if (r == null) throw new IllegalArgumentException("No built-in registry for " + key);
        return (Registry<V>) r;
    }
}
