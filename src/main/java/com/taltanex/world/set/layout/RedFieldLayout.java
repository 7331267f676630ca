package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.OpenGround;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Open ground of earth and flowers, with rings around scattered features: a stone post topped
 * with a skull or a head, or a ring of stone posts.
 */
public class RedFieldLayout extends OpenGround {

    public static final String KIND = "red_field";
    public static final boolean LEVEL = true;

    private final BlockState earth, flower, stone;

    public RedFieldLayout(SetSpec s) {
        super(s, 26, 0.55);
        earth = pal("floor", Blocks.f_50301_.m_49966_());
        flower = Blocks.f_50112_.m_49966_();
        stone = Blocks.f_50452_.m_49966_();
    }

    @Override
    protected BlockState fill() {
        return Blocks.f_50352_.m_49966_();
    }

    @Override
    protected void surface(int x, int z, BlockState[] col) {
        int sx = square(x), sz = square(z);
        // Columns in an empty square get distance 99, which is never a ring.
        double d = occupied(sx, sz) ? Math.hypot(x - cx(sx, sz), z - cz(sx, sz)) : 99;
        // The centre patch within 3 and the ring between 6 and 7.5 stay bare, with no flowers.
        boolean ring = d > 6 && d < 7.5 || d < 3;   // a ring and a centre patch around each feature
        col[64] = ring ? Blocks.f_50546_.m_49966_()
                : unit(x, z, 2) < 0.15 ? Blocks.f_49993_.m_49966_() : earth;
        if (!ring && unit(x, z, 3) < 0.45) {
            col[65] = unit(x, z, 4) < 0.85 ? flower : Blocks.f_50116_.m_49966_();
        }
    }

    @Override
    protected void feature(Deco d, int sx, int sz, int x, int z, int r) {
        if (unit(sx, sz, 5) < 0.6) {
            d.set(x, 65, z, stone);   // stone post with something on top
            d.set(x, 66, z, unit(sx, sz, 6) < 0.5 ? Props.skull(turn(sx, sz)) : Blocks.f_50088_.m_49966_());
        } else {                      // a ring of five posts
            for (int k = 0; k < 5; k++) {
                double a = Math.PI * 2 * k / 5;
                // Posts are five blocks out at 72 degree steps, rounded to whole blocks.
                int px = x + (int) Math.round(Math.cos(a) * 5), pz = z + (int) Math.round(Math.sin(a) * 5);
                // The posts alternate between two and three blocks tall.
                for (int y = 1; y <= 2 + k % 2; y++) {
                    d.set(px, 64 + y, pz, stone);
                }
            }
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // A post-and-lintel gate with an arc of posts behind it, on a bed of ground.
        BlockState st = Blocks.f_50452_.m_49966_();
        s.fill(-2, 0, 0, -2, 3, 0, st);
        s.fill(2, 0, 0, 2, 3, 0, st);
        s.fill(-2, 3, 0, 2, 3, 0, st);
        for (int k = 0; k < 7; k++) {             // arc of posts of alternating height
            // Seven angles from pi to 2pi place the arc on the negative z side, then shift it 2
            // further back.
            double a = Math.PI + Math.PI * k / 6;
            s.fill((int) Math.round(Math.cos(a) * 6), 0, (int) Math.round(Math.sin(a) * 6) - 2,
                    (int) Math.round(Math.cos(a) * 6), 1 + k % 2, (int) Math.round(Math.sin(a) * 6) - 2, st);
        }
        // The bed lies one below the gate, so the posts stand on it.
        s.fill(-7, -1, -9, 7, -1, 3, Blocks.f_50301_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
