/*
 * A standing torch and a wall torch that have burnt out. The standing one gives off a rare wisp of
 * smoke, and the wall one gives off nothing. Both route a click to relight, which works only with
 * the item it checks for. On the server, relight swaps in the lit state it is given and wears that
 * item by one. The wall variant copies its facing into the lit wall state so the torch stays on
 * the same wall.
 */
package com.taltanex.block;

import com.taltanex.core.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A burnt-out torch: it gives off a little smoke now and then and can be relit with flint and steel. */
public class SpentTorchBlock extends TorchBlock {

    public SpentTorchBlock(BlockBehaviour.Properties props) {
        // The smoke type given to TorchBlock is not used by the standing torch, whose display tick
        // is overridden below.
        super(props, ParticleTypes.f_123762_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // a single slow wisp instead of the regular torch particles
        if (r.m_188503_(9) == 0)
            level.m_7106_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.62, pos.m_123343_() + 0.5,
                    0, 0.004, 0);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Relighting uses the default state of Blocks.f_50081_, so the standing torch has no other
        // properties to carry over.
        return relight(level, pos, player, hand, Blocks.f_50081_.m_49966_());
    }

    /** flint and steel replaces the spent torch with the given lit state and wears the tool by one */
    static InteractionResult relight(Level level, BlockPos pos, Player player, InteractionHand hand, BlockState lit) {
        ItemStack held = player.m_21120_(hand);
        // Any other held item passes, so the click goes on to normal item use.
        if (!held.m_150930_(Items.f_42409_)) return InteractionResult.PASS;
        if (!level.m_5776_()) {
            level.m_7731_(pos, lit, 3);
            level.m_5594_(null, pos, SoundEvents.f_11942_, SoundSource.BLOCKS, 1f, 1f);
            // One point of durability is used. If that breaks the item, the callback plays the
            // break effect for that hand.
            held.m_41622_(1, player, p -> p.m_21190_(hand));
        }
        // The result is success on the client and consume on the server, so the click counts as
        // handled on both sides.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /** Wall-mounted variant: no smoke, and relighting keeps its facing. */
    public static class Wall extends WallTorchBlock {
        public Wall(BlockBehaviour.Properties props) { super(props, ParticleTypes.f_123762_); }
        /**
         * The empty override removes every particle from the wall variant.
         */
        @Override public void m_214162_(BlockState s, Level l, BlockPos p, RandomSource r) {}
        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            // Without copying f_58119_, the lit wall state would use its default facing and could
            // turn away from the wall it hangs on.
            return relight(level, pos, player, hand, Blocks.f_50082_.m_49966_()
                    .m_61124_(f_58119_, state.m_61143_(f_58119_)));
        }
    }

    /**
     * Each call builds a new stack of one spent-torch item.
     */
    public static ItemStack spentItem() { return new ItemStack(ModItems.SPENT_TORCH.get()); }
}
