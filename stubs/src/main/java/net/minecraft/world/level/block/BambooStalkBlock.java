// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.BambooStalkBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BambooStalkBlock extends Block {
    public static final IntegerProperty f_260603_ = IntegerProperty.m_61631_("age", 0, 1);
    public static final EnumProperty<BambooLeaves> f_260716_ = BlockStateProperties.f_61404_;
    public static final IntegerProperty f_260715_ = IntegerProperty.m_61631_("stage", 0, 1);

    public BambooStalkBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_260603_, 0).m_61124_(f_260715_, 0));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_260603_, f_260716_, f_260715_); }

    /**
     * Always this thin centred box, never offset; the game's outline follows the leaves state and
     * shifts with each block's random offset.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(6.5, 0, 6.5, 9.5, 16, 9.5);
    }
}
