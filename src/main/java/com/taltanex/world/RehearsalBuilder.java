/*
 * Lays out a grid of walled cells in a lot, each PITCH blocks square, and fills each with a copy
 * of the stored refuge template or, when there is none, a small cottage. build is the entry point:
 * it raises the shell, places the copy, empties containers, then applies a number of random
 * mutations that grows with the cell's ring. Every random choice comes from the lot seed and the
 * cell indices, so rebuilding a cell repeats the same result. The caller's built set is shared
 * across calls and stops cells from being built twice; loadBuilt rebuilds it from a tag's "Built"
 * long array.
 */
package com.taltanex.world;

import com.taltanex.ledger.PlayerLedger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Builds rehearsal cells: walled cells laid out on a grid in a lot, each holding a copy of the
 * player's refuge (or a cottage when there is none). Every cell except the one perfect cell gets
 * more small changes the further it lies from the centre.
 */
public final class RehearsalBuilder {

    /**
     * Both the spacing between cell origins and the shell's width, so the east wall of one cell (x
     * = 41) sits directly beside the west wall of the next (x = 42).
     */
    public static final int PITCH = 42; // cell pitch
    /**
     * Horizontal offset of the copy inside a cell: a 33-wide copy spans 4..36, leaving free blocks
     * on both sides before the walls at 0 and 41.
     */
    public static final int INSET = 4;
    /**
     * Offset of the roof from the cell's bottom; side walls fill every level in between.
     */
    public static final int HEIGHT = 32;
    /**
     * Y passed to Lots.origin for every cell origin, so all cells of a lot share one bottom
     * height.
     */
    public static final int BASE_Y = 64;
    /** Height of the copied refuge above the cell's bottom. */
    public static final int INSET_Y = 2;

    /**
     * Used for the shell, the ground filled inside each door, and as the fallback block when a
     * mutation walls over a doorway.
     */
    private static final BlockState WALL = Blocks.f_50745_.m_49966_();

    private RehearsalBuilder() {}

    /** Which cell of which lot a block position falls in. */
    public static int[] cellOf(int lot, BlockPos pos) {
        BlockPos o = Lots.origin(lot, BASE_Y);
        // floorDiv rounds towards negative infinity, so a position one block west of the origin
        // gives cell -1, not 0; 84 blocks east gives cell 2.
        return new int[]{Math.floorDiv(pos.m_123341_() - o.m_123341_(), PITCH),
                Math.floorDiv(pos.m_123343_() - o.m_123343_(), PITCH)};
    }

    public static BlockPos cellOrigin(int lot, int i, int j) {
        // Cell (0, 0) starts at the lot origin; negative indices lie west or north of it.
        return Lots.origin(lot, BASE_Y).m_7918_(i * PITCH, 0, j * PITCH);
    }

    public static int floorY() {
        // Door sill height, which shell turns into an offset from the cell's bottom.
        return BASE_Y + 4;
    }

    /**
     * The one cell, on ring 3 to 5, whose copy is placed without mirroring or changes,
     * derived from the seed alone.
     */
    public static int[] perfectCell(long seed) {
        // Seeded only from the lot seed, so every call with the same seed returns the same cell.
        RandomSource random = RandomSource.m_216335_(seed * 31L + 17L);
        int ring = 3 + random.m_188503_(3);
        int side = random.m_188503_(4);
        // along runs from -ring to ring; ring 4 gives nextInt(9) - 4, so -4..4, and the cell
        // always lies exactly on that ring.
        int along = random.m_188503_(ring * 2 + 1) - ring;
        // The side picks which coordinate is fixed at plus or minus ring, giving the four edges of
        // the square ring.
        return switch (side) {
            case 0 -> new int[]{ring, along};
            case 1 -> new int[]{-ring, along};
            case 2 -> new int[]{along, ring};
            default -> new int[]{along, -ring};
        };
    }

    public static boolean isPerfect(long seed, int i, int j) {
        int[] cell = perfectCell(seed);
        return cell[0] == i && cell[1] == j;
    }

    /** Seed for a lot, from the world seed, the owner and the lot number. */
    public static long seedFor(ServerLevel level, ServerPlayer owner, int lot) {
        // Lots of the same owner differ only by the XOR of the lot number into the low bits.
        return level.m_7328_() ^ owner.m_20148_().getLeastSignificantBits() ^ lot;
    }

    /**
     * Builds one cell unless it is already in {@code built}. Returns true on a fresh build.
     */
    public static boolean build(ServerLevel level, ServerPlayer owner, PlayerLedger ledger, int lot, int i, int j,
                                Set<Long> built, @Nullable StructureTemplate template) {
        // Only i and j vary, so the packed long is unique per cell within this lot's set.
        long key = BlockPos.m_121882_(i, 0, j);
        if (built.contains(key)) {
            return false;
        }
        // The caller's set is updated in place, so a second call for the same cell returns false
        // without touching the world.
        built.add(key);

        BlockPos cell = cellOrigin(lot, i, j);
        shell(level, cell);

        long seed = seedFor(level, owner, lot);
        // Multiplying i and j by different large constants keeps cells such as (1, 2) and (2, 1)
        // on different streams; the order of draws below matters, since moving one shifts every
        // later choice.
        RandomSource random = RandomSource.m_216335_(seed ^ i * 341873128712L ^ j * 132897987541L);
        // Placement and mutations all work relative to this corner; the mirrored case only shifts
        // where the template is placed.
        BlockPos copyAt = cell.m_7918_(INSET, INSET_Y, INSET);
        boolean perfect = isPerfect(seed, i, j);
        // Chebyshev distance: cell (3, -1) is on ring 3, the centre cell on ring 0.
        int ring = Math.max(Math.abs(i), Math.abs(j));

        StructurePlaceSettings settings = new StructurePlaceSettings().m_74392_(true).m_74402_(true);
        BlockPos placeAt = copyAt;
        // The ring 0 and 1 cells are never mirrored; further out, one in three draws mirrors.
        if (!perfect && ring >= 2 && random.m_188503_(3) == 0) {
            settings.m_74377_(Mirror.LEFT_RIGHT);
            // The mirror flips z about where the copy is placed, so it is placed from its far z
            // edge to fill its own cell rather than the one to the north.
            placeAt = copyAt.m_7918_(0, 0, RefugeCapture.SIZE.m_123343_() - 1);
        }
        // Without a template the cottage is built at copyAt, so the mirror choice above has no
        // effect on it.
        if (template != null) {
            template.m_230328_(level, placeAt, placeAt, settings, random, 18);
        } else {
            cottage(level, copyAt, ledger, random);
        }
        // Runs after placement so anything copied into chests or other containers is removed; the
        // box covers copyAt to copyAt + SIZE inclusive.
        emptyContainers(level, copyAt);

        // The perfect cell lies on ring 3 to 5, so the centre cell still gets one change.
        if (!perfect) {
            // The further out, the more changes, up to six.
            int n = Math.min(6, 1 + ring);
            // Ring 0 gives one call, ring 2 gives three, ring 5 and beyond six; each call may
            // change nothing.
            for (int k = 0; k < n; k++) {
                mutate(level, copyAt, random);
            }
        }
        return true;
    }

    /** A fresh shell with a door in the middle of each wall. */
    private static void shell(ServerLevel level, BlockPos cell) {
        // The door sill as an offset from the cell's bottom, used for the door and the ground
        // under it.
        int fy = floorY() - cell.m_123342_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < PITCH; x++) {
            for (int z = 0; z < PITCH; z++) {
                // Floor and roof cover the full 42 by 42 square; side walls are drawn only on the
                // outer ring of columns, and blocks inside the shell are left as they are.
                boolean edge = x == 0 || z == 0 || x == PITCH - 1 || z == PITCH - 1;
                pos.m_122178_(cell.m_123341_() + x, cell.m_123342_(), cell.m_123343_() + z);
                level.m_7731_(pos, WALL, 18);
                pos.m_122178_(cell.m_123341_() + x, cell.m_123342_() + HEIGHT, cell.m_123343_() + z);
                level.m_7731_(pos, WALL, 18);
                if (edge) {
                    for (int y = 1; y < HEIGHT; y++) {
                        pos.m_122178_(cell.m_123341_() + x, cell.m_123342_() + y, cell.m_123343_() + z);
                        level.m_7731_(pos, WALL, 18);
                    }
                }
            }
        }
        int mid = PITCH / 2;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int dx = d.m_122429_();
            int dz = d.m_122431_();
            // For a door facing east, dx is 1, so it sits at x = 41, z = 21; the doors of
            // neighbouring cells face each other across their two touching walls.
            int wx = dx == 0 ? mid : (dx > 0 ? PITCH - 1 : 0);
            int wz = dz == 0 ? mid : (dz > 0 ? PITCH - 1 : 0);
            for (int y = fy; y <= fy + 1; y++) { // clear a two-high opening
                pos.m_122178_(cell.m_123341_() + wx, cell.m_123342_() + y, cell.m_123343_() + wz);
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            }
            // The two openings are cleared first, then filled with the lower and upper door halves
            // at sill height and one above.
            pos.m_122178_(cell.m_123341_() + wx, cell.m_123342_() + fy, cell.m_123343_() + wz);
            level.m_7731_(pos, Blocks.f_50484_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, d)
                    .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 18);
            level.m_7731_(pos.m_7494_(), Blocks.f_50484_.m_49966_()
                    .m_61124_(DoorBlock.f_52726_, d)
                    .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 18);
            // Fill air under the six blocks inside each door, so there is ground to step onto.
            for (int k = 1; k <= 6; k++) {
                // Steps inward from the wall, one block below the sill, replacing only air so
                // copied floors are kept.
                pos.m_122178_(cell.m_123341_() + wx - dx * k, cell.m_123342_() + fy - 1, cell.m_123343_() + wz - dz * k);
                if (level.m_8055_(pos).m_60795_()) {
                    level.m_7731_(pos, WALL, 18);
                }
            }
        }
    }

    /** Clears every container in the copied area. */
    private static void emptyContainers(ServerLevel level, BlockPos copyAt) {
        Vec3i size = RefugeCapture.SIZE;
        // Position range is inclusive at both ends.
        for (BlockPos p : BlockPos.m_121940_(copyAt, copyAt.m_7918_(size.m_123341_(), size.m_123342_(), size.m_123343_()))) {
            BlockEntity blockEntity = level.m_7702_(p);
            // Only block entities that are containers are cleared; other block entities keep their
            // data.
            if (blockEntity instanceof Container container) {
                container.m_6211_();
            }
        }
    }

    /** At most one small change to the copied area. */
    private static void mutate(ServerLevel level, BlockPos copyAt, RandomSource random) {
        Vec3i size = RefugeCapture.SIZE;
        List<BlockPos> torches = new ArrayList<>();
        List<BlockPos> doors = new ArrayList<>();
        List<BlockPos> planks = new ArrayList<>();
        List<BlockPos> beds = new ArrayList<>();
        List<BlockPos> stairs = new ArrayList<>();
        List<BlockPos> carpets = new ArrayList<>();
        // Positions are stored via m_7949_ because this iterator reuses one mutable position, and
        // the scan repeats on each call so it sees earlier mutations.
        for (BlockPos p : BlockPos.m_121940_(copyAt, copyAt.m_7918_(size.m_123341_(), size.m_123342_(), size.m_123343_()))) {
            BlockState state = level.m_8055_(p);
            if (state.m_60795_()) {
                continue;
            }
            // The chains are exclusive: a block lands in the first list it matches; beds are only
            // heads and doors only lower halves, so each object is counted once.
            if (state.m_60713_(Blocks.f_50082_)) {
                torches.add(p.m_7949_());
            } else if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
                beds.add(p.m_7949_());
            } else if (state.m_60734_() instanceof StairBlock) {
                stairs.add(p.m_7949_());
            } else if (state.m_60734_() instanceof DoorBlock && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                doors.add(p.m_7949_());
            } else if (state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_)) {
                planks.add(p.m_7949_());
            } else if (state.m_204336_(BlockTags.f_215838_)) {
                carpets.add(p.m_7949_());
            }
        }
        // Six equally likely kinds of change; when the chosen kind has no candidates nothing
        // happens, which is why a call makes at most one change.
        switch (random.m_188503_(6)) {
            case 0 -> { // a torch moved one block sideways along its wall
                if (torches.isEmpty()) break;
                BlockPos torch = torches.get(random.m_188503_(torches.size()));
                BlockState torchState = level.m_8055_(torch);
                Direction facing = torchState.m_61143_(WallTorchBlock.f_58119_);
                // Rotating the facing either way gives the two directions along the wall the torch
                // hangs on.
                BlockPos to = torch.m_121945_(random.m_188499_() ? facing.m_122427_() : facing.m_122428_());
                // Moves only into air and only where the torch can survive with its old facing.
                if (level.m_8055_(to).m_60795_() && torchState.m_60710_(level, to)) {
                    level.m_7731_(torch, Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(to, torchState, 2);
                }
            }
            case 1 -> { // a bed turned the other way
                if (beds.isEmpty()) break;
                BlockPos head = beds.get(random.m_188503_(beds.size()));
                BlockState headState = level.m_8055_(head);
                Direction facing = headState.m_61143_(BedBlock.f_54117_);
                // The foot lies one step behind the head; reversing facing and swapping the parts
                // keeps the bed on the same two blocks but turned around.
                BlockPos foot = head.m_121945_(facing.m_122424_());
                BlockState footState = level.m_8055_(foot);
                if (footState.m_60734_() instanceof BedBlock) {
                    level.m_7731_(head, headState.m_61124_(BedBlock.f_54117_, facing.m_122424_())
                            .m_61124_(BedBlock.f_49440_, BedPart.FOOT), 18);
                    level.m_7731_(foot, footState.m_61124_(BedBlock.f_54117_, facing.m_122424_())
                            .m_61124_(BedBlock.f_49440_, BedPart.HEAD), 18);
                }
            }
            case 2 -> { // a step flipped
                if (stairs.isEmpty()) break;
                BlockPos stair = stairs.get(random.m_188503_(stairs.size()));
                BlockState stairState = level.m_8055_(stair);
                // Toggles between top and bottom half, leaving facing and shape unchanged.
                level.m_7731_(stair, stairState.m_61124_(StairBlock.f_56842_,
                        stairState.m_61143_(StairBlock.f_56842_) == Half.TOP ? Half.BOTTOM : Half.TOP), 2);
            }
            case 3 -> { // a doorway walled over
                if (doors.isEmpty()) break;
                BlockPos door = doors.get(random.m_188503_(doors.size()));
                // Uses the state of a random block from the plank list, so the fill tends to match
                // the copy's own walls; WALL when none were found.
                BlockState wall = planks.isEmpty() ? WALL : level.m_8055_(planks.get(random.m_188503_(planks.size())));
                level.m_7731_(door.m_7494_(), wall, 18);
                level.m_7731_(door, wall, 18);
            }
            case 4 -> { // a plank or log swapped for another block
                // Needs at least three candidates, so a copy with only one or two never loses
                // them.
                if (planks.size() <= 2) break;
                BlockPos plank = planks.get(random.m_188503_(planks.size()));
                Block[] swap = {Blocks.f_50741_, Blocks.f_50742_, Blocks.f_50705_, Blocks.f_50745_, Blocks.f_50010_};
                level.m_7731_(plank, swap[random.m_188503_(swap.length)].m_49966_(), 2);
            }
            default -> { // a rug changed, or else a light put out
                // Carpets take precedence; a light is removed only when the copy has no carpet.
                if (!carpets.isEmpty()) {
                    BlockPos carpet = carpets.get(random.m_188503_(carpets.size()));
                    Block[] options = {Blocks.f_50350_, Blocks.f_50343_, Blocks.f_50351_, Blocks.f_50336_};
                    level.m_7731_(carpet, options[random.m_188503_(options.length)].m_49966_(), 2);
                } else if (!torches.isEmpty()) {
                    level.m_7731_(torches.get(random.m_188503_(torches.size())), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Fallback when no refuge is stored: a small box built from the first suitable block of the
     * player's top palette, with a doorway, a bed and a torch.
     */
    private static void cottage(ServerLevel level, BlockPos at, PlayerLedger ledger, RandomSource random) {
        // The first of up to three palette ids that names a non-air block passing the m_60838_
        // check wins; an empty palette or no match keeps the default wall.
        List<String> top = ledger.topPalette(3);
        BlockState wall = Blocks.f_50705_.m_49966_();
        for (String id : top) {
            Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
            if (block != Blocks.f_50016_ && block.m_49966_().m_60838_(level, at)) {
                wall = block.m_49966_();
                break;
            }
        }
        // Offsetting 12 centres the 9 by 9 box in the 33-wide copy area, spanning 12..20; it rests
        // 5 above the copy's base.
        BlockPos origin = at.m_7918_(12, 5, 12);
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                for (int y = 0; y < 5; y++) {
                    boolean edge = x == 0 || z == 0 || x == 8 || z == 8;
                    BlockPos pos = origin.m_7918_(x, y, z);
                    // Floor at y 0, roof at y 4, walls on the box edges, leaving a 7 by 7 by 3
                    // hollow inside.
                    if (y == 0 || y == 4 || edge) {
                        level.m_7731_(pos, wall, 2);
                    }
                }
            }
        }
        // The doorway is two high in the z = 0 wall, at x = 4, the middle of the nine-wide wall.
        level.m_7731_(origin.m_7918_(4, 1, 0), Blocks.f_50016_.m_49966_(), 2); // the doorway
        level.m_7731_(origin.m_7918_(4, 2, 0), Blocks.f_50016_.m_49966_(), 2);
        // Foot at z 6 and head one block south at z 7, both facing south.
        BlockPos bed = origin.m_7918_(4, 1, 6);
        level.m_7731_(bed, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), 18);
        level.m_7731_(bed.m_122019_(), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), 18);
        level.m_7731_(origin.m_7918_(2, 2, 1), Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.SOUTH),
                2);
        // Set inside the box, beside the bed at the same height.
        level.m_7731_(origin.m_7918_(6, 1, 6), Blocks.f_50091_.m_49966_(), 2);
    }

    /** A standable spot in a cell for the walker to be placed at, or null after 40 tries. */
    @Nullable
    public static BlockPos floorSpot(ServerLevel level, int lot, int i, int j, RandomSource random,
                                    @Nullable BlockPos awayFrom) {
        BlockPos cell = cellOrigin(lot, i, j);
        // Tries up to 40 random spots and returns the first that qualifies, so null is possible in
        // a cell with little open floor.
        for (int k = 0; k < 40; k++) {
            // x and z run over INSET..INSET + 32, the copy area; y runs over 4..17 above the cell
            // bottom.
            BlockPos p = cell.m_7918_(INSET + random.m_188503_(RefugeCapture.SIZE.m_123341_()),
                    INSET + random.m_188503_(14),
                    INSET + random.m_188503_(RefugeCapture.SIZE.m_123343_()));
            // The squared distance must exceed 81, so the spot is more than 9 blocks from
            // awayFrom.
            if (Transfer.standable(level, p) && (awayFrom == null || p.m_123331_(awayFrom) > 9 * 9)) {
                return p;
            }
        }
        return null;
    }

    public static Set<Long> loadBuilt(CompoundTag tag) {
        Set<Long> built = new HashSet<>();
        // A missing "Built" entry yields an empty set, so every cell counts as unbuilt.
        for (long value : tag.m_128467_("Built")) {
            built.add(value);
        }
        return built;
    }
}
