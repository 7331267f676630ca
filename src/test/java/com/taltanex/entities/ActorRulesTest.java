package com.taltanex.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltanex.core.ModEntities;
import com.taltanex.core.UsConfig;
import com.taltanex.entity.Jumpscare;
import com.taltanex.entity.Runs;
import com.taltanex.entity.UsActor;
import com.taltanex.entity.UsDamage;
import com.taltanex.ledger.LedgerData;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import org.junit.jupiter.api.Test;

/**
 * Shared actor rules: UsDamage (the full-health clamp and creative immunity), the Runs table and UsActor's gait switch,
 * sightings counted into the ledger and the hunting query, and Jumpscare.strike's two outcomes (held kill scare, or a
 * flash and a hit).
 */
class ActorRulesTest {
    /**
     * One MobStage serves every test, and no order is declared, so each test sets the game mode,
     * health and respawn it needs.
     */
    private static final MobStage STAGE = new MobStage("ActorRulesTest");

    @Test
    void ourDamageIsClampedAtFullHealthAndCreativeIsImmuneButNoted() {
        ServerPlayer p = STAGE.player();
        // Full health: a killing blow of ours leaves one point; below full health it goes through.
        assertTrue(UsDamage.hurt(p, UsDamage.HOOKED, 100f, null));
        // A blow of 100 at full health leaves exactly 1 point.
        assertEquals(1f, p.m_21223_(), 1e-4);
        STAGE.run("tick 20");
        // Creative: no damage. (The hit stops at the player's invulnerability before LivingAttackEvent, as in the game,
        // so UsDamage.attack and its "not playing fairly" note only see damage types that bypass invulnerability.)
        p.m_21153_(p.m_21233_());
        p.m_143403_(GameType.CREATIVE);
        float before = p.m_21223_();
        // hurt returns false when no damage lands.
        assertFalse(UsDamage.hurt(p, UsDamage.HOOKED, 5f, null));
        assertEquals(before, p.m_21223_(), 1e-4);
    }

    @Test
    void runTableGivesListedActorsTheirRunSpeedAndOthersNone() {
        // runs.json lists janitor at 5 blocks/s (above UsActor's 3.2 switch); an unlisted prefix never runs.
        assertEquals(5.0, Runs.bps("janitor"), 1e-9);
        // An actor not listed in the table gets 0, and so never runs.
        assertEquals(0.0, Runs.bps("audience"), 1e-9);
    }

    @Test
    void aLookCountsOneSightingAndAnApproachCountsAsHunting() {
        STAGE.run("summon taltanex:seeker 0.5 64 10.5", "tick 5");
        ServerPlayer p = STAGE.player();
        UsActor seeker = (UsActor) STAGE.nearest("taltanex:seeker");
        // Looked at for two checks (a second apart): one sighting; looking on, or again within 600 ticks, adds none.
        STAGE.run("face taltanex:seeker", "tick 60");
        assertEquals(1, LedgerData.of(p).sightings.getOrDefault("seeker", 0));
        STAGE.run("tick 60", "away taltanex:seeker", "tick 40", "face taltanex:seeker", "tick 60");
        assertEquals(1, LedgerData.of(p).sightings.getOrDefault("seeker", 0));
        // Hunting: 4 blocks closer within 2 s (faster than 1.5 blocks/s) holds true; beyond 32 blocks, false.
        seeker.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 12);
        assertFalse(seeker.hunting(p));
        STAGE.run("tick 40");
        // 12 to 8 blocks in 40 ticks is 4 blocks in 2 s, or 2 blocks/s, above the 1.5 threshold.
        seeker.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 8);
        assertTrue(seeker.hunting(p));
        // 40 blocks is beyond 32, so hunting is false whatever the approach.
        seeker.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_() + 40);
        assertFalse(seeker.hunting(p));
        seeker.m_146870_();
    }

    @Test
    void aListedActorAboveTheRunSpeedSwitchesItsWalkToTheRunClip() {
        ServerPlayer p = STAGE.player();
        UsActor janitor = ModEntities.JANITOR.get().m_20615_(p.m_284548_());
        // 0.1 blocks a tick (2 blocks/s) walks; 0.25 (5 blocks/s, above 3.2) runs; an unlisted actor never runs.
        assertEquals(List.of("walk", "run"), List.of(clip(janitor, 0.1), clip(janitor, 0.25)));
        assertNotEquals("run", clip(ModEntities.SEEKER.get().m_20615_(p.m_284548_()), 0.25));
    }

    /** The main controller's clip (last name segment) for one frame of an actor that moved step blocks along x. */
    private static String clip(UsActor e, double step) {
        e.m_6034_(10 + step, 64, 10);
        e.f_19854_ = 10; e.f_19856_ = 10;
        @SuppressWarnings("unchecked")
        AnimationController<UsActor> main = (AnimationController<UsActor>) (Object) e.getAnimatableInstanceCache()
                .getManagerForId(e.m_19879_()).getAnimationControllers().get("main");
        main.process(new AnimationState<>(e, 0f, 1f, 0f, true), e.f_19797_);
        String name = main.getCurrentRawAnimation().getAnimationStages().get(0).animationName();
        // Takes the segment after the last dot, so "x.y.walk" gives "walk". With no dot,
        // lastIndexOf is -1 and the whole name comes back.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Test
    void aStrikeIsAHeldKillScareForAKillerAndAFlashAndHitOtherwise() {
        STAGE.run("respawn", "tick 20");
        ServerPlayer p = STAGE.player();
        p.m_143403_(GameType.SURVIVAL);
        p.m_21153_(p.m_21233_());
        Entity critic = ModEntities.CRITIC.get().m_20615_(p.m_284548_());
        // The critic is placed 3 blocks along x from the player.
        critic.m_6034_(p.m_20185_() + 3, p.m_20186_(), p.m_20189_());
        // jumpscareKills off: a flash and the hit itself (7 of 20), no held scare.
        UsConfig.JUMPSCARE_KILLS.set(false);
        assertTrue(Jumpscare.strike(p, critic, UsDamage.PANNED, 7f));
        assertFalse(Jumpscare.busy(p));
        // Full health 20 minus the 7 hit leaves 13.
        assertEquals(13f, p.m_21223_(), 1e-4);
        // On (the default): a critic is in the kill table, so the player is held for the scare, then killed.
        UsConfig.JUMPSCARE_KILLS.set(true);
        STAGE.run("tick 20");
        assertTrue(Jumpscare.strike(p, critic, UsDamage.PANNED, 7f));
        assertTrue(Jumpscare.busy(p));
        // Five ticks beyond the scare's length, so the held kill has ended and its death line has
        // printed.
        List<String> out = STAGE.run("tick " + (Jumpscare.ticks() + 5));
        assertTrue(out.contains("[chat] Player was panned by Critic"), out.toString());
        // Respawning leaves the player alive for whatever runs next on the shared stage.
        STAGE.run("respawn", "tick 20");
    }
}
