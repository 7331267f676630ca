// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.AbstractGlassBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class AbstractGlassBlock extends Block {

    protected AbstractGlassBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Glass is seen through. */
    @Override public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83040_(); }
}
