// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.BellBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * A plain Block here; the game's BellBlock extends BaseEntityBlock and keeps a block entity.
 */
public class BellBlock extends Block {
    public static final DirectionProperty f_49679_ = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<BellAttachType> f_49680_ = BlockStateProperties.f_61387_;
    public static final BooleanProperty f_49681_ = BlockStateProperties.f_61448_;

    public BellBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_49681_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_49679_, f_49680_, f_49681_); }
}
