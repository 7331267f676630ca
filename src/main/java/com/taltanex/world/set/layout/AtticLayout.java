package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A low attic under open rafters, crowded with the things a house sends up to be forgotten — piles of storage, an
 * old chair, things hanging from the roof.
 */
public class AtticLayout extends PillarHall {

    public static final String KIND = "attic";
    public static final boolean LEVEL = true;

    private final BlockState boards = pal("floor", Blocks.f_50741_.m_49966_());
    private final BlockState rafter = Blocks.f_50005_.m_49966_();

    /**
     * Low bays of 7 keep the clutter close together.
     */
    public AtticLayout(SetSpec spec) {
        // small bays under a low roof
        super(spec, 7, 4, 1);
    }

    @Override
    protected BlockState floor(int x, int z) {
        return unit(x, z, 2) < 0.1 ? Blocks.f_50705_.m_49966_() : boards;
    }

    @Override
    protected BlockState pillar(int x, int y, int z) {
        return rafter;
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        // open rafters, not a flat roof
        return mod(x, 3) == 0 ? rafter : Blocks.f_50745_.m_49966_();
    }

    @Override
    protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        int cx = x0 + size / 2, cz = z0 + size / 2;
        // One roll picks a single feature: 30% storage, 20% the second pile, 12% chair, 6% figure,
        // 32% nothing.
        double r = unit(bx, bz, 2);
        if (r < 0.30) {
            // a pile of storage
            d.set(cx, 65, cz, Blocks.f_50618_.m_49966_());
            d.set(cx + 1, 65, cz, Blocks.f_50087_.m_49966_());
            d.set(cx, 66, cz, Blocks.f_50618_.m_49966_());
        } else if (r < 0.50) {
            d.set(cx, 65, cz, Blocks.f_50041_.m_49966_());
            d.set(cx + 1, 65, cz, Blocks.f_50041_.m_49966_());
            d.set(cx, 66, cz, Blocks.f_50336_.m_49966_());
        } else if (r < 0.62) {
            // Chair facing is derived from the bay coordinates, so it is the same each time the
            // bay is built.
            d.set(cx, 65, cz, Bits.chair(Blocks.f_50373_, Bits.dir(bx * 3L + bz)));
        } else if (r < 0.68) {
            Bits.figure(d, cx, 65, cz, Direction.SOUTH, d.random);
        }

        // something hanging from the rafters
        if (unit(bx, bz, 3) < 0.30) Bits.hang(d, cx, 64 + height, cz + 1, 1, Blocks.f_50681_.m_49966_());

        // something tucked into the corner of the roof, where it is still open
        if (unit(bx, bz, 4) < 0.5) d.setIfAir(x0, 64 + height, z0, Blocks.f_50033_.m_49966_());

        // a note left for the observant
        if (unit(bx, bz, 5) < 0.05) Props.note(d, x0 - 1, 66, z0 + 1, Direction.EAST, new String[]{"DONT", "COME UP", "HERE", ""});
    }
}
