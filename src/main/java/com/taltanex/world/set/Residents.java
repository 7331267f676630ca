/*
 * Keeps each player stocked with the residents named in the current set's spec, spawning at most
 * one of each kind per call. tick reads the player's visit from SetDirector and does nothing
 * during the first QUIET_START ticks after arrival. It then walks the spec's resident names in
 * order, resolves each to a Kind, and counts that kind's live entities owned by this player within
 * NEAR. When the count is below the scaled target, the kind's spawner is called and the visit's
 * residentNext map records when that name may be tried again. The schedule lives only in that
 * per-visit map, so it carries across ticks for as long as the visit object is kept.
 */
package com.taltanex.world.set;

import com.taltanex.core.UsConfig;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.audience.AudienceEntity;
import com.taltanex.entity.auteur.AuteurEntity;
import com.taltanex.entity.banister.BanisterEntity;
import com.taltanex.entity.bellhop.BellhopEntity;
import com.taltanex.entity.birch_woman.BirchWomanEntity;
import com.taltanex.entity.butcher.ButcherEntity;
import com.taltanex.entity.charcoal.CharcoalEntity;
import com.taltanex.entity.climber.ClimberEntity;
import com.taltanex.entity.concierge.ConciergeEntity;
import com.taltanex.entity.conductor.ConductorEntity;
import com.taltanex.entity.dance_captain.DanceCaptainEntity;
import com.taltanex.entity.deep_end.DeepEndEntity;
import com.taltanex.entity.drain.DrainEntity;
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
import com.taltanex.entity.janitor.JanitorEntity;
import com.taltanex.entity.lamp_keeper.LampKeeperEntity;
import com.taltanex.entity.leading_lady.LeadingLadyEntity;
import com.taltanex.entity.librarian.LibrarianEntity;
import com.taltanex.entity.lifeguard.LifeguardEntity;
import com.taltanex.entity.lodger.LodgerEntity;
import com.taltanex.entity.makeup_artist.MakeupArtistEntity;
import com.taltanex.entity.mascot.MascotEntity;
import com.taltanex.entity.neighbour.NeighbourEntity;
import com.taltanex.entity.next.NextEntity;
import com.taltanex.entity.night_nurse.NightNurseEntity;
import com.taltanex.entity.ossuary.OssuaryEntity;
import com.taltanex.entity.owner.OwnerEntity;
import com.taltanex.entity.paperboy.PaperboyEntity;
import com.taltanex.entity.picker.PickerEntity;
import com.taltanex.entity.placeholder.PlaceholderEntity;
import com.taltanex.entity.poppy_bride.PoppyBrideEntity;
import com.taltanex.entity.prop_master.PropMasterEntity;
import com.taltanex.entity.reacher.ReacherEntity;
import com.taltanex.entity.reflection.ReflectionEntity;
import com.taltanex.entity.rigging.RiggingEntity;
import com.taltanex.entity.rocking_horse.RockingHorseEntity;
import com.taltanex.entity.room_service.RoomServiceEntity;
import com.taltanex.entity.sandbag.SandbagEntity;
import com.taltanex.entity.seeker.SeekerEntity;
import com.taltanex.entity.snow_angel.SnowAngelEntity;
import com.taltanex.entity.stagehand.StagehandEntity;
import com.taltanex.entity.test_card.TestCardEntity;
import com.taltanex.entity.thresher.ThresherEntity;
import com.taltanex.entity.topiary.TopiaryEntity;
import com.taltanex.entity.trapper.TrapperEntity;
import com.taltanex.entity.usher.UsherEntity;
import com.taltanex.entity.valve.ValveEntity;
import com.taltanex.entity.vendor.VendorEntity;
import com.taltanex.entity.wader.WaderEntity;
import com.taltanex.entity.waxwork.WaxworkEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Keeps the residents a set's spec names topped up around a player: for each listed kind, when
 * fewer than wanted of the player's own are near and its cooldown has passed, the kind's spawner
 * is asked to place one, and the next attempt is scheduled.
 */
public final class Residents {
    /**
     * Only the static members are used; no instance is ever made.
     */
    private Residents() {}

    /**
     * One spawnable resident kind: the entity class counted near the player, a supplier of its
     * base target count, the spawner to call, and the rest, in ticks, after a successful
     * placement.
     */
    private record Kind(Class<? extends UsActor> type, IntSupplier wanted, Spawner spawner, int rest) {
        /**
         * The three-argument form fills rest with 300 ticks; only "extra" passes its own value
         * (1200).
         */
        Kind(Class<? extends UsActor> type, IntSupplier wanted, Spawner spawner) {
            this(type, wanted, spawner, 300);
        }
    }
    /**
     * Tries to place one resident for the player and reports whether it did; the result sets the
     * length of the wait before the next attempt.
     */
    private interface Spawner { boolean trySpawn(ServerLevel level, ServerPlayer p, RandomSource r); }

    /**
     * Maps the plain name used in a set spec to its Kind. It is filled once in the static block
     * and only read afterwards, so lookup order never matters.
     */
    private static final Map<String, Kind> KINDS = new HashMap<>();
    static {
        // "extra" is the one kind given a longer rest, 1200 ticks instead of the default 300.
        KINDS.put("extra", new Kind(ExtraEntity.class, ExtraEntity::wanted, ExtraEntity::trySpawn, 1200));
        KINDS.put("usher", new Kind(UsherEntity.class, UsherEntity::wanted, UsherEntity::trySpawn));
        KINDS.put("stagehand", new Kind(StagehandEntity.class, StagehandEntity::wanted, StagehandEntity::trySpawn));
        KINDS.put("audience", new Kind(AudienceEntity.class, AudienceEntity::wanted, AudienceEntity::trySpawn));
        KINDS.put("rigging", new Kind(RiggingEntity.class, RiggingEntity::wanted, RiggingEntity::trySpawn));
        KINDS.put("wader", new Kind(WaderEntity.class, WaderEntity::wanted, WaderEntity::trySpawn));
        KINDS.put("host", new Kind(HostEntity.class, HostEntity::wanted, HostEntity::trySpawn));
        KINDS.put("effigy", new Kind(EffigyEntity.class, EffigyEntity::wanted, EffigyEntity::trySpawn));
        KINDS.put("reacher", new Kind(ReacherEntity.class, ReacherEntity::wanted, ReacherEntity::trySpawn));
        KINDS.put("seeker", new Kind(SeekerEntity.class, SeekerEntity::wanted, SeekerEntity::trySpawn));
        KINDS.put("next", new Kind(NextEntity.class, NextEntity::wanted, NextEntity::trySpawn));
        KINDS.put("trapper", new Kind(TrapperEntity.class, TrapperEntity::wanted, TrapperEntity::trySpawn));
        KINDS.put("topiary", new Kind(TopiaryEntity.class, TopiaryEntity::wanted, TopiaryEntity::trySpawn));
        KINDS.put("lodger", new Kind(LodgerEntity.class, LodgerEntity::wanted, LodgerEntity::trySpawn));
        KINDS.put("drain", new Kind(DrainEntity.class, DrainEntity::wanted, DrainEntity::trySpawn));
        KINDS.put("lifeguard", new Kind(LifeguardEntity.class, LifeguardEntity::wanted, LifeguardEntity::trySpawn));
        KINDS.put("conductor", new Kind(ConductorEntity.class, ConductorEntity::wanted, ConductorEntity::trySpawn));
        KINDS.put("bellhop", new Kind(BellhopEntity.class, BellhopEntity::wanted, BellhopEntity::trySpawn));
        KINDS.put("neighbour", new Kind(NeighbourEntity.class, NeighbourEntity::wanted, NeighbourEntity::trySpawn));
        KINDS.put("thresher", new Kind(ThresherEntity.class, ThresherEntity::wanted, ThresherEntity::trySpawn));
        KINDS.put("charcoal", new Kind(CharcoalEntity.class, CharcoalEntity::wanted, CharcoalEntity::trySpawn));
        KINDS.put("librarian", new Kind(LibrarianEntity.class, LibrarianEntity::wanted, LibrarianEntity::trySpawn));
        KINDS.put("placeholder", new Kind(PlaceholderEntity.class, PlaceholderEntity::wanted, PlaceholderEntity::trySpawn));
        KINDS.put("flyman", new Kind(FlymanEntity.class, FlymanEntity::wanted, FlymanEntity::trySpawn));
        KINDS.put("gut", new Kind(GutEntity.class, GutEntity::wanted, GutEntity::trySpawn));
        KINDS.put("night_nurse", new Kind(NightNurseEntity.class, NightNurseEntity::wanted, NightNurseEntity::trySpawn));
        KINDS.put("reflection", new Kind(ReflectionEntity.class, ReflectionEntity::wanted, ReflectionEntity::trySpawn));
        KINDS.put("dance_captain", new Kind(DanceCaptainEntity.class, DanceCaptainEntity::wanted, DanceCaptainEntity::trySpawn));
        KINDS.put("rocking_horse", new Kind(RockingHorseEntity.class, RockingHorseEntity::wanted, RockingHorseEntity::trySpawn));
        KINDS.put("husk", new Kind(HuskEntity.class, HuskEntity::wanted, HuskEntity::trySpawn));
        KINDS.put("prop_master", new Kind(PropMasterEntity.class, PropMasterEntity::wanted, PropMasterEntity::trySpawn));
        KINDS.put("birch_woman", new Kind(BirchWomanEntity.class, BirchWomanEntity::wanted, BirchWomanEntity::trySpawn));
        KINDS.put("deep_end", new Kind(DeepEndEntity.class, DeepEndEntity::wanted, DeepEndEntity::trySpawn));
        KINDS.put("banister", new Kind(BanisterEntity.class, BanisterEntity::wanted, BanisterEntity::trySpawn));
        KINDS.put("janitor", new Kind(JanitorEntity.class, JanitorEntity::wanted, JanitorEntity::trySpawn));
        KINDS.put("vendor", new Kind(VendorEntity.class, VendorEntity::wanted, VendorEntity::trySpawn));
        KINDS.put("poppy_bride", new Kind(PoppyBrideEntity.class, PoppyBrideEntity::wanted, PoppyBrideEntity::trySpawn));
        KINDS.put("ossuary", new Kind(OssuaryEntity.class, OssuaryEntity::wanted, OssuaryEntity::trySpawn));
        KINDS.put("dripper", new Kind(DripperEntity.class, DripperEntity::wanted, DripperEntity::trySpawn));
        KINDS.put("sandbag", new Kind(SandbagEntity.class, SandbagEntity::wanted, SandbagEntity::trySpawn));
        KINDS.put("room_service", new Kind(RoomServiceEntity.class, RoomServiceEntity::wanted, RoomServiceEntity::trySpawn));
        KINDS.put("hall_monitor", new Kind(HallMonitorEntity.class, HallMonitorEntity::wanted, HallMonitorEntity::trySpawn));
        KINDS.put("leading_lady", new Kind(LeadingLadyEntity.class, LeadingLadyEntity::wanted, LeadingLadyEntity::trySpawn));
        KINDS.put("lamp_keeper", new Kind(LampKeeperEntity.class, LampKeeperEntity::wanted, LampKeeperEntity::trySpawn));
        KINDS.put("test_card", new Kind(TestCardEntity.class, TestCardEntity::wanted, TestCardEntity::trySpawn));
        KINDS.put("grandmother", new Kind(GrandmotherEntity.class, GrandmotherEntity::wanted, GrandmotherEntity::trySpawn));
        KINDS.put("groundskeeper", new Kind(GroundskeeperEntity.class, GroundskeeperEntity::wanted, GroundskeeperEntity::trySpawn));
        KINDS.put("butcher", new Kind(ButcherEntity.class, ButcherEntity::wanted, ButcherEntity::trySpawn));
        KINDS.put("climber", new Kind(ClimberEntity.class, ClimberEntity::wanted, ClimberEntity::trySpawn));
        KINDS.put("snow_angel", new Kind(SnowAngelEntity.class, SnowAngelEntity::wanted, SnowAngelEntity::trySpawn));
        KINDS.put("waxwork", new Kind(WaxworkEntity.class, WaxworkEntity::wanted, WaxworkEntity::trySpawn));
        KINDS.put("makeup_artist", new Kind(MakeupArtistEntity.class, MakeupArtistEntity::wanted, MakeupArtistEntity::trySpawn));
        KINDS.put("gallery_god", new Kind(GalleryGodEntity.class, GalleryGodEntity::wanted, GalleryGodEntity::trySpawn));
        KINDS.put("mascot", new Kind(MascotEntity.class, MascotEntity::wanted, MascotEntity::trySpawn));
        KINDS.put("owner", new Kind(OwnerEntity.class, OwnerEntity::wanted, OwnerEntity::trySpawn));
        KINDS.put("concierge", new Kind(ConciergeEntity.class, ConciergeEntity::wanted, ConciergeEntity::trySpawn));
        KINDS.put("picker", new Kind(PickerEntity.class, PickerEntity::wanted, PickerEntity::trySpawn));
        KINDS.put("valve", new Kind(ValveEntity.class, ValveEntity::wanted, ValveEntity::trySpawn));
        KINDS.put("paperboy", new Kind(PaperboyEntity.class, PaperboyEntity::wanted, PaperboyEntity::trySpawn));
        KINDS.put("auteur", new Kind(AuteurEntity.class, AuteurEntity::wanted, AuteurEntity::trySpawn));
    }

    /**
     * With arrival at tick 1000, the first attempt can come at tick 1200.
     */
    private static final int QUIET_START = 200;          // ticks after arrival before any resident spawns
    /**
     * Only residents whose ownerId matches this player count toward the target, so another
     * player's residents nearby do not stop this player's from spawning.
     */
    private static final double NEAR = 96.0;             // radius within which a player's residents are counted

    /**
     * Runs once per call for one player in one set and makes at most one spawn attempt per listed
     * name.
     */
    public static void tick(ServerLevel level, ServerPlayer p, SetSpec spec) {
        if (p.m_5833_()) return;
        // The residents config scales every kind's target; zero or a negative value turns
        // residents off entirely.
        double mult = UsConfig.RESIDENTS.get();
        if (mult <= 0) return;
        // The visit supplies both the arrival tick and the residentNext cooldown map, so both must
        // belong to the same player's current stay.
        SetDirector.Visit v = SetDirector.visit(p);
        long now = level.m_46467_();
        if (now < v.arrived + QUIET_START) return;
        // Uses the level's own random source, which is shared with anything else that draws from
        // that field.
        RandomSource r = level.f_46441_;
        for (String raw : spec.residents()) {
            // Spec entries are trimmed before lookup, so " usher " still matches "usher". A name
            // with no Kind is skipped without any warning.
            String name = raw.trim();
            Kind k = KINDS.get(name);
            if (k == null) continue;
            // A missing entry means the name has never been tried during this visit, so it is
            // tried at once.
            Long next = v.residentNext.get(name);
            if (next != null && now < next) continue;
            // Targets are rounded, and never fall below one. Base 2 with mult 0.1 gives
            // round(0.2)=0, raised to 1; base 3 with mult 1.5 gives round(4.5)=5.
            int want = Math.max(1, (int) Math.round(k.wanted.getAsInt() * mult));
            // Counts only entities of the kind's exact class that pass the live check and carry
            // this player's UUID as owner; dead ones or other players' ones are left out.
            int have = level.m_6443_(k.type, p.m_20191_().m_82400_(NEAR),
                    e -> e.m_6084_() && p.m_20148_().equals(e.ownerId())).size();
            // At or above the target nothing is written, so the cooldown is not reset and the name
            // is checked again on the next call.
            if (have < want) {
                // If a name appears twice in the spec, the first pass writes a future time into
                // residentNext, so the second pass is skipped in the same call.
                boolean placed = k.spawner.trySpawn(level, p, r);
                // placed → next attempt after the kind's rest interval; refused → short retry.
                v.residentNext.put(name, now + (placed ? k.rest + r.m_188503_(k.rest) : 40 + r.m_188503_(60)));
            }
        }
    }
}
