/*
 * Answers passage queries on an unbounded grid of cells, each cell storing only its east and south
 * passages as bits so that every passage is held once. west and north read those bits from the
 * neighbouring cell, which may lie in another region. cell maps world cell coordinates to a region
 * and an offset, and region returns a cached grid or builds one. build depends only on the seed,
 * the loops rate and the region coordinates, so a dropped region is rebuilt identically.
 */
package com.taltanex.world.set;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A seeded, unbounded maze graph of cells. It lazily builds 10x10 cell regions, carves one randomized
 * spanning tree per region, opens passages into the neighboring regions, then adds loop edges at the
 * {@code loops} rate.
 */
public final class MazeGraph {
    private static final int R = 10;
    private static final int E = 1, S = 2;

    private final long seed;
    private final double loops;
    /**
     * If two threads miss on the same key, both build identical arrays and the later put simply
     * replaces the earlier one.
     */
    private final Map<Long, byte[]> regions = new ConcurrentHashMap<>();

    public MazeGraph(long seed, double loops) {
        this.seed = seed; this.loops = loops;
    }

    public boolean east(int cx, int cz) { return (cell(cx, cz) & E) != 0; }
    public boolean south(int cx, int cz) { return (cell(cx, cz) & S) != 0; }
    public boolean west(int cx, int cz) { return east(cx - 1, cz); }
    public boolean north(int cx, int cz) { return south(cx, cz - 1); }
    public int exits(int cx, int cz) {
        return (east(cx, cz) ? 1 : 0) + (south(cx, cz) ? 1 : 0)
                + (west(cx, cz) ? 1 : 0) + (north(cx, cz) ? 1 : 0);
    }

    private int cell(int cx, int cz) {
        // floorDiv and floorMod keep negative cells correct: cx = -1 gives region -1, column 9
        // rather than region 0.
        int rx = Math.floorDiv(cx, R), rz = Math.floorDiv(cz, R);
        byte[] g = region(rx, rz);
        return g[Math.floorMod(cz, R) * R + Math.floorMod(cx, R)];
    }

    private byte[] region(int rx, int rz) {
        // The mask stops a negative rz from sign-extending over rx; rx = 0, rz = -1 gives key
        // 0x00000000ffffffff.
        long key = ((long) rx << 32) ^ (rz & 0xffffffffL);
        byte[] g = regions.get(key);
        if (g != null) return g;
        // The whole cache is dropped once it exceeds 4096 regions; later queries rebuild the same
        // grids.
        if (regions.size() > 4096) regions.clear();
        g = build(rx, rz);
        regions.put(key, g);
        return g;
    }

    private byte[] build(int rx, int rz) {
        byte[] g = new byte[R * R];
        boolean[] seen = new boolean[R * R];
        long rng = Hash.mix(seed, rx, rz, 17L);
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        int start = (int) Math.floorMod(rng, R * R);
        stack.push(start);
        seen[start] = true;
        int[] dx = {1, -1, 0, 0};
        int[] dz = {0, 0, 1, -1};
        int[] order = new int[4];
        // Depth-first backtracking: from the top cell pick a random unvisited in-bounds neighbour,
        // carve to it and push it, popping when none is left, so all 100 cells join one tree of 99
        // passages.
        while (!stack.isEmpty()) {
            int c = stack.peek(), x = c % R, z = c / R, n = 0;
            for (int d = 0; d < 4; d++) {
                int nx = x + dx[d], nz = z + dz[d];
                if (nx >= 0 && nz >= 0 && nx < R && nz < R && !seen[nz * R + nx]) order[n++] = d;
            }
            if (n == 0) { stack.pop(); continue; }
            rng = Hash.step(rng);
            int d = order[(int) Math.floorMod(rng >>> 16, n)];
            int nx = x + dx[d], nz = z + dz[d];
            // Moves west or north (d = 1, 3) set the bit on the neighbour, since a passage is
            // stored on its west or north cell.
            switch (d) {
                case 0 -> g[c] |= E;
                case 1 -> g[nz * R + nx] |= E;
                case 2 -> g[c] |= S;
                default -> g[nz * R + nx] |= S;
            }
            seen[nz * R + nx] = true; stack.push(nz * R + nx);
        }
        // One or two openings on the east edge and on the south edge into the neighboring regions.
        long j = Hash.mix(seed, rx, rz, 29L);
        // These bits on column 9 lead into column 0 of the region to the east; bit 20 of j decides
        // a second opening, and if both picks land on the same row there is just one.
        g[Math.floorMod(j, R) * R + (R - 1)] |= E;       // east edge
        if (((j >>> 20) & 1L) == 0L) g[Math.floorMod(j >>> 8, R) * R + (R - 1)] |= E;
        long k = Hash.mix(seed, rx, rz, 31L);
        g[(R - 1) * R + Math.floorMod(k, R)] |= S;       // south edge
        if (((k >>> 20) & 1L) == 0L) g[(R - 1) * R + Math.floorMod(k >>> 8, R)] |= S;

        if (loops > 0.0) {
            for (int c = 0; c < R * R; c++) {
                int x = c % R, z = c / R;
                // x < R - 1 and z < R - 1 keep loop edges inside the region, so passages between
                // regions come only from the edge openings; a loops rate of 0 or below skips this
                // pass.
                if (x < R - 1 && Hash.unit(seed, rx * R + x, rz * R + z, 41L) < loops) g[c] |= E;
                if (z < R - 1 && Hash.unit(seed, rx * R + x, rz * R + z, 43L) < loops) g[c] |= S;
            }
        }
        return g;
    }
}
