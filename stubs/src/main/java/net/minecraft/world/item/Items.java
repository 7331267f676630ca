// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Items): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names, registered in the item registry under their ids; every other vanilla block
 * gets a plain block item under its own id.
 */
public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41940_ = block(Blocks.f_50112_);
    public static final Item f_42000_ = register("torch", new StandingAndWallBlockItem(Blocks.f_50081_, Blocks.f_50082_, new Item.Properties(), Direction.DOWN));
    public static final Item f_42047_ = block(Blocks.f_50143_);
    public static final Item f_42053_ = register("soul_torch", new StandingAndWallBlockItem(Blocks.f_50139_, Blocks.f_50140_, new Item.Properties(), Direction.DOWN));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(5, new Item.Properties().m_41503_(250)));
    public static final Item f_42386_ = register("iron_axe", new AxeItem(8, new Item.Properties().m_41503_(250)));
    public static final Item f_42408_ = register("leather_chestplate", new DyeableArmorItem(new Item.Properties().m_41503_(80)));
    public static final Item f_42409_ = register("flint_and_steel", new Item(new Item.Properties().m_41503_(64)));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42462_ = register("leather_leggings", new DyeableArmorItem(new Item.Properties().m_41503_(75)));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().m_41503_(238)));
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42615_ = register("written_book", new WrittenBookItem(new Item.Properties().m_41487_(16)));
    public static final Item f_42678_ = register("skeleton_skull", new StandingAndWallBlockItem(Blocks.f_50310_, Blocks.f_50311_, new Item.Properties().m_41497_(Rarity.UNCOMMON), Direction.DOWN));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    public static final Item f_42778_ = block(Blocks.f_50681_);
    public static final Item f_42779_ = block(Blocks.f_50682_);

    static {
        // A plain block item for every other vanilla block that has one in the game.
        for (Block b : BuiltInRegistries.f_256975_) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(b);
            String p = id.m_135815_();
            // The name filter does not match the game exactly: chorus_plant, which the game gives
            // an item, is skipped, while crop and bush blocks such as wheat, carrots and
            // sweet_berry_bush get a block item under their own id, where the game has a plain
            // wheat item and places these blocks from wheat_seeds, carrot and sweet_berries.
            if (Item.f_41373_.containsKey(b) || !id.m_135827_().equals("minecraft") || p.endsWith("air") || p.equals("water") || p.equals("lava")
                    || p.contains("wall_") || p.startsWith("potted_") || p.endsWith("_cauldron") || p.endsWith("candle_cake")
                    || p.equals("moving_piston") || p.equals("piston_head") || p.startsWith("attached_") || p.endsWith("_stem") && !p.contains("crimson") && !p.contains("warped")
                    || p.equals("fire") || p.equals("soul_fire") || p.equals("redstone_wire") || p.equals("tripwire") || p.equals("bubble_column")
                    || p.endsWith("_portal") || p.equals("end_gateway") || p.endsWith("_plant") || p.equals("frosted_ice")) continue;
            block(b);
        }
    }

    private static Item block(Block b) { return register(BuiltInRegistries.f_256975_.m_7981_(b).m_135815_(), new BlockItem(b, new Item.Properties())); }

    private static Item register(String id, Item item) {
        return Registry.m_122961_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }
}
