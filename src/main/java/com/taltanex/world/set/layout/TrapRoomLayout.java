/*
 * Builds a dusty hall with timber pillars and a board ceiling by supplying PillarHall with a block
 * per floor, pillar and ceiling column and a decoration per bay. Roughly three in ten floor
 * columns take a second block instead of dust, picked by per-column noise. Each bay gets at most
 * one feature at its centre: trapdoors overhead, a hanging light, or one block on the floor, tried
 * in that order with separate salts.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/** A dusty timber hall with trapdoors overhead, the odd hanging light and a few floor hazards. */
public class TrapRoomLayout extends PillarHall {
    public static final String KIND = "trap_room";
    public static final boolean LEVEL = true;
    private final BlockState dust, timber, boards;

    public TrapRoomLayout(SetSpec spec) {
        super(spec, 6, 3, 1);
        dust = Blocks.f_50471_.m_49966_();
        timber = Blocks.f_50005_.m_49966_();
        boards = pal("ceiling", Blocks.f_50741_.m_49966_());
    }

    @Override protected BlockState floor(int x, int z) {
        return unit(x, z, 2L) < 0.3 ? Blocks.f_50546_.m_49966_() : dust;
    }
    @Override protected BlockState pillar(int x, int y, int z) { return timber; }
    @Override protected BlockState ceiling(int x, int z) { return boards; }

    @Override protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        // The bay centre, so a bay of size 6 at x0 = 12 centres on x = 15.
        int cx = x0 + size / 2, cz = z0 + size / 2;
        // Each later branch is tried only when the earlier ones fail, so its threshold applies
        // only to bays left over.
        if (unit(bx, bz, 2L) < 0.5) {
            // The offsets -1..0 cover a 2x2 patch, cx-1..cx by cz-1..cz, one block above the
            // ceiling height and flipped to the top half.
            for (int a = -1; a <= 0; a++) for (int b = -1; b <= 0; b++)
                d.set(cx + a, 64 + height + 1, cz + b,
                    Blocks.f_50217_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP));
        } else if (unit(bx, bz, 3L) < 0.3) {
            Bits.hang(d, cx, 64 + height, cz, 1, Blocks.f_50681_.m_49966_());
        } else if (unit(bx, bz, 4L) < 0.15) {
            d.set(cx, 65, cz, Blocks.f_50184_.m_49966_());
        }
    }
}
