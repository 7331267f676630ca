// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.FenceBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's fence, each shape here is one box spanning the post and any connected arms,
 * not their union, so an L-shaped fence fills its corner; m_53329_ joins any gate whatever its
 * facing.
 */
public class FenceBlock extends CrossCollisionBlock {

    public FenceBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false).m_61124_(f_52312_, false).m_61124_(f_52313_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_, f_52313_); }

    /** Whether a fence connects to the neighbour state on side dir. */
    public boolean m_53329_(BlockState neighbor, boolean sturdy, Direction dir) {
        Block b = neighbor.m_60734_();
        return b instanceof FenceBlock || b instanceof FenceGateBlock || sturdy;
    }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return arms(state, 6, 10, 16);
    }

    @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return arms(state, 6, 10, 24);
    }
}
