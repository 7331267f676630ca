// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.FlowerPotBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A pot (empty or planted): a small box on the floor of its cell, so a look over a shelf of pots passes above it. */
public class FlowerPotBlock extends Block {
    /**
     * Unlike the game, no planted block is taken.
     */
    public FlowerPotBlock(BlockBehaviour.Properties props) { super(props); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return m_49796_(5, 0, 5, 11, 6, 11);
    }
}
