package com.taltanex.world.set.layout;

import com.taltanex.world.StageTarget;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.MazeGraph;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Coridoare pe o reţea {@link MazeGraph}; între ele, după {@code rooms}, camere laterale, dulapuri
 * sau conducte, iar cu {@code classrooms} săli de clasă cu bănci şi tablă.
 */
public class CorridorLayout extends Layout {

    private final int pitch, width, height;
    private final String rooms;
    private final boolean classrooms;
    private final MazeGraph graph;
    private final BlockState floor, floor2, wall, ceiling, light, locker, pipe;
    private final Block door;

    public CorridorLayout(SetSpec s) {
        super(s);
        pitch = s.i("pitch", 14);
        width = s.i("width", 3);
        height = s.i("height", 4);
        rooms = s.s("rooms", "doors");
        // sălile de clasă cer cel puţin 7 blocuri între coridor şi peretele din spate
        classrooms = s.b("classrooms") && pitch - 3 - (width + 2) >= 7;
        graph = new MazeGraph(seed, 0.55);
        floor = pal("floor", Blocks.f_50542_.m_49966_());
        floor2 = pal("floor2", floor);
        wall = pal("wall", Blocks.f_50287_.m_49966_());
        BlockState c = pal("ceiling", Blocks.f_50542_.m_49966_());
        // gratiile şi gardurile din tavan se leagă pe toate cele patru laturi
        if (c.m_60734_() instanceof CrossCollisionBlock)
            c = c.m_61124_(CrossCollisionBlock.f_52309_, true)
                    .m_61124_(CrossCollisionBlock.f_52311_, true)
                    .m_61124_(CrossCollisionBlock.f_52310_, true)
                    .m_61124_(CrossCollisionBlock.f_52312_, true);
        ceiling = c;
        light = pal("light", Blocks.f_50386_.m_49966_());
        locker = pal("locker", Blocks.f_50075_.m_49966_());
        pipe = pal("pipe", Blocks.f_152574_.m_49966_());
        door = pal("door", Blocks.f_50154_.m_49966_()).m_60734_();
    }

    /** Dacă (x, z) se află pe un coridor. */
    private boolean open(int x, int z) {
        // Each pitch-sized cell has its corridor strip in the first width blocks of each axis; mod
        // and floorDiv keep negative coordinates in the correct cell.
        int mx = mod(x, pitch), mz = mod(z, pitch);
        int cx = floorDiv(x, pitch), cz = floorDiv(z, pitch);
        // The crossing square of every cell is always open, even when the graph links neither
        // neighbour.
        if (mx < width && mz < width) return true;
        if (mz < width) return graph.east(cx, cz);
        if (mx < width) return graph.south(cx, cz);
        return false;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        // The checkerboard applies only when floor2 differs from floor; otherwise every column
        // gets the same floor.
        boolean checker = floor2 != floor && mod(x, 2) == mod(z, 2);
        ground(col, floor, checker ? floor2 : floor);
        // The ceiling sits one block above the top wall block, at 64 + height + 1, for both open
        // and solid columns.
        col[64 + height + 1] = ceiling;
        if (open(x, z)) return;
        int r = classrooms ? classroom(x, z) : 0;
        // A classroom interior (r == 1) gets no wall at all; the doorway (r == 2) is walled only
        // from y = 67 upward, leaving a two-high opening.
        if (r == 0) fill(col, 65, 64 + height, wall);
        else if (r == 2) fill(col, 67, 64 + height, wall); // deasupra uşii
    }

    /** 1 în interiorul sălii, 2 în golul uşii (numai spre coridorul existent), 0 perete. */
    private int classroom(int x, int z) {
        int mx = mod(x, pitch), mz = mod(z, pitch);
        int cx = floorDiv(x, pitch), cz = floorDiv(z, pitch);
        // The room spans a..b on both axes, with m as its midpoint; for pitch 20 and width 3, a =
        // 5, b = 17, m = 11.
        int a = width + 2, b = pitch - 3, m = (a + b) / 2;
        if (mx >= a && mx <= b && mz >= a && mz <= b) return 1;
        // The east link takes priority: if it exists, the door faces that corridor and the south
        // link is ignored, so each room has at most one door.
        boolean nu = graph.east(cx, cz), ve = !nu && graph.south(cx, cz);
        if (nu && mx == m && mz >= width && mz < a) return 2;
        if (ve && mz == m && mx >= width && mx < a) return 2;
        return 0;
    }

    /** Sală de clasă: uşă, bănci, tablă, catedră, lămpi. */
    private void furnish(Deco d, int cx, int cz) {
        int ox = cx * pitch, oz = cz * pitch;
        int a = width + 2, b = pitch - 3, m = (a + b) / 2;
        // This must match the doorway choice in classroom, or the door lands in solid wall.
        boolean nu = graph.east(cx, cz), ve = !nu && graph.south(cx, cz);
        if (nu) d.door(ox + m, 65, oz + width, Direction.SOUTH, door, false);
        else if (ve) d.door(ox + width, 65, oz + m, Direction.EAST, door, false);
        // direcţia dinspre uşă spre tablă
        Direction of = ve ? Direction.EAST : Direction.SOUTH;
        // tabla pe peretele opus ușii
        for (int i = a + 2; i <= b - 2; i++) for (int y = 66; y <= 67; y++)
            if (ve) d.set(ox + b + 1, y, oz + i, Blocks.f_50505_.m_49966_());
            else d.set(ox + i, y, oz + b + 1, Blocks.f_50505_.m_49966_());
        // bănci: slab în faţă, scaun în spate; un singur scaun, ales din hash, e întors invers
        long h = Hash.mix(seed, cx, cz, 71L);
        int k = 0;
        // Rows advance two at a time and stop at b - 3, leaving room for the desk slab in front of
        // the last row; seats within a row are also two apart.
        for (int i = a + 1; i <= b - 3; i += 2) for (int s = a + 1; s <= b - 1; s += 2) {
            int dx = ve ? i : s, dz = ve ? s : i; // i = rândul (fix), s = poziţia din rând (variază)
            d.set(ox + dx + of.m_122429_(), 65, oz + dz + of.m_122431_(),
                    Deco.slab(Blocks.f_50399_, true));
            // k counts seats in iteration order, so at most one seat, the one with index h mod 17,
            // is turned toward the blackboard; if the room has fewer seats, none is.
            boolean gone = Math.floorMod(h, 17) == k++;
            Direction rf = gone ? of : of.m_122424_();
            d.set(ox + dx, 65, oz + dz,
                    Deco.stairs(Blocks.f_50269_.m_49966_(), rf, false));
        }
        // catedra lângă tablă: o pereche de slab-uri
        int tx = ve ? b - 1 : m, tz = ve ? m : b - 1;
        Direction side = of.m_122427_();
        d.set(ox + tx, 65, oz + tz, Deco.slab(Blocks.f_50403_, true));
        d.set(ox + tx + side.m_122429_(), 65, oz + tz + side.m_122431_(),
                Deco.slab(Blocks.f_50403_, true));
        // lămpi în cele patru colţuri ale sălii
        for (int[] q : new int[][]{{a + 2, a + 2}, {b - 2, a + 2}, {a + 2, b - 2}, {b - 2, b - 2}})
            ceilingLamp(d, ox + q[0], 64 + height + 1, oz + q[1], light);
    }

    @Override public void decorate(Deco d) {
        if (classrooms)
            for (int cx = floorDiv(d.x0, pitch); cx <= floorDiv(d.x0 + 15, pitch); cx++)
                for (int cz = floorDiv(d.z0, pitch); cz <= floorDiv(d.z0 + 15, pitch); cz++)
                    furnish(d, cx, cz);
        int m = width / 2;
        for (int x = d.x0; x < d.x0 + 16; x++) for (int z = d.z0; z < d.z0 + 16; z++) {
            if (!open(x, z)) continue;
            int mx = mod(x, pitch), mz = mod(z, pitch);
            // Lamps sit on the corridor centre line every 4 blocks, and roughly 92% of those spots
            // get one.
            if (((mz == m && mod(x, 4) == 0) || (mx == m && mod(z, 4) == 0))
                    && unit(x, z, 3L) > 0.08)
                ceilingLamp(d, x, 64 + height + 1, z, light);
            if ("pipes".equals(rooms) && (mz == 0 || mx == 0))
                d.set(x, 64 + height, z, pipe);
        }
        // camere laterale de-a lungul coridoarelor, căutate şi puţin dincolo de marginile chunk-ului;
        // none beside a classroom, which fills its cell, since a room three deep would cut into it
        for (int x = d.x0 - 4; x < d.x0 + 20; x++) for (int z = d.z0 - 4; z < d.z0 + 20; z++) {
            int mx = mod(x, pitch), mz = mod(z, pitch);
            if (!classrooms && mz == width && mx > width + 1 && mx < pitch - 2 && mod(mx, 4) == 0 && open(x, z - 1)
                    && graph.east(floorDiv(x, pitch), floorDiv(z, pitch)))
                sideRoom(d, x, z, Direction.SOUTH);
            if (!classrooms && mx == width && mz > width + 1 && mz < pitch - 2 && mod(mz, 4) == 0 && open(x - 1, z)
                    && graph.south(floorDiv(x, pitch), floorDiv(z, pitch)))
                sideRoom(d, x, z, Direction.EAST);
            // câte o cameră şi pe celelalte laturi ale coridoarelor, la mijlocul celulei
            final int m2 = (width + 5 + pitch - 6) / 2;
            // These far-side rooms only appear when the cell has at least one block between width
            // + 5 and pitch - 6; m2 is that span's midpoint.
            if (!classrooms && width + 5 <= pitch - 6 && mz == pitch - 1 && mx == m2 && open(x, z + 1)
                    && graph.east(floorDiv(x, pitch), floorDiv(z + 1, pitch)))
                sideRoom(d, x, z, Direction.NORTH);
            if (!classrooms && width + 5 <= pitch - 6 && mx == pitch - 1 && mz == m2 && open(x + 1, z)
                    && graph.south(floorDiv(x + 1, pitch), floorDiv(z, pitch)))
                sideRoom(d, x, z, Direction.WEST);
        }
    }

    /** Cameră laterală cu uşa la (x, z), adâncă de trei blocuri în direcţia {@code in}. */
    private void sideRoom(Deco d, int x, int z, Direction in) {
        Direction across = in.m_122427_();
        // uneori, în locul camerei, o uşă de scenă
        if (unit(x, z, 23L) < 0.2) {
            d.stageDoor(x, 65, z, in.m_122424_(), StageTarget.BACK);
            return;
        }
        if ("lockers".equals(rooms)) {
            for (int k = -1; k <= 1; k++) for (int y = 65; y <= 66; y++)
                d.set(x + across.m_122429_() * k, y, z + across.m_122431_() * k, locker);
            return;
        }
        // In pipes mode, half of the rooms are dropped entirely, with no door and no carving.
        if ("pipes".equals(rooms) && unit(x, z, 21L) < 0.5) return;
        for (int depth = 1; depth <= 3; depth++)
            for (int k = -1; k <= 1; k++) for (int y = 65; y <= 67; y++)
                d.set(x + in.m_122429_() * depth + across.m_122429_() * k, y,
                        z + in.m_122431_() * depth + across.m_122431_() * k, AIR);
        // uşa, deschisă la cam jumătate din camere
        d.set(x, 65, z, AIR);
        d.set(x, 66, z, AIR);
        d.door(x, 65, z, in.m_122424_(), door, unit(x, z, 11L) < 0.5);
        int mx = x + in.m_122429_() * 2, mz = z + in.m_122431_() * 2; // mijlocul camerei
        switch (rooms) {
            case "beds", "doors" -> {
                Block bed = "beds".equals(rooms) ? Blocks.f_50066_ : Blocks.f_50028_;
                BlockState bs = bed.m_49966_().m_61124_(BedBlock.f_54117_, in);
                // Each half of the bed is placed only when both halves fall in the same chunk, so
                // a bed is never split across chunks.
                if (sameChunk(mx, mz, mx - in.m_122429_(), mz - in.m_122431_()))
                    d.set(mx - in.m_122429_(), 65, mz - in.m_122431_(),
                            bs.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
                if (sameChunk(mx, mz, mx - in.m_122429_(), mz - in.m_122431_()))
                    d.set(mx, 65, mz, bs.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
                d.set(mx + across.m_122429_(), 67, mz + across.m_122431_(), // lanternă atârnată
                        Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
            }
            default -> d.set(mx, 65, mz, Blocks.f_50618_.m_49966_());
        }
    }

    @Override public boolean ownDoors() { return true; }

    /** Locul primei camere laterale din cea mai apropiată celulă cu coridor spre est. */
    @Override public Spot exitSpot(int x, int z) {
        int cx0 = floorDiv(x, pitch), cz0 = floorDiv(z, pitch);
        // Rings of cells are searched outward up to radius 5; only the ring's border cells are
        // checked at each r.
        for (int r = 0; r < 6; r++) for (int cx = cx0 - r; cx <= cx0 + r; cx++) for (int cz = cz0 - r; cz <= cz0 + r; cz++) {
            if (Math.max(Math.abs(cx - cx0), Math.abs(cz - cz0)) != r || !graph.east(cx, cz)) continue;
            // This returns the first x that is a multiple of 4 in the side-room range, at the
            // corridor's south edge. The scan returns on its first hit, so it yields at most one
            // spot per cell.
            for (int mx = width + 2; mx < pitch - 2; mx++) if (mod(mx, 4) == 0)
                return new Spot(new BlockPos(cx * pitch + mx, 65, cz * pitch + width), Direction.NORTH);
        }
        // This is used only when no east-linked cell lies within 5 rings.
        return super.exitSpot(x, z);
    }

    @Override public BlockPos anchor(int x, int z) {
        // The anchor is the centre of the cell's crossing square, which is always open.
        return new BlockPos(floorDiv(x, pitch) * pitch + width / 2, 65,
                floorDiv(z, pitch) * pitch + width / 2);
    }
}
