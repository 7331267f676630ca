package com.taltanex.world.set.layout;

import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.SetSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * An office floor of cubicle bays: partition walls on a grid, pillars where the
 * grid lines cross, ceiling lamps with some gone dark, and in each bay rows of
 * chairs, desks or mirrors.
 */
public class OfficeLayout extends Layout {

    /** Partition grid: cubicle walls every N blocks. */
    private static final int BAY = 8;

    private final int h;
    private final double partition, dark;
    private final String rows;
    private final BlockState floor, wall, ceiling, light, pillar, accent;

    public OfficeLayout(SetSpec spec) {
        super(spec);
        this.h = spec.i("height", 4);              // walking height
        this.partition = spec.d("partition", 0.35);  // prob. of a cubicle wall segment
        this.dark = spec.d("dark", 0.12);          // higher means more lamps dark
        this.rows = spec.s("rows", "chairs");      // "chairs" | "desks" | "mirrors"
        this.floor = pal("floor", Blocks.f_50106_.m_49966_());
        this.wall = pal("wall", Blocks.f_50291_.m_49966_());
        this.ceiling = pal("ceiling", Blocks.f_50542_.m_49966_());
        this.light = pal("light", Blocks.f_50386_.m_49966_());
        this.pillar = pal("pillar", wall);
        this.accent = pal("accent", Blocks.f_50269_.m_49966_());
    }

    /** Cubicle wall segments on the grid, with a two-block doorway at the
     *  bay's deterministic gap; the corner where walls cross is left to the pillar. */
    private boolean partition(int x, int z) {
        // mod and floorDiv keep offsets in 0..7 for negative coordinates too, so bays line up
        // across zero.
        int lx = mod(x, BAY), lz = mod(z, BAY);
        int bx = floorDiv(x, BAY), bz = floorDiv(z, BAY);
        // A pillar corner never holds a wall, so the two partition lines meeting there don't both
        // claim it.
        if (lx == 0 && lz == 0) return false;         // the pillar corner
        if (lx == 0 && unit(bx, bz, 1) < partition) {
            // The gap lies in 1..5, so the doorway cells gap and gap+1 stay inside 1..6 and never
            // touch the pillar corner at 0.
            int gap = range(bx, bz, 2, 1, BAY - 3);   // door: z in [gap, gap+1]
            return lz < gap || lz > gap + 1;
        }
        // Z-lines roll on channels 3 and 4, separate from the x-line channels 1 and 2, so each bay
        // decides its two walls independently.
        if (lz == 0 && unit(bx, bz, 3) < partition) {
            int gap = range(bx, bz, 4, 1, BAY - 3);
            return lx < gap || lx > gap + 1;
        }
        return false;
    }

    /** Some partitions run full height; the rest stop as a low divider. */
    private boolean tall(int bx, int bz) {
        // A short divider tops out at y 66, two blocks above the floor.
        return unit(bx, bz, 5) < 0.4;
    }

    /** Lamps go dark in noisy patches, and a few at random. */
    private boolean lampOn(int x, int z) {
        // Noise sampled at 1/28 scale darkens whole patches; the second test turns off about 6%
        // more lamps one by one.
        return noise(x / 28.0, z / 28.0) >= dark * 0.62 && unit(x, z, 9) >= 0.06;
    }

    private boolean lampAt(int x, int z) {
        // Lamps fall on a 4-block lattice at offsets 2, so they never land on a partition line
        // (offset 0) or a pillar.
        return mod(x, 4) == 2 && mod(z, 4) == 2;
    }

    @Override
    protected void shape(int x, int z, BlockState[] col) {
        ground(col, floor, floor);
        // Tiles are picked per 2x2 block, so roughly 1.2% of ceiling falls out in square holes;
        // lamp positions always stay covered.
        if (!lampAt(x, z) && unit(floorDiv(x, 2), floorDiv(z, 2), 13) >= 0.012) {
            // With the default height 4 the ceiling is at y 69, leaving y 65..68 open.
            col[64 + h + 1] = ceiling;            // some tiles missing, as they do
        }
        int lx = mod(x, BAY), lz = mod(z, BAY);
        if (lx == 0 && lz == 0) {
            fill(col, 65, 64 + h, pillar);
            return;
        }
        if (partition(x, z)) {
            // Tallness is looked up per bay, so all partition cells of one bay share the same
            // height.
            int top = tall(floorDiv(x, BAY), floorDiv(z, BAY)) ? 64 + h : 66;
            fill(col, 65, top, wall);
        }
    }

    @Override
    public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++) {
            for (int z = d.z0; z < d.z0 + 16; z++) {
                if (lampAt(x, z)) {
                    // A dark lamp slot still gets a ceiling block, since shape() left it open.
                    if (lampOn(x, z)) ceilingLamp(d, x, 64 + h + 1, z, light);
                    else d.set(x, 64 + h + 1, z, ceiling);
                }
            }
        }
        // A 16-block chunk can overlap three bays on each axis; every overlapped bay is furnished,
        // relying on Deco to place only what falls inside this chunk.
        for (int bx = floorDiv(d.x0, BAY); bx <= floorDiv(d.x0 + 15, BAY); bx++) {
            for (int bz = floorDiv(d.z0, BAY); bz <= floorDiv(d.z0 + 15, BAY); bz++) {
                bay(d, bx, bz);
            }
        }
    }

    private void bay(Deco d, int bx, int bz) {
        // Seeded from the bay alone, so every chunk touching a bay draws the same rolls and
        // furniture matches across chunk edges.
        RandomSource rng = new LegacyRandomSource(Hash.mix(seed, bx, bz, 77L));
        int x = bx * BAY + 1, z = bz * BAY + 1;       // the bay's interior
        float roll = rng.m_188501_();
        // About 45% of bays are left empty.
        if (roll > 0.55) return;                      // empty bay
        Direction face = horizontal(rng.m_188505_());
        switch (rows) {
            case "desks" -> {
                // Four desks of two slabs, sometimes with something on top, each with a chair
                for (int i = 1; i < 6; i += 3) {
                    for (int j = 1; j < 6; j += 3) {
                        d.set(x + i, 65, z + j, Deco.slab(Blocks.f_50399_, true));
                        d.set(x + i + 1, 65, z + j, Deco.slab(Blocks.f_50399_, true));
                        if (rng.m_188501_() < 0.5) {
                            d.set(x + i, 66, z + j,
                                    rng.m_188501_() < 0.15 ? Blocks.f_50141_.m_49966_()
                                            : Blocks.f_50505_.m_49966_());
                        }
                        d.set(x + i, 65, z + j + 1, Deco.stairs(accent, Direction.SOUTH, false));
                    }
                }
            }
            case "mirrors" -> {
                // A mirror row across the bay, capped at both ends, with stools in front
                int along = 1 + rng.m_188503_(5);
                for (int i = 1; i < 7; i++) {
                    int px = face.m_122434_() == Direction.Axis.X ? x + along : x + i - 1;
                    int pz = face.m_122434_() == Direction.Axis.X ? z + i - 1 : z + along;
                    d.set(px, 65, pz, Blocks.f_50505_.m_49966_());
                    d.set(px, 66, pz, Blocks.f_152498_.m_49966_());
                    d.set(px, 67, pz, (i == 1 || i == 6)
                            ? Blocks.f_50141_.m_49966_()
                            : Blocks.f_152498_.m_49966_());
                }
                for (int i = 2; i < 6; i += 2) {
                    int px = face.m_122434_() == Direction.Axis.X ? x + along : x + i - 1;
                    int pz = face.m_122434_() == Direction.Axis.X ? z + i - 1 : z + along;
                    if (rng.m_188501_() < 0.75) {
                        // Each stool sits one block out from the mirror on the face side.
                        d.set(px + face.m_122429_(), 65, pz + face.m_122431_(),
                                Deco.stairs(Blocks.f_50373_.m_49966_(), face, false));
                    }
                }
            }
            default -> {
                // "Chairs": rows of chairs, all facing one way
                for (int j = 1; j < 6; j += 2) {
                    for (int i = 1; i < 6; i++) {
                        if (rng.m_188501_() < 0.85) {
                            d.set(x + i, 65, z + j, Deco.stairs(accent, face, false));
                        }
                    }
                }
            }
        }
    }

    @Override
    public BlockPos anchor(int x, int z) {
        // Snaps to the centre of the bay containing (x, z), e.g. x 13 gives 8+4 = 12.
        return new BlockPos(floorDiv(x, BAY) * BAY + BAY / 2,
                65, floorDiv(z, BAY) * BAY + BAY / 2);
    }
}
