/*
 * Generates an enclosed underground level of corridors whose layout is computed column by column
 * from the SeamParams of the lot each column falls in. The fill pass writes bedrock at y 0 and
 * TOP, stone between, and air wherever carved() says, which defers to shaft() for the riser; the
 * column sampler repeats the same rule so both views agree. The decoration pass then reads the
 * carved blocks back and adds torches, vents from draught(), ore outlines, the ladder and hatch,
 * one random wall block and papers. The floor-step rule is written out in carved(), the decoration
 * loop and the papers lambda, so a change to it must be made in all three.
 */
package com.taltanex.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.taltanex.core.ModBlocks;
import com.taltanex.lore.Lore;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Papers;
import com.taltanex.world.set.Props;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The Seam: a sealed hall at y=40, carved from the SeamParams of the lot each column lies in.
 * Decoration places torches, ore outlines, draught vents, the riser ladder and its hatch.
 */
public class SeamGenerator extends ChunkGenerator {
    /**
     * Serializes only the biome source; every layout setting comes from SeamParams at generation
     * time, so nothing about the corridors is stored with the generator.
     */
    public static final Codec<SeamGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_)
    ).apply(i, i.stable(SeamGenerator::new)));

    /**
     * Base floor of every corridor, and the bottom of the riser and of the ladder;
     * SeamParams.entry uses it too.
     */
    public static final int FLOOR = 40;
    /**
     * Bedrock roof height; the fill writes y 0 through TOP inclusive, so each column is TOP + 1 =
     * 93 blocks tall.
     */
    private static final int TOP = 92;

    public SeamGenerator(BiomeSource biomes) {
        super(biomes);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                    StructureManager structures, ChunkAccess chunk) {
        BlockState stone = Blocks.f_152550_.m_49966_();
        BlockState bedrock = Blocks.f_50752_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_();
        int z0 = chunk.m_7697_().m_45605_();
        // Both heightmaps are fed every written block, so they follow the carved air as it is
        // placed.
        Heightmap floorMap = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surfaceMap = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = x0 + x, wz = z0 + z;
                SeamParams p = SeamParams.at(wx, wz);
                for (int y = 0; y <= TOP; y++) {
                    // Bedrock caps both ends before the carve test, and carving is skipped at y 0
                    // and TOP, so the hall never opens through floor or roof.
                    BlockState s = (y == 0 || y == TOP) ? bedrock : stone;
                    if (y > 0 && y < TOP && carved(p, wx, y, wz)) s = Blocks.f_50016_.m_49966_();
                    pos.m_122178_(wx, y, wz);
                    chunk.m_6978_(pos, s, false);
                    floorMap.m_64249_(x, y, z, s);
                    surfaceMap.m_64249_(x, y, z, s);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The hall: main corridors along A spaced across C, branches, slope steps, and one riser. */
    static boolean carved(SeamParams p, int wx, int y, int wz) {
        // Coordinates are made relative to the lot origin and then rotated into corridor space, so
        // the rest of the layout is written once for both orientations.
        int lx = wx - p.originX(), lz = wz - p.originZ();
        boolean alongX = p.alongX();
        int a = alongX ? lx : lz;        // along the corridor
        int c = alongX ? lz : lx;        // across it

        // With stairs on, the floor is 40 for a in 0..23, 41 for 24..47, 40 for 48..71 and so on;
        // a = 30 gives floorDiv 1 and a floor of 41.
        int floor = FLOOR + (p.stairs() ? (Math.floorDiv(a, 24) % 2) : 0);
        if (y < floor || y >= floor + p.height()) {
            // Only the riser is carved above/below the floor band.
            return shaft(p, wx, y, wz);
        }

        // Main corridor: the first width blocks of each main spacing.
        int mainMod = Math.floorMod(c, p.mainSpacing());
        // With the default spacing 24 and width 1, only c = 0, 24, 48 and so on are main corridor;
        // width 3 would open c 0..2 of every 24.
        if (mainMod < p.width()) return true;

        // Branches: one row every branchSpacing blocks along A.
        int branchMod = Math.floorMod(a, p.branchSpacing());
        // A branch row opens at every a that is a multiple of branchSpacing; with the default 3
        // that is a = 0, 3, 6 and so on.
        if (branchMod == 0) {
            // Every fourth branch runs straight through.
            if (Math.floorMod(Math.floorDiv(a, p.branchSpacing()), 4) == 0) return true;
            int seg = Math.floorDiv(c, p.mainSpacing());
            // Other branches are stubs whose length depends only on the branch index, segment
            // index and lot seed, so the same cell gives the same answer in every chunk.
            int len = branchLength(p, Math.floorDiv(a, p.branchSpacing()), seg);
            int from = Math.floorMod(c, p.mainSpacing());
            // A stub opens within len blocks of the main corridor on either side of its segment;
            // spacing 24 and len 6 opens from 0..6 and 18..23 and leaves 7..17 solid.
            return from <= len || (p.mainSpacing() - from) <= len;
        }
        return shaft(p, wx, y, wz);
    }

    /**
     * Hashes branch, segment and lot seed into a length of at least 4; with mainSpacing 24 the
     * modulus is max(5, 9) = 9, giving 4..12, and with 18 it is max(5, 6) = 6, giving 4..9.
     */
    static int branchLength(SeamParams p, int branch, int seg) {
        long h = branch * 341873128712L ^ seg * 132897987541L ^ p.seed();
        return 4 + (int) Math.floorMod(h >> 7, Math.max(5, p.mainSpacing() / 2 - 3));
    }

    /**
     * The riser corner sits at (shaftA, shaftC) in corridor space, swapped back into x and z when
     * corridors run along Z; it spans two blocks each way and climbs from FLOOR to TOP - 2,
     * leaving y 91 as stone under the roof.
     */
    static boolean shaft(SeamParams p, int wx, int y, int wz) {
        // The riser: a 2x2 column that climbs to the Way-Home hatch.
        int sx = p.originX() + p.shaftA(), sz = p.originZ() + p.shaftC();
        if (!p.alongX()) { sx = p.originX() + p.shaftC(); sz = p.originZ() + p.shaftA(); }
        return wx >= sx && wx <= sx + 1 && wz >= sz && wz <= sz + 1
                && y >= FLOOR && y < TOP - 1;
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Deco is bound to this chunk's origin and seeded from the level seed.
        Deco deco = new Deco(level, chunk.m_7697_().m_45604_(), chunk.m_7697_().m_45605_(),
                RandomSource.m_216335_(level.m_7328_()));
        Props.scatter(deco, level.m_7328_() ^ 0x5EA4, "any", 44, 39, null);  // "a little set-dressing."
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x0 = chunk.m_7697_().m_45604_(), z0 = chunk.m_7697_().m_45605_();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int wx = x0 + x, wz = z0 + z;
            SeamParams p = SeamParams.at(wx, wz);
            int lx = wx - p.originX(), lz = wz - p.originZ();
            int a = p.alongX() ? lx : lz;
            int c = p.alongX() ? lz : lx;
            // Repeats carved()'s floor rule so torches and vents sit one block above the real
            // floor on raised stretches.
            int floor = FLOOR + (p.stairs() ? (Math.floorDiv(a, 24) % 2) : 0);

            // Torches every torchSpacing blocks on the main corridor wall.
            m.m_122178_(wx, floor + 1, wz);
            // Only c multiples of mainSpacing qualify, the first column of each main corridor,
            // whose north or west neighbour is the wall at c - 1; the default torchSpacing 8 gives
            // torches at a = 0, 8, 16 and so on.
            if (level.m_8055_(m).m_60795_() && Math.floorMod(c, p.mainSpacing()) == 0
                    && Math.floorMod(a, p.torchSpacing()) == 0) {
                Direction wall = p.alongX() ? Direction.NORTH : Direction.WEST;
                BlockPos attach = m.m_121945_(wall);
                if (!level.m_8055_(attach).m_60795_()) {
                    // About one torch in nine, picked by a hash of position and lot seed, is the
                    // spent variant.
                    boolean spent = Math.floorMod((long) a * 31 + c * 17 + p.seed(), 9) == 0;
                    BlockState torch = (spent ? ModBlocks.SPENT_WALL_TORCH.get() : Blocks.f_50082_)
                            .m_49966_().m_61124_(WallTorchBlock.f_58119_, wall.m_122424_());
                    level.m_7731_(m, torch, 2);
                }
            }

            // Draught vents along the route from the entry to the riser.
            Direction vent = draught(p, a, c);
            // Vents use the torch cell and are set only into air, so a torch already placed there
            // wins.
            if (vent != null && level.m_8055_(m).m_60795_()) {
                level.m_7731_(m, ModBlocks.DRAUGHT_VENT.get().m_49966_()
                        .m_61124_(DirectionalBlock.f_52588_, vent), 2);
            }
        }

        // Vein outlines: a little grey ghost for each ore they took - if we reach it.
        SeamParams here = SeamParams.at(x0 + 8, z0 + 8);
        for (long rel : here.ores()) {
            // Unpacks the offsets packed by fromLedger: the high 32 bits give x and the low 32
            // bits give z, both from the lot origin.
            int ox = here.originX() + (int) (rel >> 32), oz = here.originZ() + (int) rel;
            if (ox < x0 || ox >= x0 + 16 || oz < z0 || oz >= z0 + 16) continue;
            // Tries FLOOR + 1 to FLOOR + 3 and marks only the lowest stone cell with air beside
            // it; if none of the three qualifies, nothing is marked.
            for (int dy = 0; dy < 3; dy++) {
                m.m_122178_(ox, FLOOR + 1 + dy, oz);
                if (level.m_8055_(m).m_60713_(Blocks.f_152550_) && touchesAir(level, m)) {
                    level.m_7731_(m, ModBlocks.TAKEN_OUTLINE.get().m_49966_(), 2);
                    break;
                }
            }
        }

        // The riser: ladder up the column to the hatch at the top.
        int sx = here.originX() + (here.alongX() ? here.shaftA() : here.shaftC());
        int sz = here.originZ() + (here.alongX() ? here.shaftC() : here.shaftA());
        // Only the chunk holding the riser corner places the ladder and hatch.
        if (sx >= x0 && sx < x0 + 16 && sz >= z0 && sz < z0 + 16) {
            Direction face = here.alongX() ? Direction.SOUTH : Direction.EAST;
            // The ladder starts at the floor and ends where the riser ends, at TOP - 2.
            for (int y = FLOOR; y < TOP - 1; y++) {
                m.m_122178_(sx, y, sz);
                level.m_7731_(m, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, face), 2);
            }
            // The hatch, beside the top of the ladder.
            if (here.alongX()) m.m_122178_(sx, TOP - 2, sz + 1);
            else m.m_122178_(sx + 1, TOP - 2, sz);
            level.m_7731_(m, ModBlocks.WAY_HOME_HATCH.get().m_49966_(), 2);
        }

        // One chunk in four sets a single block into an exposed wall near the floor.
        RandomSource r = RandomSource.m_216335_(chunk.m_7697_().m_45588_() ^ here.seed());
        if (r.m_188503_(4) == 0) {
            // The target is anywhere in the chunk at y 40 to 42, and is set only if it is stone
            // touching air, so picks inside solid rock change nothing.
            m.m_122178_(x0 + r.m_188503_(16), FLOOR + r.m_188503_(3), z0 + r.m_188503_(16));
            if (level.m_8055_(m).m_60713_(Blocks.f_152550_) && touchesAir(level, m)) {
                level.m_7731_(m, Blocks.f_152474_.m_49966_(), 2);
            }
        }

        // Scattered papers, kept clear of the entry, the riser and the vents.
        BlockPos entry = here.entry();
        // The floor lambda applies carved()'s stairs rule per position; the exclusion lambda
        // rejects cells within 6 blocks of the entry, within 3 of the riser corner, or next to a
        // vent.
        Papers.scatter(deco, Lore.in(Lore.marginScope("seam")), 0.75,
                Lore.seed(level.m_7328_(), here.seed(), x0 >> 4, z0 >> 4, 0x5EA4L), 0.15,
                (x, z) -> { SeamParams sp = SeamParams.at(x, z); return FLOOR + (sp.stairs()
                        ? (Math.floorDiv(sp.alongX() ? x - sp.originX() : z - sp.originZ(), 24) % 2) : 0); },
                2,
                (x, z) -> Math.abs(x - entry.m_123341_()) <= 6 && Math.abs(z - entry.m_123343_()) <= 6
                        || (Math.abs(x - sx) <= 3 && Math.abs(z - sz) <= 3)
                        || nearDraught(SeamParams.at(x, z), x, z));
    }

    /** True if any cell of the 3x3 around x, z holds a draught vent. */
    private static boolean nearDraught(SeamParams p, int x, int z) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            int lx = x + dx - p.originX(), lz = z + dz - p.originZ();
            // Each neighbour is converted to corridor coordinates with p's origin and orientation,
            // as carved() does.
            if (draught(p, p.alongX() ? lx : lz, p.alongX() ? lz : lx) != null) return true;
        }
        return false;
    }

    /** Facing of the draught vent at corridor coordinates (a, c), or null where there is none. */
    static Direction draught(SeamParams p, int a, int c) {
        // connector is the last through branch at or before shaftA; with default shaftA 150 and
        // branchSpacing 3, floorDiv(150, 12) = 12 gives 144.
        int connector = Math.floorDiv(p.shaftA(), 4 * p.branchSpacing()) * 4 * p.branchSpacing();
        Direction alongA = p.alongX() ? Direction.EAST : Direction.SOUTH;
        Direction alongC = p.alongX() ? Direction.SOUTH : Direction.EAST;
        // With those defaults and shaftC 24: vents on c = 0 at a = 3, 9 … 141 face along A, on row
        // a = 144 at c = 3, 9, 15, 21 face along C, then on c = 24 at a = 147 face along A again.
        if (c == 0 && a >= 2 && a < connector && Math.floorMod(a, 6) == 3) return alongA;
        if (a == connector && c > 0 && c < p.shaftC() && Math.floorMod(c, 6) == 3) return alongC;
        if (c == p.shaftC() && a > connector && a < p.shaftA() && Math.floorMod(a, 6) == 3) return alongA;
        return null;
    }

    private static boolean touchesAir(WorldGenLevel level, BlockPos pos) {
        // Only the four horizontal neighbours count; air above or below does not.
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (level.m_8055_(pos.m_121945_(d)).m_60795_()) return true;
        return false;
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}

    @Override
    public void m_6929_(WorldGenRegion region) {}

    @Override
    public int m_6331_() {
        return TOP + 4;
    }

    @Override
    public int m_6337_() {
        return -63;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Every column and heightmap type reports 93, one above the bedrock roof, whatever is
        // carved below.
        return TOP + 1;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Builds the same column the fill writes, starting at y 0, so its carve logic must stay
        // identical to the fill loop.
        BlockState[] col = new BlockState[TOP + 1];
        SeamParams p = SeamParams.at(x, z);
        for (int y = 0; y <= TOP; y++)
            col[y] = (y == 0 || y == TOP) ? Blocks.f_50752_.m_49966_()
                    : (carved(p, x, y, z) ? Blocks.f_50016_.m_49966_() : Blocks.f_152550_.m_49966_());
        return new NoiseColumn(0, col);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        info.add("Seam lot " + SeamParams.lotOf(pos.m_123341_(), pos.m_123343_()));
    }
}
