package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Props;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Aisles;
import com.taltanex.world.set.layout.kit.Bits;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Backstage: rows of curtains along the run, stage boards underfoot,
 * the flies above. The curtains run in sheets with gaps in them — the
 * gaps are how you pass from one playing space into the next.
 */
public class CurtainMazeLayout extends Aisles {
    public static final String KIND = "curtain_maze";
    public static final boolean LEVEL = true;

    private final BlockState velvet = pal("curtain", Blocks.f_50108_.m_49966_());
    private final BlockState boards = pal("stage", Blocks.f_50741_.m_49966_());
    private final BlockState flies = Blocks.f_50505_.m_49966_();

    public CurtainMazeLayout(SetSpec spec) {
        super(spec, 1, 3, 13, 7);
    }

    @Override
    protected boolean inRun(int x, int z) {
        // Offset of this column across the sheets; a column belongs to a curtain only while the
        // offset is below run, so the rest of each pitch stays open floor.
        int off = mod(across(x, z), pitch());
        if (off >= run) return false;
        int sheet = floorDiv(across(x, z), pitch());
        // Each sheet shifts its gaps by a phase between 0 and every-1, so the gaps in neighbouring
        // sheets do not line up into a straight corridor.
        int phase = range(sheet, 0L, 5L, 0, every - 1);
        // With the phase added, the first two positions of every period along the sheet are left
        // open as the way through.
        return mod(along(x, z) + phase, every) >= 2; // first two of each period are a gap
    }

    @Override protected BlockState floor(int x, int z) { return boards; }
    @Override protected BlockState ceiling(int x, int z) { return flies; }

    @Override protected BlockState stack(int x, int y, int z, int off) {
        // Alternates velvet with a second block every other step along the run, so the sheet reads
        // as pleated.
        return mod(along(x, z), 2) == 0 ? velvet : Blocks.f_50301_.m_49966_();
    }

    @Override public void decorate(Deco d) {
        for (int x = d.x0; x < d.x0 + 16; x++)
            for (int z = d.z0; z < d.z0 + 16; z++) {
                int off = mod(across(x, z), pitch());
                // Only the first column past a sheet's edge, and only where the column just before
                // it is a gap, gets a candle: it marks the passage.
                if (off == run && !inRun(x - (alongX ? 0 : 1), z - (alongX ? 1 : 0))) {
                    int sheet = floorDiv(across(x, z), pitch());
                    int phase = range(sheet, 0L, 5L, 0, every - 1);
                    // Repeats the gap phase from inRun so the candle lands on the first block of
                    // the gap, not the second.
                    if (mod(along(x, z) + phase, every) == 0) {
                        d.set(x, 65, z, Blocks.f_152482_.m_49966_()
                                .m_61124_(CandleBlock.f_152791_, true));
                        // About six percent of marked gaps also get a figure, one block further
                        // along the run.
                        if (unit(x, z, 6L) < 0.06)
                            Bits.figure(d, x, 65, z + (alongX ? 1 : 0),
                                    alongX ? Direction.SOUTH : Direction.EAST, d.random);
                    }
                }
            }
    }

    /** The backstage mouth: a gold frame with a drape behind it. */
    @Override public boolean landmark(Stagecraft s) {
        BlockState gold = Blocks.f_50074_.m_49966_();
        BlockState red = Blocks.f_50108_.m_49966_();

        // The masking: two pillars and the teaser between them.
        s.fill(-6, 0, 0, -5, 7, 0, gold);
        // Pillars are two wide at x -6..-5 and 5..6; the teaser spans the top two rows between
        // them.
        s.fill(5, 0, 0, 6, 7, 0, gold);
        s.fill(-6, 7, 0, 6, 8, 0, gold);

        // The leg drape just behind the line.
        s.fill(-4, 0, -1, -2, 6, -1, red);
        s.fill(2, 0, -1, 4, 6, -1, red);
        s.fill(-4, 6, -1, 4, 6, -1, red);

        // Boards under the line.
        s.fill(-6, -1, -2, 6, -1, 1, Blocks.f_50741_.m_49966_());

        // Candles at the line and a skull beside them.
        s.put(-1, 0, 1, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
        s.put(1, 0, 1, Blocks.f_152482_.m_49966_().m_61124_(CandleBlock.f_152791_, true));
        s.put(3, 0, 2, Props.skull(Direction.SOUTH));
        // The door sits on the drape line, z -1, centred between the two legs.
        s.door(0, 0, -1);
        return true;
    }
}
