package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Gods: endless raked gallery seating. The floor climbs one step every
 * three blocks for a 40-block band, then falls back the same way over the next.
 */
public class TheGodsLayout extends Layout {

    public static final String KIND = "the_gods";
    public static final boolean LEVEL = false;       // the floor is not level

    private static final int TIER = 3, BAND = 40;    // one step every 3 blocks; bands of 40
    private final BlockState floor = pal("floor", Blocks.f_50108_.m_49966_());
    private final BlockState seat = pal("seat", Blocks.f_50373_.m_49966_());
    private final BlockState rail = Blocks.f_50483_.m_49966_();
    private final BlockState wall = pal("wall", Blocks.f_50745_.m_49966_());
    private final BlockState light = Blocks.f_50261_.m_49966_().m_61124_(RedstoneLampBlock.f_55654_, true);

    public TheGodsLayout(SetSpec spec) { super(spec); }

    /**
     * Rise is a triangle wave of period 80: z 0..39 gives 0..13, then falls back, e.g. z 45 gives
     * 35/3 = 11.
     */
    private int rise(int z) {
        int band = mod(z, BAND * 2);
        // climbs over one band, descends over the next
        return band < BAND ? band / TIER : (BAND * 2 - band) / TIER;
    }

    private int height(int z) { return 64 + rise(z); }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        int h = height(z);
        // Everything from bedrock at 56 to the floor is wall, so the terrain is solid beneath
        // every step.
        col[56] = BEDROCK;                           // bedrock floor
        for (int y = 57; y <= h; y++) col[y] = wall; // solid fill up to the floor line
        col[h] = floor;
        // A stair every 12 columns where the floor steps up.
        if (mod(x, 12) == 0 && height(z + 1) == h + 1) col[h + 1] = Deco.stairs(
                Blocks.f_50373_.m_49966_(), Direction.SOUTH, false);
        else if (mod(x, 12) == 0 && height(z - 1) == h + 1) col[h + 1] = Deco.stairs(
                Blocks.f_50373_.m_49966_(), Direction.NORTH, false);
        // The ceiling follows the floor at a fixed eight blocks above, so headroom is constant.
        col[h + 8] = Blocks.f_50505_.m_49966_(); // the ceiling
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            int h = height(z);
            // Stair columns and lamp columns at mod 20 of 3 are kept clear of seats and rails.
            if (mod(x, 12) == 0 || mod(x, 12) == 6 && mod(z, 20) == 3) continue;
            // Position within a three-block tier: seats go on the middle cell, rails on the first
            // cell of a step.
            int lz = mod(mod(z, BAND * 2), 3);
            if (lz == 1) {                           // the seats face down the slope
                d.set(x, h + 1, z, Bits.chair(seat.m_60734_(),
                        mod(z, BAND * 2) < BAND ? Direction.NORTH : Direction.SOUTH));
            }
            if (lz == 1 && unit(x, z, 3L) < 0.15)
                d.set(x, h + 2, z, Props.skull(mod(z, BAND * 2) < BAND ? Direction.NORTH : Direction.SOUTH));
            // Rails skip the columns beside each stair column so the stairs stay reachable.
            if (lz == 0 && height(z - 1) < h && mod(x, 12) != 11 && mod(x, 12) != 1)
                d.set(x, h + 1, z, rail);            // the rail on the step's high edge
            if (mod(x, 24) == 6 && lz == 2) d.lamp(x, h + 8, z, unit(x, z, 4L) < 0.3 ? flicker() : light);
        }
    }

    /**
     * Falling is capped at the bedrock floor level.
     */
    @Override public int fallLimit() { return 56; }

    @Override public BlockPos anchor(int x, int z) {
        int ax = floorDiv(x, 12) * 12;
        // The anchor snaps x onto a stair column and stands one above the floor at z.
        return new BlockPos(ax, height(z) + 1, z);
    }

    @Override
    public boolean landmark(com.taltanex.world.hub.Stagecraft s) {
        var w = Blocks.f_50745_.m_49966_();
        s.fill(-4, 0, -5, 4, 0, 0, w);               // the platform
        s.fill(-4, 1, -5, 4, 6, -5, w);              // walls: a little temple
        s.fill(-4, 1, -5, -4, 6, 0, Blocks.f_50108_.m_49966_());
        s.fill(4, 1, -5, 4, 6, 0, Blocks.f_50108_.m_49966_());
        s.fill(-3, 1, 0, 3, 1, 0, Blocks.f_50483_.m_49966_());  // open front, railed
        s.fill(-4, 7, -5, 4, 7, 0, Blocks.f_50074_.m_49966_());
        s.put(-2, 1, -3, com.taltanex.world.hub.Stagecraft.stairs(
                Blocks.f_50373_.m_49966_(), Direction.NORTH, false));
        s.put(2, 1, -3, com.taltanex.world.hub.Stagecraft.stairs(
                Blocks.f_50373_.m_49966_(), Direction.NORTH, false));
        s.fill(-1, 0, 1, 1, 0, 1, com.taltanex.world.hub.Stagecraft.stairs(
                Blocks.f_50373_.m_49966_(), Direction.NORTH, false)); // out onto the steps
        s.door(0, 1, -4);                            // a door in the back
        return true;
    }
}
