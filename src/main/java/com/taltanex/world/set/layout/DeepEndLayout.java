package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tiled pools sunk into the floor in a grid, each with steps at the
 * shallow end, ladders at the deep end and a line down the middle of
 * its floor.
 */
public class DeepEndLayout extends Layout {
    public static final String KIND = "deep_end";
    public static final boolean LEVEL = false;

    private static final int PW = 9, PL = 18; // pool width and length
    private static final int DECK = 4;

    private final BlockState tile = pal("floor", Blocks.f_50542_.m_49966_());
    private final BlockState line = Blocks.f_50545_.m_49966_();
    private final BlockState ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
    private final BlockState light = pal("light", Blocks.f_50386_.m_49966_());

    public DeepEndLayout(SetSpec spec) { super(spec); }

    /**
     * Cells repeat every PW + 4 = 13 blocks in x and PL + 4 = 22 in z; the first DECK rows of each
     * are deck.
     */
    private int px(int x) { return mod(x, PW + 4); } // pool plus a 4-wide deck
    private int pz(int z) { return mod(z, PL + 4); }

    private boolean inPool(int x, int z) {
        return px(x) >= DECK && pz(z) >= DECK
                && unit(floorDiv(x, PW + 4), floorDiv(z, PL + 4), 3L) < 0.85; // some cells have no pool
    }

    private int depth(int x, int z) {
        int along = pz(z) - DECK;
        // The first four rows step down 1, 2, 3, 4.
        if (along < 4) return along + 1; // shallow end steps down
        // Then one block deeper every two rows, capped at PL - 9 = 9; for example row 9 gives 3 +
        // 3 = 6. Rows 3 to 5 all lie at 4: the three-wide pit the Deep End rises from, at each side.
        return Math.min(3 + (along - 2) / 2, PL - 3 - 6); // deep end 4 → 9
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        col[50] = BEDROCK;
        fill(col, 51, 64, tile);
        col[72] = ceiling;

        if (!inPool(x, z)) return;

        int dp = depth(x, z);
        // Clears from the surface down to one above the bottom; depth 1 clears only y 64.
        for (int y = 64 - dp + 1; y <= 64; y++) col[y] = null; // open the basin
        // Centre column PW / 2 + DECK = 8 gets the line, the rest the bottom tile.
        col[64 - dp] = px(x) == PW / 2 + DECK ? line : tile; // center line / bottom tile
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // A lamp over every other column of pools; a quarter of them flicker.
                if (px(x) == PW / 2 + DECK && pz(z) == 2
                        && mod(floorDiv(x, PW + 4), 2) == 0)
                    d.lamp(x, 72, z, unit(x, z, 4L) < 0.25 ? flicker() : light);

                if (!inPool(x, z)) continue;
                int along = pz(z) - DECK;
                int dp = depth(x, z);
                if (along < 3) // step ledges in the shallow end
                    d.set(x, 64 - dp + 1, z, Deco.stairs(Blocks.f_50284_.m_49966_(), Direction.NORTH, false));
                // Ladders stand three either side of the centre line, on the last row of the pool.
                if (along == PL - 1 && (px(x) == PW / 2 + DECK - 3 || px(x) == PW / 2 + DECK + 3)) // ladders at the deep end
                    for (int y = 64 - dp + 1; y <= 64; y++)
                        d.set(x, y, z, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.NORTH));
                // Sits on the bottom block itself, three rows from the deep end.
                if (along == PL - 3 && px(x) == PW / 2 + DECK) // fixture on the pool floor
                    d.set(x, 64 - dp, z, Blocks.f_50183_.m_49966_());
            }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        // Anchors one block in from the corner of the cell, on the deck rather than in the basin.
        int cx = floorDiv(x, PW + 4) * (PW + 4) + 1;
        int cz = floorDiv(z, PL + 4) * (PL + 4) + 1;
        return new BlockPos(cx, 65, cz);
    }

    /** A sunken tiled basin with a railing leading up to it. */
    @Override public boolean landmark(Stagecraft s) {
        s.fill(-4, -1, -8, 4, -1, 0, Blocks.f_50542_.m_49966_());
        // Hollows the basin four deep inside a one-block tile rim whose walls follow.
        s.fill(-3, -4, -7, 3, -1, -2, Stagecraft.air());
        s.fill(-3, -5, -7, 3, -5, -2, Blocks.f_50545_.m_49966_());
        s.fill(-4, -5, -8, 4, -2, -8, Blocks.f_50542_.m_49966_());
        s.fill(-4, -5, -1, 4, -2, -1, Blocks.f_50542_.m_49966_());
        s.fill(-4, -5, -8, -4, -2, -1, Blocks.f_50542_.m_49966_());
        s.fill(4, -5, -8, 4, -2, -1, Blocks.f_50542_.m_49966_());
        // Railing along x 0 from z -10 to -5, with a step at its far end.
        s.fill(0, 1, -10, 0, 1, -5, Blocks.f_50650_.m_49966_());
        s.fill(0, 0, -10, 0, 0, -10, Blocks.f_50283_.m_49966_());
        s.put(3, 0, 0, Blocks.f_50183_.m_49966_());
        s.put(3, 1, 0, Blocks.f_50183_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
