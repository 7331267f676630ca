/*
 * Persists two sets of block positions, packed into longs, in the overworld's saved data:
 * positions sealed with the wax seal item, and sealed positions that have since been cracked.
 * crack moves a position from the first set to the second. sync sends a player the positions from
 * both sets that lie near them. load and save store the sets as the long arrays "Sealed" and
 * "Cracked".
 */
package com.taltanex.item;

import com.taltanex.core.Net;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Positions of sealed and cracked doors and chests, saved with the overworld.
 * Players are only sent the ones within 48 blocks of them.
 */
public final class SealData extends SavedData {
    /**
     * Public and mutable; code that changes these sets directly calls m_77762_ afterwards, as
     * crack and WaxSealItem do.
     */
    public final Set<Long> sealed = new HashSet<>();
    public final Set<Long> cracked = new HashSet<>();

    public static SealData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SealData::load, SealData::new, "taltanex_seals");
    }

    public boolean isSealed(BlockPos pos) { return sealed.contains(pos.m_121878_()); }

    public void crack(BlockPos pos) {
        // remove returns true only for a sealed position, so cracking an unsealed one records
        // nothing.
        if (sealed.remove(pos.m_121878_())) {
            cracked.add(pos.m_121878_());
            m_77762_();
        }
    }

    public static void sync(ServerPlayer p) {
        SealData d = get(p.f_8924_);
        BlockPos at = p.m_20183_();
        // Compared against 48 * 48 = 2304, so the 48-block limit is applied squared.
        long[] s = d.sealed.stream().filter(l -> BlockPos.m_122022_(l).m_123331_(at) < 48 * 48)
                .mapToLong(Long::longValue).toArray();
        long[] c = d.cracked.stream().filter(l -> BlockPos.m_122022_(l).m_123331_(at) < 48 * 48)
                .mapToLong(Long::longValue).toArray();
        Net.seals(p, s, c);
    }

    private static SealData load(CompoundTag tag) {
        SealData d = new SealData();
        for (long l : tag.m_128467_("Sealed")) d.sealed.add(l);
        for (long l : tag.m_128467_("Cracked")) d.cracked.add(l);
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Sealed", sealed.stream().mapToLong(Long::longValue).toArray());
        tag.m_128388_("Cracked", cracked.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }
}
