package com.taltanex.world.set.layout.kit;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Open ground with features placed on a jittered grid of logical squares.
 * Each feature belongs to one square, and every chunk its reach overlaps
 * draws it, so features crossing chunk borders come out whole.
 */
public abstract class OpenGround extends Layout {

    protected final int spacing;
    protected final double density;

    protected OpenGround(final SetSpec s, final int spacing, final double density) {
        super(s);
        // The spacing is at least 6, so the jitter of spacing/6 is never zero and the reach below
        // stays non-negative.
        this.spacing = Math.max(6, s.i("spacing", spacing));
        this.density = s.d("density", density);
    }

    @Override
    public boolean open() { return true; }

    /** Writes the ground surface of one column, before any feature. */
    protected abstract void surface(int x, int z, BlockState[] col);

    /** A feature anchored to the logical square's center. */
    protected abstract void feature(Deco d, int sx, int sz, int x, int z, int reach);

    /**
     * Lets an occupied square write solid blocks into the column while the
     * ground is shaped. Default: nothing solid.
     */
    protected boolean solidFeature(final int sx, final int sz, final int x, final int z, final BlockState[] col) {
        return false;
    }

    protected BlockState fill() { return Blocks.f_50493_.m_49966_(); }

    protected int square(final int v) { return floorDiv(v, spacing); }

    protected boolean occupied(final int sx, final int sz) {
        // Salt 61 decides whether a square holds a feature; about a density fraction of squares
        // do.
        return unit(sx, sz, 61) < density;
    }

    protected int cx(final int sx, final int sz) {
        // The centre is jittered by up to spacing/6 either way; with spacing 6 that is 3 plus
        // -1..1.
        return sx * spacing + spacing / 2 + range(sx, sz, 62, -spacing / 6, spacing / 6);
    }

    protected int cz(final int sx, final int sz) {
        return sz * spacing + spacing / 2 + range(sx, sz, 63, -spacing / 6, spacing / 6);
    }

    /** Max horizontal reach of a feature, in blocks. */
    protected int reach() { return spacing / 2 - spacing / 6 - 2; }

    @Override
    protected void shape(final int x, final int z, final BlockState[] col) {
        // The whole column is filled with fill() first, so surface() only has to overwrite the top
        // layers.
        ground(col, fill(), fill());
        surface(x, z, col);
        final int sx = square(x);
        final int sz = square(z);
        if (occupied(sx, sz)) solidFeature(sx, sz, cx(sx, sz), cz(sx, sz), col);
    }

    @Override
    public void decorate(final Deco d) {
        final int reach = reach();
        // Squares are scanned a reach beyond the chunk on every side, so that features from
        // neighbouring squares still draw their parts inside it.
        for (int sx = square(d.x0 - reach); sx <= square(d.x0 + 15 + reach); sx++) {
            for (int sz = square(d.z0 - reach); sz <= square(d.z0 + 15 + reach); sz++) {
                if (!occupied(sx, sz)) continue;
                final int x = cx(sx, sz);
                final int z = cz(sx, sz);
                // The feature is skipped when its reach box misses the 16 by 16 chunk.
                if (x + reach < d.x0 || x - reach > d.x0 + 15
                        || z + reach < d.z0 || z - reach > d.z0 + 15) continue;
                feature(d, sx, sz, x, z, reach);
            }
        }
    }

    /** A horizontal direction chosen by a deterministic hash. */
    protected Direction turn(final int sx, final int sz) {
        // Mixing only sx and sz, without the seed, means the same square turns the same way in
        // every set.
        return horizontal(sx * 31L + sz * 17L + 5);
    }

    @Override
    public BlockPos anchor(final int x, final int z) {
        return new BlockPos(x, 65, z);
    }
}
