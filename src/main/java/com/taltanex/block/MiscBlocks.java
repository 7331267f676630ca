/*
 * A holder for four independent decor blocks, none with a block entity. The hatch sends the player
 * who uses it out of the dimension through Margin.exitDimension, and only on the server. The
 * outline and the vent exist only to emit display particles, and the mannequin turns toward the
 * player who places it.
 */
package com.taltanex.block;

import com.taltanex.world.Margin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Small decor/prop blocks, each doing one thing. */
public final class MiscBlocks {

    /**
     * The private constructor means the class is only a namespace for the nested block classes.
     */
    private MiscBlocks() {}

    /** Using the hatch takes the player out of the dimension. */
    public static class WayHomeHatch extends HorizontalDirectionalBlock {
        private static final VoxelShape SHAPE = Block.m_49796_(0, 13, 0, 16, 16, 16); // thin slab at the top of the block
        public WayHomeHatch(BlockBehaviour.Properties p) {
            super(p);
            // Facing defaults to north, and the block has no placement override, so a placed hatch
            // keeps that facing.
            this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_); }
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }
        @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                                   InteractionHand hand, BlockHitResult hit) {
            // Only a server-side player is moved. The client just returns a result.
            if (!level.m_5776_() && player instanceof ServerPlayer sp) Margin.exitDimension(sp);
            // The result is success on the client and consume on the server, so the click counts
            // as handled on both sides.
            return InteractionResult.m_19078_(level.m_5776_());
        }
    }

    /** An outline with no collision that now and then lets a faint particle drift down. */
    public static class TakenOutline extends Block {
        public TakenOutline(BlockBehaviour.Properties p) { super(p); }

        /**
         * The collision shape is empty, so entities pass through it while the normal outline
         * stays.
         */
        @Override
        public VoxelShape m_5939_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
            // one faint mote now and then
            if (r.m_188503_(40) == 0)
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123783_,
                        pos.m_123341_() + r.m_188500_(), pos.m_123342_() + r.m_188500_(),
                        pos.m_123343_() + r.m_188500_(), 0, -0.01, 0);
        }
    }

    /** Invisible, empty-shaped block that blows particles in the direction it faces. */
    public static class DraughtVent extends DirectionalBlock {
        public DraughtVent(BlockBehaviour.Properties p) {
            super(p);
            this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_52588_, Direction.NORTH));
        }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52588_); }
        @Override public RenderShape m_7514_(BlockState s) { return RenderShape.INVISIBLE; }
        /**
         * The outline shape is empty as well as the render, so the vent cannot be targeted or
         * seen.
         */
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return Shapes.m_83040_(); }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
            Direction d = state.m_61143_(f_52588_);
            // Two particles per display tick, each from the lower 60% of the block, pushed 0.06
            // along the facing with a 0.002 upward bias. For example, facing up gives a y speed of
            // 0.062, and facing east gives x 0.06 and y 0.002.
            for (int i = 0; i < 2; i++) {
                double x = pos.m_123341_() + r.m_188500_(), y = pos.m_123342_() + r.m_188500_() * 0.6, z = pos.m_123343_() + r.m_188500_();
                level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123790_, x, y, z,
                        d.m_122429_() * 0.06, d.m_122430_() * 0.06 + 0.002, d.m_122431_() * 0.06);
            }
        }
    }

    /** Decorative mannequin; no block entity. */
    public static class Mannequin extends HorizontalDirectionalBlock {
        /**
         * An 8-by-8-pixel column centred in the block, full height.
         */
        private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 16, 12);
        public Mannequin(BlockBehaviour.Properties p) {
            super(p);
            this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_); }
        @Override
        public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext c) {
            // The placer's horizontal direction is reversed. For example, a player looking north
            // places a mannequin facing south.
            return this.m_49966_().m_61124_(f_54117_, c.m_8125_().m_122424_()); // face the placing player
        }
        @Override public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }
    }
}
