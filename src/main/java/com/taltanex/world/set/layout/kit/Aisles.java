package com.taltanex.world.set.layout.kit;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Long parallel runs of stacks separated by aisles. Which axis the aisles
 * follow is chosen by the set's salt.
 */
public abstract class Aisles extends Layout {

    protected final int run;
    protected final int aisle;
    protected final int every;
    protected final int height;
    protected final boolean alongX;

    protected Aisles(final SetSpec s, final int run, final int aisle,
                     final int every, final int height) {
        super(s);
        // Overrides from the set spec are clamped: a run is at least 1 wide, an aisle at least 2,
        // and the aisle period at least 6.
        this.run = Math.max(1, s.i("run", run));
        this.aisle = Math.max(2, s.i("aisle", aisle));
        this.every = Math.max(6, s.i("every", every));
        this.height = s.i("height", height);
        // The salt fixes the orientation for the whole set, so every chunk agrees on which way the
        // aisles run.
        this.alongX = s.salt() % 2 == 0;
    }

    protected int pitch() { return run + aisle; }

    /** Axis across the aisles, and down them. */
    protected int across(final int x, final int z) { return alongX ? z : x; }
    protected int along(final int x, final int z) { return alongX ? x : z; }

    protected boolean inRun(final int x, final int z) {
        // mod keeps the results non-negative for negative coordinates, so the pattern repeats
        // cleanly across zero.
        final int a = mod(across(x, z), pitch());
        final int l = mod(along(x, z), every);
        // The first two blocks of every period along the aisle stay clear, which gives
        // cross-passages between stacks.
        return a < run && l >= 2;
    }

    /** Index of the run this column belongs to, counted across the aisles. */
    protected int row(final int x, final int z) { return floorDiv(across(x, z), pitch()); }

    protected abstract BlockState floor(int x, int z);

    protected BlockState fill() { return floor(0, 0); }

    @Nullable
    protected BlockState ceiling(final int x, final int z) { return null; }

    /** The block at layer {@code y} of a run's stack, or null for air. */
    @Nullable
    protected abstract BlockState stack(int x, int y, int z, int row);

    @Override
    protected void shape(final int x, final int z, final BlockState[] col) {
        ground(col, fill(), floor(x, z));
        final BlockState c = ceiling(x, z);
        // The ceiling goes one block above the stack height, so a height of 0 or less leaves no
        // ceiling.
        if (c != null && height > 0) col[64 + height + 1] = c;
        if (inRun(x, z)) {
            final int r = row(x, z);
            // At least one layer is asked for even when height is 0 or negative.
            for (int y = 0; y < Math.max(1, height); y++) col[65 + y] = stack(x, y, z, r);
        }
    }

    @Override
    public void decorate(final Deco d) {
    }

    /** Open to the sky when there is no ceiling. */
    @Override
    public boolean open() {
        return ceiling(0, 0) == null;
    }

    @Override
    public BlockPos anchor(final int x, final int z) {
        final int a = across(x, z);
        // This is the centre of the aisle after this column's run; with run 3 and aisle 4 the
        // pitch is 7 and a=10 gives 7+3+2=12.
        final int mid = floorDiv(a, pitch()) * pitch() + run + aisle / 2;
        return alongX ? new BlockPos(x, 65, mid) : new BlockPos(mid, 65, z);
    }
}
