package com.taltanex.entity;

import com.taltanex.Taltanex;
import com.taltanex.core.UsConfig;
import com.taltanex.director.Notes;
import com.taltanex.ledger.LedgerData;
import com.taltanex.ledger.PlayerLedger;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Custom damage types of the mod, plus the handlers that keep creative and spectator
 * players out of our damage and stop it from killing a full-health player in one hit.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UsDamage
{
    public static final ResourceKey<DamageType>
        MEASURED     = key("measured"),
        SNUFFED      = key("snuffed"),
        SMOTHERED    = key("smothered"),
        OUTPERFORMED = key("outperformed"),
        RECAST       = key("recast"),
        STAND_IN     = key("stand_in"),
        STILLFRAME   = key("stillframe"),
        PACKED       = key("packed"),
        WALLED       = key("walled"),
        DROWNED_DRY  = key("drowned_dry"),
        DRAFTED      = key("drafted"),
        COUNTED      = key("counted"),
        COUNTED_OUT  = key("counted_out"),
        CRIED        = key("cried"),
        CUT_OFF      = key("cut_off"),
        EMBRACED     = key("embraced"),
        FLATTENED    = key("flattened"),
        HAULED       = key("hauled"),
        HEARD        = key("heard"),
        HOLLOWED     = key("hollowed"),
        HOOKED       = key("hooked"),
        IMPRINTED    = key("imprinted"),
        LAST_VERSE   = key("last_verse"),
        LATE_EDITION = key("late_edition"),
        LIGHTS_OUT   = key("lights_out"),
        MOURNED      = key("mourned"),
        OUT_OF_DEPTH = key("out_of_depth"),
        PANNED       = key("panned"),
        PICKED       = key("picked"),
        POWDERED     = key("powdered"),
        PRUNED       = key("pruned"),
        RAKED        = key("raked"),
        REARRANGED   = key("rearranged"),
        RIDDEN_DOWN  = key("ridden_down"),
        SANDBAGGED   = key("sandbagged"),
        SCALDED      = key("scalded"),
        SERVED       = key("served"),
        SHEARED      = key("sheared"),
        SHOWN_OUT    = key("shown_out"),
        TRAPPED      = key("trapped"),
        TUCKED_IN    = key("tucked_in"),
        UPSTAGED     = key("upstaged"),
        WELCOMED     = key("welcomed"),
        WON          = key("won"),
        WRAPPED      = key("wrapped")
    ;

    private UsDamage() {}

    private static ResourceKey<DamageType> key(String id)
    {
        return ResourceKey.m_135785_(Registries.f_268580_, Taltanex.id(id));
    }

    public static DamageSource source(Entity on, ResourceKey<DamageType> type, @Nullable Entity attacker)
    {
        // Looks up the type in the target's level registry, so the key must be registered there or
        // the lookup fails.
        Holder.Reference<DamageType> holder = on.m_9236_().m_9598_()
            .m_175515_(Registries.f_268580_).m_246971_(type);
        // Without an attacker the source has no causing entity, which changes how death messages
        // and kill credit read.
        return attacker == null ? new DamageSource(holder) : new DamageSource(holder, attacker);
    }

    /**
     * Hurts the target with one of our damage types, scaled by the configured deadliness.
     * A player hit by one of our actors also gets a jumpscare flash.
     */
    public static boolean hurt(LivingEntity target, ResourceKey<DamageType> type, float amount, @Nullable Entity attacker)
    {
        // The flash only needs a server player hit by an actor and runs before damage is applied,
        // even if the hurt is then cancelled.
        if(target instanceof ServerPlayer sp && attacker instanceof UsActor)
            Jumpscare.flash(sp, attacker);
        // Deadliness scales every amount passed in, so callers give unscaled values; with
        // deadliness 0 the call still goes through with zero damage.
        return target.m_6469_(source(target, type, attacker), amount * UsConfig.DEADLINESS.get().floatValue());
    }

    /** Is this one of ours? */
    public static boolean ours(DamageSource s)
    {
        // A source whose type holder has no key counts as not ours.
        return s.m_269150_().m_203543_()
            .map(k -> k.m_135782_().m_135827_().equals("taltanex"))
            .orElse(false);
    }

    /** Creative and spectator players don't take our damage - but the attempt is noted, once per day. */
    @SubscribeEvent
    public static void attack(net.minecraftforge.event.entity.living.LivingAttackEvent event)
    {
        // Damage from other namespaces is left alone; only types whose key lives under
        // "taltanex" are blocked here.
        if(!ours(event.getSource())) return;
        if(!(event.getEntity() instanceof ServerPlayer p)) return;
        if(p.m_7500_() || p.m_5833_())
        {
            // Cancelling the attack event stops the hit before any damage event fires, so clamp
            // never sees it.
            event.setCanceled(true);
            PlayerLedger l = LedgerData.of(p);
            // Day index is world game time over 24000 ticks, e.g. tick 50000 is day 2, so the note
            // is written at most once per in-game day per player.
            long day = p.m_284548_().m_46468_() / 24000L;
            // Keyed by the day number as a string, so repeated attacks on the same day only cancel
            // and never write another note.
            if(!l.hasObserved("cheat_day", Long.toString(day)))
            {
                l.observe("cheat_day", Long.toString(day));
                Notes.write(p, l,
                    "Subject is not playing fairly. NOTED.");
            }
        }
    }

    /**
     * When set, our damage may kill a full-health player in one hit.
     */
    public static boolean lethal = false;

    /**
     * A full-health player is left at one health point instead of being killed in one hit
     * by our damage, unless the damage is RECAST or {@link #lethal} is set.
     */
    @SubscribeEvent
    public static void clamp(LivingDamageEvent event)
    {
        if(!ours(event.getSource())) return;
        if(!(event.getEntity() instanceof ServerPlayer p)) return;
        // RECAST and the lethal flag both skip the clamp, so either can kill from full health in
        // one hit.
        if(event.getSource().m_276093_(RECAST) || lethal) return;
        float health = p.m_21223_();
        // Leaves exactly one point, e.g. 20 health and a 35 hit become 19 damage; a player below
        // max health, even by a fraction, still takes the full amount.
        if(health >= p.m_21233_() && event.getAmount() >= health)
            event.setAmount(health - 1f);
    }
}
