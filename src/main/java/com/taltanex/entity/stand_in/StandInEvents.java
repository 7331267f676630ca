package com.taltanex.entity.stand_in;

import com.taltanex.director.Notes;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sleep handling for beds a stand-in is watching.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StandInEvents {

  /** Per-player time of the last "bed is taken" warning. */
  private static final Map<UUID, Long> WARNED = new HashMap<>();

  private StandInEvents() {}

  /**
   * Sleeping in a watched bed is refused with a warning; another try within 200 ticks of the
   * warning is let through.
   */
  @SubscribeEvent
  public static void sleep(PlayerSleepInBedEvent event) {
    // Sleep handling runs on the server only.
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    BlockPos bed = event.getPos();
    if (!StandInEntity.watchingBed(player.m_284548_(), bed, player.m_20148_())) {
      return;
    }
    long now = player.m_284548_().m_46467_();
    Long warned = WARNED.get(player.m_20148_());
    // First attempt, or more than 200 ticks since the last warning: refuse and warn again. A retry
    // within 200 ticks falls through and sleep proceeds.
    if (warned == null || now - warned > 200) {
      WARNED.put(player.m_20148_(), now);
      event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
      // True shows the message on the action bar, not in chat.
      player.m_5661_(Component.m_237115_("message.taltanex.bed_taken").m_130940_(ChatFormatting.GRAY), true);
    }
  }

  /**
   * A player who is not in creative and has slept sixty ticks in a watched bed is recast.
   */
  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
      return;
    }
    // Checked once, at sixty ticks of sleep.
    if (!player.m_5803_() || player.m_36318_() != 60) {
      return;
    }
    player.m_21257_().ifPresent(bed -> {
      // Creative players are spared; the huge damage is meant to be fatal.
      if (StandInEntity.watchingBed(player.m_284548_(), bed, player.m_20148_()) && !player.m_7500_()) {
        Notes.writeQuietly(player, LedgerData.of(player), "Subject slept in the marked bed. Recast.");
        UsDamage.hurt(player, UsDamage.RECAST, 10000.0F, null);
      }
    });
  }

}
