// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.shaders.Uniform): the game is not served here; written from the mod's calls.
package com.mojang.blaze3d.shaders;

/** Keeps the values last set. */
public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values = new float[4];
    private int intValue;

    public Uniform(String name) { this.name = name; }

    public float[] values() { return values; }
    @Override public void m_5985_(float x) { values[0] = x; }
    @Override public void m_7971_(float x, float y) { values[0] = x; values[1] = y; }
    @Override public void m_5889_(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }
    @Override public void m_5805_(float x, float y, float z, float w) { values[0] = x; values[1] = y; values[2] = z; values[3] = w; }
    @Override public void m_142617_(int x) { intValue = x; }
}
