/*
 * Block half of the oil lamp, whose state carries only LIT and starts unlit. Using lamp oil on it,
 * on the server, adds fuel to its GhostLightBlockEntity and sets LIT. The server-only ticker then
 * hands each tick to that entity's serverTick, which burns the fuel and clears LIT when it runs
 * out. On the client, a lit lamp only shows a particle now and then.
 */
package com.taltanex.block;

import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** A lamp that burns on lamp oil. Filling it lights it; while lit, its block entity
 *  keeps a safe zone around it until the fuel runs out. */
public class GhostLightBlock extends BaseEntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
    /**
     * In pixels this is a post 6 wide on x and z (5 to 11) that runs the full 16 of the height.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(5, 0, 5, 11, 16, 11);

    public GhostLightBlock(BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(LIT); }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return SHAPE; }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /**
     * Only a lamp-oil stack is handled here, and the fuel, item and state changes happen only on
     * the server. Creative players keep their oil. Flag 3 sends the new LIT state to clients and
     * also updates neighbours.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_150930_(ModItems.LAMP_OIL.get())) {
            if (!level.m_5776_() && level.m_7702_(pos) instanceof GhostLightBlockEntity be) {
                // addFuel caps the total at 96000, so at most four fills are stored, and it also
                // forces the zone to be rebuilt on the next tick.
                be.addFuel(24_000);                       // 20 minutes of burn time
                if (!player.m_150110_().f_35937_) held.m_41774_(1);
                level.m_7731_(pos, state.m_61124_(LIT, true), 3);
                level.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11942_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.6f);
            }
            // The client gets a success result and the server a consume result, so both sides
            // treat the click as handled even before the server acts.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Any other held item passes, which leaves the click free for its own use.
        return InteractionResult.PASS;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // Each display tick a lit lamp has a 1 in 14 chance to emit one still particle just under
        // the top of the block.
        if (state.m_61143_(LIT) && r.m_188503_(14) == 0)
            level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123790_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.95, pos.m_123343_() + 0.5, 0.0, 0.0, 0.0);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new GhostLightBlockEntity(pos, state); }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means the block entity never ticks there, so fuel and zones
        // change only on the server.
        if (level.m_5776_()) return null;
        // The helper returns a ticker only when the type is GHOST_LIGHT_BE. The cast to
        // ServerLevel holds because client levels already returned null above.
        return m_152132_(type, ModBlocks.GHOST_LIGHT_BE.get(),
                (l, p, s, be) -> be.serverTick((ServerLevel) l, p, s));
    }
}
