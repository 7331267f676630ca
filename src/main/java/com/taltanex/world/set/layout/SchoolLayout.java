package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;

/**
 * School rooms on a grid: classrooms with rows of desks and a message on the board, and a third
 * kind of room with a checkered floor.
 */
public class SchoolLayout extends RoomGrid {

    public static final String KIND = "school";
    public static final boolean LEVEL = true;

    private final BlockState floor, wall, ceiling, light;

    public SchoolLayout(SetSpec s) {
        super(s, 11, 4, 3);
        floor = pal("floor", Blocks.f_50498_.m_49966_());
        wall = pal("wall", Blocks.f_50295_.m_49966_());
        ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
        light = pal("light", Blocks.f_50386_.m_49966_());
    }

    @Override
    protected int kinds() {
        return 3;
    }

    @Override
    protected BlockState floor(int rx, int rz, int kind, int x, int z) {
        return kind == 2 ? (mod(x + z, 2) == 0 ? Blocks.f_50542_.m_49966_()
                : Blocks.f_50505_.m_49966_()) : floor;   // kind 2 gets a checkered floor
    }

    @Override
    protected BlockState wall(int rx, int rz, int kind, int x, int z) {
        return wall;
    }

    @Override
    protected BlockState ceiling(int rx, int rz, int kind) {
        return ceiling;
    }

    // Messages for the board.
    private static final String[][] BOARD = {
            {"WHERE WERE", "YOU", "", ""}, {"STAY IN", "YOUR SEAT", "", ""},
            {"WRITE YOUR", "NAME", "100 TIMES", ""}, {"NO ONE", "LEAVES", "", ""},
            {"", "LATE", "", ""}
    };

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        d.lamp(x0 + c / 2, 64 + height + 1, z0 + c / 2 + 2,
                u(rx, rz, 2) < 0.2 ? flicker() : light);
        if (kind == 2) {   // kind 2: rows along both edges, open in the middle
            for (int i = 1; i < c - 1; i++) {
                // For cell 11 the middle is 5, so columns 4 to 6 stay open.
                if (Math.abs(i - (c - 1) / 2) > 1) {
                    Bits.column(d, x0 + i, 65, z0, 2, Blocks.f_50075_.m_49966_());
                    Bits.column(d, x0 + i, 65, z0 + c - 1, 2, Blocks.f_50075_.m_49966_());
                }
            }
            return;
        }
        // Board panel along the front wall, broken in the middle.
        for (int i = 2; i < c - 2; i++) {
            if (Math.abs(i - (c - 1) / 2) > 1) {
                Bits.column(d, x0 + i, 66, z0, 2, Blocks.f_50505_.m_49966_());
            }
        }
        // The message is chosen per room.
        Props.note(d, x0 + 2, 66, z0 + 1, Direction.SOUTH, BOARD[range(rx, rz, 3, 0, BOARD.length - 1)]);
        // Three rows of desks facing the board; now and then a seat is taken.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                // Desk columns sit at 1, 3, 6 and 8, with a wider gap as an aisle after the
                // second.
                int x = x0 + 1 + col * 2 + (col >= 2 ? 1 : 0);
                int z = z0 + 3 + row * 2;
                d.set(x, 65, z, Bits.lidOpen(Blocks.f_50217_));
                d.set(x, 65, z + 1, Bits.chair(Blocks.f_50086_, Direction.NORTH));
                // Salts mix row and column so each seat rolls separately, about 5 percent taken.
                if (u(rx * 7 + row, rz * 5 + col, 4) < 0.05) {
                    Bits.sitter(d, x, 65, z + 1, Direction.NORTH);
                }
            }
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // Brick front with posts along it, a bell hung over the door and a low row in front.
        BlockState brick = Blocks.f_50076_.m_49966_();
        s.box(-6, 0, -6, 6, 5, 0, brick);
        s.fill(-6, 6, -6, 6, 6, 0, Blocks.f_50411_.m_49966_());
        for (int x = -5; x <= 5; x += 2) {
            // Posts skip x -1 to 1, keeping the door clear.
            if (Math.abs(x) > 1) {
                s.fill(x, 1, 0, x, 3, 0, Blocks.f_50185_.m_49966_());
            }
        }
        s.put(0, 5, 1, Blocks.f_50076_.m_49966_());
        s.put(0, 4, 1, Blocks.f_50680_.m_49966_().m_61124_(
                BellBlock.f_49680_, BellAttachType.CEILING));
        s.fill(-2, 0, 1, 2, 0, 1, Blocks.f_50194_.m_49966_());
        // The middle of the low row is cleared for the doorway.
        s.put(0, 0, 1, Stagecraft.air());
        s.door(0, 0, 0);
        return true;
    }
}
