/*
 * Declares every item of the "taltanex" namespace through one deferred item register: plain items,
 * block items that wrap holders from ModBlocks, items with their own classes, and spawn eggs for
 * the entity types held in ModEntities. Each public field is filled during class initialization by
 * a register call that stores a supplier and returns a RegistryObject handle. No item is built at
 * that point. The suppliers run later, when the register handles the item registry, and only after
 * that may a handle's get() be called. The three private helpers simple, block and egg cover the
 * repeated shapes, while entries that need particular properties call ITEMS.register directly.
 */
package com.taltanex.core;

import com.taltanex.item.FieldNotesItem;
import com.taltanex.item.HomeThreadItem;
import com.taltanex.item.LedgerPageItem;
import com.taltanex.item.PlumbLineItem;
import com.taltanex.item.PromptBookItem;
import com.taltanex.item.PromptCopyItem;
import com.taltanex.item.SurveyStakeItem;
import com.taltanex.item.WaxSealItem;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state, and Java runs every static initializer when the class is first used, so
 * touching any one member, ITEMS included, queues all of the entries below in a single pass.
 */
public final class ModItems {

    /**
     * Must stay the first static field. Static initializers run in textual order, and every field
     * below reads ITEMS, as do the helpers those fields call. If ITEMS were declared lower, those
     * calls would see null and class initialization would fail. Ids are joined to the namespace
     * given here, so "lamp_black" becomes "taltanex:lamp_black". DeferredRegister rejects a name
     * that is registered twice by throwing, and here that shows up as a failed class
     * initialization.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, "taltanex");

    // Torch and plain items
    public static final RegistryObject<Item> SPENT_TORCH = ITEMS.register("spent_torch",
            () -> new StandingAndWallBlockItem(ModBlocks.SPENT_TORCH.get(), ModBlocks.SPENT_WALL_TORCH.get(),
                    new Item.Properties(), Direction.DOWN));
    /**
     * The plain items go through simple() and carry default properties. The torch item above is
     * the one hand-built entry in this group because one item places two blocks: the
     * StandingAndWallBlockItem chooses between ModBlocks.SPENT_TORCH and
     * ModBlocks.SPENT_WALL_TORCH at placement, with Direction.DOWN as the attachment direction of
     * the standing block. As a result, the wall block needs no item of its own, and both holders
     * are read only when the supplier runs.
     */
    public static final RegistryObject<Item> LAMP_BLACK = simple("lamp_black");
    public static final RegistryObject<Item> LAMP_OIL = simple("lamp_oil");
    public static final RegistryObject<Item> UNWRITTEN_PAGE = simple("unwritten_page");
    public static final RegistryObject<Item> PENCIL_JOINT = simple("pencil_joint");
    public static final RegistryObject<Item> RECORDING_FEATHER = simple("recording_feather");

    // Blocks
    public static final RegistryObject<Item> GHOST_LIGHT = block("ghost_light", ModBlocks.GHOST_LIGHT);
    /**
     * Every item from here to OFFICE_CARPET comes from block(), which pairs a string id with a
     * ModBlocks holder. The id and the field name need not match: GREYBOX registers as
     * "greybox_block", so models, language keys and recipes have to follow the string, not the
     * field.
     */
    public static final RegistryObject<Item> STILL_LANTERN = block("still_lantern", ModBlocks.STILL_LANTERN);
    public static final RegistryObject<Item> MANNEQUIN = block("mannequin", ModBlocks.MANNEQUIN);
    public static final RegistryObject<Item> GREYBOX = block("greybox_block", ModBlocks.GREYBOX);
    public static final RegistryObject<Item> FLICKER_LAMP = block("flicker_lamp", ModBlocks.FLICKER_LAMP);
    public static final RegistryObject<Item> STAGE_FLOOR = block("stage_floor", ModBlocks.STAGE_FLOOR);
    public static final RegistryObject<Item> SPIKE_MARK = block("spike_mark", ModBlocks.SPIKE_MARK);
    /**
     * Each of the five wallpapers is its own block with its own item, and each id here equals its
     * field name in lower case.
     */
    public static final RegistryObject<Item> WALLPAPER_ROSE = block("wallpaper_rose", ModBlocks.WALLPAPER_ROSE);
    public static final RegistryObject<Item> WALLPAPER_MUSTARD = block("wallpaper_mustard", ModBlocks.WALLPAPER_MUSTARD);
    public static final RegistryObject<Item> WALLPAPER_DAMASK = block("wallpaper_damask", ModBlocks.WALLPAPER_DAMASK);
    public static final RegistryObject<Item> WALLPAPER_NURSERY = block("wallpaper_nursery", ModBlocks.WALLPAPER_NURSERY);
    public static final RegistryObject<Item> WALLPAPER_FLORAL = block("wallpaper_floral", ModBlocks.WALLPAPER_FLORAL);
    public static final RegistryObject<Item> POOL_TILE = block("pool_tile", ModBlocks.POOL_TILE);
    public static final RegistryObject<Item> CEILING_TILE = block("ceiling_tile", ModBlocks.CEILING_TILE);
    public static final RegistryObject<Item> OFFICE_CARPET = block("office_carpet", ModBlocks.OFFICE_CARPET);
    /**
     * STAGE_DOOR is the only block item built outside block(), because it passes Rarity.EPIC to
     * m_41497_ on its properties, while block() always uses bare default properties. Its supplier
     * still reads the block holder lazily, for the same reason block() does.
     */
    public static final RegistryObject<Item> STAGE_DOOR = ITEMS.register("stage_door",
            () -> new BlockItem(ModBlocks.STAGE_DOOR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    // Special items
    public static final RegistryObject<Item> WAX_SEAL = ITEMS.register("wax_seal",
            () -> new WaxSealItem(new Item.Properties().m_41487_(16)));
    /**
     * Each special item's class receives its Item.Properties ready-made from here. WAX_SEAL and
     * HOME_THREAD pass 16 to m_41487_, and the five entries from LEDGER_PAGE to SURVEY_STAKE pass
     * 1. PLUMB_LINE alone uses m_41503_, with 32, and makes no m_41487_ call.
     */
    public static final RegistryObject<Item> PLUMB_LINE = ITEMS.register("plumb_line",
            () -> new PlumbLineItem(new Item.Properties().m_41503_(32)));
    public static final RegistryObject<Item> HOME_THREAD = ITEMS.register("home_thread",
            () -> new HomeThreadItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> LEDGER_PAGE = ITEMS.register("ledger_page",
            () -> new LedgerPageItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FIELD_NOTES = ITEMS.register("field_notes",
            () -> new FieldNotesItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PROMPT_BOOK = ITEMS.register("prompt_book",
            () -> new PromptBookItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PROMPT_COPY = ITEMS.register("prompt_copy",
            () -> new PromptCopyItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SURVEY_STAKE = ITEMS.register("survey_stake",
            () -> new SurveyStakeItem(new Item.Properties().m_41487_(1)));

    // Spawn eggs
    public static final RegistryObject<Item> TALTANEX_EGG = egg("taltanex", ModEntities.TALTANEX, 7171956, 2763566);
    /**
     * Every egg below goes through egg(), so each id is the first argument plus the suffix; for
     * example, YESTERDAY_EGG registers "yesterday_spawn_egg". The two ints after the holder are
     * handed unchanged to ForgeSpawnEggItem as its two egg colours.
     */
    public static final RegistryObject<Item> YESTERDAY_EGG = egg("yesterday", ModEntities.YESTERDAY, 12032626, 7034432);
    public static final RegistryObject<Item> SURVEYOR_EGG = egg("surveyor", ModEntities.SURVEYOR, 12036490, 8018990);
    public static final RegistryObject<Item> STAND_IN_EGG = egg("stand_in", ModEntities.STAND_IN, 15327954, 11111247);
    public static final RegistryObject<Item> RECORDER_EGG = egg("recorder", ModEntities.RECORDER, 1447448, 14606046);
    public static final RegistryObject<Item> WICK_EGG = egg("wick", ModEntities.WICK, 1381139, 10254908);
    public static final RegistryObject<Item> VISITOR_EGG = egg("visitor", ModEntities.VISITOR, 3159359, 6169129);
    public static final RegistryObject<Item> TRAVELER_EGG = egg("traveler", ModEntities.TRAVELER, 4864812, 14208964);
    public static final RegistryObject<Item> INFILL_EGG = egg("infill", ModEntities.INFILL, 13617339, 9143671);
    public static final RegistryObject<Item> DRENCH_EGG = egg("drench", ModEntities.DRENCH, 6126220, 13229030);
    public static final RegistryObject<Item> DRAFT_EGG = egg("draft", ModEntities.DRAFT, 9079434, 5921370);
    public static final RegistryObject<Item> EXTRA_EGG = egg("extra", ModEntities.EXTRA, 12224046, 9859144);
    public static final RegistryObject<Item> USHER_EGG = egg("usher", ModEntities.USHER, 5247002, 14721104);
    public static final RegistryObject<Item> STAGEHAND_EGG = egg("stagehand", ModEntities.STAGEHAND, 1710364, 12892316);
    public static final RegistryObject<Item> AUDIENCE_EGG = egg("audience", ModEntities.AUDIENCE, 2236710, 14867660);
    public static final RegistryObject<Item> RIGGING_EGG = egg("rigging", ModEntities.RIGGING, 9600606, 1709078);
    public static final RegistryObject<Item> WADER_EGG = egg("wader", ModEntities.WADER, 922129, 9083538);
    public static final RegistryObject<Item> HOST_EGG = egg("host", ModEntities.HOST, 11569758, 9593958);
    public static final RegistryObject<Item> EFFIGY_EGG = egg("effigy", ModEntities.EFFIGY, 9861712, 4340780);
    public static final RegistryObject<Item> REACHER_EGG = egg("reacher", ModEntities.REACHER, 9604740, 1183761);
    public static final RegistryObject<Item> SEEKER_EGG = egg("seeker", ModEntities.SEEKER, 14735038, 9575454);
    public static final RegistryObject<Item> AUTEUR_EGG = egg("auteur", ModEntities.AUTEUR, 1447450, 15526108);
    public static final RegistryObject<Item> BANISTER_EGG = egg("banister", ModEntities.BANISTER, 15261904, 3810840);
    public static final RegistryObject<Item> BELLHOP_EGG = egg("bellhop", ModEntities.BELLHOP, 1718828, 10257468);
    public static final RegistryObject<Item> BELLMAN_EGG = egg("bellman", ModEntities.BELLMAN, 2370596, 11569724);
    public static final RegistryObject<Item> BIRCH_WOMAN_EGG = egg("birch_woman", ModEntities.BIRCH_WOMAN, 14868694, 1710106);
    public static final RegistryObject<Item> BUTCHER_EGG = egg("butcher", ModEntities.BUTCHER, 13419696, 8004128);
    public static final RegistryObject<Item> CHARCOAL_EGG = egg("charcoal", ModEntities.CHARCOAL, 1709589, 16747050);
    public static final RegistryObject<Item> CHOIR_EGG = egg("choir", ModEntities.CHOIR, 3937306, 11709078);
    public static final RegistryObject<Item> CLIMBER_EGG = egg("climber", ModEntities.CLIMBER, 7237748, 9321022);
    public static final RegistryObject<Item> CONCIERGE_EGG = egg("concierge", ModEntities.CONCIERGE, 6033950, 14077622);
    public static final RegistryObject<Item> CONDUCTOR_EGG = egg("conductor", ModEntities.CONDUCTOR, 1974302, 14209728);
    public static final RegistryObject<Item> CRITIC_EGG = egg("critic", ModEntities.CRITIC, 1447194, 7212570);
    public static final RegistryObject<Item> DANCE_CAPTAIN_EGG = egg("dance_captain", ModEntities.DANCE_CAPTAIN, 1974306, 15526628);
    /**
     * Multi-word names keep their underscore in the id, so this entry registers
     * "deep_end_spawn_egg".
     */
    public static final RegistryObject<Item> DEEP_END_EGG = egg("deep_end", ModEntities.DEEP_END, 9871518, 13947584);
    public static final RegistryObject<Item> DIGGER_EGG = egg("digger", ModEntities.DIGGER, 11579560, 15253600);
    public static final RegistryObject<Item> DRAIN_EGG = egg("drain", ModEntities.DRAIN, 2632484, 9879734);
    public static final RegistryObject<Item> DRIPPER_EGG = egg("dripper", ModEntities.DRIPPER, 3824186, 7178820);
    public static final RegistryObject<Item> FLYMAN_EGG = egg("flyman", ModEntities.FLYMAN, 2236196, 9842208);
    public static final RegistryObject<Item> GALLERY_GOD_EGG = egg("gallery_god", ModEntities.GALLERY_GOD, 5129786, 6301290);
    public static final RegistryObject<Item> GRANDMOTHER_EGG = egg("grandmother", ModEntities.GRANDMOTHER, 2501190, 13813412);
    public static final RegistryObject<Item> GROUNDSKEEPER_EGG = egg("groundskeeper", ModEntities.GROUNDSKEEPER, 4210216, 15769664);
    public static final RegistryObject<Item> GUT_EGG = egg("gut", ModEntities.GUT, 7214104, 14272931);
    public static final RegistryObject<Item> HALL_MONITOR_EGG = egg("hall_monitor", ModEntities.HALL_MONITOR, 6842476, 12883500);
    /**
     * The id "husk_spawn_egg" lives in this mod's namespace, so it only has to be unique among the
     * "taltanex" registrations, not across other namespaces.
     */
    public static final RegistryObject<Item> HUSK_EGG = egg("husk", ModEntities.HUSK, 14075542, 9067054);
    public static final RegistryObject<Item> JANITOR_EGG = egg("janitor", ModEntities.JANITOR, 7106414, 11309622);
    public static final RegistryObject<Item> LAMP_KEEPER_EGG = egg("lamp_keeper", ModEntities.LAMP_KEEPER, 7362090, 16761952);
    public static final RegistryObject<Item> LEADING_LADY_EGG = egg("leading_lady", ModEntities.LEADING_LADY, 13020272, 6953504);
    public static final RegistryObject<Item> LIBRARIAN_EGG = egg("librarian", ModEntities.LIBRARIAN, 7363694, 13698732);
    public static final RegistryObject<Item> LIFEGUARD_EGG = egg("lifeguard", ModEntities.LIFEGUARD, 11022380, 14078660);
    public static final RegistryObject<Item> LISTENER_EGG = egg("listener", ModEntities.LISTENER, 9867902, 11040844);
    public static final RegistryObject<Item> LODGER_EGG = egg("lodger", ModEntities.LODGER, 6431784, 12761762);
    public static final RegistryObject<Item> MAKEUP_ARTIST_EGG = egg("makeup_artist", ModEntities.MAKEUP_ARTIST, 2890790, 15263964);
    public static final RegistryObject<Item> MASCOT_EGG = egg("mascot", ModEntities.MASCOT, 9069630, 8397412);
    public static final RegistryObject<Item> MOTH_EGG = egg("moth", ModEntities.MOTH, 8000028, 12103326);
    public static final RegistryObject<Item> MOURNER_EGG = egg("mourner", ModEntities.MOURNER, 1315350, 14209732);
    public static final RegistryObject<Item> NEIGHBOUR_EGG = egg("neighbour", ModEntities.NEIGHBOUR, 13019224, 15789278);
    public static final RegistryObject<Item> NEXT_EGG = egg("next", ModEntities.NEXT, 8287844, 11806762);
    public static final RegistryObject<Item> NIGHT_NURSE_EGG = egg("night_nurse", ModEntities.NIGHT_NURSE, 13551798, 1447974);
    public static final RegistryObject<Item> OSSUARY_EGG = egg("ossuary", ModEntities.OSSUARY, 13418656, 5663794);
    public static final RegistryObject<Item> OWNER_EGG = egg("owner", ModEntities.OWNER, 15255984, 5913390);
    public static final RegistryObject<Item> PAPERBOY_EGG = egg("paperboy", ModEntities.PAPERBOY, 2302755, 10985614);
    public static final RegistryObject<Item> PICKER_EGG = egg("picker", ModEntities.PICKER, 8409140, 9335878);
    public static final RegistryObject<Item> PLACEHOLDER_EGG = egg("placeholder", ModEntities.PLACEHOLDER, 13506254, 920842);
    public static final RegistryObject<Item> POPPY_BRIDE_EGG = egg("poppy_bride", ModEntities.POPPY_BRIDE, 11540504, 1313292);
    public static final RegistryObject<Item> PRAM_EGG = egg("pram", ModEntities.PRAM, 1710360, 9077880);
    public static final RegistryObject<Item> PROP_MASTER_EGG = egg("prop_master", ModEntities.PROP_MASTER, 12891798, 11565164);
    public static final RegistryObject<Item> REFLECTION_EGG = egg("reflection", ModEntities.REFLECTION, 14542058, 3948616);
    public static final RegistryObject<Item> ROCKING_HORSE_EGG = egg("rocking_horse", ModEntities.ROCKING_HORSE, 9079174, 8001046);
    public static final RegistryObject<Item> ROOM_SERVICE_EGG = egg("room_service", ModEntities.ROOM_SERVICE, 14209726, 1447194);
    public static final RegistryObject<Item> SANDBAG_EGG = egg("sandbag", ModEntities.SANDBAG, 9600604, 1708040);
    public static final RegistryObject<Item> SILHOUETTE_EGG = egg("silhouette", ModEntities.SILHOUETTE, 723725, 11704940);
    public static final RegistryObject<Item> SNOW_ANGEL_EGG = egg("snow_angel", ModEntities.SNOW_ANGEL, 15002354, 7244970);
    public static final RegistryObject<Item> TENANT_EGG = egg("tenant", ModEntities.TENANT, 5658686, 11686434);
    public static final RegistryObject<Item> TEST_CARD_EGG = egg("test_card", ModEntities.TEST_CARD, 2631724, 6043166);
    public static final RegistryObject<Item> THRESHER_EGG = egg("thresher", ModEntities.THRESHER, 4214368, 9731156);
    public static final RegistryObject<Item> TOPIARY_EGG = egg("topiary", ModEntities.TOPIARY, 3292198, 8132636);
    public static final RegistryObject<Item> TRAPPER_EGG = egg("trapper", ModEntities.TRAPPER, 13421254, 1973792);
    public static final RegistryObject<Item> VALVE_EGG = egg("valve", ModEntities.VALVE, 11036234, 5150332);
    public static final RegistryObject<Item> VENDOR_EGG = egg("vendor", ModEntities.VENDOR, 14078660, 12875910);
    /**
     * Adding an egg means adding a field with a name not used above, because a repeated name fails
     * at registration and nothing else in this list checks for it.
     */
    public static final RegistryObject<Item> WAXWORK_EGG = egg("waxwork", ModEntities.WAXWORK, 14865586, 3426442);

    /**
     * Builds a bare Item with default properties for ids that need no behaviour of their own. The
     * instance is created only when the supplier runs. Each call registers exactly one id, so
     * calling it twice with the same id throws.
     */
    private static RegistryObject<Item> simple(String id) {
        return ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    /**
     * Wraps a block as its item. It takes the holder rather than the Block so that
     * blockHolder.get() runs inside the supplier. Forge registers blocks before items, so by the
     * time this supplier runs the block exists. Calling get() here, during class initialization,
     * would fail because the block has not been registered yet.
     */
    private static RegistryObject<Item> block(String id, RegistryObject<? extends Block> blockHolder) {
        return ITEMS.register(id, () -> new BlockItem(blockHolder.get(), new Item.Properties()));
    }

    /**
     * Passes the entity-type holder itself to ForgeSpawnEggItem, which accepts a supplier, so the
     * type is looked up when the egg needs it rather than while items register. The bound on the
     * holder's type means only holders of Mob entity types compile here.
     */
    private static RegistryObject<Item> egg(String id, RegistryObject<? extends EntityType<? extends Mob>> type,
                                            int primary, int secondary) {
        // The registry id is the name plus a suffix, so "taltanex" becomes
        // "taltanex_spawn_egg". Item models, language keys and recipes have to use the suffixed
        // form. Two eggs with the same name would register the same id and collide.
        return ITEMS.register(id + "_spawn_egg",
                () -> new ForgeSpawnEggItem(type, primary, secondary, new Item.Properties()));
    }

    /**
     * Private and empty so the class cannot be instantiated, since all of its members are static.
     */
    private ModItems() {
    }
}
