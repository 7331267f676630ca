package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BambooLeaves;

/**
 * Corn rows — a level field of stalk rows with paths between them. Scarecrows stand at some row ends
 * and the odd figure stands on the paths.
 */
public class CornRowsLayout extends Aisles {
    public static final String KIND = "corn_rows";
    public static final boolean LEVEL = true;

    private final BlockState soil, path;

    public CornRowsLayout(SetSpec spec) {
        super(spec, 2, 2, 23, 4);
        this.soil = Blocks.f_50093_.m_49966_();
        this.path = pal("floor", Blocks.f_50546_.m_49966_());
    }

    @Override protected BlockState floor(int x, int z)  {
        // Row cells are always plain dirt under the stalks; about 30 percent of path cells use the
        // alternate block in place of the palette floor.
        return inRun(x, z) ? Blocks.f_50493_.m_49966_() : unit(x, z, 3) < 0.30 ? Blocks.f_152481_.m_49966_() : path;
    }
    @Override protected BlockState fill()                { return Blocks.f_50493_.m_49966_(); }
    // Bamboo stands in for cornstalks: 2-4 tall with leaves at the top, and the odd gap in the row.
    @Override protected BlockState stack(int x, int y, int z, int r) {
        // The height is 2 plus two independent rolls, giving 2, 3 or 4, with 3 the most common.
        int tall = 2 + (unit(x, z, 5) < 0.60 ? 1 : 0) + (unit(x, z, 6) < 0.30 ? 1 : 0);
        // Salt 7 is a separate roll, so about 4 percent of row columns are left empty.
        if (y > tall || unit(x, z, 7) < 0.04) return null;
        BambooLeaves leaf =
                y == tall ? BambooLeaves.LARGE
                : y == tall - 1 ? BambooLeaves.SMALL
                : BambooLeaves.NONE;
        // Setting the age property to 1 on every stalk keeps them all alike.
        return Blocks.f_50571_.m_49966_()
                .m_61124_(BambooStalkBlock.f_260716_, leaf)
                .m_61124_(BambooStalkBlock.f_260603_, 1);
    }

    /** Scarecrows at the end of some rows; rare figures on the paths between them. */
    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            int across = mod(across(x, z), pitch()), along = mod(along(x, z), every);
            // Scarecrows sit only on the first step along and on the first path cell past the row
            // (across == run), about 12 percent of those positions.
            if (along == 0 && across == run && unit(x, z, 11) < 0.12) {
                // The facing comes from a mix of x and z, so the same column always turns the same
                // way.
                scarecrow(d, x, z, horizontal(x * 7L + z));
                continue;
            }
            // Figures stand at y 65, one block above the level floor, at about 4 in every 1000
            // path cells.
            if (!inRun(x, z) && unit(x, z, 12) < 0.004)
                Props.figure(d, x, 65, z, (float) (unit(x, z, 13) * 360.0), d.random);
        }
    }

    /** Post with a body block, a carved pumpkin head facing the given way, and arms out to either side. */
    private void scarecrow(Deco d, int x, int z, Direction face) {
        // The arms run sideways to the way the head faces, one block out each side at body height.
        Direction arm = face.m_122427_();
        d.set(x, 65, z, Blocks.f_50483_.m_49966_());   // post
        d.set(x, 66, z, Blocks.f_50335_.m_49966_());   // body
        d.set(x, 67, z,
                Blocks.f_50143_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_, face));
        d.set(x + arm.m_122429_(), 66, z + arm.m_122431_(), Blocks.f_50483_.m_49966_());
        d.set(x - arm.m_122429_(), 66, z - arm.m_122431_(), Blocks.f_50483_.m_49966_());
    }

    @Override public boolean landmark(Stagecraft st) {
        final BlockState stalk = Blocks.f_50571_.m_49966_()
                .m_61124_(BambooStalkBlock.f_260716_,
                        BambooLeaves.LARGE);
        for (int x = -6; x <= 6; x++) for (int z = -5; z <= -1; z++)
            if (Math.abs(x) > 1 && st.unit(x * 13 + z) > 0.15) {   // keep the doorway clear
                st.put(x, -1, z, Blocks.f_50493_.m_49966_());
                for (int h = 0; h < 3 + (st.unit(x * 7 + z) < 0.5 ? 1 : 0); h++) st.put(x, h, z, stalk);
            }
        // Posts at x = -1 and 1 frame the doorway, and a lintel sits above them at y 3.
        for (int x : new int[]{-1, 1}) for (int y = 0; y <= 2; y++) st.put(x, y, 0, Blocks.f_50000_.m_49966_());
        st.fill(-1, 3, 0, 1, 3, 0, Blocks.f_50399_.m_49966_());   // lintel over the door
        st.door(0, 0, 0);
        // A smaller scarecrow beside the door copies the one in scarecrow(), with the head fixed
        // to face west.
        st.put(3, 0, 2, Blocks.f_50483_.m_49966_());
        st.put(3, 1, 2, Blocks.f_50335_.m_49966_());
        st.put(3, 2, 2, Blocks.f_50143_.m_49966_()
                .m_61124_(CarvedPumpkinBlock.f_51367_, Direction.WEST));
        st.put(2, 1, 2, Blocks.f_50483_.m_49966_());
        st.put(4, 1, 2, Blocks.f_50483_.m_49966_());
        return true;
    }
}
