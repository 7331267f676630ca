/*
 * Declares the mod's blocks and its one block entity type as deferred registry entries under the
 * taltanex namespace. Each supplier builds its block only when the registry runs, and
 * RegistryObject.get() gives it afterwards. Most blocks chain settings onto the same base
 * properties, while plain() builds the simple set-dressing materials from a colour, sound and
 * strength. The block entity type is built from the registered ghost light block, so blocks must
 * exist first.
 */
package com.taltanex.core;

import com.taltanex.block.FlickerLampBlock;
import com.taltanex.block.GhostLightBlock;
import com.taltanex.block.GhostLightBlockEntity;
import com.taltanex.block.MiscBlocks;
import com.taltanex.block.SpentTorchBlock;
import com.taltanex.block.StageDoorBlock;
import com.taltanex.block.StillLanternBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {

    private ModBlocks() {}

    /**
     * Entries are only created once this register is attached to a mod event bus, as Forge
     * requires.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.f_256747_, "taltanex");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.f_256922_, "taltanex");

    /**
     * SPENT_WALL_TORCH repeats this property chain, so the two stay alike only if both are edited.
     */
    public static final RegistryObject<Block> SPENT_TORCH = BLOCKS.register("spent_torch",
            () -> new SpentTorchBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60910_().m_60966_()
                    .m_60918_(SoundType.f_56736_)
                    .m_278166_(PushReaction.DESTROY)));

    /**
     * lootFrom makes this block use SPENT_TORCH's loot table, so breaking the wall form drops what
     * the floor form drops.
     */
    public static final RegistryObject<Block> SPENT_WALL_TORCH = BLOCKS.register("spent_wall_torch",
            () -> new SpentTorchBlock.Wall(BlockBehaviour.Properties.m_284310_()
                    .m_60910_().m_60966_()
                    .m_60918_(SoundType.f_56736_)
                    .m_278166_(PushReaction.DESTROY)
                    .lootFrom(SPENT_TORCH)));

    /**
     * The light function returns 13 while the state's LIT value is true and 0 otherwise, so the
     * level follows LIT from state to state.
     */
    public static final RegistryObject<Block> GHOST_LIGHT = BLOCKS.register("ghost_light",
            () -> new GhostLightBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60978_(1.5f)
                    .m_60918_(SoundType.f_56762_).m_60955_()
                    .m_60953_(s -> s.m_61143_(GhostLightBlock.LIT) ? 13 : 0)));

    /**
     * Unlike the ghost light, this light function ignores the state and always returns 14.
     */
    public static final RegistryObject<Block> STILL_LANTERN = BLOCKS.register("still_lantern",
            () -> new StillLanternBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60978_(3.5f)
                    .m_60918_(SoundType.f_56762_).m_60955_()
                    .m_60953_(s -> 14)
                    .m_278166_(PushReaction.DESTROY)));

    /**
     * Shares the two-value call of -1.0 and 3,600,000 with the hatch and the draught vent, and
     * uses a BLOCK push reaction where the torches and lantern use DESTROY.
     */
    public static final RegistryObject<Block> STAGE_DOOR = BLOCKS.register("stage_door",
            () -> new StageDoorBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60913_(-1.0f, 3_600_000f)
                    .m_60918_(SoundType.f_56736_).m_60955_()
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)));

    /**
     * Matches the stage door's values but sets no push reaction, so the base default applies.
     */
    public static final RegistryObject<Block> WAY_HOME_HATCH = BLOCKS.register("way_home_hatch",
            () -> new MiscBlocks.WayHomeHatch(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_)
                    .m_60913_(-1.0f, 3_600_000f).m_60918_(SoundType.f_56736_).m_60955_()
                    .m_222994_()));

    public static final RegistryObject<Block> TAKEN_OUTLINE = BLOCKS.register("taken_outline",
            () -> new MiscBlocks.TakenOutline(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283808_).m_60978_(0.2f)
                    .m_60955_().m_222994_()
                    .m_60918_(SoundType.f_154659_)));

    /**
     * Unlike the other special blocks, this one sets no map colour and no sound.
     */
    public static final RegistryObject<Block> DRAUGHT_VENT =
            BLOCKS.register("draught_vent", () -> new MiscBlocks.DraughtVent(
                    BlockBehaviour.Properties.m_284310_()
                            .m_60910_()
                            .m_60913_(-1.0f, 3_600_000f)
                            .m_222994_()
                            .m_60996_()));

    /**
     * A vanilla Block with no custom class that, unlike plain(), passes two values through
     * m_60913_ and a BASEDRUM note block instrument.
     */
    public static final RegistryObject<Block> GREYBOX = BLOCKS.register("greybox_block",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283818_)
                    .m_60913_(1.5f, 6f)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)));

    /**
     * Has a custom class but sets no push reaction.
     */
    public static final RegistryObject<Block> MANNEQUIN = BLOCKS.register("mannequin",
            () -> new MiscBlocks.Mannequin(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60978_(1.0f)
                    .m_60918_(SoundType.f_56736_).m_60955_()));

    // Set-dressing blocks: one lamp plus plain building materials.

    public static final RegistryObject<Block> FLICKER_LAMP = BLOCKS.register("flicker_lamp",
            () -> new FlickerLampBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_).m_60978_(0.6f)
                    .m_60918_(SoundType.f_56744_).m_60953_(s -> s.m_61143_(FlickerLampBlock.LIT) ? 15 : 0)));

    /**
     * These ten entries all go through plain(), so they differ only in name, colour, sound and
     * strength. SET_BLOCKS lists their names by hand rather than deriving them from these calls.
     */
    public static final RegistryObject<Block> STAGE_FLOOR = plain("stage_floor", MapColor.f_283927_, SoundType.f_56736_, 2.0f);
    public static final RegistryObject<Block> SPIKE_MARK = plain("spike_mark", MapColor.f_283927_, SoundType.f_56736_, 2.0f);
    public static final RegistryObject<Block> WALLPAPER_ROSE = plain("wallpaper_rose", MapColor.f_283765_, SoundType.f_56736_, 1.5f);
    public static final RegistryObject<Block> WALLPAPER_MUSTARD = plain("wallpaper_mustard", MapColor.f_283832_, SoundType.f_56736_, 1.5f);
    public static final RegistryObject<Block> WALLPAPER_DAMASK = plain("wallpaper_damask", MapColor.f_283784_, SoundType.f_56736_, 1.5f);
    public static final RegistryObject<Block> WALLPAPER_NURSERY = plain("wallpaper_nursery", MapColor.f_283869_, SoundType.f_56736_, 1.5f);
    public static final RegistryObject<Block> WALLPAPER_FLORAL = plain("wallpaper_floral", MapColor.f_283748_, SoundType.f_56736_, 1.5f);
    /**
     * The only plain block with this sound type.
     */
    public static final RegistryObject<Block> POOL_TILE = plain("pool_tile", MapColor.f_283811_, SoundType.f_56742_, 1.5f);
    /**
     * At 0.6 and 0.8, this and the carpet are the softest plain blocks; the rest take 1.5 or 2.0.
     */
    public static final RegistryObject<Block> CEILING_TILE = plain("ceiling_tile", MapColor.f_283761_, SoundType.f_56745_, 0.6f);
    public static final RegistryObject<Block> OFFICE_CARPET = plain("office_carpet", MapColor.f_283748_, SoundType.f_56745_, 0.8f);

    /** Registry names of the set-dressing blocks above. */
    public static final String[] SET_BLOCKS = {
            "flicker_lamp", "stage_floor", "spike_mark", "wallpaper_rose", "wallpaper_mustard",
            "wallpaper_damask", "wallpaper_nursery", "wallpaper_floral", "pool_tile",
            "ceiling_tile", "office_carpet"};

    /**
     * The supplier captures the arguments, so each call yields its own entry. Reusing a name
     * fails, because DeferredRegister rejects duplicate names.
     */
    private static RegistryObject<Block> plain(String name, MapColor map, SoundType sound, float strength) {
        return BLOCKS.register(name, () -> new Block(BlockBehaviour.Properties.m_284310_()
                .m_284180_(map).m_60978_(strength).m_60918_(sound)));
    }

    /**
     * GHOST_LIGHT.get() runs inside the supplier, so it resolves only when block entity types
     * register, after blocks. The type accepts only the ghost light block.
     */
    public static final RegistryObject<BlockEntityType<GhostLightBlockEntity>> GHOST_LIGHT_BE =
            BLOCK_ENTITIES.register("ghost_light", () -> BlockEntityType.Builder
                    .m_155273_(GhostLightBlockEntity::new, GHOST_LIGHT.get()).m_58966_(null));
}
