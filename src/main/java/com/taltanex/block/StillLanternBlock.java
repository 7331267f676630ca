package com.taltanex.block;

import com.taltanex.core.ModBlocks;
import com.taltanex.core.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The still lantern: placed nearby or held by a player, it protects a position.
 *
 * <p>A vanilla {@link LanternBlock} in every other respect.
 */
public class StillLanternBlock extends LanternBlock {
    /** Range of the lantern's protection, in blocks. */
    public static final int RADIUS = 8;

    public StillLanternBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Is a lantern protecting {@code pos} — placed nearby or held by any player? */
    public static boolean near(ServerLevel level, BlockPos pos) {
        // Scans a box 17 wide by 9 tall by 17 deep, 2601 block states, on every call.
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-RADIUS, -4, -RADIUS), pos.m_7918_(RADIUS, 4, RADIUS))) {
            if (level.m_8055_(p).m_60713_(ModBlocks.STILL_LANTERN.get())) {
                return true;
            }
        }
        // Held lanterns count within RADIUS on every axis, including height, unlike the
        // placed-lantern scan which reaches only 4 up and down.
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, new AABB(pos).m_82400_(RADIUS))) {
            if (held(player)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the entity holds the lantern in either hand. */
    public static boolean held(LivingEntity entity) {
        // Main hand is checked first, then off hand.
        return entity.m_21205_().m_150930_(ModItems.STILL_LANTERN.get())
                || entity.m_21206_().m_150930_(ModItems.STILL_LANTERN.get());
    }

    /**
     * Is {@code pos} protected: by a still lantern nearby, or as a safe spot according to
     * {@link GhostLightBlockEntity#isSafe}?
     */
    public static boolean protectedHere(ServerLevel level, BlockPos pos) {
        // The lantern check runs first, so the safe-spot check is reached only when no lantern is
        // found.
        return near(level, pos) || GhostLightBlockEntity.isSafe(level, pos);
    }

    public static boolean isLantern(BlockState state) {
        return state.m_60713_(ModBlocks.STILL_LANTERN.get());
    }
}
