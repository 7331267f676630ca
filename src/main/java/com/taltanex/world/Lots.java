package com.taltanex.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data mapping each pair of player and place to a lot, and keeping the saved seam
 * parameters of each lot.
 */
public final class Lots extends SavedData {
    /** Lot number per player and place key. */
    private final Map<String, Integer> lots = new HashMap<>();
    private final Map<Integer, CompoundTag> seams = new HashMap<>();
    private int next = 1;

    public static Lots get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(Lots::load, Lots::new, "taltanex_lots");
    }

    /** The lot a player has at a place, dealt on first request. */
    public int lotFor(UUID player, String place) {
        String key = place + ":" + player;
        Integer lot = lots.get(key);
        if (lot == null) {
            // Numbers start at 1 and are never reused; after 3600 lots the grid wraps and cells
            // repeat.
            int index = next++;
            // Lay lots out on a 60 by 60 grid centred on zero and pack the cell into one int.
            int lx = Math.floorMod(index, 60) - 30;
            // Index 61 gives lx -29 and lz -29, packed to -29029.
            int lz = Math.floorDiv(index, 60) % 60 - 30;
            // Packing by 1000 decodes only while both parts stay within -30..29; other code reads
            // the lot through SeamParams.
            lot = lx * 1000 + lz;
            lots.put(key, lot);
            // Marks the data dirty so the new lot survives a restart.
            m_77762_();
        }
        return lot;
    }

    /** The origin of a lot at the given height. */
    public static BlockPos origin(int lot, int y) {
        return new BlockPos(SeamParams.originXOf(lot), y, SeamParams.originZOf(lot));
    }

    public void saveSeam(SeamParams p) {
        seams.put(p.lot(), p.save());
        // Publishes straight away as well as storing, so live generation sees it before the next
        // load.
        SeamParams.put(p);
        m_77762_();
    }

    public boolean hasSeam(int lot) {
        return seams.containsKey(lot);
    }

    /** Publish every saved seam to {@link SeamParams}. */
    public void publishSeams() {
        // Needed after loading, since load fills only the tags and does not publish them.
        seams.values().forEach(t -> SeamParams.put(SeamParams.load(t)));
    }

    private static Lots load(CompoundTag tag) {
        Lots l = new Lots();
        // An empty or missing tag reads as zero, so this keeps numbering at 1 or above.
        l.next = Math.max(1, tag.m_128451_("Next"));
        CompoundTag lots = tag.m_128469_("Lots");
        for (String k : lots.m_128431_()) {
            l.lots.put(k, lots.m_128451_(k));
        }
        CompoundTag seams = tag.m_128469_("Seams");
        for (String k : seams.m_128431_()) {
            // Seam keys are stored as decimal strings; a non-number key would throw here.
            l.seams.put(Integer.parseInt(k), seams.m_128469_(k));
        }
        return l;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Next", next);
        CompoundTag lots = new CompoundTag();
        this.lots.forEach(lots::m_128405_);
        tag.m_128365_("Lots", lots);
        CompoundTag seams = new CompoundTag();
        this.seams.forEach((lot, t) -> seams.m_128365_(Integer.toString(lot), t));
        tag.m_128365_("Seams", seams);
        return tag;
    }
}
