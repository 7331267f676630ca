package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cold Storage — a level room of aisles with an ice floor and a flat ceiling. Along the rows a bar runs
 * under the ceiling with stock hanging from it on every other step, and lamps sit above the ceiling at a
 * fixed spacing.
 */
public class ColdStorageLayout extends Aisles {
    public static final String KIND = "cold_storage";
    public static final boolean LEVEL = true;

    private final BlockState ice, wall, ceiling;

    public ColdStorageLayout(SetSpec spec) {
        // The constructor arguments are handed to Aisles; the layout reads pitch(), height and the
        // along step from there.
        super(spec, 1, 3, 17, 5);
        this.ice     = pal("floor", Blocks.f_50354_.m_49966_());
        this.wall    = Blocks.f_50542_.m_49966_();
        this.ceiling = pal("ceiling", Blocks.f_50498_.m_49966_());
    }

    @Override protected BlockState floor(int x, int z)  {
        // Salt 2 keeps this choice independent of the hanging roll (3), the stock roll (4) and the
        // lamp roll (5) on the same column.
        return unit(x, z, 2) < 0.20 ? Blocks.f_50127_.m_49966_() : ice;   // about a fifth of the floor varies
    }
    @Override protected BlockState fill()                { return Blocks.f_50069_.m_49966_(); }
    @Override protected BlockState ceiling(int x, int z) { return ceiling; }

    // A bar along the top of each row; on every other step most columns hang a chain with a stack below it.
    @Override protected BlockState stack(int x, int y, int z, int r) {
        // The top stack row is always the bar, even on the steps where nothing hangs, so it runs
        // unbroken along the row.
        if (y == height - 1) return Blocks.f_50183_.m_49966_();                          // bar along the top
        // Only even steps along the row can hang a piece, and about three quarters of those
        // columns do.
        boolean hung = mod(along(x, z), 2) == 0 && unit(x, z, 3) < 0.75;
        if (!hung) return null;
        if (y == height - 2) return Blocks.f_50184_.m_49966_();                          // hangs off the bar
        // Rows from 1 up to height - 3 hold the stock, and about 15 percent of them use the second
        // block.
        if (y >= 1) return unit(x, z, 4) < 0.15 ? Blocks.f_50451_.m_49966_() : Blocks.f_50041_.m_49966_();
        return null;                                                                     // bottom block stays open
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            // lamps above the ceiling at a fixed spacing, about a third of them flickering
            if (mod(along(x, z), 9) == 4 && mod(across(x, z), pitch()) == 2) {
                // Lamps sit one block above the ceiling, which is taken to be at 64 + height.
                d.lamp(x, 64 + height + 1, z, unit(x, z, 5) < 0.3 ? flicker() : Blocks.f_50386_.m_49966_());
            }
        }
    }

    /** Entrance: a walled box with an opening on its front, a bar above it with hanging pieces, and the door. */
    @Override public boolean landmark(Stagecraft st) {
        st.box(-4, 0, -7, 4, 5, 0, wall);                                          // walled box
        // This fill clears the front face from x -2 to 2 up to y 3, which makes the opening left
        // by the box.
        st.fill(-2, 0, 0, 2, 3, 0, Blocks.f_50075_.m_49966_());
        st.fill(-5, -1, -8, 5, -1, 3, Blocks.f_50354_.m_49966_());                 // ground slab under it
        for (int bx : new int[]{-2, 0, 2}) st.put(bx, 4, 1, Blocks.f_50126_.m_49966_());
        st.fill(-3, 5, 1, 3, 5, 1, Blocks.f_50183_.m_49966_());                    // bar across the front
        // The hanging piece at x = -3 copies a stalk from the rows: a chain under the bar and two
        // blocks of stock below it.
        st.put(-3, 4, 1, Blocks.f_50184_.m_49966_()); st.put(-3, 3, 1, Blocks.f_50041_.m_49966_());
        st.put(-3, 2, 1, Blocks.f_50041_.m_49966_());
        st.door(0, 0, 0);
        return true;
    }
}
