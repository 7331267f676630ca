/*
 * Builds a level of parallel water channels walled in brick. Each column gets ground and a ceiling
 * one block above the walkway height, and where inRun holds it also gets two water blocks over a
 * solid bed at y 62. Grates in the ceiling and the lamps placed by decorate both sit at fixed
 * offsets across each pitch: run + 1 for grates and run + 2 for lamps. Grates recur every 12
 * blocks along the channel and lamps every 9. The wall and floor palette entries supply brick and
 * ledge for fill, floor and ground.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class SewerLayout extends Aisles {

    public static final String KIND = "sewer";
    public static final boolean LEVEL = true;

    private final BlockState brick = pal("wall", Blocks.f_50076_.m_49966_());
    private final BlockState ledge = pal("floor", Blocks.f_50222_.m_49966_());

    public SewerLayout(SetSpec spec) {
        super(spec, 2, 3, 17, 4);
    }

    @Override
    protected BlockState floor(int x, int z) { return ledge; }

    @Override
    protected BlockState fill() { return brick; }

    /** A grate overhead at regular spacing beside each channel; brick everywhere else. */
    @Override
    protected BlockState ceiling(int x, int z) {
        boolean grate = mod(along(x, z), 12) == 6 && mod(across(x, z), pitch()) == run + 1;
        return grate ? Blocks.f_50183_.m_49966_() : brick;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        ground(col, brick, ledge);
        // The ceiling sits at 64 + height + 1, so the open space runs from 65 to 64 + height; with
        // height 4 that is y 65 to 68, with the ceiling at 69.
        col[64 + height + 1] = ceiling(x, z);
        if (inRun(x, z)) {
            // Two blocks of water in the channel over a solid bed.
            col[64] = Blocks.f_49990_.m_49966_();
            col[63] = Blocks.f_49990_.m_49966_();
            col[62] = Blocks.f_220864_.m_49966_();
        }
    }

    @Override
    protected BlockState stack(int x, int y, int z, int row) { return null; }

    @Override
    public void decorate(Deco d) {
        // Visits each column of the 16 by 16 area that starts at d.x0, d.z0.
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // Lamps go at 64 + height, the block just under the ceiling, and only where unit
                // falls below 0.6, which thins out the candidate spots.
                if (mod(along(x, z), 9) == 4 && mod(across(x, z), pitch()) == run + 2
                        && unit(x, z, 3) < 0.6) {
                    d.lamp(x, 64 + height, z,
                            Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
                }
            }
        }
    }
}
