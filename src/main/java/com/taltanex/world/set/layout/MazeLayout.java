package com.taltanex.world.set.layout;

import com.taltanex.world.StageTarget;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.MazeGraph;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * A maze of cells, each {@code cell} blocks wide with a one-block wall line between them. Which
 * walls are open comes from the {@link MazeGraph}; {@link #wallAt} is what both shaping and
 * decoration read from. Some dead ends get a stage door.
 */
public class MazeLayout extends Layout {

    private final int c, p, h;
    private final boolean roof, traps;
    private final double lights, doors;
    private final MazeGraph graph;
    private final BlockState floor, floor2, wall, ceiling, light;

    public MazeLayout(SetSpec spec) {
        super(spec);
        this.c = spec.i("cell", 3);
        // The period p is one cell plus the wall line; with cell 3 the pattern repeats every 4
        // blocks.
        this.p = c + 1;
        this.h = spec.i("height", 4);
        this.roof = spec.b("roof");
        this.traps = spec.b("traps");
        this.lights = spec.d("lights", 0.06);
        // The 0.05 added means some dead ends get a door even when fakes is 0.
        this.doors = spec.d("fakes", 0.35) + 0.05;
        this.graph = new MazeGraph(seed, spec.d("loops", 0.04));
        this.floor = pal("floor", Blocks.f_50069_.m_49966_());
        this.floor2 = pal("floor2", floor);
        this.wall = pal("wall", Blocks.f_50222_.m_49966_());
        this.ceiling = pal("ceiling", wall);
        this.light = pal("light", Blocks.f_50681_.m_49966_());
    }

    /** A wall where the graph has no passage between cells, open where it has one. */
    public boolean wallAt(int x, int z) {
        // mod and floorDiv keep local and cell coordinates consistent for negative x and z.
        int lx = mod(x, p), lz = mod(z, p);
        int cx = floorDiv(x, p), cz = floorDiv(z, p);
        if (lx == c && lz == c) return true;       // the corner post is always solid
        // The wall line at lx == c sits east of cell cx; lz == c sits south of cell cz.
        if (lx == c) return !graph.east(cx, cz);
        if (lz == c) return !graph.south(cx, cz);
        return false;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        // A little noise selects the second floor material in patches.
        BlockState top = floor2 != floor && noise(x / 9.0, z / 9.0) > 0.62 ? floor2 : floor;
        // An air floor material is replaced under the surface so the ground stays solid.
        ground(col, top.m_60795_() ? floor : top, top);
        if (wallAt(x, z)) fill(col, 65, 64 + h, wall);
        // The roof sits one above the walls, which reach 64 + h; an air ceiling adds no roof.
        if (roof && !ceiling.m_60795_()) col[64 + h + 1] = ceiling;
    }

    @Override public boolean ownDoors() { return true; }

    @Override
    public void decorate(Deco d) {
        int cx0 = floorDiv(d.x0, p), cz0 = floorDiv(d.z0, p);
        // Covers every cell overlapping the 16-block chunk, including partial cells at its edges.
        for (int cx = cx0; cx <= floorDiv(d.x0 + 15, p); cx++)
            for (int cz = cz0; cz <= floorDiv(d.z0 + 15, p); cz++) {
                if (graph.exits(cx, cz) == 1) deadEnd(d, cx, cz);

                // Occasional trapdoor in the roof, with a light block above it.
                if (traps && roof && unit(cx, cz, 67) < 0.06) {
                    // (c - 1) / 2 puts the trapdoor one block north of the centre for odd cell
                    // widths.
                    int tx = cx * p + c / 2, tz = cz * p + (c - 1) / 2;
                    d.set(tx, 64 + h + 1, tz,
                            Blocks.f_50217_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP));
                    d.set(tx, 64 + h + 2, tz,
                            Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 8));
                }

                // Lamps: hung from the roof if there is one, otherwise standing on the floor.
                if (unit(cx, cz, 5) >= lights) continue;
                int x = cx * p, z = cz * p;
                if (roof)
                    d.lamp(x + c / 2, 64 + h, z + c / 2, light);
                else
                    d.lamp(x, 65, z,
                            light.m_61138_(LanternBlock.f_153459_)
                                    ? light.m_61124_(LanternBlock.f_153459_, false) : light);
            }
    }

    /** Some dead ends get a stage door at the back, facing the one open side. */
    private void deadEnd(Deco d, int cx, int cz) {
        double u = unit(cx, cz, 61);
        if (u >= doors) return;
        // The door faces whichever direction the maze kept open.
        Direction open = graph.east(cx, cz) ? Direction.EAST
                : graph.west(cx, cz) ? Direction.WEST
                : graph.south(cx, cz) ? Direction.SOUTH : Direction.NORTH;
        Direction back = open.m_122424_();
        int x = cx * p, z = cz * p, m = c / 2;
        // The door goes against the back wall, opposite the open side, centred across the cell
        // with m = c / 2.
        int dx = back == Direction.EAST ? c - 1 : back == Direction.WEST ? 0 : m;
        int dz = back == Direction.SOUTH ? c - 1 : back == Direction.NORTH ? 0 : m;
        d.stageDoor(x + dx, 65, z + dz, open, StageTarget.BACK);
    }

    @Override
    public BlockPos anchor(int x, int z) {
        // The centre of the cell containing the point.
        int cx = floorDiv(x, p), cz = floorDiv(z, p);
        return new BlockPos(cx * p + c / 2, 65, cz * p + c / 2);
    }
}
