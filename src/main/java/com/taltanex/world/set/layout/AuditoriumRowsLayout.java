package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;
import com.taltanex.world.set.layout.kit.Bits;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cinema: rows of seats on a carpeted floor, all facing the same way, with lamps in the ceiling. A few seats hold a
 * skull, and now and then someone is watching.
 */
public class AuditoriumRowsLayout extends Aisles {

    public static final String KIND = "auditorium_rows";
    public static final boolean LEVEL = true;

    private final BlockState carpet = pal("floor", Blocks.f_50108_.m_49966_());
    private final BlockState seat = pal("seat", Blocks.f_50667_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50505_.m_49966_());
    private final BlockState light = Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true);

    public AuditoriumRowsLayout(SetSpec spec) {
        // Rows are two blocks apart; pitch() drives the lamp spacing across rows.
        super(spec, 1, 2, 21, 8);
    }

    @Override
    protected BlockState floor(int x, int z) {
        return carpet;
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        return ceiling;
    }

    @Override
    protected BlockState stack(int x, int y, int z, int row) {
        // Only the lowest level of each row gets a block; null leaves the rest empty.
        if (y > 0) return null; // seat base only
        // rows face the screen, on either axis
        Direction stage = alongX ? Direction.NORTH : Direction.WEST;
        return Bits.chair(seat.m_60734_(), stage);
    }

    @Override
    public void decorate(Deco d) {
        Direction stage = alongX ? Direction.NORTH : Direction.WEST;

        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // a skull on a seat, or rarely someone sitting there
                if (inRun(x, z) && unit(x, z, 3) < 0.22) d.set(x, 66, z, Props.skull(stage));
                else if (inRun(x, z) && unit(x, z, 4) < 0.004) Bits.figure(d, x, 65, z, stage.m_122424_(), d.random);

                // ceiling lamps at regular spots, some of them flickering
                if (mod(along(x, z), 14) == 7 && mod(across(x, z), pitch()) == 2)
                    d.lamp(x, 64 + height + 1, z, unit(x, z, 5) < 0.4 ? light : flicker());
            }
    }

    /** A red wall around the door, under a dark ceiling with a row of lit lamps at its edge. */
    @Override
    public boolean landmark(Stagecraft s) {
        BlockState red = Blocks.f_50301_.m_49966_();
        // The wall is built first, so the props and door placed after it cut into it.
        s.box(-4, 0, -4, 4, 4, 0, red);
        s.put(-2, 1, 0, Blocks.f_50183_.m_49966_());
        s.put(-2, 2, 0, Blocks.f_50185_.m_49966_());
        s.put(-2, 1, -1, Props.skull(Direction.SOUTH));
        // the lit auditorium ceiling
        s.fill(-4, 5, -5, 4, 5, 1, Blocks.f_50505_.m_49966_());
        // Even offsets get lit lamps, odd ones dark blocks, across the nine-block edge.
        for (int a = -4; a <= 4; a++) s.put(a, 5, 1, a % 2 == 0 ? Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true) : Blocks.f_50505_.m_49966_());
        // the door, off centre
        s.door(2, 0, 0);
        return true;
    }
}
