/*
 * Holds one lot's corridor layout and maps world positions to lots. Lots are 65536-block squares
 * centred on multiples of LOT and numbered xIndex * 1000 + zIndex. at() returns the registered
 * params for a lot or builds a default layout, while put and clear manage the registry. fromLedger
 * derives params from a player's recorded habits, and save/load round-trip them through NBT,
 * recomputing the origin from the lot id.
 */
package com.taltanex.world;

import com.taltanex.ledger.PlayerLedger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Per-lot carve parameters, built from a player's ledger and looked up by lot during chunk
 * generation.
 */
public record SeamParams(int lot, int originX, int originZ,
                         int width,           // corridor width in blocks (1..3)
                         int height,          // open air height of the corridors (3..4)
                         int mainSpacing,     // block-rows between main corridors (18..40)
                         int branchSpacing,   // block-rows between branches (2..8)
                         int torchSpacing,    // blocks between torches (4..16)
                         boolean alongX,      // main corridors run along X, stepping in Z
                         boolean stairs,      // the floor is one block higher on alternate 24-block stretches
                         int shaftA, int shaftC, // relative A-coord of the far riser / C-coord of its branch
                         long seed,
                         long[] ores) {
    public static final int LOT = 65536;

    /**
     * Registered params keyed by lot id; a concurrent map so lookups and registrations may come
     * from different threads.
     */
    private static final Map<Integer, SeamParams> BY_LOT = new ConcurrentHashMap<>();

    /**
     * Only the width, height, spacings and shaft offsets of this template are copied; at()
     * supplies lot, origin, orientation, stairs, seed and ores itself.
     */
    private static final SeamParams DEFAULT = new SeamParams(0, 0, 0, 1, 3, 24, 3, 8, true, false,
            150, 24, 7L, new long[0]);

    public static int lotOf(int x, int z) {
        // x = 70000, z = -40000 gives floorDiv(102768, 65536) = 1 and floorDiv(-7232, 65536) = -1,
        // so lot 1000 - 1 = 999; ids stay distinct only while the z index is within -500..499.
        return Math.floorDiv(x + LOT / 2, LOT) * 1000 + Math.floorDiv(z + LOT / 2, LOT);
    }

    public static int originXOf(int lot) {
        // Adding 500 undoes the borrow a negative z index took from the x part; lot 999 gives
        // floorDiv(1499, 1000) = 1 and origin x 65536.
        return Math.floorDiv(lot + 500, 1000) * LOT;
    }

    public static int originZOf(int lot) {
        // Lot 999 gives floorMod(1499, 1000) - 500 = -1, origin z -65536, the centre of that lot.
        return (Math.floorMod(lot + 500, 1000) - 500) * LOT;
    }

    public static SeamParams at(int x, int z) {
        int lot = lotOf(x, z);
        SeamParams p = BY_LOT.get(lot);
        // The fallback below is built fresh on each call and is never registered.
        if (p != null) return p;
        // Lots without registered params get the default layout and no ores.
        return new SeamParams(lot, originXOf(lot), originZOf(lot), DEFAULT.width, DEFAULT.height,
                DEFAULT.mainSpacing, DEFAULT.branchSpacing, DEFAULT.torchSpacing, true, false,
                DEFAULT.shaftA, DEFAULT.shaftC, (long) lot * 31 + 7, new long[0]);
    }

    public static void put(SeamParams p) {
        BY_LOT.put(p.lot, p);
    }

    public static void clear() {
        BY_LOT.clear();
    }

    /** Build a lot's params from a player's ledger. */
    public static SeamParams fromLedger(int lot, PlayerLedger L, long worldSeed) {
        // Rounds the mean recorded width and clamps it to 1..3; with no samples the width is 1.
        int width = L.tunnelWidth.size() > 0 ? Math.max(1, Math.min(3, (int) Math.round(L.tunnelWidth.mean()))) : 1;
        // Never under three: the Wick, 2.6 tall, has to stand in the corridors.
        int height = L.tunnelHeight.size() > 0 ? Math.max(3, Math.min(4, (int) Math.round(L.tunnelHeight.mean()))) : 3;
        // Branch and torch spacing take the first entry of the ledger's mode result, clamped to
        // 2..8 and 4..16, or 3 and 8 when empty.
        int branch = L.branchSpacing.size() > 0 ? Math.max(2, Math.min(8, L.branchSpacing.mode(0)[0])) : 3;
        int torch = L.torchSpacing.size() > 0 ? Math.max(4, Math.min(16, L.torchSpacing.mode(1)[0])) : 8;
        // Main spacing is eight branches clamped to 18..40: branch 2 gives 18, 3 gives 24, 5 or
        // more gives 40.
        int main = Math.max(18, Math.min(40, branch * 8));

        int bestDir = 0;
        // Picks the largest bearing count, ties going to the lower index; an odd winning index
        // makes corridors run along X.
        for (int i = 1; i < 4; i++) if (L.bearing[i] > L.bearing[bestDir]) bestDir = i;
        boolean alongX = (bestDir == 1 || bestDir == 3);
        long seed = worldSeed ^ (lot * -7046029254386353131L);
        int shaftA = 120 + (int) Math.floorMod(seed >> 11, 80);  // 120-199 blocks along the corridor
        // The riser's row is one or two main spacings across, so it always lies on a main
        // corridor.
        int shaftC = main * (1 + (int) Math.floorMod(seed >> 23, 2));

        // At most 64 ores are kept, each relative to the first one and wrapped into 0..159 per
        // axis; an ore 10 blocks west of the first gives floorMod(-10, 160) = 150.
        long[] ores = new long[Math.min(64, L.oresTaken.size())];
        if (!L.oresTaken.isEmpty()) {
            BlockPos first = BlockPos.m_122022_(L.oresTaken.get(0));
            for (int i = 0; i < ores.length; i++) {
                BlockPos p = BlockPos.m_122022_(L.oresTaken.get(i));
                int dx = Math.floorMod(p.m_123341_() - first.m_123341_(), 160);
                int dz = Math.floorMod(p.m_123343_() - first.m_123343_(), 160);
                // The mask stops a sign-extended dz from overwriting dx in the high bits.
                ores[i] = ((long) dx << 32) | (dz & 0xFFFFFFFFL);
            }
        }
        int ox = originXOf(lot), oz = originZOf(lot);
        return new SeamParams(lot, ox, oz, width, height, main, branch, torch, alongX,
                L.tunnelHeight.size() > 10 && L.bearing[0] + L.bearing[2] < 3, shaftA, shaftC, seed, ores);
    }

    /**
     * The origin is not written, since load recomputes it from the lot.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Lot", lot);
        t.m_128405_("W", width);
        t.m_128405_("H", height);
        t.m_128405_("Main", mainSpacing);
        t.m_128405_("Branch", branchSpacing);
        t.m_128405_("Torch", torchSpacing);
        t.m_128379_("AlongX", alongX);
        t.m_128379_("Stairs", stairs);
        t.m_128405_("ShaftA", shaftA);
        t.m_128405_("ShaftC", shaftC);
        t.m_128356_("Seed", seed);
        t.m_128388_("Ores", ores);
        return t;
    }

    public static SeamParams load(CompoundTag t) {
        int lot = t.m_128451_("Lot");
        return new SeamParams(lot, originXOf(lot), originZOf(lot), t.m_128451_("W"), t.m_128451_("H"),
                t.m_128451_("Main"), t.m_128451_("Branch"), t.m_128451_("Torch"),
                t.m_128471_("AlongX"), t.m_128471_("Stairs"),
                t.m_128451_("ShaftA"), t.m_128451_("ShaftC"), t.m_128454_("Seed"), t.m_128467_("Ores"));
    }

    public BlockPos entry() {
        // The lot origin at floor height is the start of the c = 0 main corridor and of the vent
        // route.
        return new BlockPos(originX, SeamGenerator.FLOOR, originZ);
    }
}
