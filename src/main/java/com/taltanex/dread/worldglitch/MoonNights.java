package com.taltanex.dread.worldglitch;

import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.DreadCore;
import com.taltanex.dread.DreadMemory;
import com.taltanex.dread.DreadNet;
import com.taltanex.dread.DreadScheduler;
import com.taltanex.dread.DreadState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A moon that changes stage once per night, once the player has reached act 3.
 *
 * <p>Three nights in a row with low dread reset the stage to zero.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonNights {

    /** The highest moon stage. */
    static final int LAST = 7;

    private MoonNights() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs once a second per player, offset to tick 7 of every 20, and only on the server
        // side.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)
                || p.f_19797_ % 20 != 7 || !on()) {
            return;
        }
        // Overworld time is read even in other dimensions, so the stage still advances while away.
        long dt = p.f_8924_.m_129783_().m_46468_();
        long t = dt % 24000L;
        // The window is 1500 ticks wide so a player checked once a second cannot miss it.
        if (t < 12000L || t >= 13500L) {   // only at the start of night
            return;
        }
        long day = dt / 24000L;

        CompoundTag m = DreadMemory.of(p, "worldglitch");
        // The stored day makes the night count once even though the window is seen many times.
        if (m.m_128441_("moonDay") && m.m_128454_("moonDay") == day) {
            return;
        }

        DreadState s = DreadCore.state(p);
        // The day is not stored for players without a state, so they are checked again on later
        // ticks.
        if (s == DreadState.NONE) {
            return;
        }
        m.m_128356_("moonDay", day);
        int stage = m.m_128451_("moonStage");
        // Any night at 0.40 dread or more breaks the low-night streak.
        int low = s.dread < 0.40f ? m.m_128451_("lowNights") + 1 : 0;

        // The reset wins over advancing, even at act 3; moonOn stays set.
        if (low >= 3) {
            // Three low nights in a row: back to the first stage.
            stage = 0;
            low = 0;
        } else if (s.act >= 3) {
            if (m.m_128471_("moonOn")) {
                // The stage stops at LAST.
                stage = Math.min(LAST, stage + 1);
            } else {
                m.m_128379_("moonOn", true);  // the first night at act 3 only switches the moon on
            }
        }
        m.m_128405_("moonStage", stage);
        m.m_128405_("lowNights", low);
        DreadMemory.dirty(p);
        send(p);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Delayed so the client is ready to take the cue after login.
            DreadScheduler.later(p, 100, MoonNights::send);
        }
    }

    // Resend after returning to the overworld or respawning.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void travelled(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Sent only when arriving in the overworld; send itself refuses other dimensions.
        if (e.getEntity() instanceof ServerPlayer p && e.getTo() == Level.f_46428_) {
            DreadScheduler.later(p, 40, MoonNights::send);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawned(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            DreadScheduler.later(p, 40, MoonNights::send);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the lamp-count cache for the departing player.
        GlitchBeats.forget(e.getEntity().m_20148_());
    }

    /** Sent only in the overworld and only to players who allow the wrong-sky glitch. */
    static void send(ServerPlayer p) {
        if (!on() || p.m_9236_().m_46472_() != Level.f_46428_
                || !DreadNet.pref(p, "worldglitch.wrongSky")) {
            return;
        }
        DreadState s = DreadCore.state(p);
        CompoundTag m = DreadMemory.of(p, "worldglitch");
        if (s.act < 3 || !m.m_128471_("moonOn")) {
            return;
        }
        // Stored stage clamped to 0 through LAST in case the saved data holds an out-of-range
        // value.
        DreadNet.cue(p, "worldglitch.moon", new float[]{Math.max(0, Math.min(LAST, m.m_128451_("moonStage")))});
    }

    /** Whether the mod and this module are enabled. */
    static boolean on() {
        try {
            return DreadConfig.ENABLED.get()
                    && DreadConfig.allows("worldglitch");
        } catch (IllegalStateException | NullPointerException notLoaded) {
            return false;   // config not loaded yet
        }
    }
}
