// Stand-in for Forge 47 (net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

/** Fired on each mod bus after registries are filled, on both sides. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {}
}
