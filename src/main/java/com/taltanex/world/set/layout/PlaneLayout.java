/*
 * Builds an endless flat set tiled in square cells of grid blocks, with line blocks on the cell
 * edges, optionally checkered and optionally roofed at y 71. shape fills each column from its x
 * and z alone. decorate walks every cell overlapping a 16-by-16 area and takes each choice from
 * unit or range with its own salt, so a given cell always gets the same lamp, prop and facing. A
 * roofed set swaps loose props for cabinet rows and reports open() as false.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tiled grid plane with sparse dressing. Open and endless by default; {@code roofed} puts a
 * ceiling over it and fills cells with cabinets instead of loose props.
 */
public class PlaneLayout extends Layout {

    private final int grid;
    private final double props;
    private final boolean checker;
    private final boolean roofed;
    private final boolean tv;
    private final BlockState floor, floor2, line, accent, light;

    public PlaneLayout(SetSpec s) {
        super(s);
        grid = s.i("grid", 8);
        props = s.d("props", 0.04);
        checker = s.b("checker");
        roofed = s.b("roofed");
        tv = s.b("tv");
        floor = pal("floor", Blocks.f_50542_.m_49966_());
        floor2 = pal("floor2", floor);
        line = pal("line", Blocks.f_50498_.m_49966_());
        accent = pal("accent", floor);
        light = pal("light", Blocks.f_50386_.m_49966_());
    }

    @Override
    public boolean open() {
        return !roofed;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        // A column on a multiple of grid in x or z gets line. Otherwise, with checker on, cells
        // whose indices sum to an odd number get floor2. With grid 8, x 16 is line, and x 9, z 3
        // lies in cell (1,0), whose sum is 1, so it gets floor2.
        BlockState top = (mod(x, grid) == 0 || mod(z, grid) == 0) ? line
                : checker && mod(floorDiv(x, grid) + floorDiv(z, grid), 2) == 1 ? floor2 : floor;
        ground(col, floor, top);
        if (roofed) {
            col[71] = Blocks.f_50505_.m_49966_();
        }
    }

    @Override
    public void decorate(Deco d) {
        // Covers each cell index whose span meets x0 to x0+15. With grid 8 and x0 16 that is cells
        // 2 and 3, centred on 20 and 28.
        for (int cx = floorDiv(d.x0, grid); cx <= floorDiv(d.x0 + 15, grid); cx++) {
            for (int cz = floorDiv(d.z0, grid); cz <= floorDiv(d.z0 + 15, grid); cz++) {
                int x = cx * grid + grid / 2, z = cz * grid + grid / 2;
                // The lamp roll comes before the props test, so lit cells are not limited to
                // furnished ones.
                if (roofed && unit(cx, cz, 2) < 0.5) {
                    d.lamp(x, 71, z, light);   // lamps on about half the cells
                }
                if (unit(cx, cz, 1) >= props) {
                    continue;
                }
                // roofed wins over tv, so a roofed set with tv on still gets cabinets.
                if (roofed) {
                    cabinets(d, cx, cz);
                } else if (tv) {
                    television(d, cx, cz, x, z);
                } else {
                    switch (range(cx, cz, 3, 0, 2)) {
                        case 0 -> {
                            d.set(x, 65, z, accent);
                            d.set(x, 66, z, accent);
                        }
                        case 1 ->
                            d.set(x, 65, z, Deco.stairs(Blocks.f_50269_.m_49966_(), horizontal(cx * 31L + cz), false));
                        default -> {
                            // This case builds mirrored accent posts three high on opposite sides
                            // of the centre, capped by one accent block on the centre at y 67.
                            Direction f = horizontal(cx * 17L + cz);
                            Direction side = f.m_122427_();
                            for (int y = 65; y <= 67; y++) {
                                d.set(x + side.m_122429_(), y, z + side.m_122431_(), accent);
                                d.set(x - side.m_122429_(), y, z - side.m_122431_(), accent);
                            }
                            d.set(x, 67, z, accent);
                        }
                    }
                }
            }
        }
    }

    /** A set on a stand, sometimes with a seat facing it and something stacked on top. */
    private void television(Deco d, int cx, int cz, int x, int z) {
        // The facing is hashed from the cell indices, so a cell's chair always stands three blocks
        // out on the same side.
        Direction f = horizontal(cx * 13L + cz * 7L);
        d.set(x, 65, z, Blocks.f_50505_.m_49966_());
        d.set(x, 66, z, Blocks.f_50386_.m_49966_());
        if (unit(cx, cz, 4) < 0.6) {   // chair
            d.set(x + f.m_122429_() * 3, 65, z + f.m_122431_() * 3,
                    Deco.stairs(Blocks.f_50373_.m_49966_(), f, false));
        }
        if (unit(cx, cz, 5) < 0.3) {   // something stacked on top
            d.set(x, 67, z, Blocks.f_50505_.m_49966_());
            d.set(x, 68, z, unit(cx, cz, 7) < 0.5 ? Blocks.f_50386_.m_49966_()
                    : Blocks.f_50207_.m_49966_());
        }
    }

    /** A row of cabinets along one edge of the cell. */
    private void cabinets(Deco d, int cx, int cz) {
        boolean alongX = unit(cx, cz, 6) < 0.5;
        // Rows start one block inside the cell corner and run grid-2 blocks. With grid 8 and cell
        // 1 they cover 9 to 14, clear of the line at 8. With grid 2 or less nothing is laid.
        int x0 = cx * grid + 1, z0 = cz * grid + 1;
        for (int i = 0; i < grid - 2; i++) {
            int x = alongX ? x0 + i : x0;
            int z = alongX ? z0 : z0 + i;
            Direction front = alongX ? Direction.SOUTH : Direction.EAST;
            d.set(x, 65, z, accent);                              // cabinet bottom
            d.set(x, 66, z, Blocks.f_152498_.m_49966_());
            // These rolls use block coordinates rather than cell indices, so lighting and front
            // blocks vary along the row.
            d.set(x, 67, z, unit(x, z, 8) < 0.7 ? light : accent);              // mostly lit
            if (unit(x, z, 9) < 0.5) {                                // block in front of the row
                d.set(x + front.m_122429_(), 65, z + front.m_122431_(), Blocks.f_50483_.m_49966_());
            }
        }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        return new BlockPos(x, 65, z);    // standing on a line or a tile is the same floor
    }
}
