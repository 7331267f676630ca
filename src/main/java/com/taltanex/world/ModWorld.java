/*
 * Holds the mod's dimension keys and a deferred register of chunk generator codecs. The static
 * initializer adds the register's entries, and register() attaches the register to an event bus.
 */
package com.taltanex.world;

import com.mojang.serialization.Codec;
import com.taltanex.Taltanex;
import com.taltanex.world.hub.BacklotGenerator;
import com.taltanex.world.set.SetGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;

public final class ModWorld {
    /**
     * Registers codecs under the taltanex namespace; dimension JSON refers to them by these
     * names.
     */
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "taltanex");

    /** Level keys of the mod's dimensions. */
    public static final ResourceKey<Level> FIRST_MORNING = key("first_morning");

    public static final ResourceKey<Level> REHEARSAL = key("rehearsal");

    public static final ResourceKey<Level> SEAM = key("seam");

    public static final ResourceKey<Level> STILLFRAME = key("stillframe");

    public static final ResourceKey<Level> GREYBOX = key("greybox");

    static {
        // The static block runs when the class is first used, which is before register() can run,
        // so all five codecs are already in the register when it is attached to the bus.
        GENERATORS.register("margin_noise", () -> MarginNoiseGenerator.CODEC);
        GENERATORS.register("seam", () -> SeamGenerator.CODEC);
        GENERATORS.register("greybox", () -> GreyboxGenerator.CODEC);
        GENERATORS.register("set", () -> SetGenerator.CODEC);
        GENERATORS.register("backlot", () -> BacklotGenerator.CODEC);
    }

    private ModWorld() {}

    private static ResourceKey<Level> key(String id) {
        // Each key goes in the level registry under the id that Taltanex.id builds from the given
        // name.
        return ResourceKey.m_135785_(Registries.f_256858_, Taltanex.id(id));
    }

    public static void register(IEventBus bus) {
        GENERATORS.register(bus);
    }
}
