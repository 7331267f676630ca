// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.FarmBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;

/**
 * Unlike Minecraft's farmland, this stub has no random tick, so f_53243_ never changes with nearby
 * water, and trampling sets dirt directly without pushing entities up out of the block.
 */
public class FarmBlock extends Block {
    public static final IntegerProperty f_53243_ = IntegerProperty.m_61631_("moisture", 0, 7);

    public FarmBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(f_49792_.m_61090_().m_61124_(f_53243_, 0));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_53243_); }

    /** Landing on farmland may trample it to dirt (Forge's FarmlandTrampleEvent can keep it); the fall still hurts. */
    @Override public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        if (!level.m_5776_() && level.f_46441_.m_188501_() < fallDistance - 0.5F
                && ForgeHooks.onFarmlandTrample(level, pos, state, fallDistance, entity))
            level.m_7731_(pos, Blocks.f_50493_.m_49966_(), 3);
        super.m_142072_(level, state, pos, entity, fallDistance);
    }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(0, 0, 0, 16, 15, 16);
    }
}
