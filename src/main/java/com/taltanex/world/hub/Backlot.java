package com.taltanex.world.hub;

import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** The perimeter garden: catalogue sets and margin landmarks dealt into cells around the hub,
 *  with a tree lattice on the lawn between them. */
public final class Backlot {

    /** Bedrock layer Y. */
    public static final int BEDROCK = 60;
    /** Ground layer Y. */
    public static final int GROUND = 64;
    /** First placeable Y above the ground layer. */
    public static final int FLOOR = 65;
    /** Tree lattice period in blocks. */
    public static final int PITCH = 13;
    /** Cell size in tree indices. */
    public static final int CELL = 6;
    /** How many tree indices a site may drift from its cell's centre. */
    public static final int DRIFT = 1;
    /** Sites within this many blocks of the origin hold no set. */
    public static final int CLEAR = 50;

    @Nullable private static volatile MinecraftServer server;

    /** The set-dealing order cached for one seed. */
    private record Order(long seed, String[] ids) {}
    private static volatile Order order;

    @Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Binding {
        @SubscribeEvent
        public static void starting(ServerAboutToStartEvent e) {
            server = e.getServer();
            // The landmark cache is cleared on each start and stop so nothing from a previous
            // world is reused.
            Landmarks.forget();
        }
        @SubscribeEvent
        public static void stopped(ServerStoppedEvent e) { server = null; Landmarks.forget(); }
    }

    private Backlot() {}

    /** The overworld spawn, or the zero position when no server is running. */
    public static BlockPos origin() {
        MinecraftServer srv = server;
        // Without a running server or overworld, sites are laid out around the zero position.
        return srv == null || srv.m_129783_() == null ? BlockPos.f_121853_ : srv.m_129783_().m_220360_();
    }

    /** What stands at a lattice site. */
    public enum Tree {
        NONE,
        OAK,
        EMPTY,
        STUMP,
        TALL,
        FLAT,
        SHIFTED,
        PALE
    }

    /** The tree index whose lattice site is nearest X: round(X/13). */
    public static int treeIndex(int x) { return Math.floorDiv(x + PITCH / 2, PITCH); }

    /** One garden cell, deterministic from the seed. set==null is a clearing. */
    public record Site(int ci, int cj, int x, int z, String set, Direction facing, boolean real) {
        /** A stable identity for the cell. */
        public long key() { return ((long) ci << 32) ^ (cj & 0xFFFFFFFFL); }
        /** The site's centre at floor height. */
        public BlockPos centre() { return new BlockPos(x, FLOOR, z); }
    }

    /** The site of cell (ci, cj): a tree position near the cell centre, a facing, and a set
     *  unless it lies within {@link #CLEAR} blocks of the origin. */
    public static Site site(long seed, int ci, int cj) {
        // Cell ci's centre is tree index 6ci; a drift of -1..1 keeps the site at least four
        // indices from any neighbour's site.
        int ti = ci * CELL + Hash.range(seed, ci, cj, 11L, -DRIFT, DRIFT);
        int tj = cj * CELL + Hash.range(seed, ci, cj, 12L, -DRIFT, DRIFT);
        Direction f = Direction.m_122407_(Hash.range(seed, ci, cj, 13L, 0, 3));
        boolean real = true;
        BlockPos o = origin();
        long dx = ti * (long) PITCH - o.m_123341_();
        long dz = tj * (long) PITCH - o.m_123343_();
        // Squared distances in long arithmetic avoid int overflow far from the origin; equal to
        // CLEAR still gets a set.
        String set = dx * dx + dz * dz < (long) CLEAR * CLEAR ? null : setFor(seed, ci, cj);
        return new Site(ci, cj, ti * PITCH, tj * PITCH, set, f, real);
    }

    /** The seeded set for a cell, independent of distance; null when there are no sets. */
    @Nullable public static String setFor(long seed, int ci, int cj) {
        String[] p = order(seed);
        // Consecutive cells step the deal order by 1 in ci and 7 in cj; floorMod keeps negative
        // cells in range.
        return p.length == 0 ? null : p[Math.floorMod(ci + 7 * cj, p.length)];
    }

    /** Catalogue + margin landmarks in this seed's deal order. */
    private static String[] order(long seed) {
        Order o = order;
        // The cache holds a single seed; a different seed rebuilds and replaces it, and a racing
        // thread at worst rebuilds the same order.
        if (o != null && o.seed == seed) return o.ids;
        List<String> ids = new ArrayList<>(Sets.ids());
        // Margin landmarks deal into the same rotation as the sets.
        ids.addAll(List.of(MarginLandmarks.IDS));
        // Seeded shuffle: the deal order is a pure function of the seed.
        Collections.shuffle(ids, new Random(seed ^ 0xBAC4L));
        o = new Order(seed, ids.toArray(new String[0]));
        order = o;
        return o.ids;
    }

    /** Tree index → cell index. Cell ci spans t∈[6ci-3, 6ci+2]. */
    public static int cellOf(int t) { return Math.floorDiv(t + CELL / 2, CELL); }

    /** True when the tree position lies within one index of a site that holds a set. */
    public static boolean clearing(long seed, int ti, int tj) {
        int ci = cellOf(ti), cj = cellOf(tj);
        // Drift is at most one index, so a site affecting this tree can only lie in this cell or
        // an adjacent one.
        for (int i = ci - 1; i <= ci + 1; i++) for (int j = cj - 1; j <= cj + 1; j++) {
            Site s = site(seed, i, j);
            // Site coordinates are exact multiples of PITCH, so this division recovers the site's
            // tree index.
            if (s.set != null && Math.abs(s.x / PITCH - ti) <= 1 && Math.abs(s.z / PITCH - tj) <= 1) return true;
        }
        return false;
    }

    /** The nearest site holding a set among the neighbouring cells, or null. */
    public static Site nearest(long seed, int x, int z) {
        int ci = cellOf(treeIndex(x)), cj = cellOf(treeIndex(z));
        Site best = null;
        long bd = Long.MAX_VALUE;
        for (int i = ci - 1; i <= ci + 1; i++) for (int j = cj - 1; j <= cj + 1; j++) {
            Site s = site(seed, i, j);
            if (s.set == null) continue;
            long d = (long) (s.x - x) * (s.x - x) + (long) (s.z - z) * (s.z - z);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** The tree at lattice position (ti, tj); none near sets or built landmarks. */
    public static Tree tree(long seed, int ti, int tj) {
        // Clearings and crowded spots override the random draw, so a set or landmark never gets a
        // trunk.
        if (clearing(seed, ti, tj) || crowded(seed, ti, tj)) return Tree.NONE;
        double u = Hash.unit(seed, ti, tj, 21L);
        // Thresholds are cumulative, e.g. STUMP takes 0.022 to 0.036, about 1.4%; OAK takes the
        // remaining 93.7%.
        if (u < 0.022) return Tree.EMPTY;
        if (u < 0.036) return Tree.STUMP;
        if (u < 0.044) return Tree.TALL;
        if (u < 0.052) return Tree.FLAT;
        if (u < 0.058) return Tree.SHIFTED;
        if (u < 0.063) return Tree.PALE;
        return Tree.OAK;
    }

    /** Trunk X of a tree: on the lattice, except SHIFTED sits one block off. */
    public static int trunkX(Tree t, int ti) { return ti * PITCH + (t == Tree.SHIFTED ? 1 : 0); }

    /** True when a built landmark's footprint (plus margin) overlaps the tree's space. */
    private static boolean crowded(long seed, int ti, int tj) {
        int ci = cellOf(ti), cj = cellOf(tj), x = ti * PITCH, z = tj * PITCH;
        for (int i = ci - 1; i <= ci + 1; i++) for (int j = cj - 1; j <= cj + 1; j++) {
            Site s = site(seed, i, j);
            // Only sites within four lattice steps can reach the tree.
            if (Math.abs(s.x - x) > PITCH * 4 || Math.abs(s.z - z) > PITCH * 4) continue;
            Plan.Built b = Landmarks.get(seed, s);
            // The tree's space is taken as x-3..x+4 by z-3..z+3, one block wider east to hold a
            // SHIFTED trunk.
            if (b != null && b.maxX() + 2 >= x - 3 && b.minX() - 2 <= x + 4
                    && b.maxZ() + 2 >= z - 3 && b.minZ() - 2 <= z + 3) return true;
        }
        return false;
    }

    /** An arrival column near (x, z): the nearest lattice gap, in growing rings, that is far
     *  from any set site and on clear lawn; falls back to the gap containing the point. */
    public static BlockPos arrival(long seed, int x, int z) {
        // floorDiv, not treeIndex, because the gaps sit halfway between lattice sites, e.g. x=20
        // gives gap 13..25 with centre 19.
        int ti = Math.floorDiv(x, PITCH), tj = Math.floorDiv(z, PITCH);
        for (int r = 0; r < 12; r++) {
            for (int i = ti - r; i <= ti + r; i++) for (int j = tj - r; j <= tj + r; j++) {
                if (Math.max(Math.abs(i - ti), Math.abs(j - tj)) != r) continue;
                int ax = i * PITCH + PITCH / 2, az = j * PITCH + PITCH / 2;
                Site s = nearest(seed, ax, az);
                // Gaps within 30 blocks, by the larger axis, of a set site are skipped.
                if (s != null && Math.max(Math.abs(s.x - ax), Math.abs(s.z - az)) <= 30) continue;
                if (!clearLawn(seed, ax, az)) continue;
                return new BlockPos(ax, FLOOR, az);
            }
        }
        // After 12 rings with no clear gap, the gap containing the point is used whatever stands
        // there.
        return new BlockPos(ti * PITCH + PITCH / 2, FLOOR, tj * PITCH + PITCH / 2);
    }

    /** Does a trunk stand within r blocks of the column? */
    public static boolean nearTree(long seed, int x, int z, int r) {
        int ti = treeIndex(x), tj = treeIndex(z);
        Tree t = tree(seed, ti, tj);
        // EMPTY counts as having no trunk, the same as NONE.
        if (t == Tree.NONE || t == Tree.EMPTY) return false;
        int tx = trunkX(t, ti), tz = tj * PITCH;
        return Math.abs(x - tx) <= r && Math.abs(z - tz) <= r;
    }

    /** Open lawn: away from trunks and outside the nearest landmark's footprint plus margin. */
    public static boolean clearLawn(long seed, int x, int z) {
        if (nearTree(seed, x, z, 3)) return false;
        Site s = nearest(seed, x, z);
        Plan.Built b = s == null ? null : Landmarks.get(seed, s);
        return b == null
            || x < b.minX() - 3 || x > b.maxX() + 3
            || z < b.minZ() - 3 || z > b.maxZ() + 3;
    }
}
