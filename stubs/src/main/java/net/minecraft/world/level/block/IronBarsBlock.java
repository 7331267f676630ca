// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.IronBarsBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The game's bars also join to any block in the walls tag and use a sturdy face only for neighbors
 * not excepted from joining; this stub tests WallBlock by class and takes sturdy as given.
 */
public class IronBarsBlock extends CrossCollisionBlock {

    public IronBarsBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false).m_61124_(f_52312_, false).m_61124_(f_52313_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_, f_52313_); }

    public final boolean m_54217_(BlockState neighbor, boolean sturdy) {
        Block b = neighbor.m_60734_();
        return b instanceof IronBarsBlock || b instanceof WallBlock || sturdy;
    }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return arms(state, 7, 9, 16);
    }
    /** Bars and panes are seen through. */
    @Override public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83040_(); }
}
