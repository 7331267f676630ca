/*
 * Server-side fuel store for the oil lamp, plus a static registry of the area each lit lamp
 * covers. Every tick serverTick spends one unit of fuel. Every 100 ticks it refreshes this lamp's
 * zone with a flood fill, and it removes the zone when the lamp goes out, runs dry or is removed.
 * isSafe answers queries by looking a packed position up across the zones of every lamp in that
 * level.
 */
package com.taltanex.block;

import com.taltanex.core.ModBlocks;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the lamp's fuel and, per level, the set of open positions each lit lamp floods;
 *  isSafe checks a position against those zones. */
public class GhostLightBlockEntity extends BlockEntity {

    /**
     * Remaining burn time in ticks, and the only value saved to NBT.
     */
    private int fuel;
    /**
     * Ticks left until the zone is rebuilt. Because it is not saved, it starts at 0 after loading,
     * so the first tick rebuilds the zone.
     */
    private int recompute;
    private static final int ZONE_CAP = 12;        // Manhattan radius of a lamp's zone
    /**
     * Zones are keyed weakly per level and by lamp position, holding packed positions;
     * synchronized and concurrent maps let isSafe read while ticks update.
     */
    private static final Map<ServerLevel, Map<BlockPos, Set<Long>>> ZONES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public GhostLightBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.GHOST_LIGHT_BE.get(), pos, state);
    }

    /**
     * For example, 90000 fuel plus a 24000 fill gives 96000, not 114000. Setting recompute to 0
     * makes the next tick flood the zone again, and m_6596_ marks the entity for saving.
     */
    public void addFuel(int ticks) { fuel = Math.min(fuel + ticks, 96000); recompute = 0; m_6596_(); }

    void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // An unlit lamp, such as one that was never fuelled, keeps no zone.
        if (!state.m_61143_(GhostLightBlock.LIT)) { drop(level, pos); return; }
        // Fuel is spent before the check, so a lamp holding 1 goes out on its next tick.
        if (--fuel <= 0) {
            level.m_7731_(pos, state.m_61124_(GhostLightBlock.LIT, false), 3);
            drop(level, pos);
            return;
        }
        if (--recompute <= 0) {
            recompute = 100;
            // The immutable copy of the position is used as the key, so the key stays valid after
            // this tick. The new set replaces this lamp's previous zone.
            ZONES.computeIfAbsent(level, k -> new ConcurrentHashMap<>())
                    .put(pos.m_7949_(), flood(level, pos));
        }
    }

    /**
     * When the entity is removed, its zone is dropped so that isSafe stops counting it.
     */
    @Override
    public void m_7651_() { super.m_7651_(); if (f_58857_ instanceof ServerLevel sl) drop(sl, f_58858_); }

    private static void drop(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Set<Long>> m = ZONES.get(level);
        if (m != null) m.remove(pos);
    }

    /**
     * Breadth-first fill across the six face neighbours, starting at the lamp itself. A neighbour
     * is skipped if it is already seen, lies beyond Manhattan distance ZONE_CAP, or has m_60838_
     * true while m_60795_ is false. Positions are stored packed as longs.
     */
    private static Set<Long> flood(ServerLevel level, BlockPos origin) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(origin); seen.add(origin.m_121878_());
        // A Manhattan radius of 12 holds at most 2625 positions, so the fill ends when the queue
        // empties before the 6000 cap is reached.
        while (!q.isEmpty() && seen.size() < 6000) {
            BlockPos c = q.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = c.m_121945_(d);
                if (seen.contains(n.m_121878_()) || n.m_123333_(origin) > ZONE_CAP) continue;
                BlockState ns = level.m_8055_(n);
                if (ns.m_60838_(level, n) && !ns.m_60795_()) continue;
                seen.add(n.m_121878_()); q.add(n);
            }
        }
        return seen;
    }

    /** true if any lit lamp's zone covers this position */
    public static boolean isSafe(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Set<Long>> m = ZONES.get(level);
        if (m == null) return false;
        long k = pos.m_121878_();
        for (Set<Long> z : m.values()) if (z.contains(k)) return true;
        return false;
    }

    @Override
    protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128405_("Fuel", fuel); }

    @Override
    public void m_142466_(CompoundTag tag) { super.m_142466_(tag); fuel = tag.m_128451_("Fuel"); }
}
