/*
 * Lays out a grid of rooms on RoomGrid in which every room uses the same floor, wall and ceiling
 * blocks whatever its kind or position. furnish gives each room a centre lamp and wall strips. It
 * then adds one of three contents chosen by kind: a chair ring, a corner arrangement, or sometimes
 * a figure. landmark builds a separate entrance room with Stagecraft.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.RoomGrid;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grid of identical rooms, each furnished as one of three kinds.
 */
public class MirrorRoomsLayout extends RoomGrid {

    public static final String KIND = "mirror_rooms";
    public static final boolean LEVEL = true;

    private final BlockState floor = pal("floor", Blocks.f_50741_.m_49966_());
    private final BlockState wall = pal("wall", Blocks.f_50542_.m_49966_());
    private final BlockState ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
    private final BlockState light = pal("light", Blocks.f_50386_.m_49966_());

    public MirrorRoomsLayout(SetSpec spec) {
        super(spec, 11, 4, 3);
    }

    /**
     * The three kinds are handled in furnish as kind 0, kind 1, and any other value.
     */
    @Override protected int kinds() { return 3; }

    @Override
    protected net.minecraft.world.level.block.state.BlockState floor(int rx, int rz, int kind, int x, int z) {
        // Ignores every argument, which is why all rooms look alike.
        return floor;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState wall(int rx, int rz, int kind, int x, int z) {
        return wall;
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState ceiling(int rx, int rz, int kind) {
        return ceiling;
    }

    @Override
    protected void furnish(Deco d, int rx, int rz, int kind, int x0, int z0) {
        int c = cell;
        // The lamp goes one block above 64 + height at the room centre; about one in five rooms
        // (seeded draw, salt 3) gets flicker() instead of the palette light.
        d.lamp(x0 + c / 2, 64 + height + 1, z0 + c / 2,
                u(rx, rz, 3) < 0.2 ? flicker() : light);

        // A two-high strip in the north wall, with a gap in the middle.
        for (int i = 1; i < c - 1; i++)
            if (Math.abs(i - c / 2) > 1) {
                // Skips positions within one block of c / 2; with c = 11 that leaves i = 1–3 and
                // 7–9. The strip sits on the z0 - 1 wall line, with a single block at z0 + 1 just
                // inside.
                d.set(x0 + i, 66, z0 - 1, Blocks.f_50185_.m_49966_());
                d.set(x0 + i, 67, z0 - 1, Blocks.f_50185_.m_49966_());
                d.set(x0 + i, 66, z0 + 1, Blocks.f_50480_.m_49966_());
            }

        if (kind == 0) {
            // A ring of six chairs facing the centre; exactly one of them faces away.
            int cx = x0 + c / 2;
            // The ring centre is one block south of the room centre, for example z0 + 6 when c =
            // 11.
            int cz = z0 + c / 2 + 1;
            // Chooses which of the six chairs is reversed.
            int odd = range(rx, rz, 4, 0, 5);
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI / 3;
                // Chairs sit 60° apart at radius 2.5, rounded: k = 0 gives (cx + 3, cz), because
                // Math.round(2.5) is 3, and k = 1 gives (cx + 1, cz + 2).
                int px = cx + (int) Math.round(Math.cos(a) * 2.5);
                int pz = cz + (int) Math.round(Math.sin(a) * 2.5);
                // The direction is taken from the vector pointing from the chair back to the
                // centre.
                Direction in = Direction.m_122372_(cx - px, 0.0F, cz - pz);
                d.set(px, 65, pz, Bits.chair(Blocks.f_50373_,
                        k == odd ? in.m_122424_() : in));
            }
        } else if (kind == 1) {
            // A small arrangement in the far corner.
            int px = x0 + c - 3, pz = z0 + c - 2;
            // The corner group sits two to three blocks in from the far corner, at (x0 + 8, z0 +
            // 9) when c = 11.
            d.set(px, 65, pz, Blocks.f_50745_.m_49966_());
            d.set(px - 1, 65, pz, Blocks.f_50745_.m_49966_());
            d.set(px, 66, pz, Blocks.f_50403_.m_49966_());
            d.set(px - 1, 66, pz, Blocks.f_50065_.m_49966_());
            d.set(px, 65, pz - 1, Blocks.f_50221_.m_49966_());
        } else if (u(rx, rz, 5) < 0.3) {
            // Only rooms of the third kind reach here, and about 30% of them get the figure.
            Bits.figure(d, x0 + c / 2, 65, z0 + 2, Direction.NORTH, d.random);
        }
    }

    /** An enclosed entrance room with a two-high strip in the front wall and a light over the door. */
    @Override
    public boolean landmark(Stagecraft s) {
        BlockState wall = Blocks.f_50542_.m_49966_();
        s.box(-5, 0, -7, 5, 4, 0, wall);
        // A floor layer at y = -1 under the whole box footprint.
        s.fill(-5, -1, -7, 5, -1, 0, Blocks.f_50741_.m_49966_());
        // Leaves a three-wide gap at a = -1..1 around the doorway in the z = 0 front wall.
        for (int a = -4; a <= 4; a++)
            if (Math.abs(a) > 1) {
                s.put(a, 1, 0, Blocks.f_50185_.m_49966_());
                s.put(a, 2, 0, Blocks.f_50185_.m_49966_());
            }
        // The light sits at z = 1, just outside the front wall, above the door.
        s.put(0, 4, 1, Blocks.f_50386_.m_49966_());
        s.door(0, 0, 0);
        return true;
    }
}
