package com.taltanex.block;

import com.taltanex.core.ModSounds;
import com.taltanex.core.UsConfig;
import com.taltanex.dread.DreadSafe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A lamp that goes out now and then and comes back on by itself.
 *  Driven by scheduled ticks: one state flip per flicker plus one rescheduled tick. */
public class FlickerLampBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public FlickerLampBlock(BlockBehaviour.Properties props) {
        super(props);
        // Placed lamps start lit; the flicker cycle only ever turns them off for a while.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(LIT); }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Only a fresh placement starts the cycle, not a state change of this same block, and only
        // on the server.
        if (!old.m_60713_(this) && !level.m_5776_()) {
            // first flicker check some time after placement
            level.m_186460_(pos, this, 40 + level.f_46441_.m_188503_(400));
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource r) {
        // With flickering disabled, or within 48 blocks of what DreadSafe reports, the lamp just stays lit.
        if (!UsConfig.FLICKER.get() || DreadSafe.near(level, pos, 48.0)) {
            // A lamp caught dark when it becomes exempt is relit once; no further tick is
            // scheduled, so the random tick restarts the cycle later.
            if (!state.m_61143_(LIT)) level.m_7731_(pos, state.m_61124_(LIT, true), 2);
            return;
        }
        if (state.m_61143_(LIT)) {
            // Each check while lit has a 1 in 5 chance to go out.
            if (r.m_188503_(5) == 0) {
                level.m_7731_(pos, state.m_61124_(LIT, false), 2);
                // mostly a brief outage, sometimes a longer one
                level.m_186460_(pos, this, r.m_188503_(4) == 0 ? 40 + r.m_188503_(80) : 2 + r.m_188503_(5));
                if (r.m_188503_(3) == 0)
                    level.m_5594_(null, pos, ModSounds.get("set.lamp_tick"), net.minecraft.sounds.SoundSource.BLOCKS,
                            0.35f, 0.9f + r.m_188501_() * 0.2f);
            } else {
                // No flicker this time; check again in 60 to 659 ticks.
                level.m_186460_(pos, this, 60 + r.m_188503_(600));
            }
        } else {
            level.m_7731_(pos, state.m_61124_(LIT, true), 2);
            // One in three relights is followed quickly by another check 2 to 5 ticks later,
            // giving a double flicker; otherwise 100 to 599 ticks pass.
            level.m_186460_(pos, this, r.m_188503_(3) == 0 ? 2 + r.m_188503_(4) : 100 + r.m_188503_(500));
        }
    }

    /**
     * Random ticks are needed so the tick-list check below can revive a lamp whose scheduled chain
     * was lost.
     */
    @Override
    public boolean m_6724_(BlockState state) { return true; }

    // restarts the cycle if no tick is scheduled for this lamp
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource r) {
        if (!level.m_183326_().m_183582_(pos, this)) level.m_186460_(pos, this, 20 + r.m_188503_(200));
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // About one display tick in 120 buzzes, and only while lit; this runs on the client.
        if (state.m_61143_(LIT) && r.m_188503_(120) == 0) { // occasional buzz
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    ModSounds.get("set.lamp_buzz"), net.minecraft.sounds.SoundSource.BLOCKS,
                    0.25f, 0.95f + r.m_188501_() * 0.1f, false);
        }
    }
}
