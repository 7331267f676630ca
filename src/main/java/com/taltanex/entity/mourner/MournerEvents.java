/*
 * Refuses sleep in a bed when one of the sleeper's own Mourners within 6 blocks of it keeps vigil
 * there. The event's result is set and a gray translated message is sent to the player.
 */
package com.taltanex.entity.mourner;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a player from sleeping in a bed while their Mourner keeps vigil over it.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MournerEvents {
    private MournerEvents() {}

    @SubscribeEvent
    public static void sleep(PlayerSleepInBedEvent event) {
        // Only server-side players are checked.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        BlockPos bed = event.getPos();
        if (bed == null) return;
        // The box grows the bed block by 6 on each side, and `keepsVigilOver` narrows it down to
        // the sleeper's own living Mourner near this bed.
        if (p.m_284548_().m_6443_(MournerEntity.class, new AABB(bed).m_82400_(6.0),
                m -> m.keepsVigilOver(p, bed)).isEmpty()) return;
        event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        p.m_5661_(Component.m_237115_("message.taltanex.mourner_vigil")
                .m_130940_(ChatFormatting.GRAY), true);
    }
}
