// Stand-in for Forge 47 (net.minecraftforge.registries.ForgeRegistry): Forge is not served here; written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An IForgeRegistry backed by the game's built-in registry of the same key (looked up on each use). */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    ForgeRegistry(ResourceKey<Registry<V>> key) { this.key = key; }

    /**
     * Misses give null here; Forge's defaulted registries give their default.
     */
    private Registry<V> vanilla() { return RegistryManager.vanilla(key); }

    /** The id of a registered value, or null when the value is not registered. */
    @Override
    public ResourceLocation getKey(V value) { return vanilla().m_7854_(value).map(ResourceKey::m_135782_).orElse(null); }

    /** The value under id, or null when none is registered under it. */
    @Override
    public V getValue(ResourceLocation id) { return vanilla().m_6612_(id).orElse(null); }

    @Override public String toString() { return "ForgeRegistry[" + key.m_135782_() + "]"; }
}
