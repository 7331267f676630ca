package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An orchard: small trees on an even grid, some with a ladder on the trunk or a
 * skull up among the leaves, and now and then a cell with no tree at all.
 */
public class OrchardRowsLayout extends OpenGround {

    public static final String KIND = "orchard_rows";
    public static final boolean LEVEL = true;

    private final BlockState log = Blocks.f_50004_.m_49966_();
    private final BlockState leaves = Blocks.f_50050_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, true);

    public OrchardRowsLayout(SetSpec spec) {
        // Cells of 7 blocks; each tree stays at its cell centre via cx/cz.
        super(spec, 7, 0.95);
    }

    // Each tree sits in the middle of its cell, on a regular grid
    @Override protected int cx(int sx, int sz) { return sx * spacing + spacing / 2; }
    @Override protected int cz(int sx, int sz) { return sz * spacing + spacing / 2; }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        // Every seventh column along x gets the alternate ground block, marking the rows between
        // trees.
        col[64] = mod(x, spacing) == 0 ? Blocks.f_152481_.m_49966_()
                : Blocks.f_50440_.m_49966_();
        if (mod(x, spacing) != 0 && unit(x, z, 2) < 0.1) {
            col[65] = Blocks.f_50034_.m_49966_();
        }
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        // About 5% of cells have no tree, and then neither a ladder nor a skull.
        if (unit(sx, sz, 3) < 0.05) {
            // No tree in this cell, only a small heap of blocks
            d.set(x, 65, z, Blocks.f_50618_.m_49966_());
            d.set(x + 1, 65, z, Blocks.f_50618_.m_49966_());
            d.set(x, 66, z, Blocks.f_50618_.m_49966_());
            return;
        }
        // The trunk is bare four blocks up, room for the Picker to perch at its foot.
        Bits.column(d, x, 65, z, 5, log);
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                for (int y = 3; y <= 5; y++) {
                    // The leaves form a diamond centred one block above the trunk top; the skipped
                    // point is the trunk's own top at y 69.
                    int dist = Math.abs(i) + Math.abs(j) + Math.abs(y - 4);
                    if (dist <= 3 && (i != 0 || j != 0 || y != 3)) {
                        // setIfAir keeps leaves from overwriting the trunk or a neighbour's
                        // blocks.
                        d.setIfAir(x + i, 66 + y, z + j, leaves);
                    }
                }
            }
        }
        // Ladder and skull share one facing, both on the same side of the trunk.
        Direction facing = turn(sx, sz);
        if (unit(sx, sz, 4) < 0.15) {
            // A ladder on the trunk
            for (int y = 65; y <= 66; y++) {
                d.set(x + facing.m_122429_(), y, z + facing.m_122431_(),
                        Blocks.f_50155_.m_49966_()
                                .m_61124_(LadderBlock.f_54337_, facing));
            }
        }
        if (unit(sx, sz, 5) < 0.02) {
            // A skull up in the crown
            d.set(x + facing.m_122429_(), 70, z + facing.m_122431_(), Props.skull(facing));
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // Two trees flanking the doorway
        BlockState canopy = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        for (int dx : new int[]{-4, 4}) {
            s.fill(dx, 0, -1, dx, 2, -1, Blocks.f_50004_.m_49966_());
            // Each canopy is a 5x2x5 slab of leaves on a three-high trunk.
            s.fill(dx - 2, 3, -3, dx + 2, 4, 1, canopy);
        }
        s.fill(-1, 0, 0, -1, 2, 0, Blocks.f_50483_.m_49966_());
        s.fill(1, 0, 0, 1, 2, 0, Blocks.f_50483_.m_49966_());
        s.fill(-1, 3, 0, 1, 3, 0, Blocks.f_50403_.m_49966_());
        s.put(2, 0, 2, Blocks.f_50618_.m_49966_());
        s.put(2, 1, 2, Blocks.f_50618_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
