package com.taltanex.world.set;

import com.taltanex.block.StageDoorBlock;
import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Picks lore books and places them on lecterns at suitable floor spots.
 */
public final class Papers {
    /** A floor height for a column; placement searches for the nearest standable floor around it. */
    @FunctionalInterface public interface Floor { int at(int x, int z); }

    private Papers() {}

    /** A book picked from {@code own} and the wider pool by {@code ownShare}, or the empty stack when
     *  nothing is picked. */
    public static ItemStack book(List<Lore.Doc> own, double ownShare, long seed) {
        Lore.Doc doc = Lore.pickFrom(own, seed, ownShare);
        // An empty stack, not null, means nothing was picked; callers test it with the empty
        // check.
        return doc == null ? ItemStack.f_41583_ : LoreBooks.book(doc);
    }

    /** The same, with the papers of the named scope as the own papers. */
    public static ItemStack book(String scope, double ownShare, long seed) {
        return book(Lore.in(scope), ownShare, seed);
    }

    /**
     * Rolls {@code chance}, then tries 48 seeded columns inside the district for a spot near the floor
     * height. The first wall-backed spot gets the lectern; if there is none, the first free-standing spot
     * found is used instead. Columns for which {@code avoid} holds are skipped.
     *
     * @return where the lectern was placed, or null
     */
    @Nullable
    public static BlockPos scatter(Deco d, List<Lore.Doc> own, double ownShare, long seed, double chance,
                                   Floor floor, int span, @Nullable BiPredicate<Integer, Integer> avoid) {
        // The chance roll and the book pick use the same seed, so one seed always yields the same
        // outcome.
        if (!Lore.roll(seed, chance)) return null;
        ItemStack book = book(own, ownShare, seed);
        if (book.m_41619_()) return null;
        BiPredicate<Integer, Integer> inside = d::writable;
        BlockPos loose = null;       // first spot without a wall behind it, used as fallback
        Direction looseFacing = null;
        long h = seed;
        for (int i = 0; i < 48; i++) {
            h = Lore.mix(h + i);
            // Candidates fall at offsets 1 to 14 from the district corner, keeping a one-block
            // margin from the 16-wide edge.
            int x = d.x0 + 1 + (int) Math.floorMod(h, 14L);
            int z = d.z0 + 1 + (int) Math.floorMod(h >>> 24, 14L);
            // Skipped columns still advance h, so the other candidates do not move when avoid
            // changes.
            if (avoid != null && avoid.test(x, z)) continue;
            int y = nearestFloor(d.level, inside, x, z, floor.at(x, z), span);
            if (y == Integer.MIN_VALUE) continue;
            Direction f = spot(d.level, inside, x, y, z, h, true);
            if (f != null) {
                LoreBooks.lectern(d.level, new BlockPos(x, y, z), f, book);
                return new BlockPos(x, y, z);
            }
            // The looser search only runs until a fallback is found; later wall-backed spots still
            // win over it.
            if (loose == null && (f = spot(d.level, inside, x, y, z, h, false)) != null) {
                loose = new BlockPos(x, y, z);
                looseFacing = f;
            }
        }
        if (loose != null) LoreBooks.lectern(d.level, loose, looseFacing, book);
        return loose;
    }

    /**
     * Places the book on a lectern near {@code near}: rings outward from {@code r0} to {@code r} in loaded
     * chunks, taking the first wall-backed spot, else the first free-standing one found.
     *
     * @return where the lectern was placed, or null
     */
    @Nullable
    public static BlockPos leave(LevelAccessor level, BlockPos near, int r0, int r, long seed, ItemStack book) {
        if (book.m_41619_()) return null;
        // Chunk coordinates are block coordinates shifted by 4; only loaded chunks are read, so
        // the search never forces chunk loading.
        BiPredicate<Integer, Integer> inside = (x, z) -> level.m_7232_(x >> 4, z >> 4);
        BlockPos loose = null;
        Direction looseFacing = null;
        for (int k = r0; k <= r; k++) {
            for (int dx = -k; dx <= k; dx++) {
                for (int dz = -k; dz <= k; dz++) {
                    // Visits only the ring at Chebyshev distance k, so nearer rings are searched
                    // first and no cell twice.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != k) continue;
                    int x = near.m_123341_() + dx, z = near.m_123343_() + dz;
                    int y = nearestFloor(level, inside, x, z, near.m_123342_(), 2);
                    if (y == Integer.MIN_VALUE) continue;
                    // The facing seed depends on position, so the same spot gets the same facing
                    // each time.
                    long h = Lore.seed(seed, x, z);
                    Direction f = spot(level, inside, x, y, z, h, true);
                    if (f != null) {
                        BlockPos at = new BlockPos(x, y, z);
                        LoreBooks.lectern(level, at, f, book);
                        return at;
                    }
                    if (loose == null && (f = spot(level, inside, x, y, z, h, false)) != null) {
                        loose = new BlockPos(x, y, z);
                        looseFacing = f;
                    }
                }
            }
        }
        if (loose != null) LoreBooks.lectern(level, loose, looseFacing, book);
        return loose;
    }

    /** The closest standable height to {@code want} within {@code span} blocks either way, or
     *  {@code Integer.MIN_VALUE} when there is none. */
    public static int nearestFloor(BlockGetter level, BiPredicate<Integer, Integer> inside,
                                   int x, int z, int want, int span) {
        for (int k = 0; k <= 2 * span; k++) {
            // Alternates around want: k = 0,1,2,3,4 gives want, -1, +1, -2, +2, so ties go to the
            // higher height.
            int y = want + ((k & 1) == 0 ? k / 2 : -(k + 1) / 2);
            // Keeps a margin from the world's bottom and top so the lectern has a floor below and
            // headroom above.
            if (y > level.m_141937_() + 1 && y < level.m_151558_() - 2 && standable(level, inside, x, y, z)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The facing for a lectern at this spot, or null if the spot is unsuitable. The spot and the cell above
     * must be air on a solid floor, with no passage block around it, at least one walkable side, and at
     * most one separate opening so it does not block a path. A facing with two solid blocks behind it is
     * preferred; with {@code wallOnly} false, any facing that can be stood in front of is accepted too.
     */
    @Nullable
    public static Direction spot(BlockGetter level, BiPredicate<Integer, Integer> inside,
                                 int x, int y, int z, long h, boolean wallOnly) {
        // The whole 3x3 column neighbourhood must be inside, since the checks below read all of
        // it.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) if (!inside.test(x + dx, z + dz)) return null;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        if (!level.m_8055_(m.m_122178_(x, y, z)).m_60795_()
                || !level.m_8055_(m.m_122178_(x, y + 1, z)).m_60795_()) return null;
        BlockState below = level.m_8055_(m.m_122178_(x, y - 1, z));
        if (!Layout.solid(below) || below.m_278721_() || below.m_60791_() > 0 || below.m_155947_()) return null;
        // No passage block anywhere in the surrounding volume.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 2; dy++)
            if (passage(level.m_8055_(m.m_122178_(x + dx, y + dy, z + dz)))) return null;
        boolean[] side = new boolean[4];
        int open = 0, joins = 0;
        for (int i = 0; i < 4; i++) {
            Direction s = Direction.m_122407_(i);
            side[i] = walkable(level, inside, x + s.m_122429_(), y, z + s.m_122431_());
            if (side[i]) open++;
        }
        if (open == 0) return null;
        // Neighbouring open sides joined through their diagonal count as one opening.
        for (int i = 0; i < 4; i++) {
            Direction a = Direction.m_122407_(i), b = Direction.m_122407_((i + 1) & 3);
            if (side[i] && side[(i + 1) & 3]
                    && walkable(level, inside, x + a.m_122429_() + b.m_122429_(), y, z + a.m_122431_() + b.m_122431_())) {
                joins++;
            }
        }
        // Example: open sides north and east with a walkable corner between them give open 2,
        // joins 1, a single opening, so the lectern sits in a corner without cutting a path.
        if (open - joins > 1) return null;
        // The seeded start rotates the tie order among facings, so lecterns don't all face one
        // way.
        int turn = (int) Math.floorMod(h, 4L);
        for (int i = 0; i < 4; i++) {
            Direction f = Direction.m_122407_((i + turn) & 3);
            Direction back = f.m_122424_();
            boolean wall = Layout.solid(level.m_8055_(m.m_122178_(x + back.m_122429_(), y, z + back.m_122431_())))
                    && Layout.solid(level.m_8055_(m.m_122178_(x + back.m_122429_(), y + 1, z + back.m_122431_())));
            // The cell in front must be standable so the lectern can be read.
            if (wall && standable(level, inside, x + f.m_122429_(), y, z + f.m_122431_())) return f;
        }
        if (wallOnly) return null;
        for (int i = 0; i < 4; i++) {
            Direction f = Direction.m_122407_((i + turn) & 3);
            if (standable(level, inside, x + f.m_122429_(), y, z + f.m_122431_())) return f;
        }
        return null;
    }

    /** A block that is walked through: doors, gates, trapdoors and the tagged blocks. */
    private static boolean passage(BlockState s) {
        return s.m_60734_() instanceof DoorBlock || s.m_60734_() instanceof StageDoorBlock
                || s.m_60734_() instanceof FenceGateBlock || s.m_60734_() instanceof TrapDoorBlock
                || s.m_204336_(BlockTags.f_13082_);
    }

    /** Inside, a floor below, and open space for feet and head. */
    public static boolean standable(BlockGetter level, BiPredicate<Integer, Integer> inside, int x, int y, int z) {
        if (!inside.test(x, z)) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockState below = level.m_8055_(m.m_122178_(x, y - 1, z));
        BlockState feet = level.m_8055_(m.m_122178_(x, y, z));
        BlockState head = level.m_8055_(m.m_122178_(x, y + 1, z));
        // Passage blocks count as blocked for feet and head, so doorways never count as places to
        // stand.
        return !Layout.free(below) && !below.m_278721_() && open(feet) && open(head) && !head.m_278721_();
    }

    private static boolean open(BlockState s) { return Layout.free(s) && !passage(s); }

    /** Standable at this height, one block up or one block down. */
    private static boolean walkable(BlockGetter level, BiPredicate<Integer, Integer> inside, int x, int y, int z) {
        return standable(level, inside, x, y, z) || standable(level, inside, x, y + 1, z)
                || standable(level, inside, x, y - 1, z);
    }
}
