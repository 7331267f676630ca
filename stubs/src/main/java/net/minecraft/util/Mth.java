// Stand-in for Minecraft 1.20.1 (net.minecraft.util.Mth): the game is not served here; written from the mod's calls.
package net.minecraft.util;

public final class Mth {
    public static final float f_14273_ = (float) (180.0 / Math.PI);
    private Mth() {}

    public static java.util.UUID m_216261_(RandomSource r) {
        return new java.util.UUID(r.m_188505_() & 0xFFFFFFFFFFFF0FFFL | 0x4000L, r.m_188505_() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
    }
    /**
     * Sine and cosine here call Math.sin and Math.cos directly. The game reads them from a
     * precomputed table, so results can differ slightly.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static int m_14165_(double v) { return (int) Math.ceil(v); }
    public static float m_14154_(float v) { return Math.abs(v); }
    public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static double m_144952_(double v) { return v * v; }
    public static float m_14177_(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    public static float m_14121_(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from);
    }
    public static float m_14148_(float from, float to, float step) { return m_14121_(from, from + m_14118_(from, to), step); }
}
