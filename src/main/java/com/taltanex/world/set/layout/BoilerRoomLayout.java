package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A boiler room: a hall of pillars where most bays hold an iron boiler with a lit furnace beside it and a flue
 * rising to the ceiling.
 */
public class BoilerRoomLayout extends PillarHall {

    public static final String KIND = "boiler_room";
    public static final boolean LEVEL = true;

    private final BlockState floor = pal("floor", Blocks.f_50734_.m_49966_());
    private final BlockState iron = Blocks.f_50075_.m_49966_();
    private final BlockState pipe = Blocks.f_152503_.m_49966_();
    private final BlockState ceiling = Blocks.f_50730_.m_49966_();

    public BoilerRoomLayout(SetSpec spec) {
        // Height 6 leaves three blocks above the three-high boiler for the flue.
        super(spec, 9, 6, 1);
    }

    @Override
    protected BlockState floor(int x, int z) {
        return floor;
    }

    @Override
    protected BlockState pillar(int x, int y, int z) {
        return Blocks.f_50076_.m_49966_();
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        return ceiling;
    }

    @Override
    protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // A quarter of bays are skipped before anything is placed, including the flue.
        if (unit(bx, bz, 2) < 0.25) return; // some bays stay empty

        // the boiler: a 3x3 block of iron, three high, with a lit furnace in front of it (its
        // middle, walled on all four sides, is where the Valve waits)
        int cx = x0 + size / 2, cz = z0 + size / 2;
        for (int i = 0; i <= 2; i++)
            for (int j = 0; j <= 2; j++)
                Bits.column(d, cx + i, 65, cz + j, 3, iron);
        // The furnace stands on the north side of the boiler's corner block and is placed lit.
        d.set(cx, 65, cz - 1, Blocks.f_50620_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48684_, true));
        // the flue, from the top of the boiler up to the ceiling
        Bits.column(d, cx, 68, cz, height - 3, pipe);

        // now and then something left beside the boiler
        if (unit(bx, bz, 3) < 0.08) d.set(cx - 1, 65, cz + 1, Blocks.f_50343_.m_49966_());
    }
}
