// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.ParticleTypes): the game is not served here; written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("angry_villager");
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false) {});
    public static final SimpleParticleType f_123755_ = simple("crit");
    public static final SimpleParticleType f_123756_ = simple("damage_indicator");
    public static final SimpleParticleType f_123759_ = simple("poof");
    public static final SimpleParticleType f_123762_ = simple("flame");
    public static final SimpleParticleType f_123765_ = simple("dragon_breath");
    public static final SimpleParticleType f_123766_ = simple("enchant");
    public static final SimpleParticleType f_123769_ = simple("end_rod");
    public static final SimpleParticleType f_123772_ = simple("mycelium");
    public static final SimpleParticleType f_123780_ = simple("heart");
    public static final SimpleParticleType f_123783_ = simple("lava");
    public static final SimpleParticleType f_123790_ = simple("note");
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false) {});
    public static final SimpleParticleType f_123795_ = simple("portal");
    public static final SimpleParticleType f_123796_ = simple("witch");
    public static final SimpleParticleType f_123797_ = simple("cloud");
    public static final SimpleParticleType f_123798_ = simple("electric_spark");
    public static final SimpleParticleType f_123803_ = simple("dripping_water");
    public static final SimpleParticleType f_123804_ = simple("falling_water");
    public static final SimpleParticleType f_123810_ = simple("happy_villager");
    public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<>(false) {});
    public static final SimpleParticleType f_123812_ = simple("explosion");
    public static final ParticleType<BlockParticleOption> f_123814_ = register("falling_dust", new ParticleType<>(false) {});
    public static final SimpleParticleType f_123816_ = simple("underwater");
    public static final SimpleParticleType f_175821_ = simple("wax_on");
    public static final SimpleParticleType f_175824_ = simple("wax_off");
    public static final SimpleParticleType f_175834_ = simple("scrape");

    private ParticleTypes() {}

    /**
     * Each type is built from the limiter flag alone, always false, with no options deserializer
     * or codec; the game's ParticleType constructor takes a deserializer, and each type supplies a
     * codec for reading and writing its options.
     */
    private static SimpleParticleType simple(String id) { return register(id, new SimpleParticleType(false)); }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.m_122961_(BuiltInRegistries.f_257034_, new ResourceLocation(id), type);
    }
}
