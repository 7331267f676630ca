package com.taltanex.entity.visitor;

import com.taltanex.core.ModEntities;
import com.taltanex.core.ModSounds;
import com.taltanex.director.Director;
import com.taltanex.director.Notes;
import com.taltanex.item.SealData;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Visitor's knocks. At night it knocks on the doors around the player's bed, farthest
 * first, one door further along each time; answering the last door lets the Visitor in.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VisitorKnocks {

    /**
     * door is the lower half of a door, or a trapdoor or chest position; until is in game time;
     * last marks the final entry of the door list.
     */
    private record Pending(BlockPos door, long until, boolean last) {}

    /**
     * Lives in memory only, keyed by player; pending knocks are not saved with the ledger.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private VisitorKnocks() {}

    /** Maybe knocks on the next door near the player's bed tonight. */
    public static void schedule(ServerPlayer p, PlayerLedger l, int act) {
        ServerLevel level = p.m_284548_();
        if (l.bed == null || !level.m_46749_(l.bed)) return;
        long now = level.m_46467_();

        // An unanswered knock moves on to the next door.
        Pending pending = PENDING.get(p.m_20148_());
        // A knock expires 300 ticks after it is made; expiry counts the same as answering for
        // advancing visitorStep, and an expired last knock ends the cycle.
        if (pending != null && now > pending.until) {
            PENDING.remove(p.m_20148_());
            l.visitorStep++;
            if (pending.last) endCycle(p, l);
        }

        // Day time wraps every 24000 ticks; the window 17000 to 22000 within that day is when
        // knocks may happen.
        long day = level.m_46468_() / 24000L, t = level.m_46468_() % 24000L;
        // At most one knock a night, and only late at night.
        if (t < 17000 || t > 22000 || l.visitorLastNight == day) return;
        if (day < l.visitorAwayUntil) return;
        if (PENDING.containsKey(p.m_20148_())) return;
        // Only near the bed, awake, and only now and then.
        if (p.m_20183_().m_123331_(l.bed) > 24 * 24 || p.m_5803_()
                || p.m_217043_().m_188503_(30) != 0) return;

        List<BlockPos> doors = doors(level, l.bed);
        // Needs at least two entries so there is a door before the last one.
        if (doors.size() < 2) return;
        // Sealed doors before the last one are cracked and skipped.
        SealData seals = SealData.get(p.f_8924_);
        int step;
        // visitorStep is clamped to the last index, so a list that has shrunk since the last knock
        // still yields a valid door.
        for (step = Math.min(l.visitorStep, doors.size() - 1); step < doors.size() - 1
                && seals.isSealed(doors.get(step)); step++) {
            seals.crack(doors.get(step));
        }
        BlockPos door = doors.get(step);
        if (seals.isSealed(door)) { // the last door is sealed too: crack it and skip the night
            seals.crack(door);
            l.visitorLastNight = day;
            return;
        }
        boolean last = step >= doors.size() - 1;
        l.visitorStep = step;
        l.visitorLastNight = day;

        // Even steps knock 3 times, odd steps 3 or 4 depending on the world seed; count is passed
        // to knock but not used in the sound choice there.
        knock(level, door, l.visitorStep % 2 == 0 ? 3 : 3 + (int) (Math.abs(level.m_7328_()) % 2));
        PENDING.put(p.m_20148_(), new Pending(door, now + 300L, last));
        Director.noticed(p);
        // The ledger fields changed above are only persisted once the saved data is marked dirty.
        LedgerData.get(p.f_8924_).m_77762_();
    }

    private static void endCycle(ServerPlayer p, PlayerLedger l) {
        l.visitorStep = 0;
        l.visitorAwayUntil = p.m_284548_().m_46468_() / 24000L + 3;
    }

    /** Doors reachable from the bed, farthest first, then a chest beside the bed if there is one. */
    public static List<BlockPos> doors(ServerLevel level, BlockPos bed) {
        Map<BlockPos, Integer> dist = new HashMap<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(bed);
        seen.add(bed.m_121878_());
        Map<Long, Integer> d = new HashMap<>();
        d.put(bed.m_121878_(), 0);
        // Stops after 8000 visited positions and never goes beyond Manhattan distance 28 from the
        // bed, bounding the cost in large open areas.
        while (!q.isEmpty() && seen.size() < 8000) {
            BlockPos pos = q.poll();
            int dd = d.get(pos.m_121878_());
            for (Direction dir : Direction.values()) {
                BlockPos n = pos.m_121945_(dir);
                if (seen.contains(n.m_121878_()) || n.m_123333_(bed) > 28) continue;
                seen.add(n.m_121878_());
                BlockState s = level.m_8055_(n);
                if (s.m_60734_() instanceof DoorBlock || s.m_60734_() instanceof TrapDoorBlock) {
                    // Doors are recorded by their lower half and the fill goes on through them.
                    BlockPos lower = s.m_60734_() instanceof DoorBlock
                            && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER ? n.m_7495_() : n;
                    // Keeps the first, shortest distance a door is reached at; the other half of
                    // the same door reached later does not overwrite it.
                    dist.putIfAbsent(lower.m_7949_(), dd + 1);
                    d.put(n.m_121878_(), dd + 1);
                    q.add(n);
                    continue;
                }
                // Only open, non-colliding cells extend the fill, so walls bound it; doors pass
                // whatever their state.
                if (s.m_60812_(level, n).m_83281_()) {
                    d.put(n.m_121878_(), dd + 1);
                    q.add(n);
                }
            }
        }
        List<BlockPos> out = new ArrayList<>(dist.keySet());
        // Ties in distance keep no defined order because the keys come from a HashMap.
        out.sort(Comparator.comparingInt(dist::get).reversed());
        // A chest right by the bed, if any, comes last.
        for (BlockPos c : BlockPos.m_121940_(bed.m_7918_(-2, -1, -2), bed.m_7918_(2, 1, 2))) {
            if (level.m_8055_(c).m_60734_() instanceof ChestBlock) {
                out.add(c.m_7949_());
                break;
            }
        }
        return out;
    }

    /** Plays a knock sound picked by the door's material and the size of the room behind it. */
    public static void knock(ServerLevel level, BlockPos door, int count) {
        String mat = material(level.m_8055_(door));
        String size = roomSize(level, door);
        level.m_5594_(null, door, ModSounds.get("visitor.knock_" + mat + "_" + size),
                SoundSource.HOSTILE, 1.5f, 1f);
    }

    private static String material(BlockState s) {
        // Null level and position are passed; blocks whose map colour depends on them would not
        // work here.
        MapColor c = s.m_284242_(null, null);
        if (s.m_60713_(Blocks.f_50166_)
                || s.m_60713_(Blocks.f_50376_) || c == MapColor.f_283906_) return "metal";
        if (c == MapColor.f_283947_ || c == MapColor.f_283875_) return "stone";
        return "wood";
    }

    private static String roomSize(ServerLevel level, BlockPos door) {
        int best = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos start = door.m_121945_(side);
            if (!level.m_8055_(start).m_60795_()) continue;
            Set<Long> open = new HashSet<>();
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            q.add(start);
            open.add(start.m_121878_());
            // Each side's air fill stops at 600 cells and 14 blocks Manhattan from the door, so
            // the largest side is capped near 600.
            while (!q.isEmpty() && open.size() < 600) {
                BlockPos pos = q.poll();
                for (Direction dd : Direction.values()) {
                    BlockPos n = pos.m_121945_(dd);
                    if (!open.contains(n.m_121878_()) && n.m_123333_(door) <= 14
                            && level.m_8055_(n).m_60795_()) {
                        open.add(n.m_121878_());
                        q.add(n);
                    }
                }
            }
            best = Math.max(best, open.size());
        }
        // Below 70 air cells is small, 70 to 259 medium, 260 or more large.
        return best < 70 ? "small" : best < 260 ? "medium" : "large";
    }

    @SubscribeEvent
    public static void opened(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Pending pending = PENDING.get(p.m_20148_());
        if (pending == null) return;
        BlockPos clicked = event.getPos();
        // The click may land on the top half; the knock is recorded on the bottom.
        BlockState s = p.m_9236_().m_8055_(clicked);
        BlockPos lower = s.m_60734_() instanceof DoorBlock
                && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER ? clicked.m_7495_() : clicked;
        // Any other block click is ignored and the knock stays pending.
        if (!lower.equals(pending.door)) return;
        PENDING.remove(p.m_20148_());
        PlayerLedger l = LedgerData.of(p);

        if (!pending.last) {
            // Not the last door: nothing is there.
            l.visitorStep++;
            Notes.writeQuietly(p, l, "Subject answered the door. Nothing was there. Subject checked anyway.");
            return;
        }
        // The last door: the Visitor is waiting behind it.
        ServerLevel level = p.m_284548_();
        VisitorEntity v = ModEntities.VISITOR.get().m_20615_(level);
        // If creation fails the pending knock has already been removed and the cycle is not ended.
        if (v == null) return;
        Vec3 away = Vec3.m_82512_(lower).m_82546_(p.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // Spawns 0.9 blocks beyond the door's centre on the side away from the player, 0.15 above
        // its floor.
        Vec3 at = Vec3.m_82539_(lower).m_82549_(away.m_82490_(0.9)).m_82520_(0, 0.15, 0);
        v.setOwner(p);
        v.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        v.faceTowards(p.m_20182_(), 360f);
        v.m_6518_(level, level.m_6436_(lower), MobSpawnType.EVENT, null, null);
        level.m_7967_(v);
        v.meet(p);
        endCycle(p, l);
        Notes.write(p, l, "Subject answered the last door.");
    }
}
