// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.WallSignBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * It sets no shape of its own, whereas the game's wall sign is a thin plate set against its wall.
 */
public class WallSignBlock extends BaseEntityBlock {
    public static final DirectionProperty f_58064_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_58065_ = BlockStateProperties.f_61362_;
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }

    public WallSignBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_58065_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_58064_, f_58065_); }
}
