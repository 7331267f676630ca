/*
 * Fills each column from the floor palette and a noise test, and scatters one prop per feature
 * site, picked by a hash of that site. Also builds a fixed landmark scene through Stagecraft
 * offsets.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

// Open marsh of mud and shallow water, dotted with lamp posts and other props.
public class LampMarshLayout extends OpenGround {

    public static final String KIND = "lamp_marsh";
    public static final boolean LEVEL = true;

    private final BlockState mud;
    private final BlockState light;
    private final BlockState post;

    public LampMarshLayout(SetSpec spec) {
        super(spec, 12, 0.85);
        mud = pal("floor", Blocks.f_220864_.m_49966_());
        light = pal("light", Blocks.f_50681_.m_49966_());
        post = Blocks.f_50483_.m_49966_();
    }

    @Override
    protected BlockState fill() {
        return Blocks.f_220864_.m_49966_();
    }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        col[64] = mud;
        // Noise is sampled at x/9 and z/9, so patches change over roughly nine blocks. Above 0.82
        // the column keeps the first block at y 65; otherwise it gets the second.
        col[65] = noise(x / 9.0, z / 9.0) > 0.82
                ? Blocks.f_220864_.m_49966_()
                : Blocks.f_49990_.m_49966_();
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        // k is hashed from the site, which splits props by odds: below 0.55 a lamp post, 0.55 to
        // 0.75 a cluster, 0.75 to 0.88 a column, and the rest a chair. For example, k = 0.8 gives
        // the column.
        double k = unit(sx, sz, 3);
        if (k < 0.55) {
            // About 80% of posts get the light palette block; the rest get a fixed block.
            Bits.lampPost(d, x, 65, z, 4, post,
                    unit(sx, sz, 4) < 0.8 ? light : Blocks.f_50016_.m_49966_());
        } else if (k < 0.75) {
            for (int i = -1; i <= 1; i++)
                for (int j = -1; j <= 1; j++)
                    if (unit(x + i, z + j, 5) < 0.6) {
                        d.set(x + i, 65, z + j, Blocks.f_50130_.m_49966_());
                        d.set(x + i, 66, z + j, Blocks.f_50130_.m_49966_());
                    }
        } else if (k < 0.88) {
            for (int y = 65; y <= 70; y++)
                d.set(x, y, z, Blocks.f_220832_.m_49966_());
            d.set(x + 1, 69, z, Blocks.f_220833_.m_49966_());
            d.set(x - 1, 70, z, Blocks.f_220833_.m_49966_());
        } else {
            d.set(x, 65, z, Bits.chair(Blocks.f_50373_, turn(sx, sz))
                    .m_61124_(StairBlock.f_56844_, true));
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // Each layer overwrites the one before: an outer 11 by 14 sheet, an inner sheet, then a
        // three-wide strip along the middle ending at the door.
        s.fill(-5, -1, -10, 5, -1, 3, Blocks.f_220864_.m_49966_());
        s.fill(-4, -1, -9, 4, -1, 2, Blocks.f_49990_.m_49966_());
        s.fill(-1, -1, -9, 1, -1, 3, Blocks.f_50741_.m_49966_());
        s.fill(2, 0, -8, 2, 3, -8, Blocks.f_50483_.m_49966_());
        s.put(2, 4, -8, Blocks.f_50681_.m_49966_());
        s.door(0, 0, -9);
        return true;
    }
}
