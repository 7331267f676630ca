package com.taltanex.entity;

import com.taltanex.Taltanex;
import com.taltanex.core.Net;
import com.taltanex.core.UsConfig;
import com.taltanex.world.set.SetDirector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Plays jumpscares on players: a short flash, or a held scare that ends in a kill or a send-back. */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Jumpscare {

    /** Length of a full scare in ticks, from the configured seconds. */
    public static int ticks() { return (int) Math.round(UsConfig.JUMPSCARE_SECONDS.get() * 20.0); }

    /** Damage type each killing entity deals, keyed by entity id. Resolved once at startup. */
    private static final Map<String, ResourceKey<DamageType>> KILLS = new HashMap<>();
    static {
        // Each pair maps an entity id to the registry path of the damage type it kills with; a
        // later put for the same id would replace an earlier one.
        for (String[] e : new String[][]{
                {"critic", "panned"}, {"mourner", "mourned"}, {"tenant", "shown_out"}, {"choir", "last_verse"},
                {"moth", "lights_out"}, {"digger", "trapped"}, {"bellman", "cried"}, {"pram", "tucked_in"},
                {"silhouette", "flattened"}, {"listener", "heard"}, {"trapper", "hauled"}, {"topiary", "pruned"},
                {"conductor", "cut_off"}, {"charcoal", "embraced"}, {"flyman", "sandbagged"}, {"lifeguard", "out_of_depth"},
                {"dance_captain", "counted_out"}, {"birch_woman", "counted"}, {"husk", "hollowed"}, {"rocking_horse", "ridden_down"},
                {"neighbour", "welcomed"}, {"ossuary", "raked"}, {"leading_lady", "upstaged"}, {"room_service", "served"},
                {"butcher", "hooked"}, {"groundskeeper", "sheared"}, {"mascot", "won"}, {"snow_angel", "imprinted"},
                {"makeup_artist", "powdered"}, {"paperboy", "late_edition"}, {"valve", "scalded"}, {"auteur", "wrapped"},
                {"picker", "picked"}, {"owner", "rearranged"}}) {
            KILLS.put(e[0], key(e[1]));
        }
        /* The rest use a damage type named after the entity itself. */
        for (String token : new String[]{"next", "lodger", "drain", "bellhop", "thresher", "librarian", "placeholder",
                "gut", "night_nurse", "reflection", "prop_master", "deep_end", "banister", "janitor", "vendor",
                "poppy_bride", "dripper", "sandbag", "hall_monitor", "lamp_keeper", "test_card", "grandmother",
                "climber", "waxwork", "gallery_god", "concierge"}) KILLS.put(token, key(token));
    }

    /**
     * Builds a damage-type registry key under this mod's namespace; the type itself is only looked
     * up when the damage source is made.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, Taltanex.id(path));
    }

    /** A scare in progress: who caused it, the kill to land or action to run afterwards, and where the player is held. */
    private record Pending(@Nullable Entity by, @Nullable ResourceKey<DamageType> kill, @Nullable Runnable after, Vec3 hold) {}

    /**
     * Entries here and in AGE are added together in play and removed together when the scare ends,
     * so a player is busy exactly while a PENDING entry exists.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Integer> AGE = new HashMap<>();
    /**
     * Game time of the last flash or scare per player; entries are never removed, so a player
     * keeps a cooldown across scares.
     */
    private static final Map<UUID, Long> LAST_FLASH = new HashMap<>();

    /** Minimum ticks between flashes for one player. */
    private static final int FLASH_COOLDOWN = 400;

    private Jumpscare() {}

    /** Registry path of an entity's type. */
    public static String idOf(Entity e) {
        return BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135815_();
    }

    /** This entity will finish you — there is a death for it, and killing is not switched off. */
    public static boolean kills(Entity by) {
        // Both the table entry and the config switch are needed; with killing off, every entity
        // falls back to flash or send-back.
        return KILLS.containsKey(idOf(by)) && UsConfig.JUMPSCARE_KILLS.get();
    }

    /**
     * A player with a scare in progress; play and flash both refuse to start another while this is
     * true.
     */
    public static boolean busy(ServerPlayer p) {
        return PENDING.containsKey(p.m_20148_());
    }

    /** Plays the scare for being caught: a kill if this entity kills, otherwise the player is sent back afterwards. */
    public static void caught(ServerPlayer p, Entity by) {
        // A kill scare carries no follow-up action and a send-back scare carries no damage type,
        // so tick runs exactly one of them at the end.
        if (kills(by)) play(p, by, KILLS.get(idOf(by)), null);
        else play(p, by, null, () -> SetDirector.sendBack(p, SetDirector.Reason.CAUGHT));
    }

    /** A pursuer connects. Returns true when a kill scare starts, otherwise whether the hit landed. */
    public static boolean strike(ServerPlayer p, Entity by, ResourceKey<DamageType> type, float amount) {
        // A killing entity skips the hit entirely; the held scare lands the kill later, and true
        // is returned though no damage has been dealt yet.
        if (kills(by)) { play(p, by, KILLS.get(idOf(by)), null); return true; }
        flash(p, by);
        return UsDamage.hurt(p, type, amount, by);
    }

    /** A short, non-lethal scare, rate-limited per player. */
    public static void flash(ServerPlayer p, Entity by) {
        // Creative and spectator players are never flashed, and a held scare in progress
        // suppresses flashes.
        if (p.m_7500_() || p.m_5833_() || busy(p)) return;
        long now = p.m_284548_().m_46467_();
        Long last = LAST_FLASH.get(p.m_20148_());
        // With a 400-tick cooldown, a flash at game time 1000 blocks another until 1400.
        if (last != null && now - last < FLASH_COOLDOWN) return;
        LAST_FLASH.put(p.m_20148_(), now);
        // A flash lasts half a full scare and never signals a kill to the client.
        Net.jumpscare(p, idOf(by), by.m_19879_(), ticks() / 2, false);
    }

    /** Starts a held scare; the kill or follow-up action runs when it ends. */
    private static void play(ServerPlayer p, Entity by, @Nullable ResourceKey<DamageType> kill, @Nullable Runnable after) {
        // Same exclusions as flash; a second scare on a busy player is dropped, not queued.
        if (p.m_7500_() || p.m_5833_() || busy(p)) return;
        PENDING.put(p.m_20148_(), new Pending(by, kill, after, p.m_20182_()));
        AGE.put(p.m_20148_(), 0);
        /* Restart the flash cooldown so no flash follows right after the scare. */
        LAST_FLASH.put(p.m_20148_(), p.m_284548_().m_46467_());
        /* Tell the client whether this scare ends in a kill. */
        Net.jumpscare(p, idOf(by), by.m_19879_(), ticks(), kill != null);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, after the world has ticked, so the pin applies over any
        // movement made that tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> e = it.next();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            Pending j = e.getValue();
            // Removing through the iterator keeps iteration valid; the matching AGE entry is left
            // in place and is reset to 0 when this player's next scare starts.
            if (p == null || !p.m_6084_()) {
                /* Player gone or dead: drop the scare. */
                it.remove();
                continue;
            }
            // Age counts from 1 on the first tick after play, so a 20-tick scare ends on the tick
            // its age reaches 20.
            int age = AGE.merge(e.getKey(), 1, Integer::sum);
            /* Pin the player in place for the length of the scare. */
            p.m_20256_(Vec3.f_82478_);
            // The teleport back to the hold point goes only every fourth tick, keeping the
            // player's own yaw and pitch so the camera is not jerked.
            if (age % 4 == 0) p.f_8906_.m_9774_(j.hold.f_82479_, j.hold.f_82480_, j.hold.f_82481_, p.m_146908_(), p.m_146909_());
            // ticks() is read again each tick, so a config change alters scares already running.
            if (age < ticks()) continue;
            // Removed before the kill or action runs, so a send-back or death that starts a new
            // scare finds the player not busy.
            it.remove();
            AGE.remove(e.getKey());
            if (j.kill != null) {
                // The flag is set only around this hurt call and cleared in finally so a thrown
                // exception cannot leave it on for later damage.
                UsDamage.lethal = true;
                try {
                    // The killer is credited only if it is still alive; otherwise the source has
                    // no causing entity.
                    p.m_6469_(UsDamage.source(p, j.kill, j.by != null && j.by.m_6084_() ? j.by : null), 100000F);
                } finally {
                    UsDamage.lethal = false;
                }
            } else if (j.after != null) {
                j.after.run();
            }
        }
    }
}
