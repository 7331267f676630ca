/*
 * Generates an ossuary as a grid of rooms on top of RoomGrid: the floor and wall hooks pick a
 * block per position from a coordinate hash, and furnish dresses each room from rolls keyed by the
 * room's grid coordinates, so the same room always comes out the same. Rooms take one of three
 * kinds, which decide between candles, an altar or neither. The landmark builds a solid bone porch
 * and then carves the doorway out of it.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An ossuary: bone-walled rooms with skulls lined along two walls, candles in
 * some rooms and a small altar topped by a skull in others.
 */
public class OssuaryLayout extends RoomGrid {

    public static final String KIND = "ossuary";
    public static final boolean LEVEL = true;

    private final BlockState bone = Blocks.f_50453_.m_49966_();
    private final BlockState floor, ceiling;

    public OssuaryLayout(SetSpec spec) {
        super(spec, 7, 3, 1);
        this.floor = pal("floor", Blocks.f_49994_.m_49966_());
        this.ceiling = Blocks.f_50471_.m_49966_();
    }

    /**
     * Kind 2 rooms match neither branch in furnish, so they get only the wall skulls and the
     * optional upper block.
     */
    @Override
    protected int kinds() { return 3; }

    @Override
    protected BlockState floor(int rx, int rz, int kind, int x, int z) {
        return unit(x, z, 2) < 0.4 ? Blocks.f_50546_.m_49966_() : floor;
    }

    @Override
    protected BlockState wall(int rx, int rz, int kind, int x, int z) {
        return unit(x, z, 3) < 0.2 ? Blocks.f_50471_.m_49966_() : bone;
    }

    @Override
    protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell, y = 65;
        for (int i = 1; i < c - 1; i++) {
            // With c = 7, (c - 1) / 2 is 3, so of i = 1..5 only 1 and 5 get skulls; larger cells
            // leave a three-block gap in the middle.
            if (Math.abs(i - (c - 1) / 2) > 1) {     // keep the central aisle open
                // Folding i into one coordinate gives each wall position its own roll, and the
                // distinct salts 4 and 5 keep the two walls independent.
                if (u(rx * 31 + i, rz, 4) < 0.7) {
                    d.set(x0 + i, y + 1, z0, Props.skull(Direction.SOUTH));  // the north wall
                }
                if (u(rx, rz * 31 + i, 5) < 0.7) {
                    d.set(x0, y + 1, z0 + i, Props.skull(Direction.EAST));    // the west wall
                }
            }
        }
        if (kind == 0) {                             // candles in the corner
            Props.candles(d, x0 + c - 2, y, z0 + c - 2, 3);
        }
        if (kind == 1) {                             // altar: two blocks, a skull atop
            d.set(x0 + 1, y, z0 + c / 2, Blocks.f_50471_.m_49966_());
            d.set(x0 + 2, y, z0 + c / 2, Blocks.f_50471_.m_49966_());
            d.set(x0 + 1, y + 1, z0 + c / 2, Props.skull(Direction.EAST));
        }
        if (u(rx, rz, 6) < 0.3) {
            d.setIfAir(x0 + c - 2, y + 2, z0 + 1, Blocks.f_50033_.m_49966_());
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        BlockState bone = Blocks.f_50453_.m_49966_();
        s.fill(-3, 0, -4, 3, 4, 0, bone);              // the bone porch
        // Must run after the fill, since the fill would otherwise close the doorway again.
        s.clear(-1, 0, -3, 1, 2, -1);                  // the doorway
        for (int dx = -2; dx <= 2; dx += 4) {
            for (int y = 1; y <= 3; y++) s.put(dx, y, 1, Props.skull(Direction.SOUTH));
        }
        s.fill(-4, 5, -5, 4, 5, 1, Blocks.f_50471_.m_49966_());  // a roof over the porch
        s.put(0, 3, 1, Props.skull(Direction.SOUTH));
        s.door(0, 0, 0);
        return true;
    }
}
