// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.BlockTags): the game is not served here; written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_144274_ = create("dirt");
    public static final TagKey<Block> f_13029_ = create("sand");
    public static final TagKey<Block> f_13032_ = create("fence_gates");
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_13039_ = create("fences");
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    public static final TagKey<Block> f_13076_ = create("candles");
    public static final TagKey<Block> f_13082_ = create("climbable");
    public static final TagKey<Block> f_13090_ = create("planks");
    public static final TagKey<Block> f_13095_ = create("wooden_doors");
    public static final TagKey<Block> f_13096_ = create("wooden_stairs");
    public static final TagKey<Block> f_13103_ = create("doors");
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> f_144283_ = create("mineable/shovel");
    public static final TagKey<Block> f_198156_ = create("moss_replaceable");
    public static final TagKey<Block> f_215838_ = create("wool_carpets");

    private BlockTags() {}

    private static TagKey<Block> create(String id) { return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(id)); }
}
