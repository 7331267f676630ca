// Stand-in for Forge 47 (net.minecraftforge.registries.ForgeRegistries): Forge is not served here; written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/** Forge's handles on the game registries the mod looks things up in. */
public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Registries.f_256913_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(Registries.f_256840_);

    private ForgeRegistries() {}
}
