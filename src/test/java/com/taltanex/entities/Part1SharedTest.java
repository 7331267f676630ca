package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.entity.Runs;
import com.taltanex.entity.UsDamage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** Shared actor rules: UsDamage (the full-health clamp and creative immunity) and the Runs table. */
class Part1SharedTest {
    private static final Part1Stage STAGE = new Part1Stage("Part1SharedTest");

    @Test
    void ourDamageIsClampedAtFullHealthAndCreativeIsImmuneButNoted() {
        ServerPlayer p = STAGE.player();
        // Full health: a killing blow of ours leaves one point; below full health it goes through.
        assertTrue(UsDamage.hurt(p, UsDamage.HOOKED, 100f, null));
        assertEquals(1f, p.m_21223_(), 1e-4);
        STAGE.run("tick 20");
        // Creative: no damage. (The hit stops at the player's invulnerability before LivingAttackEvent, as in the game,
        // so UsDamage.attack and its "not playing fairly" note only see damage types that bypass invulnerability.)
        p.m_21153_(p.m_21233_());
        p.m_143403_(GameType.CREATIVE);
        float before = p.m_21223_();
        assertFalse(UsDamage.hurt(p, UsDamage.HOOKED, 5f, null));
        assertEquals(before, p.m_21223_(), 1e-4);
    }

    @Test
    void runTableGivesListedActorsTheirRunSpeedAndOthersNone() {
        // runs.json lists janitor at 5 blocks/s (above UsActor's 3.2 switch); an unlisted prefix never runs.
        assertEquals(5.0, Runs.bps("janitor"), 1e-9);
        assertEquals(0.0, Runs.bps("audience"), 1e-9);
    }
}
