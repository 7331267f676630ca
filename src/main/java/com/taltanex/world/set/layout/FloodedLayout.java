/*
 * Shapes each column as a drowned floor under water of configurable depth with an optional
 * ceiling, then adds lamps and picks a spawn. pillarAt and island depend only on coordinates and
 * seeded rolls, so shape, decorate and anchor agree on where pillars and islands stand without
 * sharing any state.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A flooded hall — water over the floor, pillars, small islands and lamps. */
public class FloodedLayout extends Layout {
    private final int depth, h, pillars;
    private final boolean lamps;
    private final BlockState floor, wall, ceiling, pillar, light;

    public FloodedLayout(SetSpec spec) {
        super(spec);
        // Clamped to at least 1 so level 64 is always water.
        this.depth = Math.max(1, spec.i("depth", 1));
        this.h = spec.i("height", 6);
        this.pillars = spec.i("pillars", 7);
        this.lamps = spec.b("lamps");
        this.floor = pal("floor", Blocks.f_50470_.m_49966_());
        this.wall = pal("wall", Blocks.f_50497_.m_49966_());
        this.ceiling = pal("ceiling", wall);
        this.pillar = pal("pillar", wall);
        this.light = pal("light", Blocks.f_50681_.m_49966_());
    }

    @Override public boolean open() { return h <= 0; }

    /** Pillars standing in the water. */
    private boolean pillarAt(int x, int z) {
        // A pillar is the first 2 by 2 columns of each pillars-wide cell, and the roll is keyed on
        // the cell so all four columns agree; with pillars 7, x = 14 gives px 0.
        int px = mod(x, pillars), pz = mod(z, pillars);
        return px < 2 && pz < 2 && unit(floorDiv(x, pillars), floorDiv(z, pillars), 1) < 0.8;
    }

    private boolean island(int x, int z) {
        // A 5 by 5 patch centred at 18 of a 37-block period on x and at 20 of a 41-block period on
        // z, kept where the cell's roll is below 0.4.
        return Math.abs(mod(x, 37) - 18) <= 2 && Math.abs(mod(z, 41) - 20) <= 2
                && unit(floorDiv(x, 37), floorDiv(z, 41), 2) < 0.4;
    }

    @Override protected void shape(int x, int z, BlockState[] col) {
        ground(col, wall, floor);
        // With depth 3 water fills 62 to 64 and the floor sits at 61; an island later replaces
        // only 64, leaving water beneath it.
        for (int y = 64 - depth + 1; y <= 64; y++) col[y] = WATER;    // the flood above the floor
        col[64 - depth] = floor;                                      // the drowned floor
        if (island(x, z)) col[64] = floor;                            // an island at the water surface
        if (h > 0) col[64 + h + 1] = ceiling;
        // Pillars reach 64 + h, just under the ceiling at 64 + h + 1 (70 and 71 for h = 6), or 73
        // when open.
        if (pillarAt(x, z)) fill(col, 64 - depth, h > 0 ? 64 + h : 73, pillar);
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            // a lamp post at each island's centre
            if (island(x, z) && mod(x, 37) == 18 && mod(z, 41) == 20) {
                d.set(x, 65, z, Blocks.f_50483_.m_49966_());
                d.set(x, 66, z, Blocks.f_50483_.m_49966_());
                d.set(x, 67, z, light.m_61138_(LanternBlock.f_153459_)
                        ? light.m_61124_(LanternBlock.f_153459_, false) : light);
            }
            // standing lamps rising out of the water
            if (lamps && mod(x, 15) == 7 && mod(z, 15) == 7 && unit(x, z, 3) < 0.6) {
                for (int y = 65; y <= 67; y++) d.set(x, y, z, Blocks.f_50483_.m_49966_());
                d.set(x, 64, z, Blocks.f_50483_.m_49966_()
                        .m_61124_(FenceBlock.f_52313_, true));
                d.set(x, 68, z, light.m_61138_(LanternBlock.f_153459_)
                        ? light.m_61124_(LanternBlock.f_153459_, false) : light);
            }
            // lamps under the ceiling
            if (h > 0 && mod(x, 6) == 3 && mod(z, 6) == 3 && unit(x, z, 5) > 0.15) {
                ceilingLamp(d, x, 64 + h + 1, z, light);
            }
        }
    }

    /** Spawn position, stepped east until it is clear of pillars. */
    @Override public BlockPos anchor(int x, int z) {
        int ax = x, az = z;
        // Pillars are two columns wide, so at most two steps east reach a clear column.
        while (pillarAt(ax, az)) { ax++; }
        return new BlockPos(ax, 65, az);
    }
}
