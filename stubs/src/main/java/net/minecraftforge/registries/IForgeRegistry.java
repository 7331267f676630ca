// Stand-in for Forge 47 (net.minecraftforge.registries.IForgeRegistry): Forge is not served here; written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** Forge's view of a game registry: look values up by id and ids by value. */
public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);
    V getValue(ResourceLocation key);
}
