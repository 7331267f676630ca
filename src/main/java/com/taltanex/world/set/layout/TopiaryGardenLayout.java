package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Lawns crossed by a grid of paths, with clipped hedge figures and hedge-walled garden rooms. */
public class TopiaryGardenLayout extends OpenGround {
    public static final String KIND = "topiary_garden";
    public static final boolean LEVEL = true;
    private final BlockState hedge, walk, lawn, light;

    public TopiaryGardenLayout(SetSpec spec) {
        super(spec, 15, 0.7);
        BlockState w = pal("wall", Blocks.f_50055_.m_49966_());
        // A palette wall made of leaves is kept as given; any other block falls back to the
        // default leaves, so the hedge is always a leaves block with the persistent flag set.
        hedge = w.m_60734_() instanceof LeavesBlock ? w.m_61124_(LeavesBlock.f_54419_, true)
            : Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        walk =  pal("floor2", Blocks.f_49994_.m_49966_());
        lawn =  Blocks.f_50440_.m_49966_();
        light = pal("light", Blocks.f_50681_.m_49966_());
    }

    @Override protected void surface(int x, int z, BlockState[] col) {
        // Paths run along every line where x or z is a multiple of the spacing, so lawns come out
        // as squares between them; mod keeps negative coordinates on the same grid.
        boolean path = mod(x, spacing) == 0 || mod(z, spacing) == 0;
        // Only the ground block is replaced here, so lawn and path sit level with each other.
        col[64] = path ? walk : lawn;
    }

    @Override protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        Direction f = turn(sx, sz);
        // About three in five feature sites get a figure and the rest get a garden room, decided
        // per site so a rebuild gives the same choice.
        if (unit(sx, sz, 3L) < 0.6) {
            // a clipped hedge figure: a trunk with arms spread sideways at the shoulder
            for (int y = 1; y <= 2; y++) d.set(x, 64 + y, z, hedge);
            // The arms run across the facing direction, so the figure reads side-on to whoever it
            // faces.
            Direction s = f.m_122427_();
            d.set(x, 67, z, hedge);
            d.set(x + s.m_122429_(), 67, z + s.m_122431_(), hedge);
            d.set(x - s.m_122429_(), 67, z - s.m_122431_(), hedge);
            // The far arm tip is raised one block on about half the figures, which keeps them from
            // all matching.
            d.set(x + 2 * s.m_122429_(), 67 + (unit(sx, sz, 4L) < 0.5 ? 1 : 0),
                z + 2 * s.m_122431_(), hedge);
            d.set(x, 68, z, hedge);
            d.set(x, 69, z, hedge);
            return;
        }
        // a garden room walled in clipped hedge, open three wide on the facing side
        for (int a = -3; a <= 3; a++) for (int b = -3; b <= 3; b++) {
            boolean edge = Math.abs(a) == 3 || Math.abs(b) == 3;
            int px = x + a, pz = z + b;
            // Only the wall cell on the facing side counts, and of that row only the middle three
            // blocks, offsets -1 to 1, are left open.
            boolean gap = ((f == Direction.NORTH && b == -3) || (f == Direction.SOUTH && b == 3)
                || (f == Direction.WEST && a == -3) || (f == Direction.EAST && a == 3))
                && Math.abs(f.m_122434_() == Direction.Axis.X ? b : a) <= 1;
            if (edge && !gap) Bits.column(d, px, 65, pz, 3, hedge);
        }
        // The chair sits two blocks in from the opening, on the opposite side of centre.
        d.set(x - f.m_122429_() * 2, 65, z - f.m_122431_() * 2,
            Bits.chair(Blocks.f_50269_, f));
        Bits.lampPost(d, x + f.m_122427_().m_122429_() * 2, 65,
            z + f.m_122427_().m_122431_() * 2, 2, Bits.b(Blocks.f_50483_), light);
    }

    /** A hedge arch around the door, with a low hedge behind and clipped boxes in front. */
    @Override public boolean landmark(Stagecraft s) {
        // This uses plain leaves rather than the palette hedge, so the entrance looks the same
        // whatever the palette wall is.
        var leaves = Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        // a pierced hedge wall with a clipped arch over the hole
        s.fill(-2, 0, 0, -1, 4, 0, leaves);
        s.fill(1, 0, 0, 2, 4, 0, leaves);
        // The lintel overlaps the tops of both posts and spans the hole at heights 3 and 4, so the
        // doorway stays open from 0 to 2.
        s.fill(-2, 3, 0, 2, 4, 0, leaves);     // lintel in leaves

        // a low hedge behind the arch, and two boxes in front of it
        s.fill(-6, 0, -1, 6, 2, -1, leaves);
        for (int bx : new int[]{-5, 5}) {
            s.fill(bx, 0, 2, bx, 4, 2, leaves);            // box
            s.fill(bx - 1, 2, 2, bx + 1, 2, 2, leaves);    // clipped crown
        }
        // a gravel strip underfoot leading out from the door
        s.fill(-1, -1, 1, 1, -1, 6, Blocks.f_49994_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
