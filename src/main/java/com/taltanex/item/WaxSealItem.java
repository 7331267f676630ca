/*
 * Handles use on a block, and any block other than a door, trapdoor or chest passes through
 * untouched. On the server the packed position is added to SealData's sealed set and removed from
 * its cracked set. A sound then plays and one item is used up. Sealing a position that is already
 * sealed fails instead.
 */
package com.taltanex.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Seals a door, trapdoor or chest. Doors are recorded by their lower half.
 */
public class WaxSealItem extends Item {
    public WaxSealItem(Properties props) { super(props); }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        BlockPos pos = ctx.m_8083_();
        BlockState state = ctx.m_43725_().m_8055_(pos);
        if (!(state.m_60734_() instanceof DoorBlock)
                && !(state.m_60734_() instanceof TrapDoorBlock)
                && !(state.m_60734_() instanceof ChestBlock)) {
            return InteractionResult.PASS;
        }
        // Both halves of a door must map to one stored key, so a click on the upper half is moved
        // to the lower.
        if (state.m_60734_() instanceof DoorBlock
                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
            pos = pos.m_7495_();
        }

        if (ctx.m_43725_() instanceof ServerLevel sl) {
            SealData seals = SealData.get(sl.m_7654_());
            // A duplicate fails before any sound plays or any item is used.
            if (!seals.sealed.add(pos.m_121878_())) return InteractionResult.FAIL;
            // Resealing a cracked position takes it out of cracked, so it is not held in both
            // sets.
            seals.cracked.remove(pos.m_121878_());
            seals.m_77762_();
            sl.m_5594_(null, pos, SoundEvents.f_144178_, SoundSource.BLOCKS, 1f, 0.7f);
            // The item is used up when there is no player, or when the player's f_35937_ flag is
            // false.
            if (ctx.m_43723_() == null || !ctx.m_43723_().m_150110_().f_35937_)
                ctx.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(ctx.m_43725_().m_5776_());
    }
}
