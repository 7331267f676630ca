/*
 * Builds an open-air grid of cells, each a round plaza with a central lamp post ringed by six
 * houses facing inward. surface paints the ground of every column from its distance to its cell's
 * centre, then lays straight roads along the cell boundaries. feature furnishes each cell, placing
 * the houses on a circle of radius 15.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Suburbie în aer liber: în fiecare celulă o piaţetă rotundă cu felinar în mijloc, şase case în
 * cerc cu faţa spre ea, un inel de drum cu borduri, iarbă şi drumuri drepte între celule.
 */
public class CulDeSacLayout extends OpenGround {

    public static final String KIND = "cul_de_sac";
    public static final boolean LEVEL = true;

    private final BlockState road = Blocks.f_50505_.m_49966_();
    private final BlockState kerb = Blocks.f_50470_.m_49966_();
    private final BlockState lawn = Blocks.f_50440_.m_49966_();
    private final BlockState wall = pal("wall", Blocks.f_50287_.m_49966_());
    private final BlockState roof = Blocks.f_50745_.m_49966_();
    private final BlockState light = pal("light", Blocks.f_50681_.m_49966_());

    public CulDeSacLayout(SetSpec s) { super(s, 40, 1.0); }

    @Override protected void surface(int x, int z, BlockState[] col) {
        int ix = square(x), iz = square(z);
        double r = Math.hypot(x - cx(ix, iz), z - cz(ix, iz));
        // Positions within three blocks of a cell boundary on either axis become the straight
        // roads between cells.
        boolean line = (mod(x, spacing) <= 2) || mod(z, spacing) <= 2;
        // From the centre outward: lawn up to 6, kerb from 6 to 7, road ring from 7 to 11, kerb
        // from 11 to 12, lawn beyond. A point 9 blocks out is road; one 11.5 out is kerb.
        col[64] = (r >= 7.0 && r < 11.0) || line ? road
                : (r >= 11.0 && r < 12.0) || (r < 7.0 && r >= 6.0) ? kerb : lawn;
    }

    /**
     * A house block is never more than 17 blocks from the centre along either axis (15 from the
     * circle plus 2 of half-width), one less than this value.
     */
    @Override protected int reach() { return 18; }

    @Override protected void feature(Deco d, int ix, int iz, int cx, int cz, int r) {
        // felinarul din centru
        Bits.lampPost(d, cx, 65, cz, 4, Bits.b(Blocks.f_50483_), light);
        // şase case în cerc, cu faţa spre centru
        for (int k = 0; k < 6; k++) {
            // Houses are 60° apart; the per-cell unit value turns the whole ring, so neighbouring
            // cells differ.
            double a = k * Math.PI / 3 + unit(ix, iz, 5L);
            // Rounding puts the house on the grid; with k 0 and no turn it lands at cx + 15, cz.
            int hx = cx + (int) Math.round(Math.cos(a) * 15), hz = cz + (int) Math.round(Math.sin(a) * 15);
            // Picks the axis direction closest to the vector from the house back to the centre, so
            // the example above faces west.
            Direction face = Direction.m_122372_(cx - hx, 0.0F, cz - hz);
            // Mixing k into the key gives each of the six houses its own lit roll.
            house(d, hx, hz, face, unit(ix * 7 + k, iz, 6L) < 0.85); // cele mai multe au lumina aprinsă
        }
    }

    /** Casă 5×5 cu faţa spre {@code face}; {@code lit} aprinde lumina din casă. */
    private void house(Deco d, int hx, int hz, Direction face, boolean lit) {
        // side runs across the façade; i steps along it and j along face.
        Direction side = face.m_122427_();
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) {
            int x = hx + side.m_122429_() * i + face.m_122429_() * j;
            int z = hz + side.m_122431_() * i + face.m_122431_() * j;
            // The 5×5 outer ring becomes wall four high with air inside, and every column gets
            // roof at y 69.
            boolean edge = Math.abs(i) == 2 || Math.abs(j) == 2;
            for (int y = 1; y <= 4; y++)
                d.set(x, 64 + y, z, edge ? wall : Blocks.f_50016_.m_49966_());
            d.set(x, 69, z, roof);
        }
        // intrarea şi faţada
        int dx = hx + face.m_122429_() * 2, dz = hz + face.m_122431_() * 2;
        // Clears a two-high doorway in the middle of the front wall.
        d.set(dx, 65, dz, Blocks.f_50016_.m_49966_());
        d.set(dx, 66, dz, Blocks.f_50016_.m_49966_());
        d.set(dx + side.m_122429_(), 66, dz + side.m_122431_(), Blocks.f_50185_.m_49966_());
        // The block on the other side of the doorway, up at y 68, depends on whether the house is
        // lit.
        d.set(dx - side.m_122429_(), 68, dz - side.m_122431_(),
                lit ? Blocks.f_50204_.m_49966_() : Blocks.f_50215_.m_49966_());
        if (lit) d.set(hx - side.m_122429_(), 68, hz - side.m_122431_(),
                Blocks.f_50141_.m_49966_());
        // About 30% of lit houses get a skull one block inside the front wall, facing outward.
        if (lit && unit(hx, hz, 7L) < 0.3)
            d.set(dx - side.m_122429_() - face.m_122429_(), 67, dz - side.m_122431_() - face.m_122431_(),
                    Props.skull(face));
    }

    /** Reper la spawn: o casă cu aleea în faţă şi un felinar alături. */
    @Override public boolean landmark(Stagecraft st) {
        BlockState wall = Blocks.f_50287_.m_49966_();
        // The shell is 7 × 7 and five high, with its door in the z 0 face; the roof overhangs it
        // by one block on each side.
        st.box(-3, 0, -6, 3, 4, 0, wall); // 7 × 7
        st.fill(-4, 5, -7, 4, 5, 1, Blocks.f_50745_.m_49966_());
        st.put(-2, 1, 0, Blocks.f_50185_.m_49966_());
        st.put(2, 3, 0, Blocks.f_50204_.m_49966_());
        st.put(2, 3, -1, Blocks.f_50141_.m_49966_());
        // The path runs from just outside the door out to z 8, with a two-block post beside it.
        st.fill(-1, -1, 1, 1, -1, 8, Blocks.f_50505_.m_49966_()); // aleea
        st.put(3, 0, 3, Blocks.f_50483_.m_49966_());
        st.put(3, 1, 3, Blocks.f_50618_.m_49966_());
        st.door(0, 0, 0);
        return true;
    }
}
