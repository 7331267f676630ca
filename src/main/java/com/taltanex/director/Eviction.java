package com.taltanex.director;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.LedgerEvents;
import com.taltanex.ledger.PlayerLedger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eviction: at full readiness, while the subject is away from its bed at
 * night, the taltanex is spawned on the bed, and the exterior doors around
 * the refuge (or the bed) will not open until {@link #resolve} is called.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Eviction {
    private Eviction() {}

    /**
     * Per-player set of lower-door positions that stay shut, keyed by player UUID. It lives only
     * in memory, so tick rebuilds it for a subject still marked evicted when the entry is gone.
     */
    private static final Map<UUID, Set<BlockPos>> HELD = new HashMap<>();

    /**
     * Spawns the taltanex only once: L.evicted is set straight after the spawn, and later ticks
     * only keep the doors held. Needs readiness at 100, a recorded bed, and the overworld.
     */
    public static void tick(ServerPlayer p, PlayerLedger L) {
        if (!UsConfig.EVICTION.get()) return;
        if (L.readiness < 100f || L.bed == null) return;
        if (p.m_9236_().m_46472_() != Level.f_46428_) return;
        // Time of day in ticks, 0 to 23999; 13500 to 22000 is the night window checked below.
        long time = p.m_284548_().m_46468_() % 24000L;

        if (L.evicted) {
            // Keep the doors shut.
            if (!HELD.containsKey(p.m_20148_())) holdDoors(p.m_284548_(), p.m_20148_(), L);
            return;
        }
        // Night only.
        if (time < 13500 || time > 22000 || p.m_5803_()) return;
        ServerLevel lvl = p.m_284548_();
        // An unloaded or broken bed stops the spawn, with no retry flag set.
        if (!lvl.m_46749_(L.bed)
            || !(lvl.m_8055_(L.bed).m_60734_() instanceof BedBlock)) return;
        // Only while the subject is away from the bed.
        if (p.m_20183_().m_123331_(L.bed) < 24 * 24) return;

        TaltanexEntity u = ModEntities.TALTANEX.get().m_20615_(lvl);
        if (u == null) return;
        u.setOwner(p);
        // Centred on the bed block; the 0.56 offset puts it on the mattress rather than inside the
        // block.
        u.m_7678_(L.bed.m_123341_() + 0.5, L.bed.m_123342_() + 0.56, L.bed.m_123343_() + 0.5, 0f, 0f);
        u.m_6518_(lvl, lvl.m_6436_(L.bed), MobSpawnType.EVENT, null, null);
        u.startEviction(L.bed);
        lvl.m_7967_(u);

        // Set only after the entity is added, so a null create leaves the subject able to trigger
        // it on a later tick.
        L.evicted = true;
        holdDoors(lvl, p.m_20148_(), L);
        Notes.write(p, L, "Role recast. Subject may watch.");
        LedgerData.get(p.f_8924_).m_77762_();
    }

    // Exterior doors within 12 blocks of the refuge, or of the bed if there
    // is no refuge.
    private static void holdDoors(ServerLevel lvl, java.util.UUID who, PlayerLedger L) {
        // Box from -12,-4,-12 to +12,+6,+12 around the centre, 25 by 11 by 25 blocks. Only lower
        // halves are stored, so a set entry matches one door.
        Set<BlockPos> held = new HashSet<>();
        BlockPos centre = L.refuge != null ? L.refuge : L.bed;
        for (BlockPos bp : BlockPos.m_121940_(centre.m_7918_(-12, -4, -12),
                                                  centre.m_7918_(12, 6, 12))) {
            BlockState bs = lvl.m_8055_(bp);
            if (bs.m_60734_() instanceof DoorBlock
                && bs.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                && exterior(lvl, bp)) {
                // Stored as an immutable copy, because the iterated position is reused by the
                // loop.
                held.add(bp.m_7949_());
            }
        }
        HELD.put(who, held);
    }

    // On the house's outside: not enclosed in some horizontal direction two
    // blocks out.
    private static boolean exterior(ServerLevel lvl, BlockPos bp) {
        for (var d : Direction.Plane.HORIZONTAL) {
            // A door counts as exterior as soon as one of the four points two blocks out is not
            // enclosed.
            if (!LedgerEvents.enclosed(lvl, bp.m_5484_(d, 2))) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void useDoor(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Cheap exit when nobody is evicted, before reading the block state.
        if (HELD.isEmpty()) return;
        BlockState bs = p.m_9236_().m_8055_(e.getPos());
        // Only wooden doors are blocked; an iron door or one outside the tag opens as usual.
        if (!(bs.m_60734_() instanceof DoorBlock) || !bs.m_204336_(BlockTags.f_13103_)) return;
        // A click on the upper half is mapped to the lower block, which is the key stored in the
        // sets.
        BlockPos lower = bs.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
            ? e.getPos() : e.getPos().m_7495_();
        // Checks every player's held set, so a held door is shut to anyone, not only the evicted
        // subject.
        for (Set<BlockPos> held : HELD.values()) {
            if (held.contains(lower)) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
                // A sound, and no message.
                p.m_9236_().m_5594_(null, lower, ModSounds.get("eviction.scrape"),
                    SoundSource.BLOCKS, 1f, 0.9f + p.m_217043_().m_188501_() * 0.2f);
                return;
            }
        }
    }

    // Ends the eviction: readiness drops to 50 and the doors are released.
    public static void resolve(ServerPlayer p) {
        PlayerLedger L = LedgerData.of(p);
        // Nothing happens unless an eviction is active, so a second call does not drop readiness
        // again.
        if (!L.evicted) return;
        L.evicted = false;
        L.readiness = 50f;
        // Clears the warning flags so the 80, 90 and 95 notes can return as readiness climbs back.
        L.warned80 = L.warned90 = L.warned95 = false;
        HELD.remove(p.m_20148_());
        Notes.write(p, L,
            "Subject resumed the role. NOTED.");
        Net.metaState(p, false, L.observations);
        LedgerData.get(p.f_8924_).m_77762_();
    }

    public static boolean isEvicted(ServerPlayer p) {
        return LedgerData.of(p).evicted;
    }
}
