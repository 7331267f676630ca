package com.taltanex.dread.atmosphere.client;

import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;
import com.taltanex.dread.client.DreadCues;
import com.taltanex.dread.client.DreadLayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client side of the atmosphere module: wires the figure, follower, eyes and dusk cues, the
 * darkness and grade layers, and the shared helpers they use.
 */
@Mod.EventBusSubscriber(modid = "taltanex", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AtmosClient {

    private AtmosClient() { }

    // Remaining and total ticks of the current dusk; counted down every client tick.
    static int duskLeft;
    static int duskTotal;
    /** Ticks of fade at each end of a dusk. */
    private static final int DUSK_EASE = 20 * 10;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        DreadCues.on("atmosphere.figure", Figures::cue);
        DreadCues.on("atmosphere.follow", Follower::cue);
        DreadCues.on("atmosphere.eyes",   AudienceEyes::cue);
        DreadCues.on("atmosphere.dusk",   AtmosClient::dusk);

        DreadLayers.add(DreadLayers.Layer.UNDER, 0, DarkCreep::paint);
        DreadLayers.add(DreadLayers.Layer.UNDER, 5, Grade::paint);

        DreadClient.onTick(AtmosClient::tick);
        DreadClient.onReset(AtmosClient::reset);
    }

    private static void tick() {
        // The dusk countdown keeps running off stage, so a dusk does not resume when the player
        // returns to the overworld.
        if (duskLeft > 0) duskLeft--;
        if (!onStage()) {
            // Reset runs only if something is showing, so it does not fire on every off-stage
            // tick. It also clears the dusk.
            if (Figures.showing() || Follower.active() || AudienceEyes.active()) reset();
            return;
        }
        // Follower ticks before figures and eyes. Keep this order unless those classes are known
        // not to depend on it.
        Follower.tick();
        Figures.tick();
        AudienceEyes.tick();
    }

    static void reset() {
        Figures.clear();
        Follower.stop();
        AudienceEyes.clear();
        duskTotal = duskLeft = 0;
    }

    // ════════════════════════════════════════════════════════════════════
    // Dusk
    // ════════════════════════════════════════════════════════════════════

    /** {@code [duration]} — starts a dusk of the given length in ticks, clamped. */
    private static void dusk(float[] a, String why) {
        // A dusk still starts when only one of the fog or dark options is allowed. It is dropped
        // only when both are off.
        if (!onStage() || (!DreadClient.allowed("atmosphere.fogCreep") && !DreadClient.allowed("atmosphere.darkCreep"))) return;
        // A missing or non-finite argument defaults to 2400 ticks. The result is clamped to 400 to
        // 12000 ticks.
        duskTotal = duskLeft = Mth.m_14045_((int) arg(a, 0, 20 * 120), 20 * 20, 20 * 600);
    }

    /** How far down the dusk is right now, 0 to 1. */
    static float dusk() {
        if (duskLeft <= 0 || duskTotal <= 0) return 0;
        // Eases in over DUSK_EASE ticks at the start and eases out over the same span at the end.
        // For example, with total 2400 and left 100, up=11.5 and down=0.5, giving smooth(0.5)=0.5.
        // Dusks shorter than 400 ticks are prevented by the clamp.
        float up   = (duskTotal - duskLeft) / (float) DUSK_EASE;
        float down = duskLeft / (float) DUSK_EASE;
        return smooth(Math.min(1f, Math.min(up, down)));
    }

    // ════════════════════════════════════════════════════════════════════
    // Shared helpers
    // ════════════════════════════════════════════════════════════════════

    /** True when a level and player exist and the player is in the overworld. */
    static boolean onStage() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null && "overworld".equals(DreadClient.placeKey());
    }

    static float arg(float[] a, int i, float dflt) {
        return a != null && i < a.length && Float.isFinite(a[i]) ? a[i] : dflt;
    }

    /**
     * Callers must keep edge0 and edge1 different, or the division yields NaN or infinity.
     */
    static float smoothstep(float edge0, float edge1, float v) {
        return smooth(Mth.m_14036_((v - edge0) / (edge1 - edge0), 0f, 1f));
    }

    static float smooth(float t) { return t * t * (3 - 2 * t); }

    /** How dark the sky is right now, 0 to 1. */
    static float night(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return 0;
        // Maps the sky darken value from the range 0.2 to 1 onto 0 to 1 of daylight. Anything
        // below 0.2 clamps to full night.
        float daylight = (level.m_104805_(partial) - 0.2f) / 0.8f;
        return Mth.m_14036_(1f - daylight, 0f, 1f);
    }

    /** Block light and sky light, read separately; sky light is dimmed by night. */
    static int light(BlockPos pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level, this reports full light, so light-dependent effects stay off.
        if (level == null) return 15;
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        int sky   = level.m_45517_(LightLayer.SKY, pos);
        // Block light is not dimmed at night, so a torch keeps a spot lit while sky light alone
        // fades toward 0.
        return Math.max(block, Math.round(sky * (1f - night(1f))));
    }

    /** Play a sound at the given position; unknown sounds are silently skipped. */
    static void play(String id, Vec3 at, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        SoundEvent sound;
        try {
            sound = DreadSounds.get(id);
        } catch (RuntimeException notThere) {
            return;
        }
        if (sound != null) mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.AMBIENT, volume, pitch, false);
    }

    /** Step from the player's eye toward {@code target} by {@code dist}, never past the target. */
    static Vec3 toward(Vec3 target, double dist) {
        // Assumes a local player exists. Callers should check onStage() first.
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        Vec3 eye = p.m_146892_();
        Vec3 d = target.m_82546_(eye);
        double len = d.m_82553_();
        // When the target is at the eye, the direction is undefined, so the eye itself is
        // returned.
        if (len < 1e-3) return eye;
        return eye.m_82549_(d.m_82490_(Math.min(dist, len) / len));
    }

    /** How far off the player's gaze a point sits, in degrees. */
    static float offAxis(Vec3 target) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        Vec3 d = target.m_82546_(p.m_146892_());
        // Same as above: with no direction to the target, 0 degrees is reported.
        if (d.m_82556_() < 1e-4) return 0;
        double dot = p.m_20252_(1f).m_82526_(d.m_82541_());
        // Rounding can push the dot product slightly outside -1 to 1, which would make acos return
        // NaN.
        return (float) Math.toDegrees(Math.acos(Mth.m_14008_(dot, -1d, 1d)));
    }
}
