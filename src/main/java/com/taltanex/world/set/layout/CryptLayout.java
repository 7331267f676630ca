/*
 * Overrides supply the blocks and per-bay contents that the PillarHall base builds with: flagstone
 * floor, columns, vaulted ceiling and a tomb in each bay. Every random choice in a bay is taken
 * from unit on the bay's cell coordinates mx, mz with its own salt.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Criptă: sală cu stâlpi, câte un mormânt cu capac în fiecare golf, lumânări şi, rar, un craniu.
 */
public class CryptLayout extends PillarHall {

    public static final String KIND = "crypt";
    public static final boolean LEVEL = true;

    private final BlockState flags = pal("floor", Blocks.f_50735_.m_49966_());
    private final BlockState column = Blocks.f_50225_.m_49966_();
    private final BlockState vault = Blocks.f_50222_.m_49966_();
    private final BlockState tomb = Blocks.f_50222_.m_49966_();
    private final BlockState lid = Blocks.f_50405_.m_49966_();

    public CryptLayout(SetSpec s) { super(s, 8, 4, 2); }

    /**
     * About 15% of floor positions, picked by position, get the alternate stone instead of the
     * palette floor.
     */
    @Override protected BlockState floor(int x, int z) {
        return unit(x, z, 2L) < 0.15 ? Blocks.f_50736_.m_49966_() : flags;
    }
    @Override protected BlockState pillar(int x, int y, int z) { return column; }
    @Override protected BlockState ceiling(int x, int z) { return vault; }

    @Override protected void bay(Deco d, int mx, int mz, int ox, int oz, int step) {
        // The tomb runs three blocks along z from one block inside the bay's corner; with a step
        // of 8 it sits at x = ox + 3.
        int cx = ox + step / 2 - 1, cz = oz + 1;
        // ~12% din morminte sunt deschise, cu capacul alături
        boolean grave = unit(mx, mz, 2L) < 0.12;
        for (int k = 0; k < 3; k++) {
            d.set(cx, 65, cz + k, tomb);
            if (!grave) d.set(cx, 66, cz + k, lid);
            else d.set(cx + 1, 65, cz + k, lid); // capacul căzut alături
        }
        // An open grave also loses its middle tomb block, leaving a pit between the two ends.
        if (grave) d.set(cx, 65, cz + 1, Blocks.f_50016_.m_49966_());
        // The candles rest on the lid at y 67 when closed, or at y 66 directly on the bare tomb
        // when open.
        if (unit(mx, mz, 3L) < 0.5) Props.candles(d, cx, grave ? 66 : 67, cz, 3);
        // The skull sits on the lid at y 67, or in an open grave at y 65, replacing the far tomb
        // block.
        if (unit(mx, mz, 4L) < 0.15) // craniu
            d.set(cx, 64 + (grave ? 1 : 3), cz + 2, Props.skull(Direction.NORTH));
        if (unit(mx, mz, 5L) < 0.4) // în colţul golfului, sub tavan
            d.setIfAir(ox, 64 + height, oz, Blocks.f_50033_.m_49966_());
    }
}
