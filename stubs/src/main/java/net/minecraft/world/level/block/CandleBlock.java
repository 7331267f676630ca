// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.CandleBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft, where the candle's shape widens with the f_152790_ count, this stub always
 * returns one small centred box, and using it adds no candle.
 */
public class CandleBlock extends AbstractCandleBlock {
    public static final IntegerProperty f_152790_ = BlockStateProperties.f_155994_;
    public static final BooleanProperty f_152791_ = AbstractCandleBlock.f_151895_;
    public static final BooleanProperty f_152792_ = BlockStateProperties.f_61362_;

    public CandleBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_152791_, false).m_61124_(f_152792_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_152790_, f_152791_, f_152792_); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(7, 0, 7, 9, 6, 9);
    }
}
