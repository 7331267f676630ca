// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.TorchBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TorchBlock extends Block {
    protected final ParticleOptions flame;

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(6, 0, 6, 10, 10, 10);
    }

    public TorchBlock(BlockBehaviour.Properties props, ParticleOptions flame) {
        super(props);
        this.flame = flame;
    }
}
