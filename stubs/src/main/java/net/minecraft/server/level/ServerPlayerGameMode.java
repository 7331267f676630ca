// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayerGameMode): the game is not served here; written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** A server player's game mode and what the player does to blocks and with items (breaking, using). */
public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType mode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return mode; }
    public boolean m_9294_() { return mode.m_46408_(); }
    /** Changes the mode; false when it already was that mode. */
    public boolean m_143473_(GameType m) {
        if (m == mode) return false;
        mode = m;
        return true;
    }

    /** Breaks the block at pos (BlockEvent.BreakEvent first; a canceled break keeps it). */
    public boolean m_9280_(BlockPos pos) {
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || ForgeHooks.onBlockBreakEvent(level, f_9245_, pos) == -1) return false;
        return level.m_7471_(pos, false);
    }

    /** Right-click on a block: the RightClickBlock event, then the block's own use, then the held item's use on it. */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock e = ForgeHooks.onRightClickBlock(player, hand, hit.m_82425_(), hit);
        if (e.isCanceled()) return e.getCancellationResult();
        InteractionResult r = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
        if (r.m_19077_() || stack.m_41619_()) return r;
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }

    /** Right-click with an item in the air: the RightClickItem event, then the item's use; the hand gets the result stack. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResult cancel = ForgeHooks.onItemRightClick(player, hand);
        if (cancel != null) return cancel;
        // An empty hand, or an item still on its cooldown, does nothing.
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.m_41720_().m_7203_(level, player, hand);
        if (r.m_19095_() != stack) player.m_21008_(hand, r.m_19095_());
        return r.m_19089_();
    }
}
