/*
 * Supplies the shelving for an Aisles layout. Floor and ceiling are fixed palette blocks, stack
 * decides what fills each level of a shelf column, and decorate hangs ceiling lamps at a repeating
 * spacing. landmark builds a walled storehouse front with Stagecraft around a door at the origin.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Warehouse aisles of shelving stacked with assorted props and the occasional skull. */
public class PropWarehouseLayout extends Aisles {

    public static final String KIND = "prop_warehouse";
    public static final boolean LEVEL = true;

    private final BlockState floor, shelf, ceiling;

    public PropWarehouseLayout(SetSpec s) {
        super(s, 2, 3, 19, 6);
        floor = pal("floor", Blocks.f_50741_.m_49966_());
        // The shelf board is not a palette key; it is a fixed slab with its type set to TOP.
        shelf = Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
        ceiling = pal("ceiling", Blocks.f_50745_.m_49966_());
    }

    @Override
    protected BlockState floor(int x, int z) {
        return floor;
    }

    @Override
    protected BlockState ceiling(int x, int z) {
        return ceiling;
    }

    private static final BlockState[] PROPS = {
            Blocks.f_50618_.m_49966_(), Blocks.f_50087_.m_49966_(),
            Blocks.f_50681_.m_49966_(), Blocks.f_50244_.m_49966_(),
            Blocks.f_50276_.m_49966_(), Blocks.f_50078_.m_49966_(),
            Blocks.f_50143_.m_49966_(), Blocks.f_50256_.m_49966_(),
            Blocks.f_50624_.m_49966_(), Blocks.f_50322_.m_49966_(),
            Blocks.f_50680_.m_49966_(), Blocks.f_50033_.m_49966_()
    };

    @Override
    protected BlockState stack(int x, int y, int z, int row) {
        if (y % 2 == 1) {
            return shelf;                      // odd levels are shelf boards
        }
        // On level 0, every fifth position along the aisle gets one fixed block instead of a
        // rolled prop.
        if (mod(along(x, z), 5) == 2 && y == 0) {
            return Blocks.f_50000_.m_49966_();
        }
        // Adding y into the first coordinate gives each level its own roll. Below 0.55, a prop is
        // picked by scaling a second roll by the table length. From 0.55 to 0.58, a skull turned
        // by one of four values is placed. Otherwise the spot stays empty.
        double r = unit(x * 7 + y, z, 31);
        if (r < 0.55) {
            return PROPS[(int) (unit(x, z * 3 + y, 32) * PROPS.length)];
        } else if (r < 0.58) {
            return Props.skull(Direction.m_122407_(range(x, z, 33, 0, 3)));
        }
        return null;                           // the rest of the shelf cells are empty
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                // Lamps fall every 12 blocks along the aisle, on across offset run+1 within each
                // pitch, one above the ceiling height. Rolls below 0.3 flicker.
                if (mod(along(x, z), 12) == 6 && mod(across(x, z), pitch()) == run + 1) {
                    d.lamp(x, 64 + height + 1, z, unit(x, z, 9) < 0.3 ? flicker() : Blocks.f_50386_.m_49966_());
                }
            }
        }
    }

    @Override
    public boolean landmark(Stagecraft s) {
        // A walled building with a filled front, a roof strip, and an uneven stack beside the door.
        BlockState wall = Blocks.f_50741_.m_49966_();
        s.box(-5, 0, -8, 5, 5, 0, wall);
        s.fill(-3, 0, 0, 3, 3, 0, Blocks.f_50075_.m_49966_());
        s.fill(-5, 6, -8, 5, 6, 0, Blocks.f_50403_.m_49966_());   // roof
        for (int x = -4; x <= -2; x++) {                 // an uneven stack beside the door
            // x % 2 is negative for odd negative x, so the heights are 3, 2 and 3 for x -4, -3 and
            // -2, placed at x 4 to 6 on z 1.
            for (int y = 0; y < 3 + (x % 2); y++) {
                s.put(x + 8, y, 1, Blocks.f_50618_.m_49966_());
            }
        }
        s.door(0, 0, 0);
        return true;
    }
}
