/*
 * Builds a stone cave on top of PillarHall, which supplies the bay grid, the height and the column
 * pass that the overrides below fill in. Floor, fill, pillar and ceiling choose the blocks.
 * isPillar shapes a round column in most bays. shape runs the parent pass first and then puts a
 * stone bed under any water. bay adds stalactites and glow patches per bay, and landmark builds a
 * separate mossy mound with a tunnel door.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;

/**
 * A grotto: the {@link PillarHall} vault cut from stone, with mossy columns,
 * dripstone stalactites, small pools and glowing patches on the floor.
 */
public class GrottoLayout extends PillarHall {

    public static final String KIND = "grotto";
    public static final boolean LEVEL = true;

    private final BlockState stone = pal("wall", Blocks.f_50069_.m_49966_());
    private final BlockState moss = Blocks.f_152544_.m_49966_();
    private final BlockState roof = Blocks.f_152537_.m_49966_();

    public GrottoLayout(SetSpec spec) { super(spec, 9, 5, 3); }

    @Override protected boolean isPillar(int x, int z) {
        // The radius and whether this bay has a pillar at all are both hashed from the bay
        // coordinates alone, so every column of one bay agrees. For example, a unit of 0.5 gives r
        // = 2.0, centred on bay-local point (1,1). Bays whose salt-3 roll is 0.8 or higher stay
        // open.
        int bx = floorDiv(x, bay), bz = floorDiv(z, bay);
        double r = 1.2 + unit(bx, bz, 2L) * 1.6;
        double dx = mod(x, bay) - 1, dz = mod(z, bay) - 1;
        return unit(bx, bz, 3L) < 0.8 && dx * dx + dz * dz <= r * r;   // blobby pillars
    }

    @Override protected BlockState floor(int x, int z) {
        double n = noise(x / 7.0, z / 7.0);
        // Two noise thresholds split the floor into three bands: water below 0.18, moss below
        // 0.45, and plain stone above that.
        return n < 0.18 ? Blocks.f_49990_.m_49966_() : n < 0.45 ? moss : stone;
    }

    @Override protected BlockState fill() { return stone; }
    @Override protected BlockState pillar(int x, int y, int z) {
        // Hashing on y*7+z as well as x makes moss patches change with height along a pillar.
        return unit(x, y * 7 + z, 4L) < 0.30 ? moss : stone;
    }
    @Override protected BlockState ceiling(int x, int z) { return roof; }

    @Override protected void shape(int x, int z, BlockState[] col) {
        super.shape(x, z, col);
        // Pools get a stone bed beneath the water.
        if (col[64] != null && col[64].m_60713_(Blocks.f_49990_)) {
            col[63] = stone; col[64] = Blocks.f_49990_.m_49966_();
        }
    }

    @Override protected void bay(Deco d, int bx, int bz, int x0, int z0, int size) {
        for (int i = 0; i < 3; i++) {           // stalactites from the roof
            int x = x0 + 1 + range(bx, bz, 10 + i, 0, size - 3);
            int z = z0 + 1 + range(bx, bz, 20 + i, 0, size - 3);
            // The air check keeps a stalactite from replacing a pillar or roof block at that spot.
            // Salts 10+i and 20+i give each of the three tips its own position.
            if (d.air(x, 64 + height, z)) d.set(x, 64 + height, z,
                    Blocks.f_152588_.m_49966_().m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                            .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP));
        }
        if (unit(bx, bz, 30L) < 0.4) {           // a glowing patch in the middle of the bay
            d.setIfAir(x0 + size / 2, 65, z0 + size / 2,
                    Blocks.f_152475_.m_49966_().m_61124_(BlockStateProperties.f_61367_, true));
        }
    }

    @Override public boolean landmark(Stagecraft s) {
        for (int a = -5; a <= 5; a++) for (int b = -6; b <= 0; b++) {
            // Integer division makes the mound step down. At a=0,b=0 the height is 5, and at
            // a=5,b=-6 it is 5-2-1=2.
            int h = 5 - Math.abs(a) / 2 - Math.max(0, -b - 3) / 2;
            for (int y = 0; y <= h; y++) {
                // Java's % keeps the sign, so moss appears only where a+b+y is an exact multiple
                // of 3, negative sums included.
                s.put(a, y, b, (a + b + y) % 3 == 0 ? Blocks.f_152544_.m_49966_() : Blocks.f_50069_.m_49966_());
            }
        }
        // The tunnel is cut after the mound is solid, so the door at (0,0,-3) opens into a clear
        // passage three high.
        s.clear(-1, 0, -3, 1, 2, 0);
        s.put(-1, 2, 1, Blocks.f_152588_.m_49966_().m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN));
        s.put(1, 2, 1, Blocks.f_152588_.m_49966_().m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN));
        s.fill(-1, 3, 1, 1, 3, 1, Blocks.f_50069_.m_49966_());   // stalactite bridge
        s.door(0, 0, -3);
        return true;
    }
}
