// Stand-in for Forge 47 (net.minecraftforge.common.util.INBTSerializable): Forge is not served here; written from the mod's calls.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

/** Something that saves itself to an NBT tag and loads back from one. */
public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
