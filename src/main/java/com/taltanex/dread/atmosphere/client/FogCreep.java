package com.taltanex.dread.atmosphere.client;

import com.taltanex.dread.DreadConfig;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pulls the terrain fog in as dread rises, further at night, in rain and at
 * dusk, and greys its colour.
 *
 * It only runs on stage and when allowed, and the far plane never drops
 * below a floor distance.
 */
@Mod.EventBusSubscriber(modid = "taltanex", value = Dist.CLIENT)
public final class FogCreep {

    private static final float FLOOR = 24.0F;
    static float lastFar = 192.0F; // last far plane used; figure placement reads it

    private FogCreep() {
    }

    /**
     * Scales with dread from 0.25 up to 1, times the configured strength clamped to 0..1, so the
     * result is 0..1.
     */
    static float k() {
        float strength;
        try {
            strength = DreadConfig.ATMOSPHERE_FOG_STRENGTH.get().floatValue();
        } catch (IllegalStateException | NullPointerException notLoaded) {
            strength = 1.0F; // config not loaded yet
        }
        return AtmosClient.smoothstep(0.25F, 1.0F, DreadClient.dread()) * Mth.m_14036_(strength, 0.0F, 1.0F);
    }

    /**
     * Blindness and darkness already own the fog; leave it alone then.
     */
    private static boolean blind(ViewportEvent e) {
        return e.getCamera().m_90592_() instanceof LivingEntity le
                && (le.m_21023_(MobEffects.f_19610_) || le.m_21023_(MobEffects.f_216964_));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fog(ViewportEvent.RenderFog e) {
        if (e.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || e.getType() != FogType.NONE) {
            return;
        }
        float vanilla = e.getFarPlaneDistance();
        // lastFar is set before the early returns, so figure placement tracks the vanilla far
        // plane when the creep is off.
        lastFar = vanilla;
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.fogCreep")
                || blind(e)) {
            return;
        }
        float intensity = k();
        float dusk = AtmosClient.dusk();
        // Below 0.002 intensity, with no dusk, the change would not be seen, so vanilla fog is
        // kept.
        if (intensity < 0.002F && dusk <= 0.0F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float pt = (float) e.getPartialTick();
        // Weight reaches 1 at intensity 0.25, so night, rain and breathing apply fully well before
        // the maximum.
        float weight = Math.min(1.0F, intensity * 4.0F);
        // At full intensity the far plane is 35% of vanilla; night, rain and dusk then multiply to
        // as little as 0.35 × 0.8 × 0.85 × 0.8 ≈ 0.19.
        float far = vanilla * Mth.m_14179_(intensity, 1.0F, 0.35F);
        far *= Mth.m_14179_(AtmosClient.night(pt) * weight, 1.0F, 0.8F);
        far *= Mth.m_14179_(mc.f_91073_.m_46722_(pt) * weight, 1.0F, 0.85F);
        // Dusk pulls it in a little further.
        far *= Mth.m_14179_(dusk, 1.0F, 0.8F);
        // A slow breathing of the distance near the top of the dread scale.
        float breath = AtmosClient.smoothstep(0.8F, 0.9F, DreadClient.dread()) * weight;
        if (breath > 0.0F) {
            float t = (mc.f_91073_.m_46467_() + pt) / 20.0F;
            // A period of ten seconds and a swing of at most ±6%.
            far *= 1.0F + 0.06F * breath * Mth.m_14031_(t * 0.1F * 6.2831855F);
        }
        // Never under 24 blocks, unless vanilla is already closer, in which case vanilla is kept.
        far = Math.max(Math.min(vanilla, FLOOR), far);

        // Blend from vanilla's own near-to-far ratio toward a tighter one.
        float ratio = vanilla > 0.0F
                ? Mth.m_14036_(e.getNearPlaneDistance() / vanilla, 0.0F, 1.0F) : 0.9F;
        ratio = Mth.m_14179_(weight, ratio, Mth.m_14179_(intensity, 0.75F, 0.1F));
        e.setFarPlaneDistance(far);
        e.setNearPlaneDistance(far * ratio);
        // Cancelling is needed for the changed planes to take effect instead of the vanilla ones.
        e.setCanceled(true);
        lastFar = far;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void colour(ViewportEvent.ComputeFogColor e) {
        if (!AtmosClient.onStage() || !DreadClient.allowed("atmosphere.fogCreep")
                || blind(e)) {
            return;
        }
        if (e.getCamera().m_167685_() != FogType.NONE) {
            return; // water, lava and powder snow keep their own fog
        }
        float intensity = k();
        float dusk = AtmosClient.dusk();
        if (intensity < 0.002F && dusk <= 0.0F) {
            return;
        }
        float night = AtmosClient.night((float) e.getPartialTick());
        // At full night the target grey is halved, on top of the darker base values.
        float dim = Mth.m_14179_(night, 1.0F, 0.5F); // darker at night
        float tr = Mth.m_14179_(night, 0.55F, 0.42F) * dim;
        float tg = Mth.m_14179_(night, 0.56F, 0.45F) * dim;
        float tb = Mth.m_14179_(night, 0.58F, 0.50F) * dim;
        // At most 60% of the way to the grey, so some of the sky or biome colour always shows.
        float mix = intensity * 0.6F;
        // Dusk darkens it by up to a quarter.
        float shade = 1.0F - 0.25F * dusk;
        e.setRed(Mth.m_14179_(mix, e.getRed(), tr) * shade);
        e.setGreen(Mth.m_14179_(mix, e.getGreen(), tg) * shade);
        e.setBlue(Mth.m_14179_(mix, e.getBlue(), tb) * shade);
    }
}
