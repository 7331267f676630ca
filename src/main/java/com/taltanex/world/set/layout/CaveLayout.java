package com.taltanex.world.set.layout;

import com.taltanex.core.ModBlocks;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Cave set: a solid rock shell with chambers carved out of a noise field, joined by a grid of winding tunnels.
 *
 * The "open" value lowers the chamber threshold, so a higher value opens up more of the field. Chambers may
 * get a low mound on their floor away from the tunnel lines; tunnels keep a flat floor.
 */
public class CaveLayout extends Layout {

    private final double scale, open; private final boolean candles, puddles, figures;
    private final BlockState floor, wall, accent, light;

    public CaveLayout(SetSpec spec) {
        super(spec);
        this.scale = spec.d("scale", 18.0); this.open = spec.d("open", 0.52);
        this.candles = spec.b("candles"); this.puddles = spec.b("puddles"); this.figures = spec.b("figures");
        this.floor = pal("floor", Blocks.f_50069_.m_49966_());
        this.wall  = pal("wall", Blocks.f_50069_.m_49966_());
        this.accent= pal("accent", wall);
        this.light = pal("light", Blocks.f_50701_.m_49966_());
    }

    private static final int T = 32, WOB = 5, LOW = 58;

    /** Distance to the nearest tunnel line. Lines sit on a T-spaced grid and each one wobbles by up to WOB
     * blocks along its length.
     * @return 0 = on a line, 1 or less counts as tunnel, larger = rock or chamber. */
    private int tunnelDist(int x, int z) {
        // Rounding picks the nearest grid index, so x = 47 gives cx = 1 and x = 49 gives cx = 2;
        // each line owns the band of half a spacing on either side of it.
        int cx = Math.round(x / (float) T), cz = Math.round(z / (float) T);
        // Noise centred on 0.5 and scaled by 2*WOB shifts the vertical line by -5 to +5 blocks,
        // and because it samples along z the line bends as z changes.
        int vxOffZ = cx * T + (int) Math.round((Hash.noise(seed + cx * 31L, z / 41.0, cx * 7.3) - 0.5) * 2.0 * WOB);
        int hzOffX = cz * T + (int) Math.round((Hash.noise(seed + cz * 37L + 5L, x / 41.0, cz * 5.9) - 0.5) * 2.0 * WOB);
        // Only the nearer of the two lines counts, so a column counts as tunnel when it is within
        // one block of either line.
        return Math.min(Math.abs(x - vxOffZ), Math.abs(z - hzOffX));
    }

    private double chamber(int x, int z) {
        // Weights of 0.7 and 0.3 keep the sum in the range of a single noise sample, and the
        // second term at 0.45 of the scale adds smaller bumps to the chamber edges.
        return Hash.noise(seed + 11L, x / scale, z / scale) * 0.7
             + Hash.noise(seed + 12L, x / (scale * 0.45), z / (scale * 0.45)) * 0.3;
    }

    /** A higher open value lowers the threshold, so more of the chamber field is carved. */
    private double threshold() { return 1.06 - open * 1.0; }

    private int[] shape(int x, int z) {
        int d = tunnelDist(x, z);
        boolean tunnel = d <= 1;
        double c = chamber(x, z);
        double t = threshold();
        boolean chamber = c > t;
        // Floor equal to roof is the marker for solid rock; shape(), level() and decorate() all
        // test for it by comparing the two values.
        if (!tunnel && !chamber) return new int[] { 64, 64 }; // rock

        int floor = 64, roof;
        if (chamber) {
            double depth = c - t;
            // Depth past the threshold grows the roof until it saturates at 0.18, where k reaches
            // 1.
            double k = Math.min(1.0, depth / 0.18);
            int mound = (int) Math.round(Math.max(0, Hash.noise(seed + 13L, x / 13.0, z / 13.0) - 0.42) * 6.0);
            // Mound height is capped at 3 and at d - 2, so columns within two blocks of a line
            // stay at 64 and tunnel floors meet chamber floors without a step.
            mound = Math.min(Math.min(mound, 3), Math.max(0, d - 2)); // no mound right next to a tunnel line
            floor = 64 + mound;
            // Example: with k = 0.5 and a mound of 2, the floor is 66 and the roof is max(68, 66 +
            // 4 + 5) = 75.
            roof = Math.max(68, floor + 4 + (int) Math.round(k * 9.0));
        } else {
            roof = 68; // tunnels get a plain passage above the base floor
        }
        return new int[] { floor, roof };
    }

    @Override protected void shape(int x, int z, BlockState[] col) {
        int[] s = shape(x, z);
        col[LOW - 1] = BEDROCK;                      // bedrock under the column
        // bounded ceiling: solid rock a couple of blocks above the roof, or up to 90 where nothing is carved.
        int top  = (s[1] == s[0]) ? 90 : (s[1] + 2 + (int) (Hash.unit(seed, x, z, 3L) * 2));
        for (int y = LOW; y <= top; y++) {
            // Only the blocks strictly between floor and roof are left as air; the floor block and
            // the roof block themselves stay wall.
            col[y] = (y > s[0] && y < s[1]) ? null : wall;   // wall everywhere...
        }
        if (s[1] > s[0]) {
            col[s[0]] = floor;                                      // ...except the floor under the open air
            // occasional pool -- only off the tunnels and where no neighbour's floor sits lower
            if (puddles && Hash.noise(seed + 5L, x / 6.0, z / 6.0) > 0.7 && tunnelDist(x, z) > 1
                    && level(x + 1, z, s[0]) && level(x - 1, z, s[0]) && level(x, z + 1, s[0]) && level(x, z - 1, s[0])
)                col[s[0]] = WATER;
        }
        // Writing at top + 1 assumes col can take an index of at least 91; the highest roof is 80,
        // so that is the largest index used.
        col[top + 1] = BEDROCK;                      // tops out the same way
    }

    /** Is this neighbour column solid rock, or floored at least as high as y? */
    private boolean level(int x, int z, int y) {
        int[] s = shape(x, z);
        // A neighbour floored lower would let the water spill sideways, so the pool is placed only
        // when all four sides pass this test.
        return s[1] <= s[0] || s[0] >= y;
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            int[] s = shape(x, z); if (s[1] <= s[0]) continue;
            boolean tunnel = tunnelDist(x, z) <= 1;

            double u = unit(x, z, 1L);
            // light rate is scaled up for dim light blocks; solid ones become roof lamps, multiface ones cling
            // to the roof, anything else stands on the floor.
            if (u < (tunnel ? 0.025 : 0.018) * Math.max(1, 12.0 / Math.max(1, light.m_60791_()))) {
                if (solid(light)) d.lamp(x, s[1], z, light);
                else if (light.m_60734_() instanceof MultifaceBlock)
                    d.set(x, s[1] - 1, z, light.m_61124_(BlockStateProperties.f_61366_, true)
                            .m_61124_(BlockStateProperties.f_61367_, false));
                else d.set(x, s[0] + 1, z, light);
                // A lit column gets no other prop, so lights and props never stack in the same
                // column.
                continue;
            }
            if (tunnel) continue;                       // tunnels stay clear of props
            double v = unit(x, z, 2L);
            // a figure on a chamber floor that isn't liquid.
            if (figures && unit(x, z, 6L) < 0.004 && !d.get(x, s[0], z).m_278721_()) {
                d.set(x, s[0] + 1, z, ((Block) ModBlocks.MANNEQUIN.get())
                        .m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, horizontal(Hash.mix(seed, x, z, 7L))));
                continue;
            }
            // Non-solid accents such as candles are placed only on the floor; the columns, stubs
            // and stalactites below are used only for solid accents.
            if (!solid(accent)) { if (v < (candles ? 0.06 : 0.025) && !d.get(x, s[0], z).m_278721_()) d.set(x, s[0] + 1, z, accent); continue; }
            if (v < 0.006) {
                // a full column from the floor up to the roof.
                for (int y = s[0] + 1; y < s[1]; y++) d.set(x, y, z, accent);
            } else if (v < 0.020) {
                // h is 1 or 2 because the unit value is below 1.
                int h = 1 + (int) (unit(x, z, 4L) * 2.0);
                for (int i = 1; i <= h; i++) d.set(x, s[0] + i, z, accent);
            } else if (v < 0.035 && (s[1] - s[0]) > 5) {
                // stalactite hung from the roof, only where there is headroom below.
                d.set(x, s[1] - 1, z, accent);
            }
        }
    }

    /** Spawn on a base-level floor at a tunnel junction as near the grid point as possible, searching outward
     * in rings; falls back to the grid point itself. */
    @Override public BlockPos anchor(int x, int z) {
        // Searching starts at the nearest grid intersection, where a vertical and a horizontal
        // line are expected to cross.
        int ax = Math.round(x / (float) T) * T, az = Math.round(z / (float) T) * T;
        // Rings reach out to Chebyshev radius 7, which covers the largest wobble of 5 blocks plus
        // the tunnel width.
        for (int r = 0; r <= 7; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
            int px = ax + dx, pz = az + dz;
            int[] s = shape(px, pz);
            // LOW + 6 is 64, the base floor. A mound or a low roof rules the column out, and the
            // spawn sits one block above, at 65.
            if (s[0] != LOW + 6 || s[1] <= s[0] + 3) continue;     // not at the floor base level, or no headroom
            if (tunnelDist(px, pz) != 0) continue;                  // only on a carved line, and near BOTH the vertical
            if (!(onBoth(px, pz))) continue;                        // and horizontal lines (at a junction), so the spawn
            return new BlockPos(px, LOW + 7, pz);                   // connects in two directions.
        }
        return new BlockPos(ax, LOW + 7, az);                       // nothing suitable nearby -- grid point, best effort
    }

    /** Is (x,z) near BOTH the vertical and horizontal line -- i.e. at a tunnel junction? */
    private boolean onBoth(int x, int z) {
        int cx = Math.round(x / (float) T), cz = Math.round(z / (float) T);
        int vxOffZ = cx * T + (int) Math.round((Hash.noise(seed + cx * 31L, z / 41.0, cx * 7.3) - 0.5) * 2.0 * WOB);
        int hzOffX = cz * T + (int) Math.round((Hash.noise(seed + cz * 37L + 5L, x / 41.0, cz * 5.9) - 0.5) * 2.0 * WOB);
        // This repeats the line sums in tunnelDist() but needs both distances within 1, where
        // tunnelDist() needs only the nearer one.
        return Math.abs(x - vxOffZ) <= 1 && Math.abs(z - hzOffX) <= 1;
    }
}
