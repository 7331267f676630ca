// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.PointedDripstoneBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PointedDripstoneBlock extends Block {
    public static final DirectionProperty f_154009_ = BlockStateProperties.f_155999_;
    public static final EnumProperty<DripstoneThickness> f_154010_ = BlockStateProperties.f_154818_;
    public static final BooleanProperty f_154011_ = BlockStateProperties.f_61362_;

    public PointedDripstoneBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_154010_, DripstoneThickness.TIP).m_61124_(f_154011_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_154009_, f_154010_, f_154011_); }

    /**
     * One column six units wide and full height for every state; the game sizes the shape by
     * thickness and tip direction and offsets it per position.
     */
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(5, 0, 5, 11, 16, 11);
    }
}
