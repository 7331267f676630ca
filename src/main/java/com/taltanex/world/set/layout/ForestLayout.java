package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A wood — trees at seeded spots or in planted rows, with a clearing winding through. */
public class ForestLayout extends Layout {
    private final double trees;
    private final int thick, cell;
    private final BlockState floor, floor2, log, leaves;
    private final boolean rows;

    public ForestLayout(SetSpec spec) {
        super(spec);
        this.trees = spec.d("trees", 0.30);
        this.thick = spec.i("thick", 1);
        this.rows = spec.b("rows");                 // planted rows instead of scattered trees
        // Scattered trees use a cell of thick + 2, so every trunk keeps at least a two-block gap
        // in its cell; rows always use 6.
        this.cell = rows ? 6 : thick + 2;           // rows use a fixed 6-block cell
        this.floor = pal("floor", Blocks.f_50546_.m_49966_());
        this.floor2 = pal("floor2", floor);
        this.log = pal("log", Blocks.f_50004_.m_49966_());
        this.leaves = pal("leaves", AIR);   // set to a real block for leafy trees
    }

    @Override public boolean open() { return true; }

    /** Trunk column height above the floor here, or 0. */
    private int trunk(int x, int z) {
        int cx = floorDiv(x, cell), cz = floorDiv(z, cell);
        int lx = mod(x, cell), lz = mod(z, cell);
        // Rows put the trunk at offset 2; scattered trunks get a seeded offset from 0 to cell -
        // thick so the trunk stays inside its cell.
        int ox = rows ? 2 : range(cx, cz, 1, 0, cell - thick), oz = rows ? 2 : range(cx, cz, 2, 0, cell - thick);
        // Planted rows keep 90% of their cells; scattered cells use the trees density.
        boolean present = rows ? unit(cx, cz, 3) < 0.9 : unit(cx, cz, 3) < trees;
        if (present && lx >= ox && lx < ox + thick && lz >= oz && lz < oz + thick) {
            // Noise under 0.22 clears whole trunks along a band, making the winding clearing.
            if (noise(x / 40.0, z / 40.0) < 0.22) return 0;   // a clearing winding through the wood
            // Row trees stand 5 blocks; wild trees 24 to 54 when range is inclusive.
            return rows ? 5 : 24 + range(cx, cz, 4, 0, 30);   // planted trees short, wild ones tall
        }
        return 0;
    }

    @Override protected void shape(int x, int z, BlockState[] col) {
        BlockState top = noise(x / 7.0, z / 7.0) > 0.6 ? floor2 : floor;
        ground(col, Blocks.f_50493_.m_49966_(), top);
        int h = trunk(x, z);
        if (h > 0) fill(col, 65, 64 + h, log);
    }

    @Override public void decorate(Deco d) {
        // Without a leaves block the trunks are left bare.
        if (leaves.m_60795_()) return;
        // Scans two blocks past each side of the chunk so canopies of trunks next door still reach
        // in.
        for (int x = d.x0 - 2; x < d.x0 + 18; x++) for (int z = d.z0 - 2; z < d.z0 + 18; z++) {
            int h = trunk(x, z);
            if (h == 0) continue;
            // The canopy is the blocks within distance 3 of the spot just above the trunk top,
            // about 55% filled; setIfAir keeps it off logs.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 1; dy++)
                if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) <= 3
                        && unit(x + dx, z + dz, dy + 9) < 0.55)   // uneven canopy shape
                    d.setIfAir(x + dx, 64 + h + 1 + dy, z + dz, leaves);
        }
    }

    /** Nearest spot with no trunk on it or beside it, searching outward. */
    @Override public BlockPos anchor(int x, int z) {
        // Checks the spot and its four neighbours for trunks in squares of radius 0 to 5; if none
        // is clear it falls back to the given spot.
        for (int r = 0; r < 6; r++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
            if (trunk(x + dx, z + dz) == 0 && trunk(x + dx + 1, z + dz) == 0 && trunk(x + dx - 1, z + dz) == 0
                    && trunk(x + dx, z + dz + 1) == 0 && trunk(x + dx, z + dz - 1) == 0)
                return new BlockPos(x + dx, 65, z + dz);
        return new BlockPos(x, 65, z);
    }
}
