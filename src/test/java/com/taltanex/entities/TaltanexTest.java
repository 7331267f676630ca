package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.taltanex.entity.taltanex.TaltanexEntity;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * The taltanex to its own end in one game: Eviction puts it on the bed (readiness 100 only), walking up to the bed
 * wakes it into the duel, a tactic new to it deals x3 and stuns it, its swipes outperform the player, and beating it
 * in the duel resolves the eviction.
 */
class TaltanexTest {
    /**
     * One stage serves the whole class, so every step below runs in the same world and sees what
     * the steps before it left.
     */
    private static final MobStage STAGE = new MobStage("TaltanexTest");

    private static List<String> run(String... lines) { return STAGE.run(lines); }

    /**
     * This is a prefix match, so trailing coordinates or ids on an output line don't affect it.
     */
    private static boolean has(List<String> out, String start) { return out.stream().anyMatch(l -> l.startsWith(start)); }

    private static ServerPlayer player() { return STAGE.player(); }

    private static List<TaltanexEntity> taltanexes() {
        ServerPlayer p = player();
        // The search reaches 128 out from the player's box. That is wide enough to include the bed
        // while the player stands 40 blocks away.
        return p.m_284548_().m_6443_(TaltanexEntity.class, p.m_20191_().m_82400_(128), e -> !e.m_213877_());
    }

    @Test
    void evictionDuelStunOutperformedAndResolve() {
        // Readiness 99: past the login grace at night away from the bed, no eviction.
        run("/taltanex ledger seed builder", "/taltanex readiness 99", "tp 40 64 0", "time 14000", "tick 950");
        // The ledger is read once and kept. The asserts on l further down see the changes that
        // later runs make to this same object.
        PlayerLedger l = LedgerData.of(player());
        assertFalse(l.evicted);
        assertTrue(taltanexes().isEmpty());

        // Readiness 100: it takes the bed and lies there.
        List<String> out = run("/taltanex readiness 100", "tick 40");
        assertTrue(has(out, "[spawn] taltanex:taltanex"), out.toString());
        assertTrue(l.evicted);
        // The first one found is taken. The duel steps assume it is the one that took the bed.
        TaltanexEntity u = taltanexes().get(0);
        assertEquals(TaltanexEntity.OCCUPY, u.actorState());

        // Coming within 6 blocks of the bed: it turns and duels at 120 health.
        out = run("tp 0.5 64 5.5 180 0", "tick 30");
        assertTrue(has(out, "[sound] taltanex:taltanex.forget"), out.toString());
        assertEquals(TaltanexEntity.DUEL, u.actorState());
        assertEquals(120f, u.m_21223_());

        // A mistyped target does nothing; a bare-hand blow is new to it (the seeded favourite is the sword):
        // x3 damage, a stalled note, and no swipe while stunned.
        assertTrue(has(run("attack 99999"), "[error] no entity 99999"));
        out = run("attack " + u.m_19879_(), "tick 50");
        // Health goes from 120 to 117: a 1-point bare-hand blow at x3.
        assertEquals(117f, u.m_21223_(), 0.01f);
        assertTrue(String.join("\n", l.notes.values()).contains("Subject did something new"));
        assertFalse(has(out, "[sound] taltanex:taltanex.swipe"), out.toString());

        // Then it swings its favourite and outperforms the player.
        out = run("tick 300");
        assertTrue(has(out, "[sound] taltanex:taltanex.swipe"), out.toString());
        assertTrue(out.contains("[chat] Player was outperformed by Taltanex"), out.toString());

        // Beaten in the duel (one heavy player blow, as a strong weapon would deal): the eviction is resolved.
        run("respawn");
        // 400 is far above the 117 health left, so this single blow ends the duel.
        u.m_6469_(player().m_269291_().m_269075_(player()), 400f);
        assertFalse(u.m_6084_());
        assertFalse(LedgerData.of(player()).evicted);
        // Resolving the eviction brings readiness from 100 down to 50.
        assertEquals(50f, LedgerData.of(player()).readiness);
        assertTrue(String.join("\n", LedgerData.of(player()).notes.values()).contains("Subject resumed the role. NOTED."));
    }
}
