package com.taltanex.world.hub;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.world.StageTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * A small building described in local coordinates, centred, turned and placed onto a Backlot site
 * by {@link #build}.
 */
public final class Plan {

    /** A lectern to place with the building, with the id of what it carries. */
    private record Paper(int x, int y, int z, Direction reader, String id) {}

    /** Placed blocks, keyed by packed local position. */
    private final Map<Long, BlockState> local = new HashMap<>();
    /**
     * Lecterns are kept apart from the blocks and placed only after joining, so they never change
     * how a fence or bar connects.
     */
    private final List<Paper> papers = new ArrayList<>();

    /**
     * Door position in Plan coordinates; stays 0,0,0 unless door() is called, and build always
     * writes a two-high door there.
     */
    int doorA;
    int doorY;
    int doorB;

    void put(int x, int y, int z, BlockState s) {
        // Writing the same cell again replaces what was there, so later calls win.
        local.put(BlockPos.m_121882_(x, y, z), s);
    }

    BlockState get(int x, int y, int z) {
        BlockState s = local.get(BlockPos.m_121882_(x, y, z));
        // Unplaced cells read as grass below y=0 and as air above.
        return s != null ? s : y < 0 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    /** True only on cells the Plan has placed something in. */
    boolean has(int x, int y, int z) {
        return local.containsKey(BlockPos.m_121882_(x, y, z));
    }

    /** Fills a box, corners inclusive, in any order. */
    void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                    put(x, y, z, s);
    }

    /**
     * Clearing writes air rather than removing the key, so a cleared cell still counts as placed
     * and stays inside the footprint.
     */
    void clear(int x0, int y0, int z0, int x1, int y1, int z1) {
        fill(x0, y0, z0, x1, y1, z1, Blocks.f_50016_.m_49966_());
    }

    void paper(int x, int y, int z, Direction reader, String id) {
        papers.add(new Paper(x, y, z, reader, id));
    }

    /** Bounds of the Plan's horizontal footprint, as x0,x1,z0,z1. */
    int[] extent() {
        // On an empty Plan the result stays inverted, min above max, with MAX_VALUE and MIN_VALUE
        // left in place.
        int[] e = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (long k : local.keySet()) {
            BlockPos p = BlockPos.m_122022_(k);
            e[0] = Math.min(e[0], p.m_123341_());
            e[1] = Math.max(e[1], p.m_123341_());
            e[2] = Math.min(e[2], p.m_123343_());
            e[3] = Math.max(e[3], p.m_123343_());
        }
        return e;
    }

    /** Where the stage door stands, in Plan coordinates. */
    void door(int x, int y, int z) {
        doorA = x;
        doorY = y;
        doorB = z;
    }

    /** The Plan turned to a site: every placed block, offsets resolved, and where its door stands. */
    public record Built(Map<Long, BlockState> blocks, int minX, int minZ, int maxX, int maxZ,
                        BlockPos door, List<Lectern> lecterns) {
        /**
         * Chunk test for the 16 by 16 column starting at x0,z0; for example x0=32 covers x 32 to
         * 47.
         */
        public boolean touches(int x0, int z0) {
            if (maxX >= x0 && minX <= x0 + 15 && maxZ >= z0 && minZ <= z0 + 15) return true;
            // Lecterns can fall outside the block bounds, since minX and maxX are taken before
            // they are placed, so each is checked on its own.
            for (Lectern l : lecterns)
                if (l.pos().m_123341_() >= x0 && l.pos().m_123341_() <= x0 + 15
                        && l.pos().m_123343_() >= z0 && l.pos().m_123343_() <= z0 + 15) return true;
            return false;
        }
    }

    /** A placed lectern and the id of what it carries. */
    public record Lectern(BlockPos pos, String id) {}

    /**
     * Calling build again rewrites the door cells and uses the same papers, so a second call gives
     * the same layout.
     */
    Built build(Backlot.Site site) {
        // Turns the south-facing Plan so it faces the site; SOUTH and UP/DOWN keep it unturned.
        Rotation r = switch (site.facing()) {
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        // The door is drawn facing south in Plan space and turned with everything else by the
        // rotate below.
        BlockState door = ModBlocks.STAGE_DOOR.get().m_49966_()
                .m_61124_(StageDoorBlock.f_54117_, Direction.SOUTH)
                .m_61124_(StageDoorBlock.TARGET, site.real() ? StageTarget.NEXT : StageTarget.BACK);
        // Placed before the bounds are measured so the door is counted in the centring.
        put(doorA, doorY, doorB, door.m_61124_(StageDoorBlock.HALF, DoubleBlockHalf.LOWER));
        put(doorA, doorY + 1, doorB, door.m_61124_(StageDoorBlock.HALF, DoubleBlockHalf.UPPER));
        // Centre before turning, so the old centre is the new centre.
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (long k : local.keySet()) {
            BlockPos p = BlockPos.m_122022_(k);
            x0 = Math.min(x0, p.m_123341_());
            x1 = Math.max(x1, p.m_123341_());
            z0 = Math.min(z0, p.m_123343_());
            z1 = Math.max(z1, p.m_123343_());
        }
        // Floor division, so negative sums round down rather than toward zero.
        int ox = -Math.floorDiv(x0 + x1, 2), oz = -Math.floorDiv(z0 + z1, 2);
        Map<Long, BlockState> world = new HashMap<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var e : local.entrySet()) {
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            // Shift to centre first, then turn; y only gains the fixed ground offset.
            BlockPos w = turn(pos.m_123341_() + ox, pos.m_123343_() + oz, r, site, pos.m_123342_());
            // The block state is turned too, so facings and sides match the turned layout.
            world.put(w.m_121878_(), e.getValue().m_60717_(r));
            minX = Math.min(minX, w.m_123341_());
            maxX = Math.max(maxX, w.m_123341_());
            minZ = Math.min(minZ, w.m_123343_());
            maxZ = Math.max(maxZ, w.m_123343_());
        }
        // Joined once the whole Plan has been placed, so every neighbour is known.
        for (var e : world.entrySet()) e.setValue(join(world, BlockPos.m_122022_(e.getKey()), e.getValue()));
        List<Lectern> lecterns = new ArrayList<>();
        for (Paper q : papers) {
            BlockPos w = turn(q.x + ox, q.z + oz, r, site, q.y);
            // A lectern never overwrites a block of the building, and its id is dropped when its
            // cell is taken.
            if (world.containsKey(w.m_121878_())) continue; // cell already taken
            world.put(w.m_121878_(), Blocks.f_50624_.m_49966_()
                    .m_61124_(LecternBlock.f_54465_, r.m_55954_(q.reader)).m_61124_(LecternBlock.f_54467_, true));
            lecterns.add(new Lectern(w, q.id));
        }
        // The door is turned like every other cell, so it lands on the placed lower half.
        BlockPos d = turn(doorA + ox, doorB + oz, r, site, doorY);
        return new Built(world, minX, minZ, maxX, maxZ, d, List.copyOf(lecterns));
    }

    /**
     * A quarter turn about the site centre; for CLOCKWISE_90, local (2,0,1) lands at site x-1,
     * z+2.
     */
    private static BlockPos turn(int x, int z, Rotation r, Backlot.Site s, int y) {
        int wx = switch (r) {
            case CLOCKWISE_90 -> -z;
            case COUNTERCLOCKWISE_90 -> z;
            case CLOCKWISE_180 -> -x;
            default -> x;
        };
        int wz = switch (r) {
            case CLOCKWISE_90 -> x;
            case COUNTERCLOCKWISE_90 -> -x;
            case CLOCKWISE_180 -> -z;
            default -> z;
        };
        // Local y=0 sits at world y 65, so local y below 0 is at or below 64.
        return new BlockPos(s.x() + wx, Backlot.FLOOR + y, s.z() + wz);
    }

    /**
     * Resolves a fence's or bar's side connections against the blocks placed beside it.
     */
    private static BlockState join(Map<Long, BlockState> world, BlockPos at, BlockState s) {
        // Only fences, bars and other cross-collision blocks have side connections to set.
        if (!(s.m_60734_() instanceof CrossCollisionBlock)) return s;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = at.m_121945_(d);
            BlockState o = world.get(next.m_121878_());
            // Unplaced cells count as grass up to y=64 and as air above.
            if (o == null) o = next.m_123342_() <= Backlot.GROUND ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
            // Face sturdiness is read with an empty getter at the origin, so only the neighbour's
            // state matters, not what is around it in the world.
            boolean connect = s.m_60734_() instanceof FenceBlock f ? f.m_53329_(o, o.m_60783_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, d.m_122424_()), d.m_122424_()) :
                    s.m_60734_() instanceof IronBarsBlock b ? b.m_54217_(o, o.m_60783_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, d.m_122424_())) :
                    false;
            s = s.m_61124_(switch (d) {
                case NORTH -> CrossCollisionBlock.f_52309_;
                case EAST -> CrossCollisionBlock.f_52310_;
                case SOUTH -> CrossCollisionBlock.f_52311_;
                // WEST is the only direction left in the horizontal plane.
                default -> CrossCollisionBlock.f_52312_;
            }, connect);
        }
        return s;
    }
}
