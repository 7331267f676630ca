// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.CrossCollisionBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty f_52309_ = BlockStateProperties.f_61368_;
    public static final BooleanProperty f_52310_ = BlockStateProperties.f_61369_;
    public static final BooleanProperty f_52311_ = BlockStateProperties.f_61370_;
    public static final BooleanProperty f_52312_ = BlockStateProperties.f_61371_;
    public static final BooleanProperty f_52313_ = BlockStateProperties.f_61362_;

    protected CrossCollisionBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** One box around the post (lo..hi pixels) and the connected arms, height in pixels. */
    protected static VoxelShape arms(BlockState state, double lo, double hi, double height) {
        double x0 = state.m_61143_(f_52312_) ? 0 : lo, x1 = state.m_61143_(f_52310_) ? 16 : hi;
        double z0 = state.m_61143_(f_52309_) ? 0 : lo, z1 = state.m_61143_(f_52311_) ? 16 : hi;
        // One box; the game unions post and arm boxes, leaving the corners between arms open.
        return m_49796_(x0, 0, z0, x1, height, z1);
    }
}
