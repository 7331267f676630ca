/*
 * Two-block-tall door block whose state carries a facing, a half and a StageTarget, and which
 * sends a server player onward through Margin.enterThroughDoor when used. Placing it by hand picks
 * a facing towards the player and writes the upper half straight after, while placeDoor writes
 * both halves with a chosen target. Each half watches the block on its partner's side and drops
 * itself when that partner is gone. Every use resolves to the lower half's position, and only the
 * lower half emits particles.
 */
package com.taltanex.block;

import com.taltanex.core.ModSounds;
import com.taltanex.world.Margin;
import com.taltanex.world.StageTarget;
import com.taltanex.world.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The stage door: a two-block-tall frame that, when used, takes the player through to its
 * {@link StageTarget}. A door whose target is {@code BACK} only plays a sound.
 *
 * <p>Two blocks tall, like a door: a lower half and an upper half.
 */
public class StageDoorBlock extends HorizontalDirectionalBlock {
    /**
     * HALF tells the two halves apart; TARGET, stored as "target", holds the destination and is
     * copied to both halves.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final EnumProperty<StageTarget> TARGET = EnumProperty.m_61587_("target", StageTarget.class);

    // Narrow on the facing axis, like a door lying in a wall.
    private static final VoxelShape NS = m_49796_(0, 0, 6.5, 16, 16, 9.5);
    /**
     * The same three-pixel slab turned to span z, used for facings on the X axis.
     */
    private static final VoxelShape EW = m_49796_(6.5, 0, 0, 9.5, 16, 16);

    public StageDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state is NORTH, LOWER and FIRST_MORNING. Hand placement changes only the
        // facing, so such doors lead to FIRST_MORNING unless placeDoor sets another target.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(TARGET, StageTarget.FIRST_MORNING));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, HALF, TARGET);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.m_61143_(f_54117_).m_122434_() == Direction.Axis.Z ? NS : EW;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        // A state comes back only under a height bound on pos and when the block above passes
        // m_60629_ for this context. A null result gives no placement state, so no lower half is
        // placed without room for the upper one.
        if (pos.m_123342_() < ctx.m_43725_().m_151558_() - 1 && ctx.m_43725_().m_8055_(pos.m_7494_()).m_60629_(ctx)) {
            // Face the player, like a door opening towards them.
            return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
        }
        return null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Writes the upper half above with flag 3 right after the lower one is placed, keeping its
        // facing and target.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    /**
     * Place both halves of a door with the given facing and target.
     */
    public static void placeDoor(Level level, BlockPos pos, Direction facing, StageTarget target, Block block) {
        BlockState doorState = block.m_49966_().m_61124_(f_54117_, facing).m_61124_(TARGET, target);
        level.m_7731_(pos, doorState.m_61124_(HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(pos.m_7494_(), doorState.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // The condition holds only towards the partner: UP for the lower half, DOWN for the upper.
        // For example, a lower half whose neighbour above is no longer this block with HALF UPPER
        // becomes the default state of Blocks.f_50016_. Every other direction keeps the state.
        if (dir.m_122434_() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (dir == Direction.UP)) {
            return other.m_60713_(this) && other.m_61143_(HALF) != half ? state : Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When level.m_5776_() is true, this returns SUCCESS with none of the work below.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // A player for whom Transfer.isTransferring is true gets CONSUME and nothing else.
        if (player instanceof ServerPlayer sp && !Transfer.isTransferring(sp)) {
            // An upper half looks one block down, so either half hands Margin the same lower
            // position.
            BlockPos lower = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            if (state.m_61143_(TARGET) == StageTarget.BACK) {
                // A back door is a painted door: Margin hands it to SetDirector.sendBack, which
                // plays its sound and sends the player back to the top of the scene.
                Margin.enterThroughDoor(sp, level, lower, StageTarget.BACK);
                return InteractionResult.CONSUME;
            }
            // Only non-BACK doors hum here, at volume 0.6 and pitch 0.8, before the transfer call.
            level.m_5594_(null, lower, ModSounds.get("stage_door.hum"), SoundSource.BLOCKS, 0.6F, 0.8F);
            Margin.enterThroughDoor(sp, level, lower, state.m_61143_(TARGET));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles come only from the lower half of a non-BACK door, and only when
        // random.m_188503_(3) returns 0.
        if (state.m_61143_(HALF) != DoubleBlockHalf.LOWER || state.m_61143_(TARGET) == StageTarget.BACK || random.m_188503_(3) != 0) {
            return;
        }
        Direction facing = state.m_61143_(f_54117_);
        Direction side = facing.m_122427_();
        // The particle sits 0.36 along side and 0.12 against facing from the block centre. For
        // example, if side steps +1 on x and facing steps 0, x is the position's x + 0.86.
        double x = pos.m_123341_() + 0.5 + side.m_122429_() * 0.36 - facing.m_122429_() * 0.12;
        double z = pos.m_123343_() + 0.5 + side.m_122431_() * 0.36 - facing.m_122431_() * 0.12;
        // A slow particle near the top of one side of the frame.
        level.m_7106_(ParticleTypes.f_175821_, x, pos.m_123342_() + 0.95, z,
                (random.m_188500_() - 0.5) * 0.01, -0.01, (random.m_188500_() - 0.5) * 0.01);
    }
}
