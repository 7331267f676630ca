// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.ChainBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChainBlock extends RotatedPillarBlock {
    public static final BooleanProperty f_51446_ = BlockStateProperties.f_61362_;

    public ChainBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_51446_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55923_, f_51446_); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.m_61143_(f_55923_)) { case X -> m_49796_(0, 6.5, 6.5, 16, 9.5, 9.5); case Y -> m_49796_(6.5, 0, 6.5, 9.5, 16, 9.5); case Z -> m_49796_(6.5, 6.5, 0, 9.5, 9.5, 16); };
    }
}
