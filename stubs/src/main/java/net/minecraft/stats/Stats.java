// Stand-in for Minecraft 1.20.1 (net.minecraft.stats.Stats): the game is not served here; written from the mod's calls.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * The stat types here are built directly and never put in a stat type registry. The game registers
 * each one under a name.
 */
public final class Stats {
    public static final StatType<Block> f_12949_ = new StatType<>(BuiltInRegistries.f_256975_);
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>(BuiltInRegistries.f_256887_);
    public static final ResourceLocation f_12924_ = custom("swim_one_cm");
    public static final ResourceLocation f_12926_ = custom("jump");
    public static final ResourceLocation f_12931_ = custom("damage_taken");
    public static final ResourceLocation f_12935_ = custom("deaths");
    public static final ResourceLocation f_12936_ = custom("mob_kills");
    public static final ResourceLocation f_12937_ = custom("animals_bred");
    public static final ResourceLocation f_12939_ = custom("fish_caught");
    public static final ResourceLocation f_12967_ = custom("interact_with_crafting_table");
    public static final ResourceLocation f_12968_ = custom("open_chest");
    public static final ResourceLocation f_12994_ = custom("walk_one_cm");
    public static final ResourceLocation f_12995_ = custom("crouch_one_cm");
    public static final ResourceLocation f_12996_ = custom("sprint_one_cm");
    public static final ResourceLocation f_12998_ = custom("fall_one_cm");

    private Stats() {}

    private static ResourceLocation custom(String id) {
        ResourceLocation loc = new ResourceLocation(id);
        Registry.m_122961_(BuiltInRegistries.f_256887_, loc, loc);
        f_12988_.m_12902_(loc);
        return loc;
    }
}
