// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.NoteBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> f_55011_ = BlockStateProperties.f_61399_;
    public static final BooleanProperty f_55013_ = BlockStateProperties.f_61448_;

    public NoteBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_55013_, false));
    }

    /**
     * Registers no note property (0 to 24), which the game's note block also has.
     */
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55011_, f_55013_); }
}
