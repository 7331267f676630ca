// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.AbstractGlassBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractGlassBlock extends Block {

    protected AbstractGlassBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
