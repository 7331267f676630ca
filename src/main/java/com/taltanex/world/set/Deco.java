package com.taltanex.world.set;

import com.taltanex.block.FlickerLampBlock;
import com.taltanex.block.StageDoorBlock;
import com.taltanex.core.ModBlocks;
import com.taltanex.world.StageTarget;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/**
 * Writes into a {@link WorldGenLevel} while it is being generated.
 * {@link #set} confines itself to the chunk being filled and to
 * {@link #mask}; doors and beds take both of their parts in
 * {@link #bed}/{@link #door}.
 */
public final class Deco {
    public final WorldGenLevel level;
    public final int x0;
    public final int z0;
    public final RandomSource random;
    public BlockState sill = Blocks.f_50470_.m_49966_();

    /**
     * When set, decoration writes only where it returns true — used by
     * {@link DistrictLayout} to let each part paint its own cells.
     */
    @Nullable
    public BiPredicate<Integer, Integer> mask;
    /** When false, stage doors leading back are not placed. */
    public boolean painting;
    /** Reused for every read and write. */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public Deco(WorldGenLevel level, int x0, int z0, RandomSource random) {
        this.level = level;
        this.x0 = x0;
        this.z0 = z0;
        this.random = random;
    }

    public boolean in(int x, int z) {
        // The chunk spans x0..x0+15 and z0..z0+15; for x0 = 32 that is x 32 to 47.
        return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
    }

    /**
     * Whether the box spanned by the two cells lies wholly on this chunk.
     */
    public boolean fits(int ax, int az, int bx, int bz) {
        // Checking only the two opposite corners is enough because the chunk is a rectangle; a bed
        // crossing x = x0+16 fails here.
        return in(Math.min(ax, bx), Math.min(az, bz)) && in(Math.max(ax, bx), Math.max(az, bz));
    }

    public BlockState get(int x, int y, int z) {
        // The returned state is read from the shared cursor, so no position from this class may be
        // kept across calls.
        return level.m_8055_(cursor.m_122178_(x, y, z));
    }

    public boolean air(int x, int y, int z) {
        return get(x, y, z).m_60795_();
    }

    public void set(int x, int y, int z, BlockState s) {
        // Writes outside the chunk's 16×16 columns or outside 1..254 in height are dropped without
        // notice, so callers may aim past the edges freely.
        if (in(x, z) && y > 0 && y < 255) {
            if (mask == null || mask.test(x, z)) {
                // Flag 2 sends the change to clients without neighbour updates, so placing one
                // half of a door or bed does not break the other.
                level.m_7731_(cursor.m_122178_(x, y, z), s, 2);
            }
        }
    }

    /** Sets the block only where the cell is currently air. */
    public void setIfAir(int x, int y, int z, BlockState s) {
        if (in(x, z) && air(x, y, z)) set(x, y, z, s);
    }

    /**
     * Whether a player could stand in this cell: solid ground below that
     * is not liquid, and open space at the feet and head.
     */
    public boolean standable(int x, int y, int z) {
        if (!in(x, z)) return false;
        BlockState below = get(x, y - 1, z);
        BlockState feet = get(x, y, z);
        BlockState head = get(x, y + 1, z);
        // The head cell must also hold no liquid, while the feet may, so shallow water still
        // counts as standable.
        return !Layout.free(below) && !below.m_278721_() && open(feet) && open(head) && !head.m_278721_();
    }

    public boolean open(BlockState s) {
        // Doors and stage doors count as blocking even without collision, so no spot is chosen
        // inside a doorway.
        return Layout.free(s)
                && !(s.m_60734_() instanceof DoorBlock)
                && !s.m_60713_(ModBlocks.STAGE_DOOR.get());
    }

    /**
     * Solid at this height and the one above.
     */
    public boolean wall(int x, int y, int z) {
        return in(x, z) && Layout.solid(get(x, y, z)) && Layout.solid(get(x, y + 1, z));
    }

    /**
     * Whether this cell and every horizontal neighbour can be stood on.
     */
    public boolean clearAround(int x, int y, int z) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // All four sides are checked before the centre; any neighbour off the chunk makes the
            // whole check false.
            if (!standable(x + d.m_122429_(), y, z + d.m_122431_())) return false;
        }
        return standable(x, y, z);
    }

    /** Places a lamp; flicker lamps get their tick scheduled. */
    public void lamp(int x, int y, int z, BlockState s) {
        if (!in(x, z)) return;
        set(x, y, z, s);
        if (s.m_60734_() instanceof FlickerLampBlock) {
            // The first flicker tick lands 20 to 419 ticks after placement; a lamp dropped by the
            // mask still gets a scheduled tick.
            level.m_186460_(new BlockPos(x, y, z), s.m_60734_(), 20 + random.m_188503_(400));
        }
    }

    /** A light block of the given level, placed only into air. */
    public void glow(int x, int y, int z, int light) {
        setIfAir(x, y, z, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, light));
    }

    /**
     * Whether this cell is on the chunk and allowed by {@link #mask}.
     */
    public boolean writable(int x, int z) {
        return in(x, z) && (mask == null || mask.test(x, z));
    }

    /**
     * Places both halves of a door.
     */
    public void door(int x, int y, int z, Direction facing, Block block, boolean right) {
        // Only the lower cell is tested against the mask and chunk; the upper half shares its
        // column, so both land or neither does.
        if (!writable(x, z) || !(block instanceof DoorBlock)) return;
        BlockState s = block.m_49966_()
                .m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52728_, right ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT);
        set(x, y, z, s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        set(x, y + 1, z, s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
    }

    /**
     * Places both halves of a stage door leading to {@code target}, raised
     * onto a {@link #sill} when the cell holds liquid. Doors leading back
     * are placed only while {@link #painting}.
     */
    public void stageDoor(int x, int y, int z, Direction facing, StageTarget target) {
        if (!writable(x, z)) return;
        if (target == StageTarget.BACK && !painting) return;
        // A cell holding liquid, or a fluid that is a source, gets the sill first and the door
        // moves up one block onto it.
        if (get(x, y, z).m_278721_() || get(x, y, z).m_60819_().m_76170_()) {
            set(x, y, z, sill);
            y++;
        }
        BlockState s = ModBlocks.STAGE_DOOR.get().m_49966_()
                .m_61124_(StageDoorBlock.f_54117_, facing)
                .m_61124_(StageDoorBlock.TARGET, target);
        set(x, y, z, s.m_61124_(StageDoorBlock.HALF, DoubleBlockHalf.LOWER));
        // upper half of the double-height door
        set(x, y + 1, z, s.m_61124_(StageDoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /**
     * A bed with its foot at (x,y,z) and its head one block toward
     * {@code facing}. Both cells land here or not at all.
     */
    public void bed(int x, int y, int z, Direction facing, Block bed) {
        int hx = x + facing.m_122429_(), hz = z + facing.m_122431_();
        // Both cells must be on the chunk and allowed by the mask, so a bed is never left with
        // only one half.
        if (!fits(x, z, hx, hz) || !writable(x, z) || !writable(hx, hz)
                || !(bed instanceof BedBlock)) return;
        BlockState s = bed.m_49966_().m_61124_(BedBlock.f_54117_, facing);
        set(x, y, z, s.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        set(hx, y, hz, s.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    /** The stair facing {@code facing}, upside down if asked; other blocks pass through. */
    public static BlockState stairs(BlockState base, Direction facing, boolean upsideDown) {
        // Non-stair states return unchanged, so palettes may hold any block here.
        if (!(base.m_60734_() instanceof StairBlock)) return base;
        return base
                .m_61124_(StairBlock.f_56841_, facing)
                .m_61124_(StairBlock.f_56842_, upsideDown ? Half.TOP : Half.BOTTOM);
    }

    /** The block as a top or bottom slab when it is a slab. */
    public static BlockState slab(Block block, boolean top) {
        BlockState s = block.m_49966_();
        // Checking for the property rather than the class also accepts blocks that carry slab
        // types without being slabs.
        return s.m_61138_(SlabBlock.f_56353_)
                ? s.m_61124_(SlabBlock.f_56353_, top ? SlabType.TOP : SlabType.BOTTOM)
                : s;
    }

    /** The state turned toward {@code d} when it has that facing property. */
    public static BlockState facing(BlockState s, Direction d) {
        // Only horizontal-facing states are turned; others pass through unchanged.
        if (s.m_61138_(BlockStateProperties.f_61374_)) {
            return s.m_61124_(BlockStateProperties.f_61374_, d);
        }
        return s;
    }
}
