// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.DimensionSpecialEffects): the game is not served here; written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public abstract class DimensionSpecialEffects {
    public enum SkyType { NONE, NORMAL, END }

    /** Effects by dimension-type effects id (filled from RegisterDimensionSpecialEffectsEvent). */
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();

    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    protected DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel; this.hasGround = hasGround; this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap; this.constantAmbientLight = constantAmbientLight;
    }

    public static DimensionSpecialEffects m_108876_(ResourceLocation effectsId) {
        DimensionSpecialEffects e = EFFECTS.get(effectsId);
        // Any id without registered effects, the nether and end included, gets the overworld
        // effects here; the game has its own nether and end effects.
        return e != null ? e : OverworldEffects.INSTANCE;
    }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);
    public abstract boolean m_5781_(int x, int y);

    public SkyType m_108883_() { return skyType; }

    public static class OverworldEffects extends DimensionSpecialEffects {
        static final OverworldEffects INSTANCE = new OverworldEffects();
        public OverworldEffects() { super(192.0F, true, SkyType.NORMAL, false, false); }
        @Override public Vec3 m_5927_(Vec3 c, float b) { return c.m_82542_(b * 0.94F + 0.06F, b * 0.94F + 0.06F, b * 0.91F + 0.09F); }
        @Override public boolean m_5781_(int x, int y) { return false; }
    }
}
