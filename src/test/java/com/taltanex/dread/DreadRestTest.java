package com.taltanex.dread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.taltanex.FreshRun;
import com.taltanex.core.UsConfig;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/** The rest rule's wake: a night slept through ends at morning, and the wake counts as a full night's sleep. */
class DreadRestTest {
    @Test
    void aNightSleptThroughIsRest() {
        Main game = Main.start(FreshRun.of("DreadRestTest"), line -> {});
        // The sleep passage would take the sleeper to the backlot instead of letting the night pass.
        UsConfig.SLEEP_TO_HUB.set(0.0);
        // Sleeps at 13000, early in the night, and allows 200 ticks for the wake.
        for (String l : new String[]{"/taltanex ledger seed builder", "time 13000", "sleep -1 64 2", "tick 200"}) game.run(l);
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().get(0);
        // Woken about 100 ticks in, early on the next day, and inside the rest window (1200 ticks).
        assertFalse(p.m_5803_());
        // 24100 ± 5 is the next day's start (24000) plus the roughly 100 ticks before waking.
        assertEquals(24100L, p.m_284548_().m_46468_(), 5);
        // wokeAt lies about 100 ticks before now, inside the 1200-tick rest window.
        assertEquals(DreadCore.now(p) - 100, DreadCore.live(p).wokeAt, 5);
    }
}
