// Stand-in for Forge 47 (net.minecraftforge.fml.loading.FMLEnvironment): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side this process runs as; the launcher sets it before loading the mod. */
public final class FMLEnvironment {
    /**
     * Settable here; Forge's is final and set by the loader.
     */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
