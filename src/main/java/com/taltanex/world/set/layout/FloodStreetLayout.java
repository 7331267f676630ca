/*
 * Builds a street on an open-ground base: surface sets the two top layers of each column, feature
 * turns one seeded roll per spot into a house, lamp post or clutter, and landmark stamps a shop
 * row relative to the spawn. Every dressing stands on the layer at 65 and rises from there.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flooded street: water over the ground, road strips on a grid, with small houses,
 * lamp posts and scattered clutter. The landmark is a shop row at the spawn.
 */
public class FloodStreetLayout extends OpenGround {
    public static final String KIND = "flood_street";
    public static final boolean LEVEL = true;

    private final BlockState road = Blocks.f_50497_.m_49966_();
    private final BlockState wall = pal("wall", Blocks.f_50076_.m_49966_());
    private final BlockState roof = Blocks.f_50745_.m_49966_();
    private final BlockState light = pal("light", Blocks.f_50681_.m_49966_());

    public FloodStreetLayout(SetSpec spec) { super(spec, 16, 0.75); }

    @Override protected void surface(int x, int z, BlockState[] col) {
        // Rows where z mod spacing is 0, 1 or 2 get road, so each period has a three-block strip;
        // with spacing 16, z = 33 gives 1 (road) and z = 35 gives 3 (the other block).
        col[64] = mod(z, spacing) <= 2 ? road : Blocks.f_220864_.m_49966_();
        col[65] = Blocks.f_49990_.m_49966_();
    }

    @Override protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        // Bands of this one roll pick the dressing: below 0.65 a house, 0.65 to 0.85 a lamp post,
        // 0.85 to 0.93 a 3 by 2 patch with a block on top, and anything higher two blocks side by
        // side.
        double k = unit(sx, sz, 3);
        if (k < 0.65) {                                   // a small flooded house
            Direction f = Direction.NORTH;
            // A 7 by 7 footprint: the outer ring is wall from 65 to 69, the inside gets one block
            // at 65 and another from 66 up, and the roof covers all 49 columns at 70.
            for (int i = -3; i <= 3; i++) for (int j = -3; j <= 3; j++) {
                boolean edge = Math.abs(i) == 3 || Math.abs(j) == 3;
                for (int y = 1; y <= 5; y++)
                    d.set(x + i, 64 + y, z + j, edge ? wall : (y == 1
                            ? Blocks.f_50705_.m_49966_() : Blocks.f_50016_.m_49966_()));
                d.set(x + i, 70, z + j, roof);
            }
            // Clears 66 and 67 in the north wall at z - 3, the side f faces; the wall block at 65
            // stays.
            d.set(x, 66, z - 3, Blocks.f_50016_.m_49966_());    // the doorway
            d.set(x, 67, z - 3, Blocks.f_50016_.m_49966_());
            d.set(x - 2, 68, z - 3, unit(sx, sz, 4) < 0.7
                    ? Blocks.f_50204_.m_49966_() : Blocks.f_50215_.m_49966_());
            d.set(x - 2, 68, z - 2, Blocks.f_50141_.m_49966_());
            if (unit(sx, sz, 5) < 0.25) d.set(x - 2, 67, z - 2, Props.skull(f));
        } else if (k < 0.85) {
            Bits.lampPost(d, x, 65, z, 4, Bits.b(Blocks.f_50483_), light);   // a lamp post
        } else if (k < 0.93) {
            for (int i = -1; i <= 1; i++) {
                d.set(x + i, 65, z, Blocks.f_50504_.m_49966_());
                d.set(x + i, 65, z + 1, Blocks.f_50504_.m_49966_());
            }
            d.set(x, 66, z, Blocks.f_50058_.m_49966_());
        } else {
            d.set(x, 65, z, Blocks.f_50109_.m_49966_());
            d.set(x + 1, 65, z, Blocks.f_50109_.m_49966_());
        }
    }

    @Override public boolean landmark(Stagecraft s) {
        s.fill(-6, -1, -8, 6, -1, 6, Blocks.f_220864_.m_49966_());         // the flooded ground
        s.fill(-6, 0, -8, 6, 0, 6, Blocks.f_49990_.m_49966_());
        s.box(-4, 0, -8, 4, 5, -2, Blocks.f_50076_.m_49966_());            // the shop row
        s.fill(-2, 0, -2, 2, 0, 0, Blocks.f_50222_.m_49966_());
        // Overhangs the shop row by one block, spanning x -5 to 5 and z -9 to -1.
        s.fill(-5, 6, -9, 5, 6, -1, Blocks.f_50745_.m_49966_());           // the roof
        s.put(3, 3, -2, Blocks.f_50204_.m_49966_());
        s.put(4, 0, 3, Blocks.f_50483_.m_49966_());
        s.put(4, 1, 3, Blocks.f_50618_.m_49966_());
        s.door(0, 1, -2);
        return true;
    }
}
