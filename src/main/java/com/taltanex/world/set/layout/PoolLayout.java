/*
 * Generates pool halls on a fixed 12-block cell grid. shape builds each column from its offset
 * inside the cell and from per-cell rolls. decorate adds lamps, lobby furnishing and ladders over
 * a 16-by-16 area from the same rolls, so both passes agree on where pools and walls are. Offset 0
 * in x or z is the cell's edge line, which holds pillars and partitions; pools occupy offsets 3 to
 * 9.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tiled pool halls on a 12-block grid: pillars at the cell corners, partition walls with arched
 * openings, and sunken pools that are either filled with water or left dry.
 */
public class PoolLayout extends Layout {

    private static final int CELL = 12;

    private final int depth, h;
    private final double pools;
    private final boolean water;
    private final boolean lobby;
    private final BlockState floor, wall, ceiling, light, pillar, carpet;

    public PoolLayout(SetSpec s) {
        super(s);
        depth = s.i("depth", 3);
        h = s.i("height", 9);
        pools = s.d("pools", 0.55);
        // Any value other than the exact string false, a missing key included, keeps pools filled.
        water = !"false".equals(s.s("water", "true"));
        lobby = s.b("lobby");
        floor = pal("floor", Blocks.f_50542_.m_49966_());
        wall = pal("wall", floor);
        ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
        light = pal("light", Blocks.f_50386_.m_49966_());
        pillar = pal("pillar", Blocks.f_50283_.m_49966_());
        carpet = pal("carpet", AIR);
    }

    private boolean pool(int cx, int cz) {
        // A depth of zero or less turns pools off whatever the pools fraction.
        return depth > 0 && unit(cx, cz, 1) < pools;
    }

    private boolean partition(int cx, int cz, int side) {
        // Side 0 is the wall on x offset 0 and side 1 the wall on z offset 0. Separate salts let a
        // cell have one, both or neither.
        return unit(cx, cz, 10 + side) < 0.3;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        int lx = mod(x, CELL), lz = mod(z, CELL);
        int cx = floorDiv(x, CELL), cz = floorDiv(z, CELL);

        ground(col, wall, floor);
        fill(col, 64 + h + 1, 64 + h + 1, ceiling);

        // Corners return early, so pillars are never cut by an arch.
        if (lx == 0 && lz == 0) {
            fill(col, 65, 64 + h, pillar);
            return;
        }
        if (lx == 0 && partition(cx, cz, 0) || lz == 0 && partition(cx, cz, 1)) {
            int along = lx == 0 ? lz : lx;
            boolean arch = along >= 4 && along <= 8;
            // The opening spans offsets 4 to 8. Its ends keep wall above y 68 and the middle three
            // above 69, giving a stepped arch. With height 9, offset 6 has wall from 70 to 73.
            int archTop = arch ? 68 + (along == 4 || along == 8 ? 0 : 1) : 0;
            for (int y = 65; y <= 64 + h; y++) {
                if (!arch || y > archTop) {
                    col[y] = wall;
                }
            }
        } else if (pool(cx, cz) && lx >= 3 && lx <= 9 && lz >= 3 && lz <= 9) {
            boolean rim = lx == 3 || lx == 9 || lz == 3 || lz == 9;
            if (rim) {
                return;                            // the rim stays plain floor
            }
            // With depth 3 the basin floor is y 61, and y 62 to 64 hold water or stay empty, over
            // a five-by-five area inside the rim.
            int bottom = 64 - depth;
            col[bottom] = wall;
            for (int y = bottom + 1; y <= 64; y++) {
                col[y] = water ? WATER : null;     // dry pools are left empty
            }
        }
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                int lx = mod(x, CELL), lz = mod(z, CELL);
                int cx = floorDiv(x, CELL), cz = floorDiv(z, CELL);
                // Offsets 3 and 9 match in both axes, so each cell has at most four lamps.
                if (mod(x, 6) == 3 && mod(z, 6) == 3 && unit(x, z, 4) > 0.06) {
                    ceilingLamp(d, x, 64 + h + 1, z, light); // a few lamps are left out
                }
                if (lobby && !carpet.m_60795_() && (lz == 6 || lx == 6) && lx != 0 && lz != 0) {
                    d.set(x, 65, z, carpet);         // carpet runs through the middle of each cell
                }
                if (lobby) {
                    lobby(d, x, z, lx, lz, cx, cz);
                }
                // Dry pools get a ladder down.
                if (!water && pool(cx, cz) && lx == 6 && lz == 4) {
                    // Runs from one above the basin floor up to y 64, on the first row inside the
                    // rim. With depth 3 that is y 62 to 64.
                    for (int y = 64 - depth + 1; y <= 64; y++) {
                        d.set(x, y, z, Blocks.f_50155_.m_49966_()
                                .m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
                    }
                }
            }
        }
    }

    /** Lobby furnishing per cell: a potted corner, a row of seats, or a rail — or nothing. */
    private void lobby(Deco d, int x, int z, int lx, int lz, int cx, int cz) {
        // One roll picks a single band: below 0.35 north-facing seats, up to 0.5 west-facing
        // seats, up to 0.62 a rail, and otherwise nothing. The potted corner uses its own roll.
        double u = unit(cx, cz, 31);
        if (lx == 1 && lz == 1 && unit(cx, cz, 32) < 0.5) {
            d.set(x, 65, z, Blocks.f_50247_.m_49966_());
        }
        if (u < 0.35 && lz == 3 && lx >= 8 && lx <= 10) {          // seats facing north
            d.set(x, 65, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.NORTH, false));
        }
        if (u >= 0.35 && u < 0.5 && lx == 9 && lz >= 2 && lz <= 4) {  // seats facing west
            d.set(x, 65, z, Deco.stairs(Blocks.f_50373_.m_49966_(), Direction.WEST, false));
        }
        if (u >= 0.5 && u < 0.62 && lz == 9 && lx >= 2 && lx <= 4) {  // rail
            d.set(x, 65, z, lx == 3
                    ? Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.X)
                    : Blocks.f_50483_.m_49966_()
                            .m_61124_(FenceBlock.f_52310_, lx == 2).m_61124_(FenceBlock.f_52312_, lx == 4));
        }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        // Offset x 1 keeps the anchor off the edge column and outside the pool area. For x 30, z
        // -5 the cell is (2,-1), giving (25, 65, -6).
        return new BlockPos(floorDiv(x, CELL) * CELL + 1, 65,
                floorDiv(z, CELL) * CELL + 6);   // just inside the cell's west edge, halfway along
    }
}
