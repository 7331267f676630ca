// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.StairBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<Half> f_56842_ = BlockStateProperties.f_61402_;
    public static final EnumProperty<StairsShape> f_56843_ = BlockStateProperties.f_61398_;
    public static final BooleanProperty f_56844_ = BlockStateProperties.f_61362_;
    private final Block base;

    public StairBlock(BlockState base, BlockBehaviour.Properties props) {
        super(props);
        this.base = base.m_60734_();
        // The game also defaults facing to north and shape to straight.
        m_49959_(f_49792_.m_61090_().m_61124_(f_56842_, Half.BOTTOM).m_61124_(f_56844_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56841_, f_56842_, f_56843_, f_56844_); }
}
