/*
 * Declares the entity types of the taltanex namespace through one deferred register and gives each
 * living type its default attributes. Each public RegistryObject field wraps a supplier whose
 * builder chain runs only when the register fires, not when this class loads. The class is
 * subscribed to the mod bus, so attributes runs after the entity registry is filled. It pairs each
 * field's get() with the result of the matching class's createAttributes. Adding a type therefore
 * means a field here and, when its class has createAttributes, a put line in attributes.
 */
package com.taltanex.core;

import com.taltanex.entity.audience.AudienceEntity;
import com.taltanex.entity.auteur.AuteurEntity;
import com.taltanex.entity.banister.BanisterEntity;
import com.taltanex.entity.bellhop.BellhopEntity;
import com.taltanex.entity.bellman.BellmanEntity;
import com.taltanex.entity.birch_woman.BirchWomanEntity;
import com.taltanex.entity.butcher.ButcherEntity;
import com.taltanex.entity.charcoal.CharcoalEntity;
import com.taltanex.entity.choir.ChoirEntity;
import com.taltanex.entity.climber.ClimberEntity;
import com.taltanex.entity.concierge.ConciergeEntity;
import com.taltanex.entity.conductor.ConductorEntity;
import com.taltanex.entity.critic.CriticEntity;
import com.taltanex.entity.dance_captain.DanceCaptainEntity;
import com.taltanex.entity.deep_end.DeepEndEntity;
import com.taltanex.entity.digger.DiggerEntity;
import com.taltanex.entity.draft.DraftEntity;
import com.taltanex.entity.drain.DrainEntity;
import com.taltanex.entity.drench.DrenchEntity;
import com.taltanex.entity.dripper.DripperEntity;
import com.taltanex.entity.effigy.EffigyEntity;
import com.taltanex.entity.extra.ExtraEntity;
import com.taltanex.entity.flyman.FlymanEntity;
import com.taltanex.entity.gallery_god.GalleryGodEntity;
import com.taltanex.entity.grandmother.GrandmotherEntity;
import com.taltanex.entity.groundskeeper.GroundskeeperEntity;
import com.taltanex.entity.gut.GutEntity;
import com.taltanex.entity.hall_monitor.HallMonitorEntity;
import com.taltanex.entity.host.HostEntity;
import com.taltanex.entity.husk.HuskEntity;
import com.taltanex.entity.infill.InfillEntity;
import com.taltanex.entity.janitor.JanitorEntity;
import com.taltanex.entity.lamp_keeper.LampKeeperEntity;
import com.taltanex.entity.leading_lady.LeadingLadyEntity;
import com.taltanex.entity.librarian.LibrarianEntity;
import com.taltanex.entity.lifeguard.LifeguardEntity;
import com.taltanex.entity.listener.ListenerEntity;
import com.taltanex.entity.lodger.LodgerEntity;
import com.taltanex.entity.makeup_artist.MakeupArtistEntity;
import com.taltanex.entity.mascot.MascotEntity;
import com.taltanex.entity.misc.SurveyStakeEntity;
import com.taltanex.entity.misc.TapeMarkEntity;
import com.taltanex.entity.moth.MothEntity;
import com.taltanex.entity.mourner.MournerEntity;
import com.taltanex.entity.neighbour.NeighbourEntity;
import com.taltanex.entity.next.NextEntity;
import com.taltanex.entity.night_nurse.NightNurseEntity;
import com.taltanex.entity.ossuary.OssuaryEntity;
import com.taltanex.entity.owner.OwnerEntity;
import com.taltanex.entity.paperboy.PaperboyEntity;
import com.taltanex.entity.picker.PickerEntity;
import com.taltanex.entity.placeholder.PlaceholderEntity;
import com.taltanex.entity.poppy_bride.PoppyBrideEntity;
import com.taltanex.entity.pram.PramEntity;
import com.taltanex.entity.prop_master.PropMasterEntity;
import com.taltanex.entity.reacher.ReacherEntity;
import com.taltanex.entity.recorder.RecorderEntity;
import com.taltanex.entity.reflection.ReflectionEntity;
import com.taltanex.entity.rigging.RiggingEntity;
import com.taltanex.entity.rocking_horse.RockingHorseEntity;
import com.taltanex.entity.room_service.RoomServiceEntity;
import com.taltanex.entity.sandbag.SandbagEntity;
import com.taltanex.entity.seeker.SeekerEntity;
import com.taltanex.entity.silhouette.SilhouetteEntity;
import com.taltanex.entity.snow_angel.SnowAngelEntity;
import com.taltanex.entity.stagehand.StagehandEntity;
import com.taltanex.entity.stand_in.StandInEntity;
import com.taltanex.entity.surveyor.SurveyorEntity;
import com.taltanex.entity.tenant.TenantEntity;
import com.taltanex.entity.test_card.TestCardEntity;
import com.taltanex.entity.thresher.ThresherEntity;
import com.taltanex.entity.topiary.TopiaryEntity;
import com.taltanex.entity.trapper.TrapperEntity;
import com.taltanex.entity.traveler.TravelerEntity;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.entity.usher.UsherEntity;
import com.taltanex.entity.valve.ValveEntity;
import com.taltanex.entity.vendor.VendorEntity;
import com.taltanex.entity.visitor.VisitorEntity;
import com.taltanex.entity.wader.WaderEntity;
import com.taltanex.entity.waxwork.WaxworkEntity;
import com.taltanex.entity.wick.WickEntity;
import com.taltanex.entity.yesterday.YesterdayEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

// One registration point for every entity type and its attributes.
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntities {

    /**
     * Deferred register for the entity type registry under the "taltanex" namespace. The entries
     * below only become real when this register is attached to the mod event bus. Every
     * RegistryObject's get() throws until the registry event has fired.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.f_256939_, "taltanex");

    /**
     * Registered as taltanex:taltanex, with the namespace taken from ENTITIES and the path from
     * the first argument. The same path goes to m_20712_, a pattern every entry below keeps. Its
     * m_20699_ pair holds the largest second value in the file (6.8F, against 4.9F for AUTEUR).
     * Its m_20702_ value of 16 is the top value, shared only with AUTEUR, CRITIC, OWNER and
     * SILHOUETTE.
     */
    public static final RegistryObject<EntityType<TaltanexEntity>> TALTANEX = ENTITIES.register("taltanex", () ->
            EntityType.Builder.m_20704_(TaltanexEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 6.8F)
                    .m_20702_(16)
                    .m_20712_("taltanex"));

    /**
     * This is one of three entries in MISC rather than MONSTER, with SURVEY_STAKE and TAPE_MARK.
     * Unlike those two it still gets a put line in attributes, so its class must provide
     * createAttributes; category and attribute entry are chosen separately.
     */
    public static final RegistryObject<EntityType<YesterdayEntity>> YESTERDAY = ENTITIES.register("yesterday", () ->
            EntityType.Builder.m_20704_(YesterdayEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("yesterday"));

    /**
     * This is the only entry that passes 12 to m_20702_, between the 8 used by several early
     * entries and the 16 of TALTANEX. Its second value of 3.4F is shared with NEXT and
     * PROP_MASTER.
     */
    public static final RegistryObject<EntityType<SurveyorEntity>> SURVEYOR = ENTITIES.register("surveyor", () ->
            EntityType.Builder.m_20704_(SurveyorEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.4F)
                    .m_20702_(12)
                    .m_20712_("surveyor"));

    /**
     * The saved id is taltanex:stand_in, underscore included, while the field name is the same
     * text in upper case. Entities are stored under their registry id, so renaming this path
     * string stops entities already saved under the old id from loading.
     */
    public static final RegistryObject<EntityType<StandInEntity>> STAND_IN = ENTITIES.register("stand_in", () ->
            EntityType.Builder.m_20704_(StandInEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F)
                    .m_20702_(8)
                    .m_20712_("stand_in"));

    /**
     * This is the only AMBIENT entry. Its 0.5F, 0.6F pair is among the smallest here: only WADER
     * (0.5F) and TAPE_MARK (0.0625F) have a smaller second value.
     */
    public static final RegistryObject<EntityType<RecorderEntity>> RECORDER = ENTITIES.register("recorder", () ->
            EntityType.Builder.m_20704_(RecorderEntity::new, MobCategory.AMBIENT)
                    .m_20699_(0.5F, 0.6F)
                    .m_20702_(8)
                    .m_20712_("recorder"));

    /**
     * Passes 8 to m_20702_, as STAND_IN, RECORDER, VISITOR, INFILL and SURVEY_STAKE do, while most
     * MONSTER entries use 10.
     */
    public static final RegistryObject<EntityType<WickEntity>> WICK = ENTITIES.register("wick", () ->
            EntityType.Builder.m_20704_(WickEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.6F)
                    .m_20702_(8)
                    .m_20712_("wick"));

    /**
     * Its 0.7F, 1.9F pair differs from STAND_IN's 0.6F, 1.9F only in the first value.
     */
    public static final RegistryObject<EntityType<VisitorEntity>> VISITOR = ENTITIES.register("visitor", () ->
            EntityType.Builder.m_20704_(VisitorEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.9F)
                    .m_20702_(8)
                    .m_20712_("visitor"));

    /**
     * Back to 10 for m_20702_ after entries at 8. Each value is written inline with no shared
     * constant, so changing one setting across types means editing every chain on its own.
     */
    public static final RegistryObject<EntityType<TravelerEntity>> TRAVELER = ENTITIES.register("traveler", () ->
            EntityType.Builder.m_20704_(TravelerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("traveler"));

    /**
     * This is the last MONSTER entry passing 8 to m_20702_; from DRENCH on, 10 is the usual value.
     */
    public static final RegistryObject<EntityType<InfillEntity>> INFILL = ENTITIES.register("infill", () ->
            EntityType.Builder.m_20704_(InfillEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.0F)
                    .m_20702_(8)
                    .m_20712_("infill"));

    /**
     * GRANDMOTHER uses the same 0.7F, 1.95F pair further down. EXTRA, LODGER, TENANT and WAXWORK
     * share the 1.95F second value with a 0.6F first value, and LISTENER pairs 1.95F with 1.0F.
     */
    public static final RegistryObject<EntityType<DrenchEntity>> DRENCH = ENTITIES.register("drench", () ->
            EntityType.Builder.m_20704_(DrenchEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("drench"));

    public static final RegistryObject<EntityType<DraftEntity>> DRAFT = ENTITIES.register("draft", () ->
            EntityType.Builder.m_20704_(DraftEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.85F)
                    .m_20702_(10)
                    .m_20712_("draft"));

    public static final RegistryObject<EntityType<ExtraEntity>> EXTRA = ENTITIES.register("extra", () ->
            EntityType.Builder.m_20704_(ExtraEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("extra"));

    public static final RegistryObject<EntityType<UsherEntity>> USHER = ENTITIES.register("usher", () ->
            EntityType.Builder.m_20704_(UsherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.95F)
                    .m_20702_(10)
                    .m_20712_("usher"));

    public static final RegistryObject<EntityType<StagehandEntity>> STAGEHAND = ENTITIES.register("stagehand", () ->
            EntityType.Builder.m_20704_(StagehandEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.2F)
                    .m_20702_(10)
                    .m_20712_("stagehand"));

    /**
     * The 0.55F first value is the only one written between 0.5F and 0.6F.
     */
    public static final RegistryObject<EntityType<AudienceEntity>> AUDIENCE = ENTITIES.register("audience", () ->
            EntityType.Builder.m_20704_(AudienceEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.55F, 2.1F)
                    .m_20702_(10)
                    .m_20712_("audience"));

    /**
     * This is the first of exactly three entries, with WADER and HOST, that add m_20717_(2). The
     * call sits before m_20712_, which ends every chain and must return the EntityType the
     * supplier hands to the register, so any extra call has to come before it.
     */
    public static final RegistryObject<EntityType<RiggingEntity>> RIGGING = ENTITIES.register("rigging", () ->
            EntityType.Builder.m_20704_(RiggingEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 1.0F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("rigging"));

    /**
     * This is one of five pairs whose first value exceeds the second (0.8F over 0.5F). The others
     * are RIGGING, TAPE_MARK, DIGGER and MOTH.
     */
    public static final RegistryObject<EntityType<WaderEntity>> WADER = ENTITIES.register("wader", () ->
            EntityType.Builder.m_20704_(WaderEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 0.5F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("wader"));

    /**
     * Third and last entry with m_20717_(2). Every other chain omits the call and keeps whatever
     * value the builder starts with.
     */
    public static final RegistryObject<EntityType<HostEntity>> HOST = ENTITIES.register("host", () ->
            EntityType.Builder.m_20704_(HostEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.7F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_("host"));

    public static final RegistryObject<EntityType<EffigyEntity>> EFFIGY = ENTITIES.register("effigy", () ->
            EntityType.Builder.m_20704_(EffigyEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 3.25F)
                    .m_20702_(10)
                    .m_20712_("effigy"));

    /**
     * 3.3F over 0.7F gives a ratio of about 4.7, the third highest in the file after BIRCH_WOMAN's
     * 6 and HALL_MONITOR's about 5.1.
     */
    public static final RegistryObject<EntityType<ReacherEntity>> REACHER = ENTITIES.register("reacher", () ->
            EntityType.Builder.m_20704_(ReacherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 3.3F)
                    .m_20702_(10)
                    .m_20712_("reacher"));

    /**
     * This is the last MONSTER entry before the two MISC types, and the last with a put line
     * before the alphabetical block.
     */
    public static final RegistryObject<EntityType<SeekerEntity>> SEEKER = ENTITIES.register("seeker", () ->
            EntityType.Builder.m_20704_(SeekerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.5F, 1.35F)
                    .m_20702_(10)
                    .m_20712_("seeker"));

    /**
     * Here and in TAPE_MARK the builder's type argument is written before m_20704_, while the
     * other entries leave it to inference from the constructor reference. Both forms give the
     * EntityType type the field declares. Both classes come from the misc package, sit in MISC and
     * have no put line in attributes, so adding one would need a createAttributes method on the
     * class.
     */
    public static final RegistryObject<EntityType<SurveyStakeEntity>> SURVEY_STAKE = ENTITIES.register("survey_stake", () ->
            EntityType.Builder.<SurveyStakeEntity>m_20704_(SurveyStakeEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 1.25F)
                    .m_20702_(8)
                    .m_20712_("survey_stake"));

    /**
     * Its 0.0625F second value is the smallest in the file, and its m_20702_ value of 6 is the
     * lowest. Its first value, 0.8F, is the larger of the pair.
     */
    public static final RegistryObject<EntityType<TapeMarkEntity>> TAPE_MARK = ENTITIES.register("tape_mark", () ->
            EntityType.Builder.<TapeMarkEntity>m_20704_(TapeMarkEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.0625F)
                    .m_20702_(6)
                    .m_20712_("tape_mark"));

    /**
     * From here to WAXWORK the entries run in alphabetical order of path, and attributes follows
     * the same order. Keeping a new entry in its alphabetical place in both lists lets the two
     * lists be checked side by side. AUTEUR's 4.9F second value is second only to TALTANEX's 6.8F.
     */
    public static final RegistryObject<EntityType<AuteurEntity>> AUTEUR = ENTITIES.register("auteur", () ->
            EntityType.Builder.m_20704_(AuteurEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 4.9F)
                    .m_20702_(16)
                    .m_20712_("auteur"));

    /**
     * At 0.88F this has the lowest second value of the alphabetical block, with MOTH's 0.9F next.
     */
    public static final RegistryObject<EntityType<BanisterEntity>> BANISTER = ENTITIES.register("banister", () ->
            EntityType.Builder.m_20704_(BanisterEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 0.88F)
                    .m_20702_(10)
                    .m_20712_("banister"));

    public static final RegistryObject<EntityType<BellhopEntity>> BELLHOP = ENTITIES.register("bellhop", () ->
            EntityType.Builder.m_20704_(BellhopEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 2.85F)
                    .m_20702_(10)
                    .m_20712_("bellhop"));

    public static final RegistryObject<EntityType<BellmanEntity>> BELLMAN = ENTITIES.register("bellman", () ->
            EntityType.Builder.m_20704_(BellmanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.75F)
                    .m_20702_(10)
                    .m_20712_("bellman"));

    /**
     * Its 0.6F, 3.6F pair gives the highest ratio of second to first value in the file: 3.6
     * divided by 0.6 is 6. HALL_MONITOR has the same 3.6F over a wider 0.7F.
     */
    public static final RegistryObject<EntityType<BirchWomanEntity>> BIRCH_WOMAN = ENTITIES.register("birch_woman", () ->
            EntityType.Builder.m_20704_(BirchWomanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 3.6F)
                    .m_20702_(10)
                    .m_20712_("birch_woman"));

    /**
     * The 1.3F first value is shared with AUTEUR and TOPIARY.
     */
    public static final RegistryObject<EntityType<ButcherEntity>> BUTCHER = ENTITIES.register("butcher", () ->
            EntityType.Builder.m_20704_(ButcherEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 3.0F)
                    .m_20702_(10)
                    .m_20712_("butcher"));

    public static final RegistryObject<EntityType<CharcoalEntity>> CHARCOAL = ENTITIES.register("charcoal", () ->
            EntityType.Builder.m_20704_(CharcoalEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.55F)
                    .m_20702_(10)
                    .m_20712_("charcoal"));

    public static final RegistryObject<EntityType<ChoirEntity>> CHOIR = ENTITIES.register("choir", () ->
            EntityType.Builder.m_20704_(ChoirEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.5F)
                    .m_20702_(10)
                    .m_20712_("choir"));

    /**
     * Among MONSTER entries only RIGGING, WADER, BANISTER, DIGGER and MOTH have a second value
     * below this 1.3F.
     */
    public static final RegistryObject<EntityType<ClimberEntity>> CLIMBER = ENTITIES.register("climber", () ->
            EntityType.Builder.m_20704_(ClimberEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.3F)
                    .m_20702_(10)
                    .m_20712_("climber"));

    public static final RegistryObject<EntityType<ConciergeEntity>> CONCIERGE = ENTITIES.register("concierge", () ->
            EntityType.Builder.m_20704_(ConciergeEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.8F)
                    .m_20702_(10)
                    .m_20712_("concierge"));

    public static final RegistryObject<EntityType<ConductorEntity>> CONDUCTOR = ENTITIES.register("conductor", () ->
            EntityType.Builder.m_20704_(ConductorEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 3.1F)
                    .m_20702_(10)
                    .m_20712_("conductor"));

    /**
     * Passes 16 to m_20702_ like AUTEUR, OWNER and SILHOUETTE, while its neighbours in the block
     * pass 10.
     */
    public static final RegistryObject<EntityType<CriticEntity>> CRITIC = ENTITIES.register("critic", () ->
            EntityType.Builder.m_20704_(CriticEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.8F)
                    .m_20702_(16)
                    .m_20712_("critic"));

    public static final RegistryObject<EntityType<DanceCaptainEntity>> DANCE_CAPTAIN = ENTITIES.register("dance_captain", () ->
            EntityType.Builder.m_20704_(DanceCaptainEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("dance_captain"));

    /**
     * Its 4.2F second value is the third largest in the file, after TALTANEX's 6.8F and AUTEUR's
     * 4.9F.
     */
    public static final RegistryObject<EntityType<DeepEndEntity>> DEEP_END = ENTITIES.register("deep_end", () ->
            EntityType.Builder.m_20704_(DeepEndEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 4.2F)
                    .m_20702_(10)
                    .m_20712_("deep_end"));

    /**
     * One of the pairs whose first value exceeds the second, here 1.4F over 1.0F.
     */
    public static final RegistryObject<EntityType<DiggerEntity>> DIGGER = ENTITIES.register("digger", () ->
            EntityType.Builder.m_20704_(DiggerEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 1.0F)
                    .m_20702_(10)
                    .m_20712_("digger"));

    public static final RegistryObject<EntityType<DrainEntity>> DRAIN = ENTITIES.register("drain", () ->
            EntityType.Builder.m_20704_(DrainEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.7F)
                    .m_20702_(10)
                    .m_20712_("drain"));

    public static final RegistryObject<EntityType<DripperEntity>> DRIPPER = ENTITIES.register("dripper", () ->
            EntityType.Builder.m_20704_(DripperEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("dripper"));

    public static final RegistryObject<EntityType<FlymanEntity>> FLYMAN = ENTITIES.register("flyman", () ->
            EntityType.Builder.m_20704_(FlymanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.8F)
                    .m_20702_(10)
                    .m_20712_("flyman"));

    public static final RegistryObject<EntityType<GalleryGodEntity>> GALLERY_GOD = ENTITIES.register("gallery_god", () ->
            EntityType.Builder.m_20704_(GalleryGodEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("gallery_god"));

    public static final RegistryObject<EntityType<GrandmotherEntity>> GRANDMOTHER = ENTITIES.register("grandmother", () ->
            EntityType.Builder.m_20704_(GrandmotherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("grandmother"));

    public static final RegistryObject<EntityType<GroundskeeperEntity>> GROUNDSKEEPER = ENTITIES.register("groundskeeper", () ->
            EntityType.Builder.m_20704_(GroundskeeperEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("groundskeeper"));

    /**
     * The 1.6F first value ties TALTANEX and is beaten only by MOTH's 1.8F.
     */
    public static final RegistryObject<EntityType<GutEntity>> GUT = ENTITIES.register("gut", () ->
            EntityType.Builder.m_20704_(GutEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 2.8F)
                    .m_20702_(10)
                    .m_20712_("gut"));

    /**
     * Shares BIRCH_WOMAN's 3.6F second value. Over 0.7F that is a ratio of about 5.1, second
     * highest in the file.
     */
    public static final RegistryObject<EntityType<HallMonitorEntity>> HALL_MONITOR = ENTITIES.register("hall_monitor", () ->
            EntityType.Builder.m_20704_(HallMonitorEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 3.6F)
                    .m_20702_(10)
                    .m_20712_("hall_monitor"));

    /**
     * HuskEntity here is the class imported from the taltanex entity package. Its key
     * taltanex:husk is kept apart from any type of the same path in another namespace.
     */
    public static final RegistryObject<EntityType<HuskEntity>> HUSK = ENTITIES.register("husk", () ->
            EntityType.Builder.m_20704_(HuskEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("husk"));

    public static final RegistryObject<EntityType<JanitorEntity>> JANITOR = ENTITIES.register("janitor", () ->
            EntityType.Builder.m_20704_(JanitorEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("janitor"));

    public static final RegistryObject<EntityType<LampKeeperEntity>> LAMP_KEEPER = ENTITIES.register("lamp_keeper", () ->
            EntityType.Builder.m_20704_(LampKeeperEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("lamp_keeper"));

    public static final RegistryObject<EntityType<LeadingLadyEntity>> LEADING_LADY = ENTITIES.register("leading_lady", () ->
            EntityType.Builder.m_20704_(LeadingLadyEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("leading_lady"));

    public static final RegistryObject<EntityType<LibrarianEntity>> LIBRARIAN = ENTITIES.register("librarian", () ->
            EntityType.Builder.m_20704_(LibrarianEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("librarian"));

    public static final RegistryObject<EntityType<LifeguardEntity>> LIFEGUARD = ENTITIES.register("lifeguard", () ->
            EntityType.Builder.m_20704_(LifeguardEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 3.3F)
                    .m_20702_(10)
                    .m_20712_("lifeguard"));

    public static final RegistryObject<EntityType<ListenerEntity>> LISTENER = ENTITIES.register("listener", () ->
            EntityType.Builder.m_20704_(ListenerEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("listener"));

    public static final RegistryObject<EntityType<LodgerEntity>> LODGER = ENTITIES.register("lodger", () ->
            EntityType.Builder.m_20704_(LodgerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("lodger"));

    public static final RegistryObject<EntityType<MakeupArtistEntity>> MAKEUP_ARTIST = ENTITIES.register("makeup_artist", () ->
            EntityType.Builder.m_20704_(MakeupArtistEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.4F)
                    .m_20702_(10)
                    .m_20712_("makeup_artist"));

    public static final RegistryObject<EntityType<MascotEntity>> MASCOT = ENTITIES.register("mascot", () ->
            EntityType.Builder.m_20704_(MascotEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.5F)
                    .m_20702_(10)
                    .m_20712_("mascot"));

    /**
     * Its first value of 1.8F is the widest in the file, paired with a second value of half that,
     * 0.9F.
     */
    public static final RegistryObject<EntityType<MothEntity>> MOTH = ENTITIES.register("moth", () ->
            EntityType.Builder.m_20704_(MothEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 0.9F)
                    .m_20702_(10)
                    .m_20712_("moth"));

    public static final RegistryObject<EntityType<MournerEntity>> MOURNER = ENTITIES.register("mourner", () ->
            EntityType.Builder.m_20704_(MournerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("mourner"));

    public static final RegistryObject<EntityType<NeighbourEntity>> NEIGHBOUR = ENTITIES.register("neighbour", () ->
            EntityType.Builder.m_20704_(NeighbourEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.25F)
                    .m_20702_(10)
                    .m_20712_("neighbour"));

    public static final RegistryObject<EntityType<NextEntity>> NEXT = ENTITIES.register("next", () ->
            EntityType.Builder.m_20704_(NextEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 3.4F)
                    .m_20702_(10)
                    .m_20712_("next"));

    public static final RegistryObject<EntityType<NightNurseEntity>> NIGHT_NURSE = ENTITIES.register("night_nurse", () ->
            EntityType.Builder.m_20704_(NightNurseEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("night_nurse"));

    public static final RegistryObject<EntityType<OssuaryEntity>> OSSUARY = ENTITIES.register("ossuary", () ->
            EntityType.Builder.m_20704_(OssuaryEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.8F)
                    .m_20702_(10)
                    .m_20712_("ossuary"));

    /**
     * One of the five entries at 16 for m_20702_, and the only one whose pair has a round 2.0F
     * second value with a 1.2F first.
     */
    public static final RegistryObject<EntityType<OwnerEntity>> OWNER = ENTITIES.register("owner", () ->
            EntityType.Builder.m_20704_(OwnerEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 2.0F)
                    .m_20702_(16)
                    .m_20712_("owner"));

    public static final RegistryObject<EntityType<PaperboyEntity>> PAPERBOY = ENTITIES.register("paperboy", () ->
            EntityType.Builder.m_20704_(PaperboyEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.2F)
                    .m_20702_(10)
                    .m_20712_("paperboy"));

    public static final RegistryObject<EntityType<PickerEntity>> PICKER = ENTITIES.register("picker", () ->
            EntityType.Builder.m_20704_(PickerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.7F)
                    .m_20702_(10)
                    .m_20712_("picker"));

    public static final RegistryObject<EntityType<PlaceholderEntity>> PLACEHOLDER = ENTITIES.register("placeholder", () ->
            EntityType.Builder.m_20704_(PlaceholderEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.5F)
                    .m_20702_(10)
                    .m_20712_("placeholder"));

    public static final RegistryObject<EntityType<PoppyBrideEntity>> POPPY_BRIDE = ENTITIES.register("poppy_bride", () ->
            EntityType.Builder.m_20704_(PoppyBrideEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.4F)
                    .m_20702_(10)
                    .m_20712_("poppy_bride"));

    public static final RegistryObject<EntityType<PramEntity>> PRAM = ENTITIES.register("pram", () ->
            EntityType.Builder.m_20704_(PramEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("pram"));

    public static final RegistryObject<EntityType<PropMasterEntity>> PROP_MASTER = ENTITIES.register("prop_master", () ->
            EntityType.Builder.m_20704_(PropMasterEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 3.4F)
                    .m_20702_(10)
                    .m_20712_("prop_master"));

    public static final RegistryObject<EntityType<ReflectionEntity>> REFLECTION = ENTITIES.register("reflection", () ->
            EntityType.Builder.m_20704_(ReflectionEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.2F)
                    .m_20702_(10)
                    .m_20712_("reflection"));

    public static final RegistryObject<EntityType<RockingHorseEntity>> ROCKING_HORSE = ENTITIES.register("rocking_horse", () ->
            EntityType.Builder.m_20704_(RockingHorseEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.9F)
                    .m_20702_(10)
                    .m_20712_("rocking_horse"));

    public static final RegistryObject<EntityType<RoomServiceEntity>> ROOM_SERVICE = ENTITIES.register("room_service", () ->
            EntityType.Builder.m_20704_(RoomServiceEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.6F)
                    .m_20702_(10)
                    .m_20712_("room_service"));

    public static final RegistryObject<EntityType<SandbagEntity>> SANDBAG = ENTITIES.register("sandbag", () ->
            EntityType.Builder.m_20704_(SandbagEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.9F)
                    .m_20702_(10)
                    .m_20712_("sandbag"));

    /**
     * Last of the five entries passing 16 to m_20702_.
     */
    public static final RegistryObject<EntityType<SilhouetteEntity>> SILHOUETTE = ENTITIES.register("silhouette", () ->
            EntityType.Builder.m_20704_(SilhouetteEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.4F)
                    .m_20702_(16)
                    .m_20712_("silhouette"));

    public static final RegistryObject<EntityType<SnowAngelEntity>> SNOW_ANGEL = ENTITIES.register("snow_angel", () ->
            EntityType.Builder.m_20704_(SnowAngelEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.45F)
                    .m_20702_(10)
                    .m_20712_("snow_angel"));

    public static final RegistryObject<EntityType<TenantEntity>> TENANT = ENTITIES.register("tenant", () ->
            EntityType.Builder.m_20704_(TenantEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("tenant"));

    public static final RegistryObject<EntityType<TestCardEntity>> TEST_CARD = ENTITIES.register("test_card", () ->
            EntityType.Builder.m_20704_(TestCardEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.95F)
                    .m_20702_(10)
                    .m_20712_("test_card"));

    public static final RegistryObject<EntityType<ThresherEntity>> THRESHER = ENTITIES.register("thresher", () ->
            EntityType.Builder.m_20704_(ThresherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("thresher"));

    public static final RegistryObject<EntityType<TopiaryEntity>> TOPIARY = ENTITIES.register("topiary", () ->
            EntityType.Builder.m_20704_(TopiaryEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 2.3F)
                    .m_20702_(10)
                    .m_20712_("topiary"));

    public static final RegistryObject<EntityType<TrapperEntity>> TRAPPER = ENTITIES.register("trapper", () ->
            EntityType.Builder.m_20704_(TrapperEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("trapper"));

    public static final RegistryObject<EntityType<ValveEntity>> VALVE = ENTITIES.register("valve", () ->
            EntityType.Builder.m_20704_(ValveEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.7F)
                    .m_20702_(10)
                    .m_20712_("valve"));

    /**
     * Its 1.5F first value is the widest of the alphabetical block after MOTH's 1.8F and GUT's
     * 1.6F.
     */
    public static final RegistryObject<EntityType<VendorEntity>> VENDOR = ENTITIES.register("vendor", () ->
            EntityType.Builder.m_20704_(VendorEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 2.9F)
                    .m_20702_(10)
                    .m_20712_("vendor"));

    /**
     * This is the last registration, and it matches the last put line in attributes. A new type
     * placed after it needs a field here and, if its class has createAttributes, a matching put
     * line there.
     */
    public static final RegistryObject<EntityType<WaxworkEntity>> WAXWORK = ENTITIES.register("waxwork", () ->
            EntityType.Builder.m_20704_(WaxworkEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("waxwork"));

    /**
     * Found through the class-level mod bus subscriber. It runs after the entity registry has been
     * filled, which is why get() on each field returns here instead of throwing. Each line stores
     * the value built from the class's createAttributes followed by m_22265_. A type that needs
     * default attributes and has no line here gets none from this class.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // The put lines follow the field order above, so this first one matches the first
        // registration.
        event.put(TALTANEX.get(), TaltanexEntity.createAttributes().m_22265_());
        // YESTERDAY sits in MISC yet still gets attributes here; MobCategory plays no part in
        // which types appear in this list.
        event.put(YESTERDAY.get(), YesterdayEntity.createAttributes().m_22265_());
        event.put(SURVEYOR.get(), SurveyorEntity.createAttributes().m_22265_());
        event.put(STAND_IN.get(), StandInEntity.createAttributes().m_22265_());
        event.put(RECORDER.get(), RecorderEntity.createAttributes().m_22265_());
        event.put(WICK.get(), WickEntity.createAttributes().m_22265_());
        event.put(VISITOR.get(), VisitorEntity.createAttributes().m_22265_());
        event.put(TRAVELER.get(), TravelerEntity.createAttributes().m_22265_());
        event.put(INFILL.get(), InfillEntity.createAttributes().m_22265_());
        event.put(DRENCH.get(), DrenchEntity.createAttributes().m_22265_());
        event.put(DRAFT.get(), DraftEntity.createAttributes().m_22265_());
        event.put(EXTRA.get(), ExtraEntity.createAttributes().m_22265_());
        event.put(USHER.get(), UsherEntity.createAttributes().m_22265_());
        event.put(STAGEHAND.get(), StagehandEntity.createAttributes().m_22265_());
        event.put(AUDIENCE.get(), AudienceEntity.createAttributes().m_22265_());
        // RIGGING, WADER and HOST are handled like every other type here despite their extra
        // m_20717_ call; the attributes depend only on the entity class.
        event.put(RIGGING.get(), RiggingEntity.createAttributes().m_22265_());
        event.put(WADER.get(), WaderEntity.createAttributes().m_22265_());
        event.put(HOST.get(), HostEntity.createAttributes().m_22265_());
        event.put(EFFIGY.get(), EffigyEntity.createAttributes().m_22265_());
        event.put(REACHER.get(), ReacherEntity.createAttributes().m_22265_());
        event.put(SEEKER.get(), SeekerEntity.createAttributes().m_22265_());
        // SURVEY_STAKE and TAPE_MARK, registered between SEEKER and AUTEUR, are skipped, so 83
        // registered types give 81 put lines.
        event.put(AUTEUR.get(), AuteurEntity.createAttributes().m_22265_());
        event.put(BANISTER.get(), BanisterEntity.createAttributes().m_22265_());
        event.put(BELLHOP.get(), BellhopEntity.createAttributes().m_22265_());
        event.put(BELLMAN.get(), BellmanEntity.createAttributes().m_22265_());
        event.put(BIRCH_WOMAN.get(), BirchWomanEntity.createAttributes().m_22265_());
        event.put(BUTCHER.get(), ButcherEntity.createAttributes().m_22265_());
        event.put(CHARCOAL.get(), CharcoalEntity.createAttributes().m_22265_());
        event.put(CHOIR.get(), ChoirEntity.createAttributes().m_22265_());
        event.put(CLIMBER.get(), ClimberEntity.createAttributes().m_22265_());
        event.put(CONCIERGE.get(), ConciergeEntity.createAttributes().m_22265_());
        event.put(CONDUCTOR.get(), ConductorEntity.createAttributes().m_22265_());
        event.put(CRITIC.get(), CriticEntity.createAttributes().m_22265_());
        event.put(DANCE_CAPTAIN.get(), DanceCaptainEntity.createAttributes().m_22265_());
        event.put(DEEP_END.get(), DeepEndEntity.createAttributes().m_22265_());
        event.put(DIGGER.get(), DiggerEntity.createAttributes().m_22265_());
        event.put(DRAIN.get(), DrainEntity.createAttributes().m_22265_());
        event.put(DRIPPER.get(), DripperEntity.createAttributes().m_22265_());
        event.put(FLYMAN.get(), FlymanEntity.createAttributes().m_22265_());
        event.put(GALLERY_GOD.get(), GalleryGodEntity.createAttributes().m_22265_());
        event.put(GRANDMOTHER.get(), GrandmotherEntity.createAttributes().m_22265_());
        event.put(GROUNDSKEEPER.get(), GroundskeeperEntity.createAttributes().m_22265_());
        event.put(GUT.get(), GutEntity.createAttributes().m_22265_());
        event.put(HALL_MONITOR.get(), HallMonitorEntity.createAttributes().m_22265_());
        event.put(HUSK.get(), HuskEntity.createAttributes().m_22265_());
        event.put(JANITOR.get(), JanitorEntity.createAttributes().m_22265_());
        event.put(LAMP_KEEPER.get(), LampKeeperEntity.createAttributes().m_22265_());
        event.put(LEADING_LADY.get(), LeadingLadyEntity.createAttributes().m_22265_());
        event.put(LIBRARIAN.get(), LibrarianEntity.createAttributes().m_22265_());
        event.put(LIFEGUARD.get(), LifeguardEntity.createAttributes().m_22265_());
        event.put(LISTENER.get(), ListenerEntity.createAttributes().m_22265_());
        event.put(LODGER.get(), LodgerEntity.createAttributes().m_22265_());
        event.put(MAKEUP_ARTIST.get(), MakeupArtistEntity.createAttributes().m_22265_());
        event.put(MASCOT.get(), MascotEntity.createAttributes().m_22265_());
        event.put(MOTH.get(), MothEntity.createAttributes().m_22265_());
        event.put(MOURNER.get(), MournerEntity.createAttributes().m_22265_());
        event.put(NEIGHBOUR.get(), NeighbourEntity.createAttributes().m_22265_());
        event.put(NEXT.get(), NextEntity.createAttributes().m_22265_());
        event.put(NIGHT_NURSE.get(), NightNurseEntity.createAttributes().m_22265_());
        event.put(OSSUARY.get(), OssuaryEntity.createAttributes().m_22265_());
        event.put(OWNER.get(), OwnerEntity.createAttributes().m_22265_());
        event.put(PAPERBOY.get(), PaperboyEntity.createAttributes().m_22265_());
        event.put(PICKER.get(), PickerEntity.createAttributes().m_22265_());
        event.put(PLACEHOLDER.get(), PlaceholderEntity.createAttributes().m_22265_());
        event.put(POPPY_BRIDE.get(), PoppyBrideEntity.createAttributes().m_22265_());
        event.put(PRAM.get(), PramEntity.createAttributes().m_22265_());
        event.put(PROP_MASTER.get(), PropMasterEntity.createAttributes().m_22265_());
        event.put(REFLECTION.get(), ReflectionEntity.createAttributes().m_22265_());
        event.put(ROCKING_HORSE.get(), RockingHorseEntity.createAttributes().m_22265_());
        event.put(ROOM_SERVICE.get(), RoomServiceEntity.createAttributes().m_22265_());
        event.put(SANDBAG.get(), SandbagEntity.createAttributes().m_22265_());
        event.put(SILHOUETTE.get(), SilhouetteEntity.createAttributes().m_22265_());
        event.put(SNOW_ANGEL.get(), SnowAngelEntity.createAttributes().m_22265_());
        event.put(TENANT.get(), TenantEntity.createAttributes().m_22265_());
        event.put(TEST_CARD.get(), TestCardEntity.createAttributes().m_22265_());
        event.put(THRESHER.get(), ThresherEntity.createAttributes().m_22265_());
        event.put(TOPIARY.get(), TopiaryEntity.createAttributes().m_22265_());
        event.put(TRAPPER.get(), TrapperEntity.createAttributes().m_22265_());
        event.put(VALVE.get(), ValveEntity.createAttributes().m_22265_());
        event.put(VENDOR.get(), VendorEntity.createAttributes().m_22265_());
        // Last put line. Each call is keyed by its own EntityType, so the order of these lines
        // only mirrors the fields and does not change the result.
        event.put(WAXWORK.get(), WaxworkEntity.createAttributes().m_22265_());
    }

    /**
     * Private and empty so the class cannot be instantiated. All its state lives in the static
     * register and fields, which are set once when the class loads.
     */
    private ModEntities() {
    }
}
