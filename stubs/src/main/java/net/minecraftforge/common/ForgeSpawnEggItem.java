// Stand-in for Forge 47 (net.minecraftforge.common.ForgeSpawnEggItem): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

import java.util.function.Supplier;

/** A spawn egg whose entity type is read lazily (the type registers after items in the mod's order). */
public class ForgeSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    /** The entity type this egg spawns (an egg's tag may name another type in the game; not here). */
    public EntityType<?> m_43228_(CompoundTag tag) { return typeSupplier.get(); }
}
