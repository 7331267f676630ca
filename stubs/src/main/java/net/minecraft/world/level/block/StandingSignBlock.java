// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.StandingSignBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class StandingSignBlock extends BaseEntityBlock {
    /**
     * Built here as a new property, where the game shares its rotation property from
     * BlockStateProperties.
     */
    public static final IntegerProperty f_56987_ = IntegerProperty.m_61631_("rotation", 0, 15);
    public static final BooleanProperty f_56988_ = BlockStateProperties.f_61362_;
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new SignBlockEntity(pos, state); }

    /**
     * Takes no wood type, which the game's constructor also requires.
     */
    public StandingSignBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_56987_, 0).m_61124_(f_56988_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_56987_, f_56988_); }
}
