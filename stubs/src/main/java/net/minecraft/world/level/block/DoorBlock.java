// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.DoorBlock): the game is not served here; written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's door, m_153165_ writes the other half itself instead of leaving it to
 * neighbour shape updates, emits no game event, and plays the sound at pitch 1.0 where Minecraft
 * picks a random pitch between 0.9 and 1.0; opening by hand still needs f_278463_, and the open
 * shapes follow the hinge as in Minecraft (an east door hinged right opens to the north slab).
 */
public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.f_61394_;
    public static final BooleanProperty f_52729_ = BlockStateProperties.f_61448_;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;

    public DoorBlock(BlockBehaviour.Properties props, BlockSetType type) {
        super(props);
        this.type = type;
        m_49959_(f_49792_.m_61090_().m_61124_(f_52726_, Direction.NORTH).m_61124_(f_52727_, false).m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52729_, false).m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52726_, f_52727_, f_52728_, f_52729_, f_52730_); }

    private final BlockSetType type;

    public BlockSetType m_278711_() { return type; }

    /** Opens or closes the door: both halves change, and the door sound plays. */
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState o = level.m_8055_(other);
        if (o.m_60713_(this)) level.m_7731_(other, o.m_61124_(f_52727_, open), 10);
        level.m_5594_(entity instanceof Player p ? p : null, pos, open ? type.doorOpen() : type.doorClose(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!type.f_278463_()) return InteractionResult.PASS;
        m_153165_(player, level, state, pos, !state.m_61143_(f_52727_));
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /** A door placed by its item (the lower half) gets its upper half. */
    @Override public void m_6402_(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        level.m_7731_(pos.m_7494_(), state.m_61124_(f_52730_, DoubleBlockHalf.UPPER), 3);
    }

    /** Whether the state is an open door. */
    public static boolean m_52817_(BlockState state) { return state.m_61138_(f_52727_) && state.m_61143_(f_52727_); }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Direction f = state.m_61143_(f_52726_);
        if (state.m_61143_(f_52727_)) f = state.m_61143_(f_52728_) == DoorHingeSide.RIGHT ? f.m_122428_() : f.m_122427_();
        return thin(f);
    }

    private static VoxelShape thin(Direction f) {
        return switch (f) { case SOUTH -> m_49796_(0, 0, 0, 16, 16, 3); case WEST -> m_49796_(13, 0, 0, 16, 16, 16); case EAST -> m_49796_(0, 0, 0, 3, 16, 16); default -> m_49796_(0, 0, 13, 16, 16, 16); };
    }
}
