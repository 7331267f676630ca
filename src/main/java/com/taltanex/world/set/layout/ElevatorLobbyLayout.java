package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lobby rooms with a pair of elevator doors on one wall, call lights
 * above them and a button between, and a ceiling lamp that sometimes
 * flickers.
 */
public class ElevatorLobbyLayout extends RoomGrid {
    public static final String KIND = "elevator_lobby";
    public static final boolean LEVEL = true;

    private final BlockState floor = pal("floor", Blocks.f_50387_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50470_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());

    public ElevatorLobbyLayout(SetSpec spec) { super(spec, 9, 4, 3); }

    @Override protected BlockState floor(int rx, int rz, int kind, int x, int z) { return floor; }
    @Override protected BlockState wall(int rx, int rz, int kind, int x, int z) { return wall; }
    @Override protected BlockState ceiling(int rx, int rz, int kind) { return ceiling; }

    @Override protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        // Two elevator doors, each with a call light above.
        for (int x : new int[]{x0 + 1, x0 + cell - 2}) {
            d.set(x, 65, z0, Blocks.f_50075_.m_49966_());
            d.set(x, 66, z0, Blocks.f_50075_.m_49966_());
            d.set(x, 67, z0, Blocks.f_50261_.m_49966_()
                    .m_61124_(RedstoneLampBlock.f_55654_, u(rx, rz, x) < 0.5)); // call indicator
        }
        // The button is on the same wall, one block inside the left door.
        d.set(x0 + 2, 66, z0, Blocks.f_50124_.m_49966_()
                .m_61124_(ButtonBlock.f_54117_, Direction.SOUTH));
        // A piece in the far corner, and the ceiling lamp.
        d.set(x0 + cell - 2, 65, z0 + cell - 2, Blocks.f_50231_.m_49966_());
        // The lamp goes one above the ceiling height, centred in the room.
        d.lamp(x0 + cell / 2, 64 + height + 1, z0 + cell / 2,
                u(rx, rz, 3) < 0.3 ? flicker() : Blocks.f_50386_.m_49966_());
        if (u(rx, rz, 4) < 0.05) Bits.figure(d, x0 + 1, 65, z0 + 1, Direction.NORTH, d.random);
    }
}
