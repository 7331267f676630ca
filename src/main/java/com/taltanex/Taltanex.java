/*
 * Entry point of the mod. Its constructor registers a common config under a fixed file name and a
 * client config, then hands the mod event bus to DreadCore.init and to each content registry, and
 * adds a common-setup listener. Network registration is held back until that setup event runs.
 */
package com.taltanex;

import com.mojang.logging.LogUtils;
import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModEntities;
import com.taltanex.core.ModItems;
import com.taltanex.core.ModSounds;
import com.taltanex.core.ModTab;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.DreadCore;
import com.taltanex.world.ModWorld;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(Taltanex.MOD_ID)
public final class Taltanex {

    public static final String MOD_ID = "taltanex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Taltanex() {
        // Every deferred register and listener below attaches to this one mod bus, so they all
        // have to be added here in the constructor.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        // The common spec gets an explicit file name, while the client spec keeps the loader's
        // default name.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, UsConfig.SERVER_SPEC, "taltanex-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, UsConfig.CLIENT_SPEC);

        ModSounds.SOUNDS.register(bus);
        DreadCore.init(bus);

        ModBlocks.BLOCKS.register(bus);
        ModBlocks.BLOCK_ENTITIES.register(bus);
        ModItems.ITEMS.register(bus);
        ModEntities.ENTITIES.register(bus);
        ModTab.TABS.register(bus);
        ModWorld.register(bus);

        bus.addListener(this::setup);
    }

    private void setup(FMLCommonSetupEvent e) {
        // enqueueWork runs Net::register on the main thread after the parallel setup phase, not on
        // the setup worker thread.
        e.enqueueWork(Net::register);
    }

    /**
     * Builds a resource location under this mod's namespace, e.g. id("lamp") gives
     * taltanex:lamp.
     */
    public static ResourceLocation id(String path) { return new ResourceLocation(MOD_ID, path); }
}
