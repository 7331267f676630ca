/*
 * Dresses a grid of glass rooms: floor, wall and ceiling give a block per column from room-local
 * coordinates, furnish fills each room, and landmark builds one room at the spawn. Of the four
 * kinds, kind 3 gets a counter instead of planting beds, in both floor and furnish.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * A glasshouse over a grid of framed glass rooms. Most rooms have planting beds;
 * the fourth kind has a counter instead.
 */
public class GlasshouseLayout extends RoomGrid {
    public static final String KIND = "glasshouse";
    public static final boolean LEVEL = true;

    private final BlockState path = pal("floor", Blocks.f_49994_.m_49966_());
    private final BlockState glass = Blocks.f_50058_.m_49966_();
    private final BlockState frame = pal("pillar", Blocks.f_50542_.m_49966_());

    public GlasshouseLayout(SetSpec spec) { super(spec, 9, 5, 3); }

    @Override protected int kinds() { return 4; }

    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) {
        int ix = inRoom(x), iz = inRoom(z);
        // Bed strips sit at local x 2 to 3 and cell - 2 to cell - 1, running from local z 2 to
        // cell - 1; with cell 9 that is x 2, 3, 7 and 8.
        boolean bed = (ix >= 2 && ix <= 3) || (ix >= cell - 2 && ix <= cell - 1);
        return bed && iz >= 2 && iz <= cell - 1 && kind != 3 ? Blocks.f_50599_.m_49966_() : path;
    }

    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) {
        // && binds tighter than ||, so frame goes where x and z are both multiples of 3 and on
        // each room's local 0, 0 column; every other column is glass.
        return mod(x, 3) == 0 && mod(z, 3) == 0 || inRoom(x) == 0 && inRoom(z) == 0 ? frame : glass;
    }

    @Override protected BlockState ceiling(int rx, int rz, int kind) { return glass; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        for (int i = 1; i < cell - 1; i++)
            for (int c : new int[]{1, 2, cell - 3, cell - 2}) {
                int x = x0 + c, z = z0 + i;
                if (kind == 3) continue;
                double r = unit(x, z, 21);
                if (r < 0.35) d.set(x, 65, z, Blocks.f_50036_.m_49966_());
                else if (r < 0.50) d.set(x, 65, z, Blocks.f_50035_.m_49966_());
                else if (r < 0.53) d.set(x, 65, z, Blocks.f_50070_.m_49966_());
            }
        if (kind == 3) {                            // a counter instead of beds
            for (int i = 2; i < cell - 2; i++) d.set(x0 + i, 65, z0 + 1, Blocks.f_50399_.m_49966_()
                    .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
            d.set(x0 + 2, 66, z0 + 1, Blocks.f_50247_.m_49966_());
            d.set(x0 + cell - 3, 65, z0 + cell - 2, Blocks.f_50256_.m_49966_());
        }
        // Keyed on room coordinates, so a room gets at most one lamp, centred and hung at 64 +
        // height.
        if (unit(rx, rz, 22) < 0.3) {                // a hanging lamp in some rooms
            BlockState lamp = Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
            d.lamp(x0 + cell / 2, 64 + height, z0 + cell / 2, lamp);
        }
    }

    /** A single framed glass room with planter strips. */
    @Override public boolean landmark(Stagecraft s) {
        BlockState glass = Blocks.f_50058_.m_49966_(), frame = Blocks.f_50542_.m_49966_();
        s.box(-4, 0, -8, 4, 5, 0, glass);
        s.fill(-4, -1, -8, 4, -1, 0, Blocks.f_49994_.m_49966_());
        for (int a : new int[]{-4, 0, 4}) for (int b : new int[]{-8, -4, 0}) s.fill(a, 0, b, a, 5, b, frame);
        for (int b = -7; b <= -1; b++) {        // planter strips along the side walls
            s.put(-3, 0, b, Blocks.f_50036_.m_49966_());
            s.put(3, 0, b, Blocks.f_50035_.m_49966_());
            s.put(-3, -1, b, Blocks.f_50599_.m_49966_());
            s.put(3, -1, b, Blocks.f_50599_.m_49966_());
        }
        // Must follow the frame fills, since the column at x 0, z 0 would otherwise leave a frame
        // block in the doorway at y 0.
        s.put(0, 0, 0, Stagecraft.air());       // the opening for the door
        s.door(0, 0, 0);
        return true;
    }
}
