// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): the game is not served here; written from the mod's calls.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.Fluid;

/** The game's static registries; vanilla content and the mod's DeferredRegister entries are registered into them. */
public final class BuiltInRegistries {
    public static final Registry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.f_256840_);
    public static final Registry<Fluid> f_257020_ = new MappedRegistry<>(Registries.f_256808_, new ResourceLocation("empty"));
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, new ResourceLocation("air"));
    public static final Registry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_, new ResourceLocation("pig"));
    public static final Registry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_, new ResourceLocation("air"));
    public static final Registry<ParticleType<?>> f_257034_ = new MappedRegistry<>(Registries.f_256890_);
    public static final Registry<BlockEntityType<?>> f_257049_ = new MappedRegistry<>(Registries.f_256922_);
    public static final Registry<CreativeModeTab> f_279662_ = new MappedRegistry<>(Registries.f_279569_);
    public static final Registry<Codec<? extends ChunkGenerator>> f_256914_ = new MappedRegistry<>(Registries.f_256783_);
    public static final Registry<ResourceLocation> f_256887_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("custom_stat")));

    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));
    /** Every built-in registry under its key's id (e.g. "block"). */
    public static final Registry<? extends Registry<?>> f_257047_ = ROOT;

    static {
        for (Registry<?> r : java.util.List.of(f_256894_, f_257020_, f_256975_, f_256780_, f_257033_, f_257034_, f_257049_, f_279662_, f_256914_, f_256887_))
            ROOT.register(r.m_123023_().m_135782_(), r);
    }

    private static final String[] CONTENT = { "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.stats.Stats", "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType", "net.minecraft.world.level.block.entity.BlockEntityType" };
    private static boolean bootstrapped;

    /**
     * The game's bootstrap: loads the vanilla content classes so their entries are in the registries. Runs once, on the
     * first registry read (or when the host calls it); a read made while a content class is still initialising waits.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
            if (e.getMethodName().equals("<clinit>") && java.util.Arrays.asList(CONTENT).contains(e.getClassName())) return;
        bootstrapped = true;
        for (String c : CONTENT) {
            try { Class.forName(c, true, BuiltInRegistries.class.getClassLoader()); } catch (ClassNotFoundException ignored) { }
        }
    }

    private BuiltInRegistries() {}
}
