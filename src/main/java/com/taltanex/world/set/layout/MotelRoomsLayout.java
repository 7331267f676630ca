package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grid of identical motel rooms, each with twin beds, and now and then somebody sitting in one.
 */
public class MotelRoomsLayout extends RoomGrid {

    public static final String KIND = "motel_rooms";
    public static final boolean LEVEL = true;

    private final BlockState carpet = Blocks.f_50106_.m_49966_();
    private final BlockState panel = Blocks.f_50045_.m_49966_();
    private final BlockState ceiling = Blocks.f_50287_.m_49966_();

    public MotelRoomsLayout(SetSpec spec) {
        super(spec, 8, 4, 1);
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState floor(int rx, int rz, int kind, int x, int z) {
        return carpet;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState wall(int rx, int rz, int kind, int x, int z) {
        return panel;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState ceiling(int rx, int rz, int kind) {
        return ceiling;
    }

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // Two single beds, side by side.
        d.bed(x0 + c - 3, 65, z0 + 2, Direction.NORTH, Blocks.f_50067_);
        d.bed(x0 + c - 2, 65, z0 + 2, Direction.NORTH, Blocks.f_50067_);
        // A stand in the corner with one of two things on it.
        d.set(x0 + 1, 65, z0 + c - 2, Blocks.f_50741_.m_49966_());
        d.set(x0 + 1, 66, z0 + c - 2, u(rx, rz, 3) < 0.5
                ? Blocks.f_50386_.m_49966_() : Blocks.f_50505_.m_49966_());
        d.set(x0 + 1, 65, z0 + 1, Blocks.f_50256_.m_49966_());
        // This block sits on the south wall line at z0 + c - 1, one above the floor.
        d.set(x0 + c - 2, 66, z0 + c - 1, Blocks.f_50206_.m_49966_());
        // Sometimes someone is sitting here.
        if (u(rx, rz, 4) < 0.2) Bits.sitter(d, x0 + c - 3, 65, z0 + 1, Direction.SOUTH);
        // Rarely, a note on the wall.
        if (u(rx, rz, 5) < 0.06)
            Props.note(d, x0, 66, z0 + 2, Direction.EAST, new String[]{"CHECKOUT", "IS NEVER", "", ""});
    }
}
