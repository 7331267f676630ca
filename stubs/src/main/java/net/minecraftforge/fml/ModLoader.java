// Stand-in for Forge 47 (net.minecraftforge.fml.ModLoader): Forge is not served here; written from the mod's calls.
package net.minecraftforge.fml;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads a @Mod class the way FML does, for the launcher: construct it with its own bus, register its
 * @Mod.EventBusSubscriber classes for this side, then run the loading phases (configs, registries, setup).
 */
public final class ModLoader {
    private ModLoader() {}

    /** Constructs the mod (its no-argument constructor) with a fresh mod bus, then registers its subscriber classes. */
    public static ModContainer loadMod(Class<?> modClass, String version) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        ModContainer container = new ModContainer(mod.value(), version);
        ModList.get().add(container);
        ModLoadingContext.get().setActiveContainer(container);
        try {
            var ctor = modClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + mod.value(), e.getCause() != null ? e.getCause() : e);
        }
        // Forge picks subscriber classes from its annotation scan; this stub loads every class
        // under the code source, uninitialised, and checks each.
        for (Class<?> c : findClasses(modClass)) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(mod.value())) continue;
            if (!List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().get().register(c);
        }
        return container;
    }

    /** Every class under the mod class's code source (a folder or a jar), loaded without being initialised. */
    static List<Class<?>> findClasses(Class<?> modClass) {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = modClass.getClassLoader();
        try {
            Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = null;
            if (Files.isRegularFile(root)) {
                jar = FileSystems.newFileSystem(root, (ClassLoader) null);
                root = jar.getPath("/");
            }
            try (Stream<Path> files = Files.walk(root)) {
                final Path base = root;
                List<String> names = files.filter(p -> p.toString().endsWith(".class"))
                        .map(p -> base.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> !n.startsWith("META-INF") && !n.endsWith("module-info.class"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                        .sorted().toList();
                for (String n : names) {
                    try {
                        out.add(Class.forName(n, false, loader));
                    } catch (ClassNotFoundException | LinkageError skipped) {
                        // a class that needs a library absent here (optional compat) is left out, as FML would
                    }
                }
            } finally {
                if (jar != null) jar.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Posts an event on every loaded mod's bus, in load order. */
    public static void postModBusEvent(Event event) {
        for (ModContainer c : ModList.get().getMods()) {
            ModLoadingContext.get().setActiveContainer(c);
            c.postEvent(event);
        }
    }

    /** Loads the COMMON configs (and the CLIENT ones on a client) from the run folder's config/ folder. */
    public static void loadConfigs() {
        Path dir = FMLPaths.CONFIGDIR.get();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
        if (FMLEnvironment.dist == Dist.CLIENT) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, dir);
    }

    /**
     * The registry phase: one RegisterEvent per built-in registry, in the game's registry order (sounds, blocks,
     * entity types, items, block entity types ...), on every mod bus; DeferredRegisters fill their registry then.
     */
    public static void fireRegisterEvents() {
        for (Registry<?> registry : BuiltInRegistries.f_257047_) {
            @SuppressWarnings("unchecked")
            ResourceKey<? extends Registry<?>> key = (ResourceKey<? extends Registry<?>>) (ResourceKey<?>) registry.m_123023_();
            postModBusEvent(new RegisterEvent(key, registry));
        }
    }

    /** Asks the mods for their entity types' attribute sets and hands them to the game's DefaultAttributes. */
    public static void fireEntityAttributeCreation() {
        EntityAttributeCreationEvent event = new EntityAttributeCreationEvent();
        postModBusEvent(event);
        event.getAttributes().forEach(DefaultAttributes::put);
    }

    /** Common setup then, on a client, client setup; work a listener queued runs after each event. */
    public static void runSetup() {
        postModBusEvent(new RegisterCapabilitiesEvent());
        runParallel(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) runParallel(new FMLClientSetupEvent());
    }

    /**
     * Forge hands parallel setup events to the mods on worker threads; here every listener runs on
     * the calling thread, one mod after another.
     */
    private static void runParallel(ParallelDispatchEvent event) {
        postModBusEvent(event);
        event.runQueuedWork();
    }
}
