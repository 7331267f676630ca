package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.ledger.LedgerData;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The eviction won by the player's own blows: a held weapon adds its attack damage, and each tactic new to the
 * taltanex triples a blow and stalls it, so the axe between fresh tactics beats it at 120 health.
 */
class EvictionWinTest {
    private static final MobStage STAGE = new MobStage("EvictionWinTest");

    @Test
    void heldWeaponsWinTheDuel() {
        STAGE.run("/taltanex ledger seed builder", "/taltanex readiness 100", "tp 40 64 0", "time 14000", "tick 990",
                "give minecraft:iron_sword", "give minecraft:iron_axe", "give minecraft:bow", "give minecraft:crossbow",
                "tp 0.5 64 5.5 180 0", "tick 30");
        ServerPlayer p = STAGE.player();
        TaltanexEntity u = p.m_284548_().m_6443_(TaltanexEntity.class, p.m_20191_().m_82400_(128), e -> !e.m_213877_()).get(0);
        String hit = "attack " + u.m_19879_();
        // The iron sword (hotbar 2), its seeded favourite, is known to it: half of 1 + 5.
        STAGE.run("key 2", hit, "tick 10");
        // 120 minus half of 1 + 5, for a tactic it already knows, gives 117.
        assertEquals(117f, u.m_21223_());
        // Axe, bow, crossbow, bare hand: each new one stalls it, and the axe (1 + 8, halved) hits on meanwhile.
        for (String fresh : new String[]{"3", "4", "5", "6"}) {
            // Lands the fresh tactic's blow, then switches back to the axe in slot 3.
            STAGE.run("key " + fresh, hit, "tick 10", "key 3");
            // Up to five axe blows of 4.5 each, 10 ticks apart, while it lives.
            for (int i = 0; i < 5 && u.m_6084_(); i++) STAGE.run(hit, "tick 10");
        }
        assertFalse(u.m_6084_());
        // Winning by blows leaves the ledger without an eviction.
        assertFalse(LedgerData.of(p).evicted);
    }
}
