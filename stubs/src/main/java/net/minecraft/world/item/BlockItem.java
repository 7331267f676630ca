// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BlockItem): the game is not served here; written from the mod's calls.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

/** An item that places its block where it is used. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties props) {
        super(props);
        this.block = block;
        m_6192_(Item.f_41373_, this);
    }

    public Block m_40614_() { return block; }
    public void m_6192_(Map<Block, Item> map, Item item) { map.put(block, item); }

    @Override public InteractionResult m_6225_(UseOnContext ctx) { return m_40576_(new BlockPlaceContext(ctx)); }

    protected BlockState m_5965_(BlockPlaceContext ctx) {
        BlockState s = block.m_5573_(ctx);
        // Only survival is checked here, while the game also refuses a state whose collision shape
        // would overlap an entity.
        return s != null && s.m_60710_(ctx.m_43725_(), ctx.m_8083_()) ? s : null;
    }

    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        if (!ctx.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(ctx);
        if (state == null) return InteractionResult.FAIL;
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        BlockState before = level.m_8055_(pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = ctx.m_43723_();
        if (ForgeEventFactory.onBlockPlace(player, level, pos, level.m_8055_(pos.m_121945_(ctx.m_43719_().m_122424_())))) {
            level.m_7731_(pos, before, 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = ctx.m_43722_();
        BlockState placed = level.m_8055_(pos);
        // Block entity and block state data carried on the stack are not copied to the placed
        // block here, as the game does before setPlacedBy.
        if (placed.m_60713_(block)) block.m_6402_(level, pos, placed, player, stack);
        SoundType sound = placed.m_60827_();
        level.m_5594_(player, pos, sound.m_56777_(), SoundSource.BLOCKS, (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override public String m_5524_() { return block.m_7705_(); }
}
