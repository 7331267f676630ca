/*
 * Builds an open field: crop cover over ground, a two-row track every poles*4 blocks along z, a
 * row of poles just past each track, and rare tall columns with side blocks. The constructor reads
 * crop density, the prints flag and pole spacing from the spec. Then shape fills each terrain
 * column and decorate adds poles and columns chunk by chunk, using the same z period as the track.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FieldLayout extends Layout {
    private final double crop;
    private final boolean prints;
    private final int poles;
    private final BlockState floor, cover, pole, light;

    public FieldLayout(SetSpec spec) {
        super(spec);
        crop = spec.d("crop", 0.8);
        prints = spec.b("prints");
        poles = spec.i("poles", 24);
        floor = pal("floor", Blocks.f_50440_.m_49966_());
        cover = pal("crop", Blocks.f_50034_.m_49966_());
        pole = pal("pole", Blocks.f_50479_.m_49966_());
        light = pal("light", Blocks.f_50681_.m_49966_());
    }

    @Override
    public boolean open() { return true; }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        BlockState below = floor.m_60713_(Blocks.f_50440_) ? Blocks.f_50493_.m_49966_() : floor;
        ground(col, below, cover.m_60713_(Blocks.f_50092_) ? Blocks.f_50093_.m_49966_() : floor);

        // With the default spacing of 24 the period is 96, so rows z = 0 and 1 (mod 96) are track
        // and get no crop.
        boolean track = mod(z, poles * 4) <= 1;
        // Crop needs both the smooth noise and the per-block roll to fall under crop, so a higher
        // crop value widens patches and fills them more densely.
        if (!track && noise(x / 14.0, z / 14.0) < crop + 0.15 && unit(x, z, 1L) < crop)
            col[65] = cover;
        if (track) col[64] = Blocks.f_50546_.m_49966_();

        if (prints) {
            // A winding trail of gaps through the crop, one per 80-block band.
            int band = floorDiv(z + 40, 80);
            // The trail centre swings up to 14 blocks either side of the band middle; band 0
            // covers z from -40 to 39.
            int c = band * 80 + (int) Math.round(14 * Math.sin(x / 23.0 + band * 1.7));
            // Gaps fall on every third x, alternating one block either side of the centre: x=0
            // clears z=c-1, x=3 clears z=c+1.
            if (mod(x, 3) == 0 && z == c + (mod(floorDiv(x, 3), 2) == 0 ? -1 : 1))
                col[65] = null;
        }
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // Poles stand on the row just after the two track rows, and fits must hold for the
                // crossarm reaching x-1 and x+1.
                if (mod(z, poles * 4) == 2 && mod(x, poles) == 0 && d.fits(x - 1, z, x + 1, z)) {
                    for (int y = 65; y <= 71; y++) d.set(x, y, z, pole);
                    boolean cross = pole.m_60734_() instanceof CrossCollisionBlock;
                    d.set(x, 71, z, cross ? pole.m_61124_(CrossCollisionBlock.f_52310_, true).m_61124_(CrossCollisionBlock.f_52312_, true) : pole);
                    d.set(x - 1, 71, z, cross ? pole.m_61124_(CrossCollisionBlock.f_52310_, true) : pole);
                    d.set(x + 1, 71, z, cross ? pole.m_61124_(CrossCollisionBlock.f_52312_, true) : pole);
                    if (unit(x, z, 3L) < 0.3)
                        d.set(x, 72, z, light.m_61138_(LanternBlock.f_153459_)
                                ? light.m_61124_(LanternBlock.f_153459_, false) : light);
                }
                if (unit(x, z, 5L) < 0.0016 && d.fits(x - 1, z - 1, x + 1, z + 1)) {
                    // Height runs from 4 to 7, and the three side blocks sit at heights h-1, h-2
                    // and h.
                    int h = 4 + (int) (unit(x, z, 6L) * 4);
                    for (int y = 65; y <= 64 + h; y++)
                        d.set(x, y, z, Blocks.f_50004_.m_49966_());
                    d.set(x + 1, 64 + h - 1, z, Blocks.f_50483_.m_49966_());
                    d.set(x - 1, 64 + h - 2, z, Blocks.f_50483_.m_49966_());
                    d.set(x, 64 + h, z + 1, Blocks.f_50483_.m_49966_());
                }
            }
    }

    @Override public BlockPos anchor(int x, int z) { return new BlockPos(x, 65, z); }
}
