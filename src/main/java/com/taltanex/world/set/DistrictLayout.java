package com.taltanex.world.set;

import com.taltanex.world.hub.Stagecraft;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Several layouts in one world: the plane is cut into {@link #SIZE}-block
 * cells separated by lanes {@link #LANE} blocks wide, and each cell is
 * built by one of the parts. Lanes beside a closed part get a roof.
 */
public final class DistrictLayout extends Layout {
    static final int SIZE = 144;
    static final int LANE = 2;
    static final int ROOF = 5;
    static final int CAP = 44;

    private final Layout[] parts;
    private final BlockState lane;
    private final BlockState kerb;
    private final BlockState post;
    private final BlockState light;
    private final BlockState roof;

    DistrictLayout(SetSpec spec, Layout[] parts) {
        super(spec);
        this.parts = parts;
        this.lane = solidOr(pal("floor", Blocks.f_50470_.m_49966_()), Blocks.f_50470_.m_49966_());
        this.kerb = solidOr(pal("floor2", Blocks.f_50387_.m_49966_()), Blocks.f_50387_.m_49966_());
        this.post = Blocks.f_50483_.m_49966_();
        this.light = pal("light", Blocks.f_50681_.m_49966_());
        this.roof = solidOr(pal("ceiling", pal("wall", Blocks.f_50222_.m_49966_())),
                Blocks.f_50222_.m_49966_());
    }

    private static BlockState solidOr(BlockState s, BlockState def) {
        return solid(s) ? s : def;
    }

    /** Whether a cell is on the lane band rather than in a part. */
    public boolean lane(int x, int z) {
        // Floor modulo keeps the pattern the same on negative coordinates; with SIZE 144 and LANE
        // 2, cells 0, 1, 142 and 143 of each axis are lane.
        int mx = mod(x, SIZE), mz = mod(z, SIZE);
        return mx < LANE || mx >= SIZE - LANE || mz < LANE || mz >= SIZE - LANE;
    }

    /**
     * The part serving the cell containing (x, z), picked by hash per cell.
     */
    public int part(int x, int z) {
        // Cells group into 7×7 blocks of 144-block cells; lx and lz shift the hash so neighbouring
        // groups differ.
        int dx = floorDiv(x, SIZE), dz = floorDiv(z, SIZE);
        int lx = floorDiv(dx, 7), lz = floorDiv(dz, 7);
        if (mod(dx, 7) == 3 && mod(dz, 7) == 3) {
            // the centre cell of every 7×7 group belongs to the first part
            return 0;
        }
        // The result is always in 0..parts.length-1; with a single part it is always 0.
        return Hash.range(seed, dx + lx * 31, dz + lz * 17, 41L, 0, parts.length - 1);
    }

    /**
     * The roof block for a lane cell: looks five cells out along each axis
     * for a closed part and takes the first solid, unlit block without a
     * block entity that starts a run in its columns, else {@link #roof}.
     * Null when no closed part is near.
     */
    @Nullable
    private BlockState roofOf(int x, int z) {
        // The probe goes five blocks out, past the two-block lane, so it lands inside the part on
        // either side.
        for (int[] o : new int[][]{{-5, 0}, {5, 0}, {0, -5}, {0, 5}}) {
            int px = x + o[0], pz = z + o[1];
            if (lane(px, pz)) continue;
            Layout l = parts[part(px, pz)];
            if (l.open()) continue;
            BlockState[] c = new BlockState[256];
            // The scan runs along the lane's direction, across nine columns spread up to four
            // blocks from the probe.
            int ax = o[1] != 0 ? 1 : 0, az = o[0] != 0 ? 1 : 0;
            for (int k : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                Arrays.fill(c, null);
                l.column(px + ax * k, pz + az * k, c);
                // The first solid block that has air below it, in F+2..F+44, is taken as the
                // part's own roof material.
                for (int y = F + 2; y <= F + 44; y++) {
                    if (c[y - 1] == null && c[y] != null
                            && solid(c[y]) && !c[y].m_155947_()
                            && c[y].m_60791_() == 0) return c[y];
                }
            }
            // A closed part with no matching block uses the fallback roof instead of trying the
            // remaining directions.
            return roof;
        }
        return null;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        if (lane(x, z)) {
            // Lane columns at exactly the cell boundary (mod 0 on either axis) are topped with
            // kerb.
            ground(col, lane, (mod(x, SIZE) != 0 && mod(z, SIZE) != 0) ? lane : kerb);
            BlockState r = roofOf(x, z);
            // The roof fills from F+5 up to F+44, leaving four cells of headroom above the lane
            // floor.
            if (r != null) for (int y = F + ROOF; y <= F + CAP; y++) col[y] = r;
            return;
        }
        parts[part(x, z)].column(x, z, col);
    }

    @Override
    public void decorate(Deco d) {
        // each part decorates only its own cells, never the lanes
        Set<Integer> here = new HashSet<>();
        // Sampling every 5 blocks plus the far corner finds every part touching a 16-block chunk,
        // since a cell is 144 blocks wide.
        for (int x = d.x0; x < d.x0 + 16; x += 5)
            for (int z = d.z0; z < d.z0 + 16; z += 5) here.add(part(x, z));
        here.add(part(d.x0 + 15, d.z0 + 15));
        var before = d.mask;
        for (int i : here) {
            // Each part sees only its own non-lane cells, so parts never overwrite each other or
            // the lanes.
            d.mask = (x, z) -> !lane(x, z) && part(x, z) == i;
            parts[i].decorate(d);
        }
        // The caller's mask is restored so later decoration is not confined to the last part.
        d.mask = before;
        // lamp posts along the lane edges
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                int mx = mod(x, SIZE), mz = mod(z, SIZE);
                boolean edgeX = mx == SIZE - LANE;
                boolean edgeZ = mz == SIZE - LANE;
                // Posts stand on the inner lane edge, one every 16 blocks, at the middle of each
                // chunk.
                if ((edgeX && mod(z, 16) == 8) || (edgeZ && mod(x, 16) == 8)) {
                    if (d.air(x, F + 1, z)) {
                        for (int y = F + 1; y <= F + 3; y++) d.set(x, y, z, post);
                        // Lanterns are set standing, because they sit on top of the post rather
                        // than hanging.
                        d.set(x, F + 4, z, light.m_61138_(LanternBlock.f_153459_)
                                ? light.m_61124_(LanternBlock.f_153459_, false) : light);
                    }
                }
            }
        }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        return lane(x, z) ? new BlockPos(x, F + 1, z) : parts[part(x, z)].anchor(x, z);
    }

    @Override
    public Spot exitSpot(int x, int z) {
        return lane(x, z) ? super.exitSpot(x, z) : parts[part(x, z)].exitSpot(x, z);
    }

    @Override
    public boolean open() {
        for (Layout l : parts) if (!l.open()) return false;
        return true;
    }

    @Override
    public boolean ownDoors() {
        return parts[0].ownDoors();
    }

    @Override
    public int fallLimit() {
        int f = Integer.MAX_VALUE;
        for (Layout l : parts) f = Math.min(f, l.fallLimit());
        return f;
    }

    @Override
    public boolean landmark(Stagecraft s) {
        return parts[0].landmark(s);
    }
}
