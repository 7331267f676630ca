/*
 * Raises square platforms on a grid of nodes n blocks apart over a void, joined by narrow walkways
 * wherever the maze graph links two neighbours. surface() decides everything. It maps a column to
 * its nearest node, then gives the node's height inside the platform, a ramp height on a linked
 * walkway strip, or Integer.MIN_VALUE over the void. shape, decorate, railed, joined and anchor
 * all call it, so terrain, rails and spawn points agree. shape lays a single floor block per
 * column with bedrock at y = 1, and decorate adds lanterns, edge rails and accent panels.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.MazeGraph;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Platforms on a grid of nodes over an open void, joined by narrow walkways
 * wherever the maze graph links two neighbouring nodes. With stairs on, nodes
 * sit at one of two heights and the walkways between them step up or down.
 */
public class WalkwayLayout extends Layout {
    private final int n, wd;
    private final double platforms;
    private final boolean stairs, flats;
    private final MazeGraph graph;
    private final BlockState floor, rail, light, hang, accent;

    public WalkwayLayout(SetSpec spec) {
        super(spec);
        n = spec.i("node", 10);
        wd = spec.i("width", 1);
        platforms = spec.d("platforms", 0.2);
        stairs = spec.b("stairs");
        flats = spec.b("flats");
        graph = new MazeGraph(seed, 0.3);
        floor = pal("floor", Blocks.f_50075_.m_49966_());
        rail = pal("rail", AIR);
        light = pal("light", Blocks.f_50681_.m_49966_());
        hang = pal("hang", Blocks.f_50184_.m_49966_());
        accent = pal("accent", Blocks.f_50109_.m_49966_());
    }

    private int nodeY(int cx, int cz) {
        // With stairs, nodes sit at 64 or 68, so a walkway between unequal nodes climbs 4 steps.
        return stairs ? 64 + 4 * range(cx, cz, 2L, 0, 1) : 64;
    }
    /**
     * A radius of 2 makes a 5x5 platform, and 1 makes a 3x3 one.
     */
    private int radius(int cx, int cz) { return unit(cx, cz, 3L) < platforms ? 2 : 1; }

    @Override public boolean open() { return true; }
    @Override public int fallLimit() { return 34; }

    /** Height of the walking surface at this column, or Integer.MIN_VALUE over the void. */
    private int surface(int x, int z) {
        // Rounds to the nearest node: with n = 10, x = 4 gives node 0, while x = 5 gives node 1
        // with dx = -5.
        int cx = Math.floorDiv(x + n / 2, n), cz = Math.floorDiv(z + n / 2, n);
        int ox = cx * n, oz = cz * n, dx = x - ox, dz = z - oz;
        int r = radius(cx, cz);
        if (Math.abs(dx) <= r && Math.abs(dz) <= r) return nodeY(cx, cz);
        // A strip wd wide centred on the node's row: wd = 1 gives 0..0, wd = 2 gives -1..0.
        int lo = -wd / 2, hi = lo + wd - 1;
        // East of centre the column lies on this node's east link, and west of it on the previous
        // node's. ax is the link's west end, so t counts blocks from that node's centre.
        if (dz >= lo && dz <= hi) { int ax = dx > 0 ? cx : cx - 1;
            if (graph.east(ax, cz)) return ramp(nodeY(ax, cz), nodeY(ax + 1, cz), x - ax * n); }
        if (dx >= lo && dx <= hi) { int az = dz > 0 ? cz : cz - 1;
            if (graph.south(cx, az)) return ramp(nodeY(cx, az), nodeY(cx, az + 1), z - az * n); }
        return Integer.MIN_VALUE;
    }

    /** Steps from height a to b, centred along a span of n blocks. */
    private int ramp(int a, int b, int t) {
        if (a == b) return a;
        // With n = 10 and heights 64 to 68, s0 = 3. t = 3 gives 64, t = 5 gives 66, and t ≥ 7
        // gives 68, so the steps sit mid-span.
        int rise = b - a, steps = Math.abs(rise), s0 = (n - steps) / 2;
        int k = Math.max(0, Math.min(steps, t - s0));
        return a + Integer.signum(rise) * k;
    }

    @Override protected void shape(int x, int z, BlockState[] col) {
        // Bedrock goes into every column, including those over the void.
        col[1] = BEDROCK;
        int y = surface(x, z);
        if (y == Integer.MIN_VALUE) return;
        col[y] = floor;
        int cx = Math.floorDiv(x + n / 2, n), cz = Math.floorDiv(z + n / 2, n);
        // a hanging column beneath each node centre
        if (x == cx * n && z == cz * n) fill(col, y - 6, y - 1, hang);
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                int y = surface(x, z);
                if (y == Integer.MIN_VALUE) continue;
                int cx = Math.floorDiv(x + n / 2, n), cz = Math.floorDiv(z + n / 2, n);
                boolean centre = x == cx * n && z == cz * n;
                if (centre && unit(cx, cz, 7L) < 0.45) {
                    // A chain from y+4 to y+23 holds a light at y+3, which is set hanging when the
                    // block has that property.
                    for (int k = 4; k < 24; k++) d.set(x, y + k, z, hang);
                    d.set(x, y + 3, z, light.m_61138_(LanternBlock.f_153459_)
                        ? light.m_61124_(LanternBlock.f_153459_, true) : light);
                }
                // rails along the open edges of the walk
                if (!rail.m_60795_()) {
                    // An edge is any walk column with a void neighbour. The 0.6 roll is keyed to
                    // the node, so all columns nearest one node are railed together.
                    boolean edge = surface(x + 1, z) == Integer.MIN_VALUE
                        || surface(x - 1, z) == Integer.MIN_VALUE
                        || surface(x, z + 1) == Integer.MIN_VALUE
                        || surface(x, z - 1) == Integer.MIN_VALUE;
                    if (edge && unit(cx, cz, 9L) < 0.6 && !centre) railed(d, x, y, z);
                }
                // a panel of accent beside the node, hung from two chains
                if (flats && centre && unit(cx, cz, 13L) < 0.35
                    && d.fits(x + 3, z - 2, x + 3, z + 2)) {
                    int fx = x + 3;
                    for (int i = -2; i <= 2; i++)
                        for (int k = 3; k <= 7; k++) d.set(fx, y + k, z + i, accent);
                    for (int k = 8; k < 24; k++) {
                        d.set(fx, y + k, z - 2, hang);
                        d.set(fx, y + k, z + 2, hang);
                    }
                }
            }
    }

    /**
     * Puts a rail one block above the walk on each void side, only where that spot is air.
     */
    private void railed(Deco d, int x, int y, int z) {
        for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            if (surface(x + o[0], z + o[1]) == Integer.MIN_VALUE)
                d.setIfAir(x + o[0], y + 1, z + o[1], joined(x, y, z, o));
    }

    /** Fence-like rails connect to the rail posts beside them along the same edge. */
    private BlockState joined(int x, int y, int z, int[] o) {
        if (!(rail.m_60734_() instanceof CrossCollisionBlock)) return rail;
        // A rail on a z-side runs along x. It joins its neighbour on either side only when that
        // column is at the same height and also has void on the same side.
        boolean alongX = o[1] != 0;
        int ax = alongX ? 1 : 0, az = alongX ? 0 : 1;
        boolean plus = surface(x + ax, z + az) == y && surface(x + ax + o[0], z + az + o[1]) == Integer.MIN_VALUE;
        boolean minus = surface(x - ax, z - az) == y && surface(x - ax + o[0], z - az + o[1]) == Integer.MIN_VALUE;
        return rail
            .m_61124_(alongX ? CrossCollisionBlock.f_52310_
                : CrossCollisionBlock.f_52311_, plus)
            .m_61124_(alongX ? CrossCollisionBlock.f_52312_
                : CrossCollisionBlock.f_52309_, minus);
    }

    @Override public BlockPos anchor(int x, int z) {
        int cx = Math.floorDiv(x + n / 2, n), cz = Math.floorDiv(z + n / 2, n);
        // Stands on the nearest node's centre, one block above its floor.
        return new BlockPos(cx * n, nodeY(cx, cz) + 1, cz * n);
    }
}
