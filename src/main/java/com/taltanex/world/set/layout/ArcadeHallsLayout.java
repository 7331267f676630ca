package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A long hall of pillars and rows of game cabinets. The pillars change colour down the length of the hall.
 */
public class ArcadeHallsLayout extends PillarHall {

    public static final String KIND = "arcade_halls";
    public static final boolean LEVEL = true;

    /**
     * Indexed by pillar block and by cabinet glow; both uses pick from 0 to length minus one.
     */
    private static final BlockState[] NEON = {
            Blocks.f_50504_.m_49966_(), Blocks.f_50544_.m_49966_(), Blocks.f_50499_.m_49966_(),
            Blocks.f_50495_.m_49966_(), Blocks.f_50494_.m_49966_()
    };

    private final BlockState carpet = Blocks.f_50109_.m_49966_();
    private final BlockState ceiling = Blocks.f_50505_.m_49966_();
    private final BlockState cabinet = pal("accent", Blocks.f_50505_.m_49966_());

    public ArcadeHallsLayout(SetSpec spec) {
        // room for a run of cabinets between the pillars
        super(spec, 9, 5, 1);
    }

    @Override
    protected BlockState floor(int x, int z) {
        // About 3% of floor gets one block, 3% another, 2% a third; the rest is carpet.
        double r = unit(x, z, 2);
        return r < 0.03 ? Blocks.f_50098_.m_49966_()
                : r < 0.06 ? Blocks.f_50103_.m_49966_()
                : r < 0.08 ? Blocks.f_50096_.m_49966_() : carpet;
    }

    @Override
    protected BlockState pillar(int x, int y, int z) {
        // Colour steps every 9 blocks along either axis, matching the bay size passed to the hall;
        // mod keeps negative sums in range.
        return NEON[mod(x / 9 + z / 9, NEON.length)];
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        return ceiling;
    }

    @Override
    protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // the cabinet row runs along x or along z
        boolean alongX = unit(bx, bz, 2) < 0.5;
        Direction face = alongX ? Direction.SOUTH : Direction.EAST; // the side the cabinets face

        // a row of game cabinets across the middle of the bay
        int n = size - 2;
        for (int i = 0; i < n; i++) {
            // The row sits on the bay's middle line, size / 2 in from its corner.
            int x = alongX ? x0 + 1 + i : x0 + size / 2;
            int z = alongX ? z0 + size / 2 : z0 + 1 + i;
            if (unit(x, z, 3) < 0.12) continue; // a few gaps, not a barricade
            d.set(x, 65, z, cabinet);
            d.set(x, 66, z, Blocks.f_152498_.m_49966_());
            // the glow on top of it
            d.set(x, 67, z, NEON[range(x, z, 4, 0, NEON.length - 1)]);
            // The block in front of each cabinet is offset one step toward the facing side.
            d.set(x + face.m_122429_(), 65, z + face.m_122431_(), Blocks.f_50483_.m_49966_());
        }

        // a light in the ceiling
        if (unit(bx, bz, 5) < 0.5)
            d.lamp(x0 + size / 2, 64 + height + 1, z0 + size / 2 - 2, Blocks.f_50141_.m_49966_());

        // and now and then someone playing
        if (unit(bx, bz, 6) < 0.03) Bits.figure(d, x0 + 1, 65, z0 + 1, face.m_122424_(), d.random);
    }

    /** A dark arcade front around the door, with a coloured band and a lit strip above it. */
    @Override
    public boolean landmark(Stagecraft s) {
        BlockState black = Blocks.f_50505_.m_49966_();
        // The front is built first so the band, cabinets and door are cut into or set against it.
        s.box(-5, 0, -6, 5, 5, 0, black);
        // Alternates the two band colours by even and odd offsets across the eleven-block width.
        for (int a = -5; a <= 5; a++) s.put(a, 4, 1, a % 2 == 0 ? Blocks.f_50544_.m_49966_() : Blocks.f_50499_.m_49966_());
        // a cabinet either side of the opening
        for (int a : new int[]{-3, 3}) {
            s.put(a, 0, -1, black);
            s.put(a, 1, -1, Blocks.f_152498_.m_49966_());
            s.put(a, 2, -1, Blocks.f_50495_.m_49966_());
            s.fill(a - 1, 1, 0, a + 1, 2, 0, Blocks.f_50185_.m_49966_());
        }
        s.fill(-5, 6, 0, 5, 6, 0, Blocks.f_50141_.m_49966_());
        // Placed last so the opening is not overwritten by the box.
        s.door(0, 0, 0);
        return true;
    }
}
