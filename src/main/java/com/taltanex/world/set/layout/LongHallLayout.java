package com.taltanex.world.set.layout;

import com.taltanex.core.ModBlocks;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A long hall running along x. A runner down the middle, closet doors along both walls at
 * intervals, and lamps along the centreline.
 */
public class LongHallLayout extends Layout {

    private final int w, h, doors;
    private final BlockState floor, runner, wall, ceiling, trim, light;
    private final Block door;

    public LongHallLayout(SetSpec spec) {
        super(spec);
        this.w = spec.i("width", 3);
        this.h = spec.i("height", 4);
        this.doors = spec.i("doors", 4);
        this.floor = pal("floor2", Blocks.f_50745_.m_49966_());
        this.runner = pal("floor", Blocks.f_50108_.m_49966_());
        this.wall = pal("wall", Blocks.f_50287_.m_49966_());
        this.ceiling = pal("ceiling", Blocks.f_50287_.m_49966_());
        this.trim = pal("trim", Blocks.f_50745_.m_49966_());
        this.light = pal("light", Blocks.f_50681_.m_49966_());
        this.door = pal("door", Blocks.f_50488_.m_49966_()).m_60734_();
    }

    @Override public boolean ownDoors() { return true; }

    /** Offset from the nearest hall centreline; halls repeat every 65536 blocks along z. */
    private int across(int z) {
        // Rounds to the nearest multiple of 65536, so z in -32768..32767 maps to the hall at 0;
        // the float division loses exactness far from the origin.
        int zc = Math.round(z / 65536f) * 65536;
        return z - zc;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        int a = Math.abs(across(z));
        int half = w / 2;
        // Columns more than four blocks beyond the wall line are left untouched, which keeps halls
        // separate.
        if (a > half + 4) return;

        // Only the exact centreline (a == 0) gets the runner, so the runner is one block wide for
        // any width.
        ground(col, floor, a == 0 ? runner : floor);
        fill(col, 64 + h + 1, 64 + h + 2, ceiling);
        // Walls fill everything outside half, up to four blocks thick; only the inner face at half
        // + 1 is trimmed.
        if (a > half) {
            fill(col, 65, 64 + h, wall);
            // Trim at the bottom and top of the inner wall face.
            if (a == half + 1) { col[65] = trim; col[64 + h] = trim; }
        }
    }

    /** Lamps follow a slow noise along x, and every 24th block is always lit. */
    private boolean lampOn(int x) {
        // x / 40.0 stretches the noise so lit and dark stretches span several lamps; lamps are
        // only placed every 6 blocks, and 24 is a multiple of 6, so those spots stay lit.
        return noise(x / 40.0, 3.5) > 0.30 || mod(x, 24) == 0;
    }

    @Override
    public void decorate(Deco d) {
        int half = w / 2;
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0 - 3; z < d.z0 + 19; z++) {
                int a = across(z);
                // The lantern's hanging property is set only when the light block has it, so other
                // palette lights are used unchanged.
                if (a == 0 && mod(x, 6) == 0 && lampOn(x))
                    d.lamp(x, 64 + h, z,
                            light.m_61138_(LanternBlock.f_153459_)
                                    ? light.m_61124_(LanternBlock.f_153459_, true) : light);

                // A closet door on each side, at intervals.
                if (Math.abs(a) == half + 1 && mod(x, doors) == 0)
                    closet(d, x, z, a > 0 ? Direction.SOUTH : Direction.NORTH);

                // Now and then a stair block on the runner.
                if (a == 0 && unit(x, 7, 9) < 0.012)
                    d.set(x, 65, z, Deco.stairs(Blocks.f_50373_.m_49966_(),
                            unit(x, 8, 9) < 0.5 ? Direction.EAST : Direction.WEST, false));
            }
    }

    private void closet(Deco d, int x, int z, Direction in) {
        // The wall is open behind the door.
        d.set(x, 65, z, AIR);
        // Both door-height blocks are cleared first so the door is placed into air.
        d.set(x, 66, z, AIR);
        double kind = unit(x, z, 3);
        if (kind < 0.7) {
            // Carve a two-deep space behind the door.
            for (int depth = 1; depth <= 2; depth++)
                for (int y = 65; y <= 66; y++)
                    d.set(x, y, z + in.m_122431_() * depth, AIR);
        }
        double what = unit(x, z, 5);
        // Props are only placed in carved closets, at the back (depth 2): a candle below 0.12, a
        // mannequin from 0.12 to 0.20.
        if (kind < 0.7 && what < 0.12)
            d.set(x, 65, z + in.m_122431_() * 2,
                    Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
        else if (kind < 0.7 && what < 0.20)
            d.set(x, 65, z + in.m_122431_() * 2,
                    ModBlocks.MANNEQUIN.get().m_49966_()
                            .m_61124_(HorizontalDirectionalBlock.f_54117_, in.m_122424_()));
        d.door(x, 65, z, in.m_122424_(), door, unit(x, z, 7) < 0.5);
    }

    @Override
    public Spot exitSpot(int x, int z) {
        int zc = Math.round(z / 65536f) * 65536;
        // Snaps x down to the nearest door column, matching the mod(x, doors) == 0 test in
        // decorate.
        int dx = floorDiv(x, doors) * doors;
        boolean south = unit(dx, zc, 11) < 0.5;
        // w / 2 + 1 is the inner wall line where closet doors stand; the side is a seeded choice
        // per door column.
        int dz = zc + (south ? 1 : -1) * (w / 2 + 1);
        return new Spot(new BlockPos(dx, 65, dz), south ? Direction.NORTH : Direction.SOUTH);
    }

    @Override
    public BlockPos anchor(int x, int z) {
        int zc = Math.round(z / 65536f) * 65536;
        return new BlockPos(x, 65, zc);
    }
}
