/*
 * Shapes each column as ground plus, when height is above 0, a ceiling block at 64 + height + 1,
 * with pillar blocks filling y 65 to 64 + height. A column is a pillar where both x and z fall in
 * the first thick cells of each bay-sized period. Decoration walks every bay whose index overlaps
 * the chunk's 16-block square and passes that bay's open interior to the bay callback.
 */
package com.taltanex.world.set.layout.kit;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grid of square pillars holding a ceiling, with the decorator's
 * {@link #bay} callback filling the open space between them.
 */
public abstract class PillarHall extends Layout {

    protected final int bay;
    protected final int height;
    protected final int thick;

    protected PillarHall(final SetSpec s, final int bay, final int height, final int thick) {
        super(s);
        // The bay is kept at 5 or more and the pillar thickness at 1 or more; height is not
        // clamped, so 0 gives no ceiling and no pillar blocks.
        this.bay = Math.max(5, s.i("bay", bay));
        this.height = s.i("height", height);
        this.thick = Math.max(1, s.i("thick", thick));
    }

    protected abstract BlockState floor(int x, int z);

    protected abstract BlockState pillar(int x, int y, int z);

    protected abstract BlockState ceiling(int x, int z);

    protected BlockState fill() { return floor(0, 0); }

    protected boolean isPillar(final int x, final int z) {
        // For example, with bay 8 and thick 2, x = 17 gives 1 and counts as pillar, while x = 20
        // gives 4 and does not.
        return mod(x, bay) < thick && mod(z, bay) < thick;
    }

    @Override
    protected void shape(final int x, final int z, final BlockState[] col) {
        ground(col, fill(), floor(x, z));
        if (height > 0) col[64 + height + 1] = ceiling(x, z);
        if (isPillar(x, z)) {
            for (int y = 65; y <= 64 + height; y++) col[y] = pillar(x, y, z);
        }
    }

    @Override
    public void decorate(final Deco d) {
        for (int bx = floorDiv(d.x0, bay); bx <= floorDiv(d.x0 + 15, bay); bx++) {
            for (int bz = floorDiv(d.z0, bay); bz <= floorDiv(d.z0 + 15, bay); bz++) {
                // The interior starts just past the pillar and spans the rest of the period; with
                // bay 8 and thick 2, bx = 1 gives x 10 to 15.
                bay(d, bx, bz, bx * bay + thick, bz * bay + thick, bay - thick);
            }
        }
    }

    /** The bay's open interior, [x0..x0+span) by [z0..z0+span). */
    protected abstract void bay(Deco d, int bx, int bz, int x0, int z0, int span);

    @Override
    public BlockPos anchor(final int x, final int z) {
        return new BlockPos(x, 65, z);
    }
}
