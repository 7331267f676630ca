/*
 * Supplies dimension effects whose fog colour is always the one given at construction, whatever
 * sky colour and sun height are passed in.
 */
package com.taltanex.client;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Dimension effects with a fixed fog colour and no thick fog anywhere.
 */
public class MarginEffects extends DimensionSpecialEffects {

    private final Vec3 fog;

    public MarginEffects(float cloudHeight, boolean flat, SkyType sky, boolean forceBrightLightSky, boolean constantAmbientLight, Vec3 fog) {
        super(cloudHeight, flat, sky, forceBrightLightSky, constantAmbientLight);
        this.fog = fog;
    }

    @Override
    public Vec3 m_5927_(Vec3 sky, float sunHeight) {
        return fog;
    }

    @Override
    public boolean m_5781_(int x, int y) {
        // Answers false for every x and y, so the result never depends on position.
        return false;
    }
}
