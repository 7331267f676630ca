package com.taltanex.world.set.layout.kit;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rooms on a grid, walled on every side with centered doorway gaps, each
 * with a hash-picked "kind" that the floor, walls and ceiling can vary by.
 * Everything between the walls is left to the decorator's {@link #furnish}
 * callback.
 */
public abstract class RoomGrid extends Layout {

    protected final int cell;
    protected final int height;
    protected final int gap;

    protected RoomGrid(final SetSpec s, final int cell, final int height, final int gap) {
        super(s);
        // The cell size is not clamped, unlike the gap.
        this.cell = s.i("cell", cell);
        this.height = s.i("height", height);
        this.gap = Math.max(1, s.i("gap", gap));
    }

    /**
     * One extra block per room holds its shared wall, so room interiors are cell by cell.
     */
    protected int pitch() { return cell + 1; }

    protected int roomOf(final int v) { return floorDiv(v, pitch()); }

    protected int inRoom(final int v) { return mod(v, pitch()); }

    protected int kind(final int rx, final int rz) {
        // Salt 91 picks the kind; with kinds() of 1 every room is kind 0.
        return range(rx, rz, 91, 0, kinds() - 1);
    }

    protected int kinds() { return 1; }

    protected abstract BlockState floor(int rx, int rz, int kind, int x, int z);

    protected abstract BlockState wall(int rx, int rz, int kind, int x, int z);

    protected abstract BlockState ceiling(int rx, int rz, int kind);

    /** Is this position along the wall inside the centered doorway gap? */
    protected boolean doorwayX(final int rx, final int rz, final int along) {
        // mid is the centre of offsets 1..cell inside the room; an even gap is treated as the odd
        // number just below it.
        final int mid = (cell + 1) / 2;
        return Math.abs(along - mid) <= (gap - 1) / 2;
    }

    protected boolean doorwayZ(final int rx, final int rz, final int along) {
        return doorwayX(rx, rz, along);
    }

    /** How tall the doorway openings are, at most the room height. */
    protected int doorHeight() {
        return Math.min(3, height);
    }

    @Override
    protected void shape(final int x, final int z, final BlockState[] col) {
        final int rx = roomOf(x);
        final int rz = roomOf(z);
        final int ix = inRoom(x);
        final int iz = inRoom(z);
        final int k = kind(rx, rz);

        // Below the floor the column is filled with the room's wall block.
        ground(col, wall(rx, rz, k, x, z), floor(rx, rz, k, x, z));
        // Unlike the other layouts, the ceiling is written even when height is 0.
        col[64 + height + 1] = ceiling(rx, rz, k);

        // Each room owns the walls on its low-x and low-z edges; the
        // neighbouring rooms' walls close the other two sides.
        final boolean wx = ix == 0;
        final boolean wz = iz == 0;
        if (!wx && !wz) return;

        final BlockState w = wall(rx, rz, k, x, z);
        // Corner columns, where both walls meet, never open, so doorways only cut through straight
        // wall runs.
        final boolean open = (wx && !wz && doorwayX(rx, rz, iz))
                || (wz && !wx && doorwayZ(rx, rz, ix));
        for (int y = 65; y <= 64 + height; y++) {
            // Doorway openings are air up to doorHeight, and the wall resumes above them up to the
            // room height.
            col[y] = open && y <= 64 + doorHeight() ? null : w;
        }
    }

    @Override
    public void decorate(final Deco d) {
        for (int rx = roomOf(d.x0); rx <= roomOf(d.x0 + 15); rx++) {
            for (int rz = roomOf(d.z0); rz <= roomOf(d.z0 + 15); rz++) {
                // Every room touching the chunk is furnished, so furnish must keep its writes
                // inside the chunk or rely on Deco to clip them.
                furnish(d, rx, rz, kind(rx, rz), rx * pitch() + 1, rz * pitch() + 1);
            }
        }
    }

    /** Furnish one room: {@code x0},{@code z0} is its first cell inside the walls. */
    protected abstract void furnish(Deco d, int rx, int rz, int kind, int x0, int z0);

    /** A fixed hash for a room, for choosing furnishings inside {@link #furnish}. */
    protected long h(final int rx, final int rz, final int salt) {
        return Hash.mix(seed, rx, rz, salt);
    }

    protected double u(final int rx, final int rz, final int salt) {
        return unit(rx, rz, salt);
    }

    protected Direction facingOf(final int rx, final int rz) {
        return horizontal(h(rx, rz, 7));
    }

    @Override
    public BlockPos anchor(final int x, final int z) {
        final int rx = roomOf(x);
        final int rz = roomOf(z);
        // The anchor is the room's middle floor cell, one layer above the floor at y 64.
        return new BlockPos(rx * pitch() + 1 + cell / 2, 65, rz * pitch() + 1 + cell / 2);
    }
}
