// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.ClipContext): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext context;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
        this.context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) { return block.shape(state, level, pos, context); }
    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? Shapes.m_83048_(0, 0, 0, 1, Math.max(0.1, state.m_76182_()), 1) : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;

        VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // Only VISUAL passes on the collision context here. FALLDAMAGE_RESETTING falls back to
            // the collision shape, whereas the game gives a full block for blocks tagged to reset
            // fall damage and none for others.
            return this == VISUAL ? state.m_60771_(level, pos, ctx) : this == OUTLINE ? state.m_60808_(level, pos) : state.m_60812_(level, pos);
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        boolean canPick(FluidState s) {
            if (s.m_76178_()) return false;
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> s.m_76170_();
                case ANY -> true;
                case WATER -> s.m_192917_(Fluids.f_76193_) || s.m_192917_(Fluids.f_76192_);
            };
        }
    }
}
