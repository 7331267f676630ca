/*
 * Lays out an endless grid of square lots. Each lot has a road strip along its low x and z edges,
 * a walkway ring, and one house whose shell shape() builds column by column. decorate() then
 * visits every lot touching the 16-block area it is given. It places the door, furniture, lamps
 * and front fence at fixed offsets from the lot origin, matching the openings that shape() leaves.
 * exitSpot() and anchor() use the same lot arithmetic, so block, ROAD, H0, H1 and DOOR must agree
 * across all four methods.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** A subdivision: lots on a road grid, with one house per lot. */
public class SuburbLayout extends Layout {

    /**
     * Lot side length. The constructor clamps it to at least 22, so the far walkway at block - 1
     * stays outside the house square (9..18) and past the end of the front fence at block - 2.
     */
    private final int block;
    private final boolean flooded;
    /** Palette-overridable surfaces, with defaults carrying the vanilla look. */
    private final BlockState road, walk, ground, wall, roof, trim, glass, light;

    public SuburbLayout(SetSpec spec) {
        super(spec);
        this.block = Math.max(22, spec.i("block", 24));
        this.flooded = spec.b("flooded");
        this.road = pal("floor", Blocks.f_50505_.m_49966_());
        this.walk = pal("floor2", Blocks.f_50497_.m_49966_());
        this.ground = pal("ground", Blocks.f_50440_.m_49966_());
        this.wall = pal("wall", Blocks.f_50287_.m_49966_());
        this.roof = pal("roof", Blocks.f_50745_.m_49966_());
        this.trim = pal("trim", Blocks.f_50741_.m_49966_());
        this.glass = pal("glass", Blocks.f_50185_.m_49966_());
        this.light = pal("light", Blocks.f_50681_.m_49966_());
    }

    @Override public boolean open() { return true; }

    private static final int ROAD = 5;   // road-surface width; the walkway runs just inside it
    private static final int H0 = 9, H1 = 18;                 // house square within a lot
    private static final int DOOR = 13;                       // door column

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        // Lot-local coordinates. With block 24, lx 0..4 is road, lx 5 and 23 are walkway, and the
        // rest is lawn around the house.
        int lx = mod(x, block), lz = mod(z, block);
        boolean road = lx < ROAD || lz < ROAD;
        boolean walk = !road && (lx == ROAD || lz == ROAD || lx == block - 1 || lz == block - 1);
        if (road) {
            // Flooded streets sit under water.
            ground(col, Blocks.f_50069_.m_49966_(), this.road);
            // Flooding puts water at the surface level 64 and lowers the road surface one block to
            // 63 beneath it.
            if (flooded) { col[64] = WATER; col[63] = this.road; }
            // The centre line follows column 2 of each 5-wide road and skips the crossings,
            // because the other coordinate must be at least ROAD. mod 4 < 2 sets two blocks, then
            // leaves two gaps.
            if (!flooded && ((lx == 2 && lz >= ROAD && mod(z, 4) < 2)
                    || (lz == 2 && lx >= ROAD && mod(x, 4) < 2))) {
                col[64] = Blocks.f_50542_.m_49966_();   // dashed centre line
            }
            return;
        }
        ground(col, Blocks.f_50493_.m_49966_(), walk ? this.walk : ground);

        boolean inHouse = lx >= H0 && lx <= H1 && lz >= H0 && lz <= H1;
        if (!inHouse) return;
        boolean edge = lx == H0 || lx == H1 || lz == H0 || lz == H1;
        col[64] = trim;                                           // floor 0
        if (edge) {
            fill(col, 65, 68, wall);
            boolean corner = (lx == H0 || lx == H1) && (lz == H0 || lz == H1);
            if (corner) fill(col, 65, 68, trim);                  // trim posts
            // along is the coordinate that runs along this wall, so windows fall on every third
            // block, e.g. lz 12 and 15 on the west wall. The pane flag is true only on the north
            // and south walls.
            int along = (lx == H0 || lx == H1) ? lz : lx;
            if (!corner && mod(along, 3) == 0) fill(col, 66, 67, pane(glass, lz == H0 || lz == H1));
            // This makes the doorway in the north wall: two cleared blocks for the door that
            // decorate() places, with wall kept above them at 67.
            if (lz == H0 && lx == DOOR) { col[65] = null; col[66] = null; col[67] = wall; }  // front door
        }
        col[69] = roof;                                           // first floor
        // inset is the distance to the nearest wall of the square, so each ring inward gains one
        // roof layer above 69, capped at three. For example, lx 11, lz 14 gives inset 2, so roof
        // fills 69 to 71.
        int inset = Math.min(Math.min(lx - H0, H1 - lx), Math.min(lz - H0, H1 - lz));
        for (int k = 1; k <= 3; k++) if (inset >= k) col[69 + k] = roof;  // attic stair-stepping
    }

    @Override
    public void decorate(Deco d) {
        // Visits every lot whose range overlaps the 16-block area starting at d.x0/d.z0. Because
        // block is at least 22, that is one or two lots per axis.
        for (int bx = floorDiv(d.x0, block); bx <= floorDiv(d.x0 + 15, block); bx++)
            for (int bz = floorDiv(d.z0, block); bz <= floorDiv(d.z0 + 15, block); bz++) {
                int x = bx * block, z = bz * block;
                // Front door and the path leading up to it.
                d.door(x + DOOR, 65, z + H0, Direction.NORTH, Blocks.f_50484_, false);
                // The path covers z+6..z+8, joining the walkway at lot-local 5 to the house front
                // at H0 = 9.
                for (int k = 6; k < 9; k++) d.set(x + DOOR, 64, z + k, walk);   // path to the door
                d.set(x + DOOR + 1, 67, z + H0 - 1,
                        Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.NORTH));
                // Hanging lamp inside.
                d.lamp(x + 14, 68, z + 14,
                        light.m_61138_(LanternBlock.f_153459_)
                                ? light.m_61124_(LanternBlock.f_153459_, true) : light);
                d.glow(x + 11, 67, z + 11, 12);
                d.glow(x + 16, 67, z + 16, 12);
                // A chair at a table.
                d.set(x + 13, 65, z + 14, Deco.slab(Blocks.f_50399_, true));
                d.set(x + 13, 65, z + 13, Blocks.f_50269_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.NORTH));
                d.set(x + 16, 65, z + 16, Blocks.f_50505_.m_49966_());
                d.set(x + 16, 66, z + 16, Blocks.f_152498_.m_49966_());
                // A bed.
                d.set(x + 10, 65, z + 16, Blocks.f_50028_.m_49966_()
                        .m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
                d.set(x + 10, 65, z + 17, Blocks.f_50028_.m_49966_()
                        .m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
                // Street lamp post at the lot corner.
                for (int y = 65; y <= 68; y++) d.set(x + H0 - 4, y, z + H0 - 4, Blocks.f_50483_.m_49966_());
                d.set(x + H0 - 4, 69, z + H0 - 4, light.m_61138_(LanternBlock.f_153459_)
                        ? light.m_61124_(LanternBlock.f_153459_, false) : light);
                // A low row of panes along the front of the lot, open at the door's path.
                for (int i = H0 - 3; i < block - 1; i++)
                    if (i != DOOR) d.set(x + i, 65, z + ROAD + 1, pane(Blocks.f_50303_.m_49966_(), true));
            }
    }

    @Override public boolean ownDoors() { return true; }

    @Override public Spot exitSpot(int x, int z) {
        // Points at the front door of the lot containing (x, z), facing north out of it, matching
        // the door that decorate() places.
        return new Spot(new BlockPos(floorDiv(x, block) * block + DOOR, 65, floorDiv(z, block) * block + H0),
                Direction.NORTH);
    }

    @Override public BlockPos anchor(int x, int z) {
        // Returns the lot origin plus (2, 2), the middle of the road crossing at the lot's low
        // corner, at height 65.
        return new BlockPos(floorDiv(x, block) * block + ROAD - 3,
                65, floorDiv(z, block) * block + ROAD - 3);
    }
}
