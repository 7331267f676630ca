// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.Blocks): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * The vanilla blocks, registered in the block registry under their ids, in the game's order. Fields exist for the
 * blocks the mod names; the rest are registered by id only (the mod also looks blocks up by id, e.g. "spruce_fence").
 */
public class Blocks {
    private static final BlockSetType WOOD_SET = new BlockSetType("oak", true, "block.wooden_door");
    private static final BlockSetType IRON_SET = new BlockSetType("iron", false, "block.iron_door");

    /**
     * Air is a plain Block here, as are cave air and void air further down; in the game all three
     * are AirBlock instances.
     */
    public static final Block f_50016_ = register("air", new Block(P().m_60910_().m_60993_().m_60996_().m_280170_()));
    public static final Block f_50069_ = register("stone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("granite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_granite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("diorite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50281_ = register("polished_diorite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("andesite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50387_ = register("polished_andesite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    /**
     * A plain Block with no states here; the game's grass block is a GrassBlock with a snowy state
     * that spreads onto nearby dirt.
     */
    public static final Block f_50440_ = register("grass_block", new Block(P().m_284180_(MapColor.f_283824_).m_60918_(SoundType.f_56740_)));
    public static final Block f_50493_ = register("dirt", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50546_ = register("coarse_dirt", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50599_ = register("podzol", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56740_)));
    public static final Block f_50652_ = register("cobblestone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50705_ = register("oak_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50741_ = register("spruce_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50742_ = register("birch_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("jungle_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50745_ = register("dark_oak_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        // The saplings are plain Blocks here, unlike the game's SaplingBlock, which has a stage
        // state and grows a tree on random ticks.
        register("oak_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("spruce_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("birch_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("jungle_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("acacia_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dark_oak_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50752_ = register("bedrock", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, P().m_284180_(MapColor.f_283864_).m_60910_().m_60978_(100.0F).m_60993_().m_278183_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, P().m_60910_().m_60978_(100.0F).m_60993_().m_278183_().m_280170_().m_60953_(s -> 15)));
    /**
     * Sand, red sand and gravel are bare FallingBlocks here; the game uses its SandBlock and
     * GravelBlock subclasses of FallingBlock for them.
     */
    public static final Block f_49992_ = register("sand", new FallingBlock(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56746_)));
    public static final Block f_49993_ = register("red_sand", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
    public static final Block f_49994_ = register("gravel", new FallingBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56739_)));
    static {
        register("gold_ore", new Block(P().m_60918_(SoundType.f_56742_)));
        register("deepslate_gold_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("iron_ore", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56742_)));
        register("deepslate_iron_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("coal_ore", new Block(P().m_60918_(SoundType.f_56742_)));
        register("deepslate_coal_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("nether_gold_ore", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("jungle_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    static {
        register("stripped_birch_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("stripped_jungle_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("stripped_acacia_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50009_ = register("stripped_dark_oak_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50010_ = register("stripped_oak_log", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    static {
        register("oak_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("spruce_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("birch_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("jungle_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("dark_oak_wood", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stripped_oak_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50045_ = register("stripped_spruce_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    static {
        register("stripped_birch_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("stripped_jungle_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("stripped_acacia_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50049_ = register("stripped_dark_oak_wood", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
    static {
        register("jungle_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
        register("acacia_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
    static {
        register("azalea_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
        register("flowering_azalea_leaves", new LeavesBlock(P().m_60955_().m_60977_().m_60918_(SoundType.f_56740_)));
        // Both sponges are plain Blocks here; the game's SpongeBlock soaks up nearby water when
        // placed.
        register("sponge", new Block(P().m_60918_(SoundType.f_56742_)));
        register("wet_sponge", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50058_ = register("glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    static {
        register("lapis_ore", new Block(P().m_60918_(SoundType.f_56742_)));
        register("deepslate_lapis_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("lapis_block", new Block(P().m_60918_(SoundType.f_56742_)));
        // A plain Block here, with no facing or triggered state and no block entity, unlike the
        // game's DispenserBlock.
        register("dispenser", new Block(P().m_60918_(SoundType.f_56742_)));
        register("sandstone", new Block(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("chiseled_sandstone", new Block(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("cut_sandstone", new Block(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50065_ = register("note_block", new NoteBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50066_ = register("white_bed", new BedBlock(DyeColor.WHITE, P().m_60955_().m_60918_(SoundType.f_56736_)));
    public static final Block f_50067_ = register("orange_bed", new BedBlock(DyeColor.ORANGE, P().m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("magenta_bed", new BedBlock(DyeColor.MAGENTA, P().m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50017_ = register("light_blue_bed", new BedBlock(DyeColor.LIGHT_BLUE, P().m_284180_(MapColor.f_283869_).m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("yellow_bed", new BedBlock(DyeColor.YELLOW, P().m_284180_(MapColor.f_283832_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("lime_bed", new BedBlock(DyeColor.LIME, P().m_60955_().m_60918_(SoundType.f_56736_)));
        register("pink_bed", new BedBlock(DyeColor.PINK, P().m_284180_(MapColor.f_283765_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("gray_bed", new BedBlock(DyeColor.GRAY, P().m_284180_(MapColor.f_283927_).m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50022_ = register("light_gray_bed", new BedBlock(DyeColor.LIGHT_GRAY, P().m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("cyan_bed", new BedBlock(DyeColor.CYAN, P().m_60955_().m_60918_(SoundType.f_56736_)));
        register("purple_bed", new BedBlock(DyeColor.PURPLE, P().m_284180_(MapColor.f_283748_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("blue_bed", new BedBlock(DyeColor.BLUE, P().m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50026_ = register("brown_bed", new BedBlock(DyeColor.BROWN, P().m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("green_bed", new BedBlock(DyeColor.GREEN, P().m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50028_ = register("red_bed", new BedBlock(DyeColor.RED, P().m_284180_(MapColor.f_283784_).m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("black_bed", new BedBlock(DyeColor.BLACK, P().m_284180_(MapColor.f_283818_).m_60955_().m_60918_(SoundType.f_56736_)));
        // The powered and detector rails are plain Blocks with no rail-shape or powered state
        // here, whereas the game makes them PoweredRailBlock and DetectorRailBlock.
        register("powered_rail", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("detector_rail", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        // The piston, sticky piston, piston head and moving piston are plain Blocks with no facing
        // or extended state here; the game uses PistonBaseBlock, PistonHeadBlock and
        // MovingPistonBlock.
        register("sticky_piston", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    /**
     * A plain Block here; the game's WebBlock slows entities that move through it.
     */
    public static final Block f_50033_ = register("cobweb", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50034_ = register("grass", new TallGrassBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50035_ = register("fern", new TallGrassBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50036_ = register("dead_bush", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        register("seagrass", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("tall_seagrass", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("piston", new Block(P().m_60918_(SoundType.f_56742_)));
        register("piston_head", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50041_ = register("white_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50042_ = register("orange_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50096_ = register("magenta_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50097_ = register("light_blue_wool", new Block(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50098_ = register("yellow_wool", new Block(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50099_ = register("lime_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50100_ = register("pink_wool", new Block(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50101_ = register("gray_wool", new Block(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50102_ = register("light_gray_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50103_ = register("cyan_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50104_ = register("purple_wool", new Block(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50105_ = register("blue_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50106_ = register("brown_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50107_ = register("green_wool", new Block(P().m_60918_(SoundType.f_56745_)));
    public static final Block f_50108_ = register("red_wool", new Block(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50109_ = register("black_wool", new Block(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56745_)));
    static {
        register("moving_piston", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dandelion", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50112_ = register("poppy", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        register("blue_orchid", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("allium", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("azure_bluet", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50116_ = register("red_tulip", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        register("orange_tulip", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("white_tulip", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("pink_tulip", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("oxeye_daisy", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("cornflower", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50070_ = register("wither_rose", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50071_ = register("lily_of_the_valley", new FlowerBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        // Both mushrooms are plain Blocks with no light here; in the game they are MushroomBlocks
        // and the brown one gives light level 1.
        register("brown_mushroom", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("red_mushroom", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50074_ = register("gold_block", new Block(P().m_60918_(SoundType.f_56743_)));
    public static final Block f_50075_ = register("iron_block", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
    public static final Block f_50076_ = register("bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        // A plain Block here, with none of the game's TntBlock behaviour: no unstable state and no
        // priming.
        register("tnt", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50078_ = register("bookshelf", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("obsidian", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50081_ = register("torch", new TorchBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> 14), ParticleTypes.f_123762_));
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> 14), ParticleTypes.f_123762_));
    static {
        // Fire and soul fire are plain Blocks with no states here; the game's FireBlock has age
        // and per-face states and spreads, and soul fire is a SoulFireBlock.
        register("fire", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_).m_60953_(s -> 15)));
        register("soul_fire", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_).m_60953_(s -> 10)));
        // No block entity here, unlike the game's SpawnerBlock, which keeps the spawner logic in
        // one.
        register("spawner", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(base("oak_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50087_ = register("chest", new ChestBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    /**
     * A plain Block here, so it has none of the power or side-connection states of the game's
     * RedStoneWireBlock.
     */
    public static final Block f_50088_ = register("redstone_wire", new Block(P().m_284180_(MapColor.f_283947_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        register("diamond_ore", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152474_ = register("deepslate_diamond_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    static {
        register("diamond_block", new Block(P().m_60918_(SoundType.f_56743_)));
    }
    public static final Block f_50091_ = register("crafting_table", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50092_ = register("wheat", new CropBlock(P().m_60910_().m_60977_().m_60966_().m_60918_(SoundType.f_56740_)));
    public static final Block f_50093_ = register("farmland", new FarmBlock(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56739_)));
    static {
        // The furnace, and the smoker and blast furnace further down, all use the concrete
        // AbstractFurnaceBlock here; the game gives each its own subclass (FurnaceBlock,
        // SmokerBlock, BlastFurnaceBlock) with a block entity.
        register("furnace", new AbstractFurnaceBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(AbstractFurnaceBlock.f_48684_) ? 13 : 0)));
    }
    public static final Block f_50095_ = register("oak_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    static {
        register("spruce_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("birch_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("acacia_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("jungle_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50153_ = register("dark_oak_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
    public static final Block f_50155_ = register("ladder", new LadderBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
    public static final Block f_50156_ = register("rail", new RailBlock(P().m_60910_().m_60918_(SoundType.f_56742_)));
    static {
        register("cobblestone_stairs", new StairBlock(base("cobblestone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("oak_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50159_ = register("spruce_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    static {
        register("birch_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("acacia_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("jungle_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50163_ = register("dark_oak_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    static {
        register("lever", new LeverBlock(P().m_60910_().m_60918_(SoundType.f_56742_)));
        // The pressure plates here are plain Blocks with no powered state or power level; in the
        // game they are PressurePlateBlock and, for the two weighted plates,
        // WeightedPressurePlateBlock.
        register("stone_pressure_plate", new Block(P().m_284180_(MapColor.f_283947_).m_60910_().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50166_ = register("iron_door", new DoorBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56743_), IRON_SET));
    static {
        register("oak_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("spruce_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("birch_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("jungle_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("acacia_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50172_ = register("dark_oak_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    static {
        // Both redstone ores are plain Blocks with no lit state and no light here; the game's
        // RedStoneOreBlock lights up, at light level 9, when touched.
        register("redstone_ore", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("deepslate_redstone_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("redstone_torch", new RedstoneTorchBlock(P().m_284180_(MapColor.f_283947_).m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> s.m_61143_(RedstoneTorchBlock.f_55674_) ? 7 : 0)));
        // A WallTorchBlock with light 7 in every state here; in the game it is a
        // RedstoneWallTorchBlock, a redstone torch subclass with a lit state that gives 7 only
        // while lit.
        register("redstone_wall_torch", new WallTorchBlock(P().m_284180_(MapColor.f_283947_).m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> 7), ParticleTypes.f_123762_));
    }
    public static final Block f_50124_ = register("stone_button", new ButtonBlock(P().m_284180_(MapColor.f_283947_).m_60910_().m_60918_(SoundType.f_56742_)));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(P().m_284180_(MapColor.f_283811_).m_280170_().m_60918_(SoundType.f_56747_)));
    /**
     * A plain Block here; the game's ice is an IceBlock that melts in bright block light.
     */
    public static final Block f_50126_ = register("ice", new Block(P().m_60955_().m_60918_(SoundType.f_56744_)));
    public static final Block f_50127_ = register("snow_block", new Block(P().m_284180_(MapColor.f_283811_).m_60918_(SoundType.f_56747_)));
    static {
        // A plain Block here; the game's CactusBlock has an age state, grows on random ticks and
        // hurts entities that touch it.
        register("cactus", new Block(P().m_60918_(SoundType.f_56742_)));
        register("clay", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    /**
     * A plain Block with no age state here, unlike the game's SugarCaneBlock, which grows upwards.
     */
    public static final Block f_50130_ = register("sugar_cane", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        register("jukebox", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50132_ = register("oak_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("pumpkin", new Block(P().m_60918_(SoundType.f_56742_)));
        register("netherrack", new Block(P().m_60918_(SoundType.f_56742_)));
        register("soul_sand", new Block(P().m_60918_(SoundType.f_56742_)));
        register("soul_soil", new Block(P().m_60918_(SoundType.f_56742_)));
        register("basalt", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("polished_basalt", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50139_ = register("soul_torch", new TorchBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> 10), ParticleTypes.f_123762_));
    public static final Block f_50140_ = register("soul_wall_torch", new WallTorchBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56736_).m_60953_(s -> 10), ParticleTypes.f_123762_));
    public static final Block f_50141_ = register("glowstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56744_).m_60953_(s -> 15)));
    static {
        // A plain Block with no axis state and no light here; the game's NetherPortalBlock has an
        // axis and gives light level 11.
        register("nether_portal", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50143_ = register("carved_pumpkin", new CarvedPumpkinBlock(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50144_ = register("jack_o_lantern", new CarvedPumpkinBlock(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 15)));
    static {
        // The cake and repeater are plain Blocks here, without the bites state of the game's
        // CakeBlock or the delay, facing, locked and powered states of its RepeaterBlock.
        register("cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("repeater", new Block(P().m_60918_(SoundType.f_56742_)));
        register("white_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("orange_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("magenta_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("light_blue_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    }
    public static final Block f_50204_ = register("yellow_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    static {
        register("lime_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    }
    public static final Block f_50206_ = register("pink_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    public static final Block f_50207_ = register("gray_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    static {
        register("light_gray_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("cyan_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("purple_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("blue_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("brown_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("green_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
        register("red_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    }
    public static final Block f_50215_ = register("black_stained_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    static {
        register("oak_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50217_ = register("spruce_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
    static {
        register("birch_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("jungle_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("acacia_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50221_ = register("dark_oak_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
    public static final Block f_50222_ = register("stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("mossy_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("cracked_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("infested_stone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("infested_cobblestone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("infested_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("infested_mossy_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("infested_cracked_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("infested_chiseled_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        // Mushroom blocks are plain Blocks here, without the six face states of the game's
        // HugeMushroomBlock; the stem is a RotatedPillarBlock with an axis, while in the game it
        // is a HugeMushroomBlock too.
        register("brown_mushroom_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("red_mushroom_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("mushroom_stem", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50183_ = register("iron_bars", new IronBarsBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final Block f_50184_ = register("chain", new ChainBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56743_)));
    public static final Block f_50185_ = register("glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
    static {
        // Melon, stems and vine are plain Blocks here; in the game the stems carry an age, or a
        // facing when attached, and the VineBlock has a state for each side.
        register("melon", new Block(P().m_60918_(SoundType.f_56742_)));
        register("attached_pumpkin_stem", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("attached_melon_stem", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("pumpkin_stem", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("melon_stem", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("vine", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_152475_ = register("glow_lichen", new MultifaceBlock(P().m_60910_().m_280170_().m_60918_(SoundType.f_56742_).m_60953_(s -> 7)));
    static {
        register("oak_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("brick_stairs", new StairBlock(base("bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50194_ = register("stone_brick_stairs", new StairBlock(base("stone_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        // Each of these is a plain Block here; in the game the nether wart has an age state, and
        // the brewing stand has a block entity and gives light level 1.
        register("mycelium", new Block(P().m_60918_(SoundType.f_56740_)));
        register("lily_pad", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("nether_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("nether_brick_fence", new FenceBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("nether_brick_stairs", new StairBlock(base("nether_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("nether_wart", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("enchanting_table", new Block(P().m_60918_(SoundType.f_56742_)));
        register("brewing_stand", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    /**
     * A plain Block here, whereas in the game the empty cauldron is a CauldronBlock sharing
     * AbstractCauldronBlock with the filled kinds.
     */
    public static final Block f_50256_ = register("cauldron", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
    public static final Block f_152476_ = register("water_cauldron", new LayeredCauldronBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56742_)));
    static {
        register("lava_cauldron", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_).m_60953_(s -> 15)));
        register("powder_snow_cauldron", new LayeredCauldronBlock(P().m_60955_().m_60918_(SoundType.f_56742_)));
        // The end portal, its frame and the dragon egg are plain Blocks with no light here; in the
        // game the portal has a block entity and gives light 15, and the frame (with facing and
        // eye states) and the egg give light 1.
        register("end_portal", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("end_portal_frame", new Block(P().m_60918_(SoundType.f_56742_)));
        register("end_stone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("dragon_egg", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50261_ = register("redstone_lamp", new RedstoneLampBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56744_).m_60953_(s -> s.m_61143_(RedstoneLampBlock.f_55654_) ? 15 : 0)));
    static {
        // A plain Block here, without the age and facing states of the game's CocoaBlock.
        register("cocoa", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("sandstone_stairs", new StairBlock(base("sandstone"), P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("emerald_ore", new Block(P().m_60918_(SoundType.f_56742_)));
        register("deepslate_emerald_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        // A ChestBlock here, so it passes ChestBlock checks; the game's EnderChestBlock is not a
        // ChestBlock subclass, only a sibling of it under AbstractChestBlock.
        register("ender_chest", new ChestBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50266_ = register("tripwire_hook", new TripWireHookBlock(P().m_60910_().m_60918_(SoundType.f_56742_)));
    static {
        // A plain Block here, without the attached, disarmed, powered and side states of the
        // game's TripWireBlock.
        register("tripwire", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("emerald_block", new Block(P().m_60918_(SoundType.f_56743_)));
    }
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(base("spruce_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50270_ = register("birch_stairs", new StairBlock(base("birch_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("jungle_stairs", new StairBlock(base("jungle_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        // Command block and beacon are plain Blocks here; in the game both have block entities.
        register("command_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("beacon", new Block(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 15)));
        register("cobblestone_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_cobblestone_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50276_ = register("flower_pot", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    static {
        register("potted_oak_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potted_spruce_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potted_birch_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potted_jungle_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potted_acacia_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potted_dark_oak_sapling", new FlowerPotBlock(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50231_ = register("potted_fern", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    static {
        register("potted_dandelion", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_poppy", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_blue_orchid", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_allium", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_azure_bluet", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_red_tulip", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_orange_tulip", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_white_tulip", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_pink_tulip", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_oxeye_daisy", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_cornflower", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_lily_of_the_valley", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50244_ = register("potted_wither_rose", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    static {
        register("potted_red_mushroom", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_brown_mushroom", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50247_ = register("potted_dead_bush", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    static {
        register("potted_cactus", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("carrots", new CropBlock(P().m_60910_().m_60977_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("potatoes", new CropBlock(P().m_60910_().m_60977_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("oak_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("spruce_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("birch_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("jungle_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("acacia_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("dark_oak_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50310_ = register("skeleton_skull", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
    /**
     * Wall skulls and heads are plain Blocks with no facing state here, unlike the game's
     * WallSkullBlock.
     */
    public static final Block f_50311_ = register("skeleton_wall_skull", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("wither_skeleton_skull", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
        register("wither_skeleton_wall_skull", new Block(P().m_60918_(SoundType.f_56742_)));
        register("zombie_head", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
        register("zombie_wall_head", new Block(P().m_60918_(SoundType.f_56742_)));
        register("player_head", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
        register("player_wall_head", new Block(P().m_60918_(SoundType.f_56742_)));
        register("creeper_head", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
        register("creeper_wall_head", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dragon_head", new SkullBlock(P().m_60918_(SoundType.f_56742_)));
        register("dragon_wall_head", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    /**
     * The anvils are plain Blocks here with no facing state; the game's AnvilBlock has one and is
     * a FallingBlock.
     */
    public static final Block f_50322_ = register("anvil", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
    static {
        register("chipped_anvil", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
        register("damaged_anvil", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
        register("trapped_chest", new ChestBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("light_weighted_pressure_plate", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("heavy_weighted_pressure_plate", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        // Comparator, daylight detector, hopper and dropper are plain Blocks here, with none of
        // the states or block entities they have in the game.
        register("comparator", new Block(P().m_60918_(SoundType.f_56742_)));
        register("daylight_detector", new Block(P().m_60918_(SoundType.f_56742_)));
        register("redstone_block", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("nether_quartz_ore", new Block(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
        register("hopper", new Block(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
        register("quartz_block", new Block(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
        register("chiseled_quartz_block", new Block(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50284_ = register("quartz_stairs", new StairBlock(base("quartz_block"), P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    static {
        register("activator_rail", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dropper", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50287_ = register("white_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50288_ = register("orange_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("magenta_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50290_ = register("light_blue_terracotta", new Block(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50292_ = register("lime_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50293_ = register("pink_terracotta", new Block(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56742_)));
    static {
        register("gray_terracotta", new Block(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50295_ = register("light_gray_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("cyan_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purple_terracotta", new Block(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56742_)));
        register("blue_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50299_ = register("brown_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50300_ = register("green_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50301_ = register("red_terracotta", new Block(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50302_ = register("black_terracotta", new Block(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50303_ = register("white_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
    static {
        register("orange_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("magenta_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("light_blue_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("yellow_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("lime_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("pink_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("gray_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("light_gray_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("cyan_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("purple_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("blue_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("brown_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("green_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("red_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("black_stained_glass_pane", new IronBarsBlock(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("acacia_stairs", new StairBlock(base("acacia_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50373_ = register("dark_oak_stairs", new StairBlock(base("dark_oak_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        // Slime and barrier are plain Blocks here; the game's SlimeBlock bounces entities that
        // land on it.
        register("slime_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("barrier", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152480_ = register("light", new LightBlock(P().m_60910_().m_280170_().m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_50376_ = register("iron_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56743_)));
    static {
        register("prismarine", new Block(P().m_60918_(SoundType.f_56742_)));
        register("prismarine_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("dark_prismarine", new Block(P().m_60918_(SoundType.f_56742_)));
        register("prismarine_stairs", new StairBlock(base("prismarine"), P().m_60918_(SoundType.f_56742_)));
        register("prismarine_brick_stairs", new StairBlock(base("prismarine_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("dark_prismarine_stairs", new StairBlock(base("dark_prismarine"), P().m_60918_(SoundType.f_56742_)));
        register("prismarine_slab", new SlabBlock(P().m_60918_(SoundType.f_56742_)));
        register("prismarine_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("dark_prismarine_slab", new SlabBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50386_ = register("sea_lantern", new Block(P().m_60918_(SoundType.f_56744_).m_60953_(s -> 15)));
    public static final Block f_50335_ = register("hay_block", new RotatedPillarBlock(P().m_60918_(SoundType.f_56740_)));
    public static final Block f_50336_ = register("white_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    static {
        register("orange_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
        register("magenta_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
        register("light_blue_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56745_)));
        register("yellow_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56745_)));
        register("lime_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
        register("pink_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56745_)));
    }
    public static final Block f_50343_ = register("gray_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50344_ = register("light_gray_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    static {
        register("cyan_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
        register("purple_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56745_)));
        register("blue_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    }
    public static final Block f_50348_ = register("brown_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    static {
        register("green_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    }
    public static final Block f_50350_ = register("red_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50351_ = register("black_carpet", new CarpetBlock(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56745_)));
    public static final Block f_50352_ = register("terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("coal_block", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50354_ = register("packed_ice", new Block(P().m_60918_(SoundType.f_56744_)));
    static {
        register("sunflower", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("lilac", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("rose_bush", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("peony", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("tall_grass", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        register("large_fern", new DoublePlantBlock(P().m_60910_().m_60966_().m_280170_().m_60918_(SoundType.f_56740_)));
        // Banners and wall banners are plain Blocks here, with no rotation or facing state and no
        // block entity, unlike the game's BannerBlock and WallBannerBlock.
        register("white_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("orange_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("magenta_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("light_blue_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("yellow_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("lime_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("pink_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("gray_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("light_gray_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("cyan_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("purple_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("blue_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("brown_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("green_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("red_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("black_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("white_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("orange_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("magenta_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("light_blue_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("yellow_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("lime_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("pink_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("gray_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("light_gray_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("cyan_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("purple_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("blue_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("brown_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("green_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("red_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("black_wall_banner", new Block(P().m_60910_().m_60918_(SoundType.f_56742_)));
        register("red_sandstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("chiseled_red_sandstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("cut_red_sandstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("red_sandstone_stairs", new StairBlock(base("red_sandstone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("oak_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("birch_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("jungle_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("stone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("cut_sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("petrified_oak_slab", new SlabBlock(P().m_60918_(SoundType.f_56742_)));
        register("cobblestone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50411_ = register("stone_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("nether_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("quartz_slab", new SlabBlock(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
        register("red_sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("cut_red_sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("purpur_slab", new SlabBlock(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50470_ = register("smooth_stone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50472_ = register("smooth_quartz", new Block(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    static {
        register("smooth_red_sandstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("spruce_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("birch_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("jungle_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("dark_oak_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50479_ = register("spruce_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50480_ = register("birch_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("jungle_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("acacia_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50483_ = register("dark_oak_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50484_ = register("spruce_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
    static {
        register("birch_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
        register("jungle_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
        register("acacia_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
    }
    public static final Block f_50488_ = register("dark_oak_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
    public static final Block f_50489_ = register("end_rod", new Block(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> 14)));
    static {
        register("chorus_plant", new Block(P().m_60918_(SoundType.f_56742_)));
        register("chorus_flower", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purpur_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purpur_pillar", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("purpur_stairs", new StairBlock(base("purpur_block"), P().m_60918_(SoundType.f_56742_)));
        register("end_stone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("beetroots", new CropBlock(P().m_60910_().m_60977_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    /**
     * A plain full Block here; the game's DirtPathBlock is a block 15/16 high.
     */
    public static final Block f_152481_ = register("dirt_path", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56742_)));
    static {
        register("end_gateway", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("repeating_command_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("chain_command_block", new Block(P().m_60918_(SoundType.f_56742_)));
        // Frosted ice has no age state here, unlike the game's FrostedIceBlock, and magma does not
        // harm entities standing on it as the game's MagmaBlock does.
        register("frosted_ice", new Block(P().m_60955_().m_60918_(SoundType.f_56744_)));
        register("magma_block", new Block(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 3)));
    }
    public static final Block f_50451_ = register("nether_wart_block", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50453_ = register("bone_block", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50454_ = register("structure_void", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    static {
        // The observer and shulker boxes are plain Blocks here; in the game the observer has
        // facing and powered states and each ShulkerBoxBlock has a facing state and a block
        // entity.
        register("observer", new Block(P().m_60918_(SoundType.f_56742_)));
        register("shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("white_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("orange_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("magenta_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("light_blue_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("yellow_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("lime_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("pink_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("gray_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("light_gray_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("cyan_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purple_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("blue_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("brown_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("green_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("red_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        register("black_shulker_box", new Block(P().m_60918_(SoundType.f_56742_)));
        // Glazed terracotta is a plain Block with no facing state here, unlike the game's
        // GlazedTerracottaBlock.
        register("white_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("orange_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("magenta_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("light_blue_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56742_)));
        register("yellow_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56742_)));
        register("lime_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("pink_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56742_)));
        register("gray_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56742_)));
        register("light_gray_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("cyan_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purple_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56742_)));
        register("blue_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("brown_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("green_glazed_terracotta", new Block(P().m_60918_(SoundType.f_56742_)));
        register("red_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56742_)));
        register("black_glazed_terracotta", new Block(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50542_ = register("white_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("orange_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50544_ = register("magenta_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50545_ = register("light_blue_concrete", new Block(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50494_ = register("yellow_concrete", new Block(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50495_ = register("lime_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("pink_concrete", new Block(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50497_ = register("gray_concrete", new Block(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50498_ = register("light_gray_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    public static final Block f_50499_ = register("cyan_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("purple_concrete", new Block(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50501_ = register("blue_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("brown_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
        register("green_concrete", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50504_ = register("red_concrete", new Block(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50505_ = register("black_concrete", new Block(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56742_)));
    /**
     * Concrete powder is a bare FallingBlock here; the game's ConcretePowderBlock turns into
     * concrete on touching water.
     */
    public static final Block f_50506_ = register("white_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
    static {
        register("orange_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("magenta_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("light_blue_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56746_)));
        register("yellow_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56746_)));
        register("lime_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("pink_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56746_)));
    }
    public static final Block f_50513_ = register("gray_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56746_)));
    static {
        register("light_gray_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("cyan_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("purple_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56746_)));
        register("blue_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("brown_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
        register("green_concrete_powder", new FallingBlock(P().m_60918_(SoundType.f_56746_)));
    }
    public static final Block f_50573_ = register("red_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56746_)));
    public static final Block f_50574_ = register("black_concrete_powder", new FallingBlock(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56746_)));
    static {
        // Kelp, turtle eggs and corals are plain Blocks with no states here; in the game corals
        // are their own classes and the live ones die out of water.
        register("kelp", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("kelp_plant", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dried_kelp_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("turtle_egg", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_tube_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_brain_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_bubble_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_fire_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_horn_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("tube_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("brain_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("bubble_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("fire_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("horn_coral_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("dead_tube_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_brain_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_bubble_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_fire_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_horn_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("tube_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("brain_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("bubble_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("fire_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("horn_coral", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_tube_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_brain_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_bubble_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_fire_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_horn_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("tube_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("brain_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("bubble_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("fire_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("horn_coral_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_tube_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_brain_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_bubble_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_fire_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("dead_horn_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("tube_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("brain_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("bubble_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("fire_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("horn_coral_wall_fan", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        // Light 6 in every state here; in the game a sea pickle gives no light out of water and,
        // in water, 3 plus 3 per pickle, so 6 to 15.
        register("sea_pickle", new Block(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> 6)));
        register("blue_ice", new Block(P().m_60918_(SoundType.f_56744_)));
        register("conduit", new Block(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> 15)));
        register("bamboo_sapling", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50571_ = register("bamboo", new BambooStalkBlock(P().m_60955_().m_60918_(SoundType.f_56742_)));
    static {
        register("potted_bamboo", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("void_air", new Block(P().m_60910_().m_60993_().m_60996_().m_280170_()));
        register("cave_air", new Block(P().m_60910_().m_60993_().m_60996_().m_280170_()));
        // A plain Block here, without the drag state of the game's BubbleColumnBlock.
        register("bubble_column", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("polished_granite_stairs", new StairBlock(base("polished_granite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("smooth_red_sandstone_stairs", new StairBlock(base("smooth_red_sandstone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_stone_brick_stairs", new StairBlock(base("mossy_stone_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_diorite_stairs", new StairBlock(base("polished_diorite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_cobblestone_stairs", new StairBlock(base("mossy_cobblestone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("end_stone_brick_stairs", new StairBlock(base("end_stone_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("stone_stairs", new StairBlock(base("stone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("smooth_sandstone_stairs", new StairBlock(base("smooth_sandstone"), P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("smooth_quartz_stairs", new StairBlock(base("smooth_quartz"), P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
        register("granite_stairs", new StairBlock(base("granite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("andesite_stairs", new StairBlock(base("andesite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("red_nether_brick_stairs", new StairBlock(base("red_nether_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_andesite_stairs", new StairBlock(base("polished_andesite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("diorite_stairs", new StairBlock(base("diorite"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_granite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("smooth_red_sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_stone_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_diorite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_cobblestone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("end_stone_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("smooth_sandstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50650_ = register("smooth_quartz_slab", new SlabBlock(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    static {
        register("granite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("andesite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("red_nether_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_andesite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("diorite_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("prismarine_wall", new WallBlock(P().m_60918_(SoundType.f_56742_)));
        register("red_sandstone_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("mossy_stone_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("granite_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50609_ = register("stone_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("nether_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("andesite_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("red_nether_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("sandstone_wall", new WallBlock(P().m_284180_(MapColor.f_283761_).m_60918_(SoundType.f_56742_)));
        register("end_stone_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("diorite_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        // A plain Block here, without the distance, bottom and waterlogged states of the game's
        // ScaffoldingBlock.
        register("scaffolding", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("loom", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50618_ = register("barrel", new BarrelBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50619_ = register("smoker", new AbstractFurnaceBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(AbstractFurnaceBlock.f_48684_) ? 13 : 0)));
    public static final Block f_50620_ = register("blast_furnace", new AbstractFurnaceBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(AbstractFurnaceBlock.f_48684_) ? 13 : 0)));
    static {
        register("cartography_table", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("fletching_table", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("grindstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50624_ = register("lectern", new LecternBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("smithing_table", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stonecutter", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50680_ = register("bell", new BellBlock(P().m_284180_(MapColor.f_283906_).m_60918_(SoundType.f_56743_)));
    public static final Block f_50681_ = register("lantern", new LanternBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56762_).m_60953_(s -> 15)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(P().m_284180_(MapColor.f_283906_).m_60955_().m_60918_(SoundType.f_56762_).m_60953_(s -> 10)));
    static {
        register("campfire", new CampfireBlock(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
        register("soul_campfire", new CampfireBlock(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 10 : 0)));
        // A plain Block here, without the age state of the game's SweetBerryBushBlock or the harm
        // it does to entities inside it.
        register("sweet_berry_bush", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("warped_stem", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stripped_warped_stem", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("warped_hyphae", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stripped_warped_hyphae", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("warped_nylium", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_fungus", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("warped_wart_block", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_roots", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("nether_sprouts", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("crimson_stem", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stripped_crimson_stem", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("crimson_hyphae", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("stripped_crimson_hyphae", new RotatedPillarBlock(P().m_60918_(SoundType.f_56742_)));
        register("crimson_nylium", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("crimson_fungus", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
    }
    public static final Block f_50701_ = register("shroomlight", new Block(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 15)));
    static {
        register("weeping_vines", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("weeping_vines_plant", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("twisting_vines", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("twisting_vines_plant", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("crimson_roots", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("crimson_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_planks", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("crimson_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_slab", new SlabBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("crimson_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("warped_pressure_plate", new Block(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("crimson_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("crimson_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("warped_trapdoor", new TrapDoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_)));
        register("crimson_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("warped_fence_gate", new FenceGateBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    }
    public static final Block f_50667_ = register("crimson_stairs", new StairBlock(base("crimson_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_50668_ = register("warped_stairs", new StairBlock(base("warped_planks"), P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    static {
        register("crimson_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("warped_button", new ButtonBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("crimson_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
        register("warped_door", new DoorBlock(P().m_284180_(MapColor.f_283825_).m_60955_().m_60918_(SoundType.f_56736_), WOOD_SET));
        register("crimson_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("warped_sign", new StandingSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("crimson_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        register("warped_wall_sign", new WallSignBlock(P().m_284180_(MapColor.f_283825_).m_60910_().m_60918_(SoundType.f_56736_)));
        // These are plain Blocks here; in the game the composter has a level state and the bee
        // nest and beehive have facing and honey-level states and block entities.
        register("structure_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("jigsaw", new Block(P().m_60918_(SoundType.f_56742_)));
        register("composter", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("target", new Block(P().m_60918_(SoundType.f_56742_)));
        register("bee_nest", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("beehive", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
        register("honey_block", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50720_ = register("honeycomb_block", new Block(P().m_60918_(SoundType.f_56742_)));
    static {
        register("netherite_block", new Block(P().m_60918_(SoundType.f_56743_)));
        register("ancient_debris", new Block(P().m_60918_(SoundType.f_56742_)));
        register("crying_obsidian", new Block(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 10)));
        // Light 0 in every state here; the game's respawn anchor has a charge state and its light
        // rises with the charge, reaching 15 when full.
        register("respawn_anchor", new Block(P().m_60918_(SoundType.f_56742_).m_60953_(s -> 0)));
        register("potted_crimson_fungus", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_warped_fungus", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_crimson_roots", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_warped_roots", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("lodestone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50730_ = register("blackstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("blackstone_stairs", new StairBlock(base("blackstone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("blackstone_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("blackstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50734_ = register("polished_blackstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        register("chiseled_polished_blackstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_brick_stairs", new StairBlock(base("polished_blackstone_bricks"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("gilded_blackstone", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_stairs", new StairBlock(base("polished_blackstone"), P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_slab", new SlabBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_pressure_plate", new Block(P().m_284180_(MapColor.f_283947_).m_60910_().m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_button", new ButtonBlock(P().m_284180_(MapColor.f_283947_).m_60910_().m_60918_(SoundType.f_56742_)));
        register("polished_blackstone_wall", new WallBlock(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("chiseled_nether_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
        register("cracked_nether_bricks", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_50714_ = register("quartz_bricks", new Block(P().m_284180_(MapColor.f_283942_).m_60918_(SoundType.f_56742_)));
    public static final Block f_152482_ = register("candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
    public static final Block f_152483_ = register("white_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
    static {
        register("orange_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("magenta_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("light_blue_candle", new CandleBlock(P().m_284180_(MapColor.f_283869_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("yellow_candle", new CandleBlock(P().m_284180_(MapColor.f_283832_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("lime_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("pink_candle", new CandleBlock(P().m_284180_(MapColor.f_283765_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("gray_candle", new CandleBlock(P().m_284180_(MapColor.f_283927_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("light_gray_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("cyan_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("purple_candle", new CandleBlock(P().m_284180_(MapColor.f_283748_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("blue_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("brown_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("green_candle", new CandleBlock(P().m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("red_candle", new CandleBlock(P().m_284180_(MapColor.f_283784_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        register("black_candle", new CandleBlock(P().m_284180_(MapColor.f_283818_).m_60955_().m_60918_(SoundType.f_154659_).m_60953_(s -> s.m_61143_(CandleBlock.f_152791_) ? 3 * s.m_61143_(CandleBlock.f_152790_) : 0)));
        // Candle cakes are plain Blocks with no lit state here; in the game a lit candle cake
        // gives light level 3.
        register("candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("white_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("orange_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("magenta_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("light_blue_candle_cake", new Block(P().m_284180_(MapColor.f_283869_).m_60918_(SoundType.f_56742_)));
        register("yellow_candle_cake", new Block(P().m_284180_(MapColor.f_283832_).m_60918_(SoundType.f_56742_)));
        register("lime_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("pink_candle_cake", new Block(P().m_284180_(MapColor.f_283765_).m_60918_(SoundType.f_56742_)));
        register("gray_candle_cake", new Block(P().m_284180_(MapColor.f_283927_).m_60918_(SoundType.f_56742_)));
        register("light_gray_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("cyan_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("purple_candle_cake", new Block(P().m_284180_(MapColor.f_283748_).m_60918_(SoundType.f_56742_)));
        register("blue_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("brown_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("green_candle_cake", new Block(P().m_60918_(SoundType.f_56742_)));
        register("red_candle_cake", new Block(P().m_284180_(MapColor.f_283784_).m_60918_(SoundType.f_56742_)));
        register("black_candle_cake", new Block(P().m_284180_(MapColor.f_283818_).m_60918_(SoundType.f_56742_)));
        // The amethyst blocks are plain Blocks with no light here; in the game the cluster gives
        // light 5 and the large, medium and small buds give 4, 2 and 1.
        register("amethyst_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("budding_amethyst", new Block(P().m_60918_(SoundType.f_56742_)));
        register("amethyst_cluster", new Block(P().m_60918_(SoundType.f_56742_)));
        register("large_amethyst_bud", new Block(P().m_60918_(SoundType.f_56742_)));
        register("medium_amethyst_bud", new Block(P().m_60918_(SoundType.f_56742_)));
        register("small_amethyst_bud", new Block(P().m_60918_(SoundType.f_56742_)));
        register("tuff", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152497_ = register("calcite", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    public static final Block f_152498_ = register("tinted_glass", new AbstractGlassBlock(P().m_60955_().m_60918_(SoundType.f_56744_)) {});
    static {
        // Powder snow lacks the sink-in behaviour of the game's PowderSnowBlock, and the sculk
        // sensor has no states, block entity or light, where the game's gives light level 1.
        register("powder_snow", new Block(P().m_284180_(MapColor.f_283811_).m_60918_(SoundType.f_56742_)));
        register("sculk_sensor", new Block(P().m_60918_(SoundType.f_56742_)));
    }
    /**
     * The copper blocks are plain Blocks here, and the cut copper stairs plain StairBlocks, so
     * none of them oxidize; in the game the unwaxed ones weather over random ticks.
     */
    public static final Block f_152501_ = register("oxidized_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    public static final Block f_152502_ = register("weathered_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    public static final Block f_152503_ = register("exposed_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    static {
        register("copper_block", new Block(P().m_60918_(SoundType.f_56743_)));
        register("copper_ore", new Block(P().m_60918_(SoundType.f_56743_)));
        register("deepslate_copper_ore", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56743_)));
        register("oxidized_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("weathered_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("exposed_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    }
    public static final Block f_152510_ = register("cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    static {
        register("oxidized_cut_copper_stairs", new StairBlock(base("oxidized_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("weathered_cut_copper_stairs", new StairBlock(base("weathered_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("exposed_cut_copper_stairs", new StairBlock(base("exposed_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("cut_copper_stairs", new StairBlock(base("cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("oxidized_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("weathered_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("exposed_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("waxed_copper_block", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_weathered_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_exposed_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    }
    public static final Block f_152574_ = register("waxed_oxidized_copper", new Block(P().m_60918_(SoundType.f_56743_)));
    static {
        register("waxed_oxidized_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_weathered_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_exposed_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_cut_copper", new Block(P().m_60918_(SoundType.f_56743_)));
        register("waxed_oxidized_cut_copper_stairs", new StairBlock(base("waxed_oxidized_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("waxed_weathered_cut_copper_stairs", new StairBlock(base("waxed_weathered_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("waxed_exposed_cut_copper_stairs", new StairBlock(base("waxed_exposed_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("waxed_cut_copper_stairs", new StairBlock(base("waxed_cut_copper"), P().m_60918_(SoundType.f_56743_)));
        register("waxed_oxidized_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("waxed_weathered_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("waxed_exposed_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
        register("waxed_cut_copper_slab", new SlabBlock(P().m_60918_(SoundType.f_56743_)));
    }
    public static final Block f_152587_ = register("lightning_rod", new Block(P().m_60955_().m_60918_(SoundType.f_56742_).m_60953_(s -> 0)));
    public static final Block f_152588_ = register("pointed_dripstone", new PointedDripstoneBlock(P().m_284180_(MapColor.f_283947_).m_60955_().m_60918_(SoundType.f_56742_)));
    public static final Block f_152537_ = register("dripstone_block", new Block(P().m_284180_(MapColor.f_283947_).m_60918_(SoundType.f_56742_)));
    static {
        // Cave vines are plain Blocks with no berries state and no light here; in the game vines
        // with berries give light level 14.
        register("cave_vines", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("cave_vines_plant", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("spore_blossom", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("azalea", new Block(P().m_60918_(SoundType.f_56742_)));
        register("flowering_azalea", new Block(P().m_60918_(SoundType.f_56742_)));
        register("moss_carpet", new CarpetBlock(P().m_60918_(SoundType.f_56745_)));
    }
    public static final Block f_152544_ = register("moss_block", new Block(P().m_60918_(SoundType.f_56740_)));
    static {
        register("big_dripleaf", new Block(P().m_60918_(SoundType.f_56742_)));
        register("big_dripleaf_stem", new Block(P().m_60918_(SoundType.f_56742_)));
        register("small_dripleaf", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("hanging_roots", new Block(P().m_60910_().m_60966_().m_60918_(SoundType.f_56740_)));
        register("rooted_dirt", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152550_ = register("deepslate", new RotatedPillarBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    static {
        register("cobbled_deepslate_stairs", new StairBlock(base("cobbled_deepslate"), P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("cobbled_deepslate_slab", new SlabBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("cobbled_deepslate_wall", new WallBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152555_ = register("polished_deepslate", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    static {
        register("polished_deepslate_stairs", new StairBlock(base("polished_deepslate"), P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("polished_deepslate_slab", new SlabBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("polished_deepslate_wall", new WallBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152559_ = register("deepslate_tiles", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    static {
        register("deepslate_tile_stairs", new StairBlock(base("deepslate_tiles"), P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_tile_slab", new SlabBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_tile_wall", new WallBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_bricks", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_brick_stairs", new StairBlock(base("deepslate_bricks"), P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_brick_slab", new SlabBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("deepslate_brick_wall", new WallBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
    static {
        register("cracked_deepslate_bricks", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("cracked_deepslate_tiles", new Block(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("infested_deepslate", new RotatedPillarBlock(P().m_284180_(MapColor.f_283875_).m_60918_(SoundType.f_56742_)));
        register("smooth_basalt", new Block(P().m_60918_(SoundType.f_56742_)));
        register("raw_iron_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("raw_copper_block", new Block(P().m_60918_(SoundType.f_56743_)));
        register("raw_gold_block", new Block(P().m_60918_(SoundType.f_56742_)));
        register("potted_azalea", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
        register("potted_flowering_azalea", new FlowerPotBlock(P().m_60955_().m_60966_().m_60918_(SoundType.f_56742_)));
    }
    public static final Block f_220832_ = register("mangrove_log", new RotatedPillarBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    public static final Block f_220833_ = register("mangrove_roots", new Block(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));
    /**
     * A plain full Block here; the game's MudBlock has a collision shape 14/16 high.
     */
    public static final Block f_220864_ = register("mud", new Block(P().m_284180_(MapColor.f_283762_).m_60918_(SoundType.f_56742_)));
    public static final Block f_244641_ = register("bamboo_fence", new FenceBlock(P().m_284180_(MapColor.f_283825_).m_60918_(SoundType.f_56736_)));

    private static final List<String> WOODS = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "crimson", "warped", "mangrove", "bamboo");

    static {
        // The block tags the vanilla data pack (and Forge's) would load, filled from the block ids.
        MappedRegistry<Block> reg = (MappedRegistry<Block>) BuiltInRegistries.f_256975_;
        // This runs once, when the class loads, so only blocks registered before then get tags; in
        // the game block tags come from data packs, are reloaded, and can name any block.
        for (Block b : reg) {
            ResourceLocation id = reg.m_7981_(b);
            // Blocks outside the minecraft namespace get no tags here, whereas in the game forge:
            // tags also gather entries from other mods' data.
            if (!id.m_135827_().equals("minecraft")) continue;
            for (String t : tagsOf(id.m_135815_())) {
                int i = t.indexOf(':');
                reg.addToTag(TagKey.m_203882_(Registries.f_256747_, i < 0 ? new ResourceLocation("minecraft", t) : new ResourceLocation(t.substring(0, i), t.substring(i + 1))), b);
            }
        }
    }

    /**
     * Only the tags written below are filled; others the game's data defines, such as wool, slabs,
     * stairs, walls, flowers, mineable/pickaxe and mineable/axe, stay empty here.
     */
    private static List<String> tagsOf(String p) {
        List<String> t = new ArrayList<>();
        boolean iron = p.startsWith("iron_");
        if (p.endsWith("_leaves")) t.add("leaves");
        if (p.endsWith("_planks")) t.add("planks");
        if (p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_hyphae") || p.endsWith("_stem") && (p.contains("crimson") || p.contains("warped"))) t.add("logs");
        if (p.endsWith("_fence_gate")) t.add("fence_gates");
        else if (p.endsWith("_fence")) t.add("fences");
        if (p.endsWith("_trapdoor")) { t.add("trapdoors"); if (!iron) t.add("wooden_trapdoors"); }
        else if (p.endsWith("_door")) { t.add("doors"); if (!iron) t.add("wooden_doors"); }
        if (p.endsWith("_stairs") && WOODS.stream().anyMatch(w -> p.startsWith(w + "_"))) t.add("wooden_stairs");
        if (p.equals("candle") || p.endsWith("_candle")) t.add("candles");
        if (p.endsWith("_carpet") && !p.equals("moss_carpet")) t.add("wool_carpets");
        if (p.equals("sand") || p.equals("red_sand")) t.add("sand");
        // Shorter than the game's mineable/shovel tag, which also holds snow, farmland, dirt path,
        // soul sand, soul soil and the concrete powders.
        if (List.of("sand", "red_sand", "gravel", "clay", "dirt", "coarse_dirt", "grass_block", "podzol", "rooted_dirt", "mud", "mycelium", "snow_block").contains(p)) t.add("mineable/shovel");
        // The game's moss_replaceable tag also holds the cave vines, which are left out here.
        if (List.of("dirt", "coarse_dirt", "grass_block", "podzol", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots", "mycelium").contains(p)) { t.add("dirt"); t.add("moss_replaceable"); }
        if (List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate").contains(p)) { t.add("base_stone_overworld"); t.add("moss_replaceable"); }
        if (List.of("ladder", "vine", "scaffolding", "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant", "cave_vines", "cave_vines_plant").contains(p)) t.add("climbable");
        if (p.endsWith("_ore") || p.equals("ancient_debris")) t.add("forge:ores");
        if (p.equals("glass") || p.equals("tinted_glass") || p.endsWith("_stained_glass")) t.add("forge:glass");
        if (p.equals("glass_pane") || p.endsWith("_stained_glass_pane")) t.add("forge:glass_panes");
        return t;
    }

    private static BlockBehaviour.Properties P() { return BlockBehaviour.Properties.m_284310_(); }

    private static Block register(String id, Block block) {
        return Registry.m_122961_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", id), block);
    }

    /** Default state of an already registered block (the base of a stair), stone when unknown. */
    private static BlockState base(String id) {
        Block b = BuiltInRegistries.f_256975_.m_6612_(new ResourceLocation("minecraft", id)).orElse(null);
        return b != null ? b.m_49966_() : f_50069_.m_49966_();
    }
}
