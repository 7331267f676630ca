// Stand-in for Minecraft 1.20.1 (net.minecraft.sounds.SoundEvents): the game is not served here; written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11713_ = register("item.book.page_turn");
    public static final SoundEvent f_11745_ = register("block.chain.place");
    public static final SoundEvent f_11913_ = register("entity.creeper.primed");
    public static final SoundEvent f_11942_ = register("item.flintandsteel.use");
    public static final SoundEvent f_12344_ = register("entity.sheep.shear");
    public static final SoundEvent f_12641_ = register("block.note_block.bass");
    public static final SoundEvent f_144178_ = register("block.candle.extinguish");

    private SoundEvents() {}

    private static SoundEvent register(String id) {
        ResourceLocation loc = new ResourceLocation(id);
        return Registry.m_122961_(BuiltInRegistries.f_256894_, loc, SoundEvent.m_262824_(loc));
    }
}
