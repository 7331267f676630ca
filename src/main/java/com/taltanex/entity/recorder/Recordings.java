package com.taltanex.entity.recorder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * RECORDINGS · the flock's ear. Whenever a whitelisted household-ish sound
 * plays at or near a player, it is remembered in a short ring per player.
 * The recorders replay those later — a door, a chest, footsteps.
 *
 * Whitelist, not blacklist: only sounds of interaction, movement and the
 * house itself are kept.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Recordings {

    /**
     * Volume and pitch are stored as originally requested, so a replay sounds like the source did.
     */
    public record Sound(Holder<SoundEvent> event, SoundSource source,
                        float volume, float pitch) {}

    /** Where and when a replayed sound was last played for a player. */
    public record Noise(BlockPos pos, long time) {}

    /**
     * Keyed by player UUID; a ring is made on the first kept sound near that player.
     */
    private static final Map<UUID, ArrayDeque<Sound>> RECORDED = new HashMap<>();
    /**
     * Holds only the most recent replay per player; each new one replaces it.
     */
    public static final Map<UUID, Noise> LAST_NOISE = new HashMap<>();

    /** Only things a subject would be weirded out to *hear*. */
    private static final String[] KEEP = {
            "door", "trapdoor", "chest", "barrel", "fence_gate",
            "player.hurt", "generic.eat", "player.burp",
            ".step", "stone.place", "wood.place",
            "furnace", "anvil", "crafting",
    };

    private Recordings() {}

    @SubscribeEvent
    public static void heard(PlayLevelSoundEvent event) {
        // Only server-side sounds are recorded.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getSound() == null) return;
        var holder = event.getSound().m_203543_();
        ResourceLocation id = holder.map(k -> k.m_135782_()).orElse(null);
        // Skips this mod's own sounds so replays never get recorded and replayed again.
        if (id == null || id.m_135827_().equals("taltanex")) return;
        // Substring match on the path, so "door" also keeps trapdoor and iron door sounds, and
        // ".step" keeps every block step sound.
        if (!keep(id.m_135815_())) return;
        ServerPlayer near = null;
        // A sound attached to a player goes to that player; a positional sound goes to the first
        // player within 6 blocks.
        if (event instanceof PlayLevelSoundEvent.AtEntity at
                && at.getEntity() instanceof ServerPlayer sp) { near = sp; }
        else if (event instanceof PlayLevelSoundEvent.AtPosition at) {
            Vec3 p = at.getPosition();
            for (ServerPlayer sp : level.m_6907_())
                if (sp.m_20182_().m_82557_(p) < 36) { near = sp; break; }
        }
        if (near == null) return;
        var ring = RECORDED.computeIfAbsent(near.m_20148_(), u -> new ArrayDeque<>());
        // Keeps at most 32 sounds, dropping the oldest first.
        if (ring.size() >= 32) ring.pollFirst();
        ring.addLast(new Sound(event.getSound(), event.getSource(),
                event.getOriginalVolume(), event.getOriginalPitch()));
    }

    private static boolean keep(String path) {
        for (String k : KEEP) if (path.contains(k)) return true;
        return false;
    }

    @Nullable
    public static Sound pick(ServerPlayer player, Predicate<Sound> filter) {
        var ring = RECORDED.get(player.m_20148_());
        // Null when nothing was recorded or nothing passes the filter; every match is equally
        // likely.
        if (ring == null || ring.isEmpty()) return null;
        var matches = ring.stream().filter(filter).toArray(Sound[]::new);
        if (matches.length == 0) return null;
        return matches[player.m_217043_().m_188503_(matches.length)];
    }

    public static void replay(ServerLevel level, ServerPlayer owner, Sound s, double x, double y, double z) {
        // null player: everyone nearby hears it.
        level.m_262808_(null, x, y, z, s.event(), s.source(), s.volume(),
                s.pitch(), level.f_46441_.m_188505_());
        // Recorded after every replay, door or bird alike, using the level's game time.
        LAST_NOISE.put(owner.m_20148_(), new Noise(BlockPos.m_274561_(x, y, z), level.m_46467_()));
    }

    public static boolean isDoorSound(Sound s) {
        // Sounds with no registry key never count as door sounds.
        return s.event().m_203543_().map(k -> k.m_135782_().m_135815_().contains("door")).orElse(false);
    }
}
