package com.taltanex.world.set;

import com.taltanex.core.UsConfig;
import com.taltanex.lore.Lore;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.jetbrains.annotations.Nullable;

/**
 * Set-dressing helpers: small props placed into a deco from a seeded RNG. Scatter is scaled by the
 * set-props config; Notes prefer Lore notes and fall back to a fixed table.
 */
public final class Props {
    private Props() {}

    /** Scatter a rolled handful of micro-dressings over the chunk's standable floor cells.
     *  {@code yHigh}/{@code yLow} bound the floor band searched; {@code avoid}, when set, marks
     *  cells to leave alone. At most one ghost figure per call. */
    public static void scatter(Deco d, long salt, String scope, int yHigh, int yLow,
            @Nullable BiPredicate<Integer, Integer> avoid) {
        // A density of zero or below turns off all dressing, including the ghost figure.
        double density = UsConfig.SET_PROPS.get();
        if (density <= 0) return;
        // Seeding from the salt and the deco's corner makes the same chunk dress the same way each
        // time it is built.
        RandomSource r = RandomSource.m_216335_(Hash.mix(salt, d.x0, d.z0, 777L));
        // Dressing count scaled by density, with up to three tries per dressing.
        int count = (int) Math.floor(density * (1.2 + r.m_188500_() * 2.2));
        // The loop stops once count placements succeed or after three tries per dressing; with
        // density 1 and a roll of 0.5, count is floor(2.3) = 2, so at most six tries.
        for (int i = 0; i < count * 3 && count > 0; i++) {
            // Offsets 1..14 keep the cell one block in from each edge of the sixteen-wide deco.
            int x = d.x0 + 1 + r.m_188503_(14), z = d.z0 + 1 + r.m_188503_(14);
            if (avoid != null && avoid.test(x, z)) continue;
            int y = floor(d, x, z, yHigh, yLow);
            if (y == Integer.MIN_VALUE) continue;
            // Only a successful placement uses up a dressing; refused cells just cost a try.
            if (one(d, r, x, y, z, scope, salt)) count--;
        }
        // At most one ghost figure per call (a 6% chance scaled by density), placed only where
        // clearAround allows it.
        if (r.m_188500_() < 0.06 * density) {
            // The figure's cell is kept two blocks in from the edges, a tighter margin than the
            // dressings use.
            int x = d.x0 + 2 + r.m_188503_(12), z = d.z0 + 2 + r.m_188503_(12);
            int y = floor(d, x, z, yHigh, yLow);
            if (y != Integer.MIN_VALUE && (avoid == null || !avoid.test(x, z)) && d.clearAround(x, y, z))
                figure(d, x, y, z, r.m_188501_() * 360f, r);
        }
    }

    /** Sets a skull's sixteenth-turn rotation when the state has one. */
    public static BlockState skull(BlockState s, int rotation) {
        // States without the rotation property come back unchanged; the mask keeps any int within
        // the sixteen rotation steps.
        return s.m_61138_(SkullBlock.f_56314_)
                ? s.m_61124_(SkullBlock.f_56314_, rotation & 15) : s;
    }

    /** A skull turned to face {@code looking}. */
    public static BlockState skull(Direction looking) {
        return skull(Blocks.f_50310_.m_49966_(),
                RotationSegment.m_245225_(looking));
    }

    /** A lit candle block holding {@code n} (clamped to 1..4) candles. */
    public static void candles(Deco d, int x, int y, int z, int n) {
        // The count is clamped to 1..4 because a candle block holds at most four candles.
        BlockState c = Blocks.f_152482_.m_49966_()
                .m_61124_(CandleBlock.f_152790_, Math.max(1, Math.min(4, n)))
                .m_61124_(CandleBlock.f_152791_, true);
        d.set(x, y, z, c);
    }

    /**
     * Searches downward from yHigh to yLow inclusive and returns the first standable y;
     * Integer.MIN_VALUE means none was found, and callers test for it.
     */
    public static int floor(Deco d, int x, int z, int yHigh, int yLow) {
        for (int y = yHigh; y >= yLow; y--) if (d.standable(x, y, z)) return y;
        return Integer.MIN_VALUE;
    }

    /** The first horizontal direction with a wall, starting from a random one; for wall-backed
     *  flourishes. */
    @Nullable
    private static Direction wallBeside(Deco d, int x, int y, int z, RandomSource r) {
        // Starting from a random turn spreads the choice when more than one side has a wall; the &
        // 3 wraps (i + turn) into the four horizontal directions.
        for (int i = 0, turn = r.m_188503_(4); i < 4; i++) {
            Direction dir = Direction.m_122407_((i + turn) & 3);
            if (d.wall(x + dir.m_122429_(), y, z + dir.m_122431_())) return dir;
        }
        return null;
    }

    /** Fallback note texts, four sign lines each, used when no Lore note is picked. */
    static final String[][] NOTES = {
            {"THIS IS NOT", "A SET", "", ""}, {"TURN BACK", "", "", ""}, {"WE ARE STILL", "REHEARSING", "", ""},
            {"HE WATCHES", "FROM THE", "WINGS", ""}, {"DONT LOOK", "AT THE", "AUDIENCE", ""},
            {"YOU MISSED", "YOUR CUE", "", ""}, {"QUIET", "PLEASE", "", ""}, {"EVERYONE", "ON STAGE", "", ""},
            {"THERE IS NO", "INTERVAL", "", ""}, {"I WAS HERE", "BEFORE YOU", "", ""}, {"IT KNOWS", "YOUR LINES", "", ""},
            {"DAY 41", "", "STILL NO", "WAY OUT"}, {"THE DOOR", "IS COLD", "", ""}, {"STAY ON", "YOUR MARK", "", ""},
            {"", "HELP", "", ""}, {"WHO MOVED", "THE CHAIRS", "", ""}};

    /** A Note's lines: a Lore note when one is picked, else an entry of the fallback table. */
    static String[] noteFor(String scope, long seed, int fallback) {
        // The Lore note is asked for first, with 0.60 passed along; a null reply falls back to the
        // table.
        String[] lines = Lore.pickNote(scope, seed, 0.60);
        // floorMod keeps the index inside the table even for a negative or oversized fallback.
        return lines != null ? lines : NOTES[Math.floorMod(fallback, NOTES.length)];
    }

    /** Place exactly one micro-dressing at (x, floorY, z). Returns whether something was placed. */
    private static boolean one(Deco d, RandomSource r, int x, int y, int z, String scope, long salt) {
        // The wall is looked up before the kind is rolled, so the RNG always advances by the same
        // steps ahead of the roll.
        Direction wall = wallBeside(d, x, y, z, r);
        // Twelve kinds; the weighting comes from the case groups, so single-block and candles are
        // twice as likely.
        int k = r.m_188503_(12);
        switch (k) {
            case 0, 1 -> { // a single block against a wall, on the floor or one up
                if (wall == null) return false;
                d.setIfAir(x, y + (r.m_188499_() ? 1 : 0), z, Blocks.f_50033_.m_49966_());
            }
            // Candles need no wall, so this case always places.
            case 2, 3 -> candles(d, x, y, z, 1 + r.m_188503_(4));
            case 4 -> d.set(x, y, z, skull(Blocks.f_50310_.m_49966_(), r.m_188503_(16)));
            case 5 -> { // a stair with its back to the wall
                if (wall == null) return false;
                // The stair faces away from the wall, so its back rests against it.
                d.set(x, y, z, Deco.stairs(Blocks.f_50373_.m_49966_(), wall.m_122424_(), false));
            }
            case 6 -> stain(d, r, x, y, z);
            case 7 -> { // skull on a post
                // The post's skull goes one block up, so that cell must be air or the case is
                // refused.
                if (wall == null || !d.air(x, y + 1, z)) return false;
                d.set(x, y, z, Blocks.f_50483_.m_49966_());
                d.set(x, y + 1, z, skull(Blocks.f_50310_.m_49966_(), r.m_188503_(16)));
            }
            case 8 -> { // Note: a sign on the wall, facing out
                if (wall == null || !d.air(x, y + 1, z)) return false;
                // The sign hangs one block up, facing out from the wall; its text is seeded from
                // this cell, so a rebuild gives the same note.
                note(d, x, y + 1, z, wall.m_122424_(),
                        noteFor(scope, Hash.mix(salt, x, y, z), r.m_188503_(NOTES.length)));
            }
            case 9 -> d.set(x, y, z, Blocks.f_50244_.m_49966_());
            case 10 -> d.set(x, y, z, Blocks.f_50682_.m_49966_());
            default -> { // a two-high stack against a wall
                if (wall == null) return false;
                d.set(x, y, z, Blocks.f_50033_.m_49966_());
                d.setIfAir(x, y + 1, z, Blocks.f_50033_.m_49966_());
            }
        }
        // Every case that reaches here counts as placed, even if setIfAir left a cell untouched.
        return true;
    }

    /** A short random-walk trail of floor marks. */
    public static void stain(Deco d, RandomSource r, int x, int y, int z) {
        // Two to five steps; a mark is laid only on cells that are both standable and air, and the
        // walk goes on past cells it skips.
        for (int i = 0, n = 2 + r.m_188503_(4); i < n; i++) {
            if (d.standable(x, y, z) && d.air(x, y, z)) d.set(x, y, z, Blocks.f_50088_.m_49966_());
            Direction step = Direction.m_122407_(r.m_188503_(4));
            x += step.m_122429_();
            z += step.m_122431_();
        }
    }

    /**
     * A wall sign carrying up to four lines of text on its front, waxed so it can't be edited.
     */
    public static void note(Deco d, int x, int y, int z, Direction facing, String[] lines) {
        // Out-of-bounds columns are skipped before any block is set.
        if (!d.in(x, z)) return;
        BlockState s = Blocks.f_50163_.m_49966_()
                .m_61124_(WallSignBlock.f_58064_, facing);
        d.set(x, y, z, s);
        try {
            // Sign text is written only when the placed block has a sign block entity; any runtime
            // failure here is swallowed so the block still stands.
            if (d.level.m_7702_(new BlockPos(x, y, z)) instanceof SignBlockEntity sign) {
                SignText text = new SignText();
                // At most four lines are written; extra lines are dropped, and a shorter array
                // leaves the rest blank.
                for (int i = 0; i < Math.min(4, lines.length); i++)
                    text = text.m_276913_(i, Component.m_237113_(lines[i]));
                sign.m_276956_(text, true);   // front side
                sign.m_277031_(true);         // waxed
            }
        } catch (RuntimeException ignored) {}
    }

    /** A ghost figure: a static armour-stand silhouette at floor level. */
    public static void figure(Deco d, int x, int y, int z, float yaw, RandomSource r) {
        // Out-of-bounds columns are skipped before any entity is made.
        if (!d.in(x, z)) return;
        try {
            ArmorStand a = EntityType.f_20529_.m_20615_(d.level.m_6018_());
            // Entity creation can return null, in which case nothing is spawned.
            if (a == null) return;
            // The 0.5 offsets centre the figure in its block.
            a.m_7678_(x + 0.5, y, z + 0.5, yaw, 0);
            CompoundTag t = new CompoundTag();
            t.m_128379_("ShowArms", true); t.m_128379_("NoBasePlate", true);
            a.m_7378_(t);
            // Seeded pose, so no two figures stand quite alike.
            a.m_31597_(new Rotations(
                    12f + r.m_188501_() * 20f, 0f, (r.m_188499_() ? 1 : -1) * (25f + r.m_188501_() * 30f)));
            a.m_31623_(new Rotations(-10f + r.m_188501_() * 20f, 0f, -4f));
            a.m_31628_(new Rotations(-10f + r.m_188501_() * 20f, 0f, 4f));
            ItemStack coat = new ItemStack(Items.f_42408_);
            ((DyeableLeatherItem) Items.f_42408_).m_41115_(coat, 0x1A1A1E);
            ItemStack legs = new ItemStack(Items.f_42462_);
            ((DyeableLeatherItem) Items.f_42462_).m_41115_(legs, 0x1A1A1E);
            a.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(r.m_188503_(3) == 0 ? Items.f_42047_ : Items.f_42678_));
            a.m_8061_(EquipmentSlot.CHEST, coat);
            a.m_8061_(EquipmentSlot.LEGS, legs);
            // The figure is added to the world only after pose and gear are set; any runtime
            // failure along the way leaves no figure.
            d.level.m_7967_(a);
        } catch (RuntimeException ignored) {}
    }
}
