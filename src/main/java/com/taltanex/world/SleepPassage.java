/*
 * Gives a sleeping player a configurable chance of being taken to the hub instead of waking
 * normally. The check runs at the end of each server player tick but acts only on the tick when
 * the sleep counter equals DECIDE_AT, so each sleep gets one roll; a hit wakes the player, writes
 * a ledger note and hands them to Margin.toHub.
 */
package com.taltanex.world;

import com.taltanex.core.UsConfig;
import com.taltanex.director.Notes;
import com.taltanex.ledger.LedgerData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SleepPassage {
    private static final int DECIDE_AT = 90;   // 4.5s lying down before the pass is taken
    private SleepPassage() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        // Matching the counter exactly rather than at or above limits the roll to one tick per
        // sleep.
        if (!p.m_5803_() || p.m_36318_() != DECIDE_AT) return;
        if (!p.m_6084_() || p.m_5833_() || p.m_9236_().m_46472_() != Level.f_46428_) return;
        if (Transfer.isTransferring(p)) return;

        double chance = UsConfig.SLEEP_TO_HUB.get();
        // A configured chance of 0 or less turns the passage off; otherwise it triggers when the
        // random double falls below the chance.
        if (chance <= 0 || p.m_217043_().m_188500_() >= chance) return;

        // The pass is taken: wake the player, note it, and send them to the hub.
        p.m_6145_(true, true);
        Notes.writeQuietly(p, LedgerData.of(p), "Subject fell asleep and did not wake up at home.");
        Margin.toHub(p);
    }
}
