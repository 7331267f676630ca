package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An open terraced hillside of grey stone: flat shelves rising stepwise, joined by
 * stair seams, with a layer of cloud far below.
 */
public class GreyTerracesLayout extends Layout {

    public static final String KIND = "grey_terraces";
    public static final boolean LEVEL = false;

    /** Terrace terrain: a smooth unit grid the altitude follows. */
    private static final int T = 12;

    private final BlockState stone = pal("floor", Blocks.f_50497_.m_49966_());
    private final BlockState step = Blocks.f_50194_.m_49966_();
    private final BlockState rail = Blocks.f_50609_.m_49966_();
    private final BlockState cloud = Blocks.f_50041_.m_49966_();

    public GreyTerracesLayout(SetSpec spec) { super(spec); }

    /** The level (metres above 64) of terrain unit (tx,tz): smooth rolling shelves. */
    private int level(int tx, int tz) {
        int a = (int) Math.round(Math.sin(tx * 0.9 + tz * 0.4) * 2.0
                + Math.cos(tz * 0.7 - tx * 0.3) * 2.0);
        // Each term spans -2 to 2, so the sum already lies in -4 to 4; the clamp just pins the
        // bounds.
        return Math.max(-4, Math.min(4, a));
    }

    /** Smooth surface altitude at block column (x,z): the unit's level, eased into
     *  the neighbour in the last quarter of each unit so slopes ramp, never cliff. */
    private int height(int x, int z) {
        int tx = floorDiv(x, T), tz = floorDiv(z, T);
        int lx = mod(x, T), lz = mod(z, T);
        int h = level(tx, tz);
        if (lx >= T - 3) {
            int n = level(tx + 1, tz);
            // The weight runs from 1/4 at lx = T - 3 to 3/4 at lx = T - 1; with T = 12, going from
            // level 0 to level 4 gives heights 1, 2 and 3, so steps stay small.
            h += Math.round((n - h) * (lx - (T - 4)) / 4.0f);
        } else if (lz >= T - 3) {
            int n = level(tx, tz + 1);
            h += Math.round((n - h) * (lz - (T - 4)) / 4.0f);
        }
        return 64 + h;
    }

    @Override protected void shape(int x, int z, BlockState[] col) {
        int h = height(x, z);
        col[34] = BEDROCK;                                  // the abyss below
        // Drifting patches of low cloud below the shelves.
        for (int y = 50; y <= 52; y++) {
            // Dividing by three groups columns into 3 by 3 cloud patches; integer division rounds
            // toward zero, so the patches on either side of zero run together.
            if (unit(x / 3, z / 3, y) < 0.5) col[y] = cloud;
        }
        for (int y = h - 3; y <= h; y++) col[y] = stone;    // four-deep terrace body
        // A stair seam where this shelf steps up to a neighbouring one.
        int e = height(x + 1, z), s = height(x, z + 1), w = height(x - 1, z), n = height(x, z - 1);
        // A stair goes only where a neighbour is exactly one higher; larger rises get no stair.
        if (e == h + 1 || s == h + 1 || w == h + 1 || n == h + 1) {
            // When several neighbours are one higher, the stair faces east first, then south, west
            // and north.
            Direction up = e == h + 1 ? Direction.EAST : s == h + 1 ? Direction.SOUTH
                    : w == h + 1 ? Direction.WEST : Direction.NORTH;
            col[h + 1] = step.m_61124_(StairBlock.f_56841_, up);
        }
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            if (mod(x, T) == 0 && mod(z, 7) < 4 && unit(floorDiv(x, T), floorDiv(z, T), 3L) < 0.4
                    && mod(z, T) < T - 3) {
                d.setIfAir(x, height(x, z) + 1, z, rail);                 // cliff-edge rails
            }
            if (mod(x, T) == 5 && mod(z, T) == 5
                    && unit(floorDiv(x, T), floorDiv(z, T), 4L) < 0.30) {
                Bits.lampPost(d, x, height(x, z) + 1, z, 3, rail, Blocks.f_50681_.m_49966_());
            }
        }
    }

    @Override public int fallLimit() { return 44; }
    @Override public boolean open() { return true; }

    @Override public BlockPos anchor(int x, int z) {
        // Spawn anchors sit at the middle of each unit, one block off the lamp-post column
        // on both axes, and stand one block above the surface there.
        int cx = floorDiv(x, T) * T + T / 2, cz = floorDiv(z, T) * T + T / 2;
        return new BlockPos(cx, height(cx, cz) + 1, cz);
    }

    /** The mark: a grey stairway up to a plinth with a lone door on top. */
    @Override public boolean landmark(Stagecraft s) {
        BlockState g = Blocks.f_50497_.m_49966_();
        for (int i = 0; i < 5; i++) {
            // Step i fills a solid riser under its stair, so each step sits one lower going south,
            // from height 4 down to 0.
            s.fill(-1, 0, i - 4, 1, 4 - i - 1, i - 4, g);
            s.fill(-1, 4 - i, i - 4, 1, 4 - i, i - 4, Stagecraft.stairs(Blocks.f_50194_.m_49966_(), Direction.NORTH, false));
        }
        s.fill(-2, 0, -7, 2, 4, -5, g);
        s.fill(-2, 5, -7, -2, 5, -5, Blocks.f_50609_.m_49966_());
        s.door(0, 5, -6);
        return true;
    }
}
