package com.taltanex.dread.corrupt.client;

import com.taltanex.Taltanex;
import com.taltanex.dread.Band;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays invented carrier sounds whose subtitles lie. Carriers are cued by the
 * server, and from TERROR up they are also paired with real hostile or ambient
 * sounds, played at the same position one tick later.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SubtitleLies {

    /** Carrier names; each maps to a dread.corrupt.sub.* sound event. */
    private static final String[] CARRIERS = {"steps", "breath", "name", "door", "applause", "rehearse"};

    /** A carrier sound waiting to play at tick {@code at}. */
    private record Pending(long at, int kind, double x, double y, double z) {}

    /**
     * Pending carrier sounds, capped at eight by queue; entries past the cap are dropped, not
     * delayed.
     */
    private static final List<Pending> QUEUE = new ArrayList<>();
    /**
     * Starts far in the past so the first real sound can be paired at once instead of waiting out
     * the gap.
     */
    private static long pairedAt = -100000L;

    private SubtitleLies() {}

    /** Server-directed cue. args[0] carrier index, args[1] yaw offset from the player's view
        (default 180, behind), args[2] distance. From TERROR up, steps repeat closer on the same
        side, and from COLLAPSE up once more at arm's length. */
    static void cue(float[] args, String text) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !DreadClient.allowed("corrupt.subtitleLies")) return;
        // Out-of-range indices clamp to the first or last carrier, so a bad cue still plays
        // something; no args means carrier 0.
        int kind = args.length > 0 ? Math.max(0, Math.min(CARRIERS.length - 1, (int) args[0])) : 0;
        float yaw = args.length > 1 ? args[1] : 180.0f;       // default: behind you
        // Distance is held between 1.5 and 16 blocks; the default is 4.
        float dist = args.length > 2 ? Mth.m_14036_(args[2], 1.5f, 16.0f) : 4.0f;
        Vec3 at = around(yaw, dist);
        queue(0, kind, at);
        if (kind == 0 && CorruptClient.atLeast(Band.TERROR)) {
            // Only carrier 0 escalates. The follow-up lands 22 to 31 ticks later at 60% of the
            // distance, for example 2.4 blocks when the cue said 4.
            queue(22 + CorruptClient.RNG.m_188503_(10), 0, around(yaw, dist * 0.6f));   // closer, same side
            if (CorruptClient.atLeast(Band.COLLAPSE)) {
                // The third step lands 44 to 53 ticks after the cue, at a fixed 1.2 blocks
                // whatever distance was asked.
                queue(44 + CorruptClient.RNG.m_188503_(10), 0, around(yaw, 1.2f));      // touching distance
            }
        }
    }

    private static Vec3 around(float yawOffset, float dist) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Converts degrees to radians. A yaw offset of 180 places the point directly behind where
        // the player faces.
        float yaw = (p.m_146908_() + yawOffset) * 0.017453292f;
        // Sits slightly below eye height, so it is heard at head level rather than above.
        return new Vec3(p.m_20185_() - Mth.m_14031_(yaw) * dist, p.m_20188_() - 0.2, p.m_20189_() + Mth.m_14089_(yaw) * dist);
    }

    private static void queue(int delay, int kind, Vec3 at) {
        if (QUEUE.size() < 8) QUEUE.add(new Pending(CorruptClient.ticks + delay, kind, at.f_82479_, at.f_82480_, at.f_82481_));
    }

    static void tick() {
        if (QUEUE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = CorruptClient.ticks;
        java.util.List<Pending> due = new java.util.ArrayList<>();
        // Due entries leave the queue even when no player exists, so a backlog never replays on
        // rejoin.
        QUEUE.removeIf(pn -> { if (pn.at <= now) { due.add(pn); return true; } return false; });
        // The world may have been left between cue and playback. Due sounds are then dropped
        // rather than played.
        if (mc.f_91074_ == null) return;
        for (Pending pn : due) play(pn.kind, pn.x, pn.y, pn.z);
    }

    private static void play(int kind, double x, double y, double z) {
        try {
            // CARRIERS[kind] is also used in the log line, so kind must stay inside the array. cue
            // clamps it, and heard only uses 1 or 5.
            SoundEvent ev = DreadSounds.get("dread.corrupt.sub." + CARRIERS[kind]);
            Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
                    ev, SoundSource.NEUTRAL, 1.0f, 1.0f, CorruptClient.RNG, x, y, z));
        } catch (RuntimeException e) {
            Taltanex.LOGGER.debug("Dread: corrupt carrier {} unavailable", CARRIERS[kind], e);
        }
    }

    static void reset() {
        // Drops every pending carrier. The pairing cooldown in pairedAt is left as it is.
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void heard(PlaySoundEvent e) {
        SoundInstance s = e.getSound();
        if (s == null || !CorruptClient.atLeast(Band.TERROR)) return;
        SoundSource src = s.m_8070_();
        if (src != SoundSource.HOSTILE && src != SoundSource.AMBIENT) return;
        ResourceLocation loc = s.m_7904_();
        // Without this check our own carriers, replayed through the sound system, could pair with
        // themselves and chain.
        if (loc != null && loc.m_135815_().startsWith("dread.corrupt")) return;   // never caption our own cues

        long now = CorruptClient.ticks;
        // Cooldown between pairings: 400 ticks at COLLAPSE and above, 900 at TERROR.
        int gap = CorruptClient.atLeast(Band.COLLAPSE) ? 400 : 900;
        if (now - pairedAt < gap) return;
        // Roughly 1 in 8 eligible sounds when boosted, otherwise 1 in 18.
        if (CorruptClient.RNG.m_188503_(CorruptClient.boosted() ? 8 : 18) != 0) return;
        // Relative sounds have no world position to copy, so they are never paired.
        if (!DreadClient.allowed("corrupt.subtitleLies") || s.m_7796_()) return;
        // The cooldown is only stamped once every check has passed, so rejected sounds do not
        // consume it.
        pairedAt = now;
        // Mostly the off-stage murmur, sometimes breathing.
        int kind = CorruptClient.RNG.m_188503_(3) == 0 ? 1 : 5;
        // One tick behind the real sound, at its position.
        queue(1, kind, new Vec3(s.m_7772_(), s.m_7780_(), s.m_7778_()));
    }
}
