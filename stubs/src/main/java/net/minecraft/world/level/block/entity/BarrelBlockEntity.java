// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BarrelBlockEntity): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel's 27 item slots. */
public class BarrelBlockEntity extends BaseContainerBlockEntity {
    /**
     * Not a MenuProvider here, unlike the game's barrel.
     */
    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BARREL, pos, state, 27); }
}
