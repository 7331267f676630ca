// Stand-in for Forge 47 (net.minecraftforge.fml.DistExecutor): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.util.function.Supplier;

/** Runs side-specific code only on the matching physical side (FMLEnvironment.dist). */
public final class DistExecutor {
    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) toRun.get().run();
    }
}
