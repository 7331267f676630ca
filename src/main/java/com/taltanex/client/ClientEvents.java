/*
 * Hooks the client side of the mod into Forge. Handlers on the mod bus run once during loading and
 * register entity renderers, HUD overlays, dimension sky effects and a grass tint. Handlers on the
 * Forge bus run during play: they count down timers each tick, reset marks on login and on player
 * clone, draw over menu screens, set fog per dimension, and draw line markers into the world. The
 * two halves share state only through the static fields of ClientState. The tick handler ends the
 * dark phase that the screen handler reads, and login and clone replace the chalk and footprint
 * arrays that the world-render handler walks. Dimension checks compare the client level's key with
 * == against the ModWorld keys, and SetsClient is asked first for fog and fog colour.
 */
package com.taltanex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taltanex.Taltanex;
import com.taltanex.client.render.AudienceModel;
import com.taltanex.client.render.CastRenderer;
import com.taltanex.client.render.PlayerShapeRenderers;
import com.taltanex.client.render.ResidentRenderers;
import com.taltanex.client.render.SpecialRenderers;
import com.taltanex.client.render.TrapperRenderer;
import com.taltanex.client.render.UsModel;
import com.taltanex.client.render.UsRenderer;
import com.taltanex.core.ModEntities;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.client.DreadLayers;
import com.taltanex.entity.banister.BanisterModel;
import com.taltanex.entity.choir.ChoirModel;
import com.taltanex.entity.grandmother.GrandmotherModel;
import com.taltanex.entity.leading_lady.LeadingLadyModel;
import com.taltanex.entity.lifeguard.LifeguardModel;
import com.taltanex.entity.owner.OwnerModel;
import com.taltanex.entity.poppy_bride.PoppyBrideModel;
import com.taltanex.world.ModWorld;
import com.taltanex.world.set.Sets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side event subscribers for the mod bus and the Forge bus.
 */
public final class ClientEvents {
    /**
     * The private constructor stops the class being instantiated from outside; all behaviour sits
     * in static members and the two nested subscriber classes.
     */
    private ClientEvents() {}

    /**
     * Forge finds this class through the annotation and calls its static handlers on the mod event
     * bus, on the physical client only. These registration events fire while the game loads,
     * before any level exists.
     */
    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        /**
         * Forge calls each factory with a renderer context when it builds renderers, so a new
         * model is created for each factory call. Most entries build a UsModel from a string key,
         * usually with two sway numbers. The float and, for CastRenderer, the two booleans vary
         * per entity and are passed straight to the renderer constructors.
         */
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(ModEntities.TALTANEX.get(), PlayerShapeRenderers.Taltanex::new);
            event.registerEntityRenderer(ModEntities.YESTERDAY.get(), PlayerShapeRenderers.Yesterday::new);
            event.registerEntityRenderer(ModEntities.SURVEYOR.get(), c -> new UsRenderer<>(c, new UsModel<>("surveyor"), 0.8F));
            event.registerEntityRenderer(ModEntities.STAND_IN.get(), c -> new UsRenderer<>(c, new UsModel<>("stand_in"), 0.4F));
            event.registerEntityRenderer(ModEntities.RECORDER.get(), c -> new UsRenderer<>(c, new UsModel<>("recorder"), 0.25F));
            event.registerEntityRenderer(ModEntities.WICK.get(), c -> new UsRenderer<>(c, new UsModel<>("wick").sway(3.5F, 0.6F), 0.5F));
            event.registerEntityRenderer(ModEntities.VISITOR.get(), c -> new UsRenderer<>(c, new UsModel<>("visitor").sway(3.0F, 0.5F), 0.3F));
            event.registerEntityRenderer(ModEntities.TRAVELER.get(), PlayerShapeRenderers.Traveler::new);
            event.registerEntityRenderer(ModEntities.INFILL.get(), c -> new UsRenderer<>(c, new UsModel<>("infill").sway(2.5F, 0.4F), 0.0F));
            event.registerEntityRenderer(ModEntities.DRENCH.get(), SpecialRenderers.Drench::new);
            event.registerEntityRenderer(ModEntities.DRAFT.get(), c -> new UsRenderer<>(c, new UsModel<>("draft").sway(6.0F, 0.35F), 0.4F));
            event.registerEntityRenderer(ModEntities.SURVEY_STAKE.get(), SpecialRenderers.Stake::new);
            event.registerEntityRenderer(ModEntities.TAPE_MARK.get(), c -> new UsRenderer<>(c, new UsModel<>("tape_mark"), 0.0F));

            // Cast residents.
            event.registerEntityRenderer(ModEntities.AUTEUR.get(), c -> new CastRenderer<>(c, new UsModel<>("auteur").sway(5.0F, 0.8F), 0.9F, true, false));
            // Banister, Choir, Grandmother, Leading Lady, Lifeguard, Owner and Poppy Bride take
            // dedicated model classes instead of a named UsModel, and these are built without a
            // sway call.
            event.registerEntityRenderer(ModEntities.BANISTER.get(), c -> new CastRenderer<>(c, new BanisterModel(), 0.0F, true, false));
            event.registerEntityRenderer(ModEntities.BELLHOP.get(), c -> new CastRenderer<>(c, new UsModel<>("bellhop").sway(3.5F, 0.8F), 0.9F, false, true));
            event.registerEntityRenderer(ModEntities.BELLMAN.get(), c -> new CastRenderer<>(c, new UsModel<>("bellman").sway(3.0F, 0.45F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.BIRCH_WOMAN.get(), c -> new CastRenderer<>(c, new UsModel<>("birch_woman").sway(3.0F, 0.55F), 0.35F, false, false));
            event.registerEntityRenderer(ModEntities.BUTCHER.get(), c -> new CastRenderer<>(c, new UsModel<>("butcher").sway(3.0F, 0.5F), 1.0F, true, false));
            event.registerEntityRenderer(ModEntities.CHARCOAL.get(), c -> new CastRenderer<>(c, new UsModel<>("charcoal").sway(3.0F, 0.5F), 0.4F, true, false));
            event.registerEntityRenderer(ModEntities.CHOIR.get(), c -> new CastRenderer<>(c, new ChoirModel(), 0.35F, true, false));
            event.registerEntityRenderer(ModEntities.CLIMBER.get(), c -> new CastRenderer<>(c, new UsModel<>("climber").sway(4.0F, 0.55F), 0.9F, false, false));
            event.registerEntityRenderer(ModEntities.CONCIERGE.get(), c -> new CastRenderer<>(c, new UsModel<>("concierge").sway(3.5F, 0.8F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.CONDUCTOR.get(), c -> new CastRenderer<>(c, new UsModel<>("conductor").sway(3.0F, 0.4F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.CRITIC.get(), c -> new CastRenderer<>(c, new UsModel<>("critic").sway(3.0F, 0.4F), 0.4F, true, false));
            event.registerEntityRenderer(ModEntities.DANCE_CAPTAIN.get(), c -> new CastRenderer<>(c, new UsModel<>("dance_captain").sway(3.5F, 0.5F), 0.4F, false, false));
            event.registerEntityRenderer(ModEntities.DEEP_END.get(), c -> new CastRenderer<>(c, new UsModel<>("deep_end").sway(3.0F, 0.45F), 0.0F, true, false));
            event.registerEntityRenderer(ModEntities.DIGGER.get(), c -> new CastRenderer<>(c, new UsModel<>("digger").sway(3.5F, 0.5F), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.DRAIN.get(), c -> new CastRenderer<>(c, new UsModel<>("drain").sway(2.5F, 0.5F), 0.45F, true, true));
            event.registerEntityRenderer(ModEntities.DRIPPER.get(), c -> new CastRenderer<>(c, new UsModel<>("dripper").sway(1.5F, 0.35F), 0.55F, true, true));
            event.registerEntityRenderer(ModEntities.FLYMAN.get(), c -> new CastRenderer<>(c, new UsModel<>("flyman").sway(3.0F, 0.45F), 0.0F, true, false));
            event.registerEntityRenderer(ModEntities.GALLERY_GOD.get(), c -> new CastRenderer<>(c, new UsModel<>("gallery_god").sway(5.0F, 0.7F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.GRANDMOTHER.get(), c -> new CastRenderer<>(c, new GrandmotherModel(), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.GROUNDSKEEPER.get(), c -> new CastRenderer<>(c, new UsModel<>("groundskeeper").sway(5.0F, 0.8F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.GUT.get(), c -> new CastRenderer<>(c, new UsModel<>("gut").sway(6.0F, 0.45F), 0.0F, true, false));
            event.registerEntityRenderer(ModEntities.HALL_MONITOR.get(), c -> new CastRenderer<>(c, new UsModel<>("hall_monitor").sway(4.0F, 0.8F), 0.55F, false, false));
            event.registerEntityRenderer(ModEntities.HUSK.get(), c -> new CastRenderer<>(c, new UsModel<>("husk").sway(3.5F, 0.5F), 0.5F, false, false));
            event.registerEntityRenderer(ModEntities.JANITOR.get(), c -> new CastRenderer<>(c, new UsModel<>("janitor").sway(3.0F, 0.7F), 0.7F, true, false));
            event.registerEntityRenderer(ModEntities.LAMP_KEEPER.get(), c -> new CastRenderer<>(c, new UsModel<>("lamp_keeper").sway(3.5F, 0.45F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.LEADING_LADY.get(), c -> new CastRenderer<>(c, new LeadingLadyModel(), 0.7F, true, false));
            event.registerEntityRenderer(ModEntities.LIBRARIAN.get(), c -> new CastRenderer<>(c, new UsModel<>("librarian").sway(4.0F, 0.7F), 0.8F, true, false));
            event.registerEntityRenderer(ModEntities.LIFEGUARD.get(), c -> new CastRenderer<>(c, new LifeguardModel(), 0.55F, true, false));
            event.registerEntityRenderer(ModEntities.LISTENER.get(), c -> new CastRenderer<>(c, new UsModel<>("listener").sway(3.0F, 0.45F), 0.55F, true, false));
            event.registerEntityRenderer(ModEntities.LODGER.get(), c -> new CastRenderer<>(c, new UsModel<>("lodger").sway(3.0F, 0.45F), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.MAKEUP_ARTIST.get(), c -> new CastRenderer<>(c, new UsModel<>("makeup_artist").sway(5.0F, 0.5F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.MASCOT.get(), c -> new CastRenderer<>(c, new UsModel<>("mascot").sway(3.0F, 0.8F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.MOTH.get(), c -> new CastRenderer<>(c, new UsModel<>("moth").sway(3.5F, 0.5F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.MOURNER.get(), c -> new CastRenderer<>(c, new UsModel<>("mourner").sway(3.0F, 0.4F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.NEIGHBOUR.get(), c -> new CastRenderer<>(c, new UsModel<>("neighbour").sway(4.0F, 0.6F), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.NEXT.get(), c -> new CastRenderer<>(c, new UsModel<>("next").sway(3.5F, 0.8F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.NIGHT_NURSE.get(), c -> new CastRenderer<>(c, new UsModel<>("night_nurse").sway(3.0F, 0.45F), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.OSSUARY.get(), c -> new CastRenderer<>(c, new UsModel<>("ossuary").sway(5.0F, 0.6F), 0.7F, true, false));
            event.registerEntityRenderer(ModEntities.OWNER.get(), c -> new CastRenderer<>(c, new OwnerModel(), 0.0F, true, false));
            event.registerEntityRenderer(ModEntities.PAPERBOY.get(), c -> new CastRenderer<>(c, new UsModel<>("paperboy").sway(4.5F, 0.8F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.PICKER.get(), c -> new CastRenderer<>(c, new UsModel<>("picker").sway(5.0F, 0.8F), 0.5F, true, false));
            event.registerEntityRenderer(ModEntities.PLACEHOLDER.get(), c -> new CastRenderer<>(c, new UsModel<>("placeholder").sway(3.0F, 0.45F), 0.3F, true, false));
            event.registerEntityRenderer(ModEntities.POPPY_BRIDE.get(), c -> new CastRenderer<>(c, new PoppyBrideModel(), 0.7F, true, false));
            event.registerEntityRenderer(ModEntities.PRAM.get(), c -> new CastRenderer<>(c, new UsModel<>("pram").sway(3.5F, 0.5F), 0.6F, false, false));
            event.registerEntityRenderer(ModEntities.PROP_MASTER.get(), c -> new CastRenderer<>(c, new UsModel<>("prop_master").sway(3.0F, 0.45F), 0.55F, true, false));
            event.registerEntityRenderer(ModEntities.REFLECTION.get(), c -> new CastRenderer<>(c, new UsModel<>("reflection").sway(2.5F, 0.45F), 0.4F, true, true));
            event.registerEntityRenderer(ModEntities.ROCKING_HORSE.get(), c -> new CastRenderer<>(c, new UsModel<>("rocking_horse").sway(5.0F, 0.7F), 0.8F, false, false));
            event.registerEntityRenderer(ModEntities.ROOM_SERVICE.get(), c -> new CastRenderer<>(c, new UsModel<>("room_service").sway(3.0F, 0.45F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.SANDBAG.get(), c -> new CastRenderer<>(c, new UsModel<>("sandbag").sway(4.0F, 0.7F), 0.0F, true, true));
            event.registerEntityRenderer(ModEntities.SILHOUETTE.get(), c -> new CastRenderer<>(c, new UsModel<>("silhouette").sway(6.0F, 0.8F), 0.0F, false, false));
            event.registerEntityRenderer(ModEntities.SNOW_ANGEL.get(), c -> new CastRenderer<>(c, new UsModel<>("snow_angel").sway(2.5F, 0.6F), 0.35F, false, false));
            event.registerEntityRenderer(ModEntities.TENANT.get(), c -> new CastRenderer<>(c, new UsModel<>("tenant").sway(3.0F, 0.45F), 0.35F, false, false));
            event.registerEntityRenderer(ModEntities.TEST_CARD.get(), c -> new CastRenderer<>(c, new UsModel<>("test_card").sway(3.5F, 0.8F), 0.45F, true, false));
            event.registerEntityRenderer(ModEntities.THRESHER.get(), c -> new CastRenderer<>(c, new UsModel<>("thresher").sway(5.0F, 0.7F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.TOPIARY.get(), c -> new CastRenderer<>(c, new UsModel<>("topiary").sway(3.0F, 0.4F), 0.6F, false, false));
            // Trapper is the only cast entry with its own renderer class, and it receives neither
            // the float nor the two flags here.
            event.registerEntityRenderer(ModEntities.TRAPPER.get(), c -> new TrapperRenderer(c, new UsModel<>("trapper").sway(3.0F, 0.4F)));
            event.registerEntityRenderer(ModEntities.VALVE.get(), c -> new CastRenderer<>(c, new UsModel<>("valve").sway(5.0F, 0.8F), 0.6F, true, false));
            event.registerEntityRenderer(ModEntities.VENDOR.get(), c -> new CastRenderer<>(c, new UsModel<>("vendor").sway(3.0F, 0.5F), 0.9F, false, false));
            event.registerEntityRenderer(ModEntities.WAXWORK.get(), c -> new CastRenderer<>(c, new UsModel<>("waxwork").sway(3.0F, 0.6F), 0.4F, true, false));
            // Extra sits at the end of the cast block but uses the plain UsRenderer, so it takes
            // no CastRenderer flags.
            event.registerEntityRenderer(ModEntities.EXTRA.get(), c -> new UsRenderer<>(c, new UsModel<>("extra").sway(2.5F, 0.4F), 0.3F));
            // Glowing residents.
            event.registerEntityRenderer(ModEntities.USHER.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("usher").sway(3.0F, 0.45F), 0.45F));
            event.registerEntityRenderer(ModEntities.STAGEHAND.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("stagehand").sway(5.0F, 0.8F), 0.5F));
            event.registerEntityRenderer(ModEntities.AUDIENCE.get(), c -> new ResidentRenderers.Glowing<>(c, new AudienceModel().sway(2.5F, 0.4F), 0.4F));
            event.registerEntityRenderer(ModEntities.RIGGING.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("rigging").sway(3.5F, 0.45F), 0.0F));
            event.registerEntityRenderer(ModEntities.WADER.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("wader").sway(3.0F, 0.45F), 0.0F));
            event.registerEntityRenderer(ModEntities.HOST.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("host").sway(3.5F, 0.5F), 0.45F));
            // Effigy is listed among the glowing residents but is built with the plain UsRenderer
            // rather than ResidentRenderers.Glowing.
            event.registerEntityRenderer(ModEntities.EFFIGY.get(), c -> new UsRenderer<>(c, new UsModel<>("effigy").sway(3.0F, 0.45F), 0.5F));
            event.registerEntityRenderer(ModEntities.REACHER.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("reacher").sway(3.5F, 0.55F), 0.4F));
            event.registerEntityRenderer(ModEntities.SEEKER.get(), c -> new ResidentRenderers.Glowing<>(c, new UsModel<>("seeker").sway(3.5F, 0.55F), 0.35F));
        }

        /**
         * The three dread layers are interleaved with the mod's own overlays. UNDER sits beneath
         * the darkness overlay, HUD sits between the darkness and the jumpscare, and TOP is drawn
         * last, above the scare overlay. Reordering these lines changes which layers the darkness
         * covers.
         */
        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent event) {
            // Registered in draw order: each one lands above the previous.
            event.registerAboveAll("taltanex_soot", Overlays::soot);
            event.registerAboveAll("taltanex_hotbar", Overlays::hotbar);
            event.registerAboveAll("taltanex_set_tint", SetsClient::tint);
            // One DreadLayers.render method serves all three dread slots. Each lambda only adapts
            // the overlay signature and adds the Layer argument that tells it which slot it is
            // drawing.
            event.registerAboveAll("dread_under",
                    (gui, g, pt, w, h) -> DreadLayers.render(DreadLayers.Layer.UNDER, gui, g, pt, w, h));
            event.registerAboveAll("taltanex_dark", Overlays::dark);
            event.registerAboveAll("dread_hud",
                    (gui, g, pt, w, h) -> DreadLayers.render(DreadLayers.Layer.HUD, gui, g, pt, w, h));
            event.registerAboveAll("taltanex_jumpscare", JumpscareClient::overlay);
            event.registerAboveAll("taltanex_scare", SetsClient::scare);
            event.registerAboveAll("dread_top",
                    (gui, g, pt, w, h) -> DreadLayers.render(DreadLayers.Layer.TOP, gui, g, pt, w, h));
        }

        /**
         * Sky and fog effects for the mod's own dimensions, then the sets'.
         */
        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            event.register(Taltanex.id("seam"),
                    new MarginEffects(
                            Float.NaN,
                            false,
                            DimensionSpecialEffects.SkyType.NONE,
                            false,
                            false,
                            new Vec3(0.02D, 0.02D, 0.035D)));
            // The Vec3 for Greybox and First Morning equals the colour that fogColour sets for
            // those dimensions. The Vec3 for Seam, Rehearsal and Stillframe differs slightly from
            // their fog colours.
            event.register(Taltanex.id("first_morning"),
                    new MarginEffects(
                            Float.NaN,
                            true,
                            DimensionSpecialEffects.SkyType.NONE,
                            false,
                            false,
                            new Vec3(0.8D, 0.81D, 0.8D)));
            event.register(Taltanex.id("rehearsal"),
                    new MarginEffects(
                            Float.NaN,
                            false,
                            DimensionSpecialEffects.SkyType.NONE,
                            false,
                            false,
                            new Vec3(0.0D, 0.0D, 0.0D)));
            // Stillframe is the only one of the five to use SkyType.NORMAL. Greybox is the only
            // one that passes true for both of the two boolean arguments before the Vec3.
            event.register(Taltanex.id("stillframe"),
                    new MarginEffects(
                            Float.NaN,
                            true,
                            DimensionSpecialEffects.SkyType.NORMAL,
                            false,
                            false,
                            new Vec3(0.16D, 0.17D, 0.2D)));
            event.register(Taltanex.id("greybox"),
                    new MarginEffects(
                            Float.NaN,
                            false,
                            DimensionSpecialEffects.SkyType.NONE,
                            true,
                            true,
                            new Vec3(0.55D, 0.55D, 0.56D)));
            // Set dimensions register their own effects in the same event, after the five fixed
            // ones.
            SetsClient.effects(event);
        }

        /**
         * Grass tint: in First Morning, every other three-block stripe
         * along x is slightly muted; elsewhere the usual biome colour.
         */
        @SubscribeEvent
        public static void colours(RegisterColorHandlersEvent.Block event) {
            event.register(
                    (state, level, pos, tintIndex) -> {
                        // Without a level or a position, as when the tint is asked for outside a
                        // world, the colour falls back to a fixed grass colour-map sample at 0.5
                        // and 1.0.
                        int tone = level != null && pos != null ? BiomeColors.m_108793_(level, pos)
                                : GrassColor.m_46415_(0.5D, 1.0D);
                        // The dimension comes from the client's current level, because the level
                        // argument of a tint callback carries no dimension key.
                        ClientLevel current = Minecraft.m_91087_().f_91073_;
                        if (pos != null && current != null && current.m_46472_() == ModWorld.FIRST_MORNING) {
                            // floorMod keeps the six-block period unbroken across negative x. x =
                            // -1 gives 5 and x = -4 gives 2, so both are muted, while plain %
                            // would give -1 and -4 and leave them unmuted.
                            int bx = Math.floorMod(pos.m_123341_(), 6);
                            if (bx >= 3) {
                                // Each channel is unpacked, scaled below 1 and truncated, so no
                                // channel can overflow into its neighbour; the repacked value
                                // drops any alpha byte. For tone 0x79C05A: r = 121 * 0.90 = 108, g
                                // = 192 * 0.92 = 176, b = 90 * 0.90 = 81, giving 0x6CB051.
                                int r = (int) (((tone >> 16) & 255) * 0.90D);
                                int g = (int) (((tone >> 8) & 255) * 0.92D);
                                int b = (int) ((tone & 255) * 0.90D);
                                return (r << 16) | (g << 8) | b;
                            }
                        }
                        return tone;
                    },
                    Blocks.f_50440_);
        }
    }

    /**
     * These handlers run on the main Forge bus, on the physical client only, and fire repeatedly
     * during play.
     */
    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeBus {

        /**
         * Client ticks fire in both the START and END phases. Acting only on END makes each
         * counter move once per tick rather than twice.
         */
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            // darkPhase 0 means off. Phase 2 ends once darkTicks passes FADE_IN, and phase 1 ends
            // after 400 ticks. darkTicks is only incremented here, so a phase lasts from whatever
            // value it held when the phase began. Starting from 0, phase 1 clears on the 401st
            // tick.
            if (ClientState.darkPhase != 0) {
                ClientState.darkTicks++;
                if (ClientState.darkPhase == 2 && ClientState.darkTicks > ClientState.FADE_IN) {
                    ClientState.darkPhase = 0;
                }
                if (ClientState.darkPhase == 1 && ClientState.darkTicks > 400) {
                    ClientState.darkPhase = 0;
                }
            }
            // soot and hotbarTicks are countdowns that stop at zero. A value of 60 lasts 60 ticks.
            if (ClientState.soot > 0) {
                ClientState.soot--;
            }
            if (ClientState.hotbarTicks > 0) {
                ClientState.hotbarTicks--;
            }
            // These three advance every tick after the counters above, whether or not a level is
            // loaded.
            Desaturate.tick();
            SetsClient.tick();
            JumpscareClient.tick();
        }

        /** On login: send the view distance and clear the client marks. */
        @SubscribeEvent
        public static void join(ClientPlayerNetworkEvent.LoggingIn event) {
            Net.viewDistance(Minecraft.m_91087_().f_91066_.m_231984_().m_231551_());
            // Fresh empty arrays replace the old ones, so marks from an earlier world or server
            // are never drawn in the new one.
            ClientState.chalk = new long[0];
            ClientState.footprints = new long[0];
            ClientState.performing = false;
        }

        /** Chalk and footprints belong to the old dimension. */
        @SubscribeEvent
        public static void dimensionChanged(ClientPlayerNetworkEvent.Clone event) {
            ClientState.chalk = new long[0];
            ClientState.footprints = new long[0];
        }

        /**
         * Draws over screens: a black fill while the dark is held, and the
         * pause and death screen extras otherwise.
         */
        @SubscribeEvent
        public static void screenOver(ScreenEvent.Render.Post event) {
            GuiGraphics g = event.getGuiGraphics();
            Screen screen = event.getScreen();
            // Phase 1 blacks out every screen. Phase 2 blacks out only the level-loading screen,
            // so the dark stays unbroken while a world loads. The fill covers the screen's full
            // width and height in opaque black, and the early return skips the pause and death
            // extras.
            if (ClientState.darkPhase == 1
                    || (screen instanceof ReceivingLevelScreen
                            && ClientState.darkPhase != 0)) {
                g.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, 0xFF000000);
                return;
            }
            // The title null check guards the width measurement below, as well as the config flag
            // and the performing-or-margin condition.
            if (screen instanceof PauseScreen
                    && UsConfig.META_PAUSE.get()
                    && (ClientState.performing || inMargin())
                    && screen.m_96636_() != null) {
                net.minecraft.client.gui.Font font = Minecraft.m_91087_().f_91062_;
                // The label starts 4 pixels right of the centred title's right edge. On a 320-wide
                // screen with a 100-pixel title, right = 160 + 50 + 4 = 214, drawn at y 40.
                int right = screen.f_96543_ / 2 + font.m_92852_(screen.m_96636_()) / 2 + 4;
                g.m_280488_(font, "(2 players)", right, 40, 0xFFFFFF);
            }
            // Shown only with the config flag on and at least one observation. The count is drawn
            // centred horizontally at y 115 in grey.
            if (screen instanceof DeathScreen
                    && UsConfig.META_DEATH_SCREEN.get()
                    && ClientState.observations > 0) {
                net.minecraft.client.gui.Font font = Minecraft.m_91087_().f_91062_;
                g.m_280137_(font, "Observations: " + ClientState.observations,
                        screen.f_96543_ / 2, 115, 0x9A9A9A);
            }
        }

        /**
         * Until the disclosure has been accepted, the title screen is
         * replaced by the disclosure screen.
         */
        @SubscribeEvent
        public static void opening(ScreenEvent.Opening event) {
            if (event.getNewScreen() instanceof TitleScreen title
                    && !UsConfig.DISCLOSED.get()) {
                event.setNewScreen(new DisclosureScreen(title));
            }
        }

        /**
         * SetsClient gets first refusal. When it reports that it handled the event, the fixed
         * dimensions below are not considered. Dimensions that match none of the five fall through
         * with the event untouched, so the normal fog applies.
         */
        @SubscribeEvent
        public static void fog(ViewportEvent.RenderFog event) {
            if (SetsClient.fog(event)) {
                return;
            }
            ResourceKey<Level> dim = dim();
            float far;
            // ResourceKey instances are interned, so == comparison against the ModWorld keys is
            // reliable.
            if (dim == ModWorld.REHEARSAL) {
                far = 40.0F;
            } else if (dim == ModWorld.SEAM) {
                far = 26.0F;
            } else if (dim == ModWorld.STILLFRAME) {
                far = 96.0F;
            } else if (dim == ModWorld.GREYBOX) {
                far = 140.0F;
            } else if (dim == ModWorld.FIRST_MORNING) {
                far = 150.0F;
            } else {
                return;
            }
            // Near plane at a tenth of the far plane.
            event.setNearPlaneDistance(far * 0.1F);
            event.setFarPlaneDistance(far);
            // Forge applies the near and far distances set here only when the event is cancelled.
            // For Seam, far is 26 and near is 2.6.
            event.setCanceled(true);
        }

        /**
         * As with fog, a set dimension handled by SetsClient skips these colours. Any other
         * dimension not listed, the overworld included, keeps the colour already computed.
         * Rehearsal and Seam share one near-black with a slightly bluer component.
         */
        @SubscribeEvent
        public static void fogColour(ViewportEvent.ComputeFogColor event) {
            if (SetsClient.fogColour(event)) {
                return;
            }
            ResourceKey<Level> dim = dim();
            if (dim == ModWorld.REHEARSAL || dim == ModWorld.SEAM) {
                event.setRed(0.01F);
                event.setGreen(0.01F);
                event.setBlue(0.015F);
            } else if (dim == ModWorld.GREYBOX) {
                event.setRed(0.55F);
                event.setGreen(0.55F);
                event.setBlue(0.56F);
            } else if (dim == ModWorld.FIRST_MORNING) {
                event.setRed(0.80F);
                event.setGreen(0.81F);
                event.setBlue(0.80F);
            } else if (dim == ModWorld.STILLFRAME) {
                event.setRed(0.14F);
                event.setGreen(0.15F);
                event.setBlue(0.18F);
            }
        }

        /**
         * AFTER_LEVEL hands the partial tick to Desaturate and returns. All marker lines are drawn
         * only at AFTER_TRANSLUCENT_BLOCKS; every other stage returns early.
         */
        @SubscribeEvent
        public static void level(RenderLevelStageEvent event) {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                Desaturate.render(event.getPartialTick());
                return;
            }
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // With no level there is nothing to draw. This also means groundY, which reads the
            // level without a null check, is only reached with a level present.
            if (mc.f_91073_ == null) {
                return;
            }
            Vec3 cam = event.getCamera().m_90583_();
            PoseStack pose = event.getPoseStack();
            // Lines go into the shared buffer source under the line render type. The batch is
            // flushed explicitly at the end of this method.
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
            // The pose is pushed and then translated by the negative camera position, so boxes can
            // be built in world block coordinates. The pop at the end must stay paired with this
            // push; no early return lies between the two.
            pose.m_85836_();
            pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            ResourceKey<Level> dim = dim();

            // Chalk outlines, within 96 blocks.
            if (dim == ModWorld.FIRST_MORNING) {
                // Each long is a packed block position, unpacked every frame. Comparing the
                // squared distance to 96 * 96 avoids a square root. Outlines are near-white at
                // alpha 0.35.
                for (long packed : ClientState.chalk) {
                    BlockPos pos = BlockPos.m_122022_(packed);
                    if (pos.m_203193_(cam) < 96.0D * 96.0D) {
                        LevelRenderer.m_109646_(pose, lines,
                                new AABB(pos).m_82406_(0.01), 0.92F, 0.92F, 0.90F, 0.35F);
                    }
                }
            }

            // Footprints on the ground, within 64 blocks; red in Stillframe.
            if (dim == ModWorld.FIRST_MORNING || dim == ModWorld.STILLFRAME) {
                boolean inStillframe = dim == ModWorld.STILLFRAME;
                for (long packed : ClientState.footprints) {
                    BlockPos pos = BlockPos.m_122022_(packed);
                    if (pos.m_203193_(cam) > 64.0D * 64.0D) {
                        continue;
                    }
                    // The height is taken from the ground near the mark rather than its stored y,
                    // so a mark stored a block or two off still sits on the surface. The box is a
                    // flat plate 0.30 wide in x and 0.42 long in z, 0.01 thick, centred in x and
                    // shifted slightly toward +z.
                    double y = groundY(pos);
                    AABB boot = new AABB(pos.m_123341_() + 0.35D, y + 0.01D, pos.m_123343_() + 0.30D,
                            pos.m_123341_() + 0.65D, y + 0.02D, pos.m_123343_() + 0.72D);
                    // Stillframe draws the plate dark red (0.55, 0.10, 0.10). First Morning draws
                    // it near-white. Both use alpha 0.80.
                    LevelRenderer.m_109646_(pose, lines, boot,
                            inStillframe ? 0.55F : 0.90F, inStillframe ? 0.10F : 0.90F, inStillframe ? 0.10F : 0.88F, 0.80F);
                }
            }

            // Seal markers in the overworld; cracked ones drawn fainter.
            if (dim == Level.f_46428_) {
                for (long packed : ClientState.sealed) {
                    seal(pose, lines, BlockPos.m_122022_(packed), cam, false);
                }
                for (long packed : ClientState.cracked) {
                    seal(pose, lines, BlockPos.m_122022_(packed), cam, true);
                }
            }
            // The pop undoes the camera translation. Ending the line batch then draws everything
            // queued above during this stage.
            pose.m_85849_();
            buffers.m_109912_(RenderType.m_110504_());
        }

        /** First air block above a solid one, searched from two above to
         *  three below; the position's own y if none is found. */
        private static double groundY(BlockPos pos) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            for (int dy = 2; dy >= -3; dy--) {
                BlockPos cell = pos.m_6630_(dy);
                if (!level.m_8055_(cell.m_7495_()).m_60795_() && level.m_8055_(cell).m_60795_()) {
                    return cell.m_123342_();
                }
            }
            return pos.m_123342_();
        }

        /**
         * Markers more than 32 blocks from the camera are skipped. The box is 0.2 wide, centred on
         * the block's x and z, and spans 0.9 to 1.1 above the block's base, so it straddles the
         * top face. It is drawn red at alpha 1.0, or 0.35 when cracked.
         */
        private static void seal(PoseStack pose, VertexConsumer lines, BlockPos pos, Vec3 cam, boolean cracked) {
            if (pos.m_203193_(cam) > 32.0D * 32.0D) {
                return;
            }
            AABB slab = new AABB(pos.m_123341_() + 0.40D, pos.m_123342_() + 0.90D, pos.m_123343_() + 0.40D,
                    pos.m_123341_() + 0.60D, pos.m_123342_() + 1.10D, pos.m_123343_() + 0.60D);
            LevelRenderer.m_109646_(pose, lines, slab, 0.62F, 0.05F, 0.05F, cracked ? 0.35F : 1.0F);
        }

        /**
         * Returns the current client level's key, or null when no level is loaded.
         */
        private static ResourceKey<Level> dim() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level == null ? null : level.m_46472_();
        }
    }

    /**
     * Whether the client is in one of the mod's own dimensions or a set.
     */
    public static boolean inMargin() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return false;
        }
        ResourceKey<Level> dim = level.m_46472_();
        return dim == ModWorld.FIRST_MORNING || dim == ModWorld.REHEARSAL
                || dim == ModWorld.SEAM || dim == ModWorld.STILLFRAME
                || dim == ModWorld.GREYBOX
                || Sets.of(dim) != null;
    }

    /** The empty item stack. */
    public static ItemStack none() {
        return ItemStack.f_41583_;
    }
}
