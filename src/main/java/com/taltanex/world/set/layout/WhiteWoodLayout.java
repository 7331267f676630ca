/*
 * Builds open ground with a palette floor at y 64 and, on about half the columns, one or two snow
 * layers at y 65. Each occupied grid square from OpenGround gets a tall vertical trunk, and
 * sometimes a sideways piece near the top. Trunks are drawn only in feature during decoration,
 * never while shaping. The landmark sets ten trunk posts on a circle over a floor with a door at
 * its center.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * White Wood: open ground on a jittered grid of tall trunks, some with a
 * sideways branch near the top, over a palette floor with scattered snow
 * layers. The landmark is a broken ring of trunks around a floored clearing
 * with a door.
 */
public class WhiteWoodLayout extends OpenGround {

    public static final String KIND = "white_wood";
    public static final boolean LEVEL = true;

    private final BlockState trunk = Blocks.f_50001_.m_49966_();
    private final BlockState ground = pal("floor", Blocks.f_50127_.m_49966_());

    public WhiteWoodLayout(final SetSpec s) {
        super(s, 6, 0.75);
    }

    @Override
    protected BlockState fill() {
        return Blocks.f_50493_.m_49966_();
    }

    @Override
    protected void surface(final int x, final int z, final BlockState[] col) {
        col[64] = ground;
        // The layer count is 1 plus the truncated double of a hash value; for example, unit 0.7
        // gives 1 + 1 = 2 layers.
        if (unit(x, z, 3) < 0.5) col[65] = Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 1 + (int) (unit(x, z, 4) * 2));
    }

    @Override
    protected boolean solidFeature(final int sx, final int sz, final int x, final int z, final BlockState[] col) {
        return false;
    }

    @Override
    protected void feature(final Deco d, final int sx, final int sz, final int x, final int z, final int r) {
        // For example, unit 0.5 gives h = 21, so the trunk fills y 65 to 85 above the floor at 64.
        final int h = 14 + (int) (unit(sx, sz, 5) * 14);
        for (int y = 65; y <= 64 + h; y++) d.set(x, y, z, trunk);
        // The side piece lies along the X axis at x + 1, three blocks below the trunk's top (y 82
        // when h = 21).
        if (unit(sx, sz, 6) < 0.4) d.set(x + 1, 64 + h - 3, z, trunk.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        if (unit(sx, sz, 7) < 0.015) {
            final Direction f = turn(sx, sz);
            d.set(x + f.m_122429_(), 66, z + f.m_122431_(), Blocks.f_50505_.m_49966_());
        }
    }

    @Override
    public boolean landmark(final Stagecraft s) {
        for (int k = 0; k < 10; k++) {
            final double a = k * Math.PI / 5;
            final int pa = (int) Math.round(Math.cos(a) * 5);
            final int pb = (int) Math.round(Math.sin(a) * 5) - 3;
            // Point k sits at angle k·36° on radius 5 around (0, -3); for example, k = 1 gives (4,
            // 0). Each post fills from y 0 up to 9 plus the range value.
            if (pb <= -1 || Math.abs(pa) > 1) s.fill(pa, 0, pb, pa, 9 + s.range(k, 0, 6), pb, Blocks.f_50001_.m_49966_());
        }
        // The floor one below the posts spans x -6..6 and z -9..3, which covers the ring's points
        // at z -8..2.
        s.fill(-6, -1, -9, 6, -1, 3, Blocks.f_50127_.m_49966_());
        s.door(0, 0, -3);
        return true;
    }
}
