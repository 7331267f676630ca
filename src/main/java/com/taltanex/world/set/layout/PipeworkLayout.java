package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Pipework: aisles lined with stacks of pipe, grates set into the stacks,
 * hatches in the floor between the runs, and ceiling lamps, some flickering.
 */
public class PipeworkLayout extends Aisles {

    public static final String KIND = "pipework";
    public static final boolean LEVEL = true;

    private static final BlockState[] PIPE = {
            Blocks.f_152501_.m_49966_(), Blocks.f_152502_.m_49966_(),
            Blocks.f_152503_.m_49966_(), Blocks.f_50075_.m_49966_()};

    private final BlockState floor, ceiling;

    public PipeworkLayout(SetSpec spec) {
        // Those numbers are passed to Aisles unchanged.
        super(spec, 2, 2, 15, 5);
        this.floor = pal("floor", Blocks.f_152555_.m_49966_());
        this.ceiling = pal("ceiling", Blocks.f_152559_.m_49966_());
    }

    @Override
    protected BlockState floor(int x, int z) {
        // A hatch in the floor every few blocks, off the runs
        return mod(along(x, z), 6) == 3 && !inRun(x, z)
                ? Blocks.f_50376_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP)
                : floor;
    }

    @Override
    protected BlockState ceiling(int x, int z) { return ceiling; }

    @Override
    protected BlockState stack(int x, int y, int z, int row) {
        // About 30% of the third layer is left out, opening gaps in the pipe stacks.
        if (y == 2 && unit(x, z, 3) < 0.3) return null;
        // Every ninth block along a run, the second layer is a grate instead of pipe.
        if (y == 1 && mod(along(x, z), 9) == 4) {
            return Blocks.f_152510_.m_49966_();
        }
        // Layers shift the palette by one, so stacks stripe and neighbouring rows start on
        // different pipes.
        return PIPE[mod(row + y, PIPE.length)];
    }

    @Override
    public void decorate(Deco d) {
        // Ceiling lamps over the runs, some flickering
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // Lamps hang over the runs every eleventh block, one block above the walking
                // height.
                if (mod(along(x, z), 11) == 5 && mod(across(x, z), pitch()) == run) {
                    d.lamp(x, 64 + height + 1, z,
                            unit(x, z, 4) < 0.4 ? flicker() : Blocks.f_50682_.m_49966_());
                }
            }
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // A back wall with pipe columns either side of the door
        s.fill(-4, 0, -2, 4, 5, -1, Blocks.f_152559_.m_49966_());
        for (int dx : new int[]{-3, 3}) {
            s.fill(dx, 0, 0, dx, 4, 0, Blocks.f_152501_.m_49966_());
            s.put(dx, 2, 1, Blocks.f_152510_.m_49966_());
        }
        s.fill(-3, 5, 0, 3, 5, 0, Blocks.f_152502_.m_49966_());
        // Opens the back wall behind the door, which sits one block back at z -1.
        s.clear(-1, 0, -1, 1, 2, -1);
        s.door(0, 0, -1);
        return true;
    }
}
