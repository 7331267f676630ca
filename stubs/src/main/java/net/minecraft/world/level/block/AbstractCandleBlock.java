// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.AbstractCandleBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractCandleBlock extends Block {
    public static final BooleanProperty f_151895_ = BlockStateProperties.f_61443_;

    protected AbstractCandleBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * No candle or candle-cake tag is checked here, unlike the game, which requires one of them
     * before reading the lit state.
     */
    public static boolean m_151933_(BlockState state) { return state.m_61138_(f_151895_) && state.m_61143_(f_151895_); }
}
