package com.taltanex.world.set;

import net.minecraft.util.Mth;

/**
 * Stateless 64-bit hashing: the same seed and keys always give the same
 * value, so any part of a level can be generated independently.
 */
public final class Hash {
    private Hash() {}

    /** Mixes a seed and three keys into a well-scrambled 64-bit value. */
    public static long mix(long seed, long a, long b, long c) {
        // The keys are combined linearly first; the xor-shift and multiply rounds that follow
        // spread every input bit across the result.
        long h = seed * -7046029254386353131L + a * -4417276706812531889L
                + b * 1609587929392839161L + c * 2870177450012600261L;
        h ^= h >>> 31;
        h *= 9202493588570546565L;
        h ^= h >>> 27;
        h *= -9089707755183418291L;
        h ^= h >>> 33;
        return h;
    }

    /** Next value of the stream rooted at {@code h}. */
    public static long step(long h) {
        // Fixed keys 1, 2, 3 make step a pure function, so repeated calls from one h give one
        // fixed sequence.
        return mix(h, 1, 2, 3);
    }

    /** [0, 1) for the composite. */
    public static double unit(long seed, long a, long b, long c) {
        // The top 53 bits fill a double's mantissa exactly, so the result is below 1.0.
        return (mix(seed, a, b, c) >>> 11) * (1.0 / (1L << 53));
    }

    /** Integer in [lo, hi]. */
    public static int range(long seed, long a, long b, long c, int lo, int hi) {
        // floorMod keeps the hash's sign out of the result; lo=0, hi=6 gives 0..6. The span must
        // fit an int and be positive.
        return lo + (int) Math.floorMod(mix(seed, a, b, c), (long) (hi - lo + 1));
    }

    /** Smooth value noise in [0, 1), lattice spacing 1, from 4 corner hashes. */
    public static double noise(long seed, double x, double z) {
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        double fx = x - x0, fz = z - z0;
        // Smoothstep on the fraction: 0.5 stays 0.5 while 0.25 becomes 0.15625, so the slope is
        // zero at lattice points.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = unit(seed, x0, z0, 0), b = unit(seed, x0 + 1, z0, 0);
        double c = unit(seed, x0, z0 + 1, 0), d = unit(seed, x0 + 1, z0 + 1, 0);
        return Mth.m_14139_(fz, Mth.m_14139_(fx, a, b), Mth.m_14139_(fx, c, d));
    }

    /** {@link #noise} smoothly interpolated between integer y layers. */
    public static double noise3(long seed, double x, double y, double z) {
        int y0 = Mth.m_14107_(y);
        double fy = y - y0;
        fy = fy * fy * (3 - 2 * fy);
        // Each integer layer uses its own seed offset by 7919 per y, so neighbouring layers give
        // unrelated planes.
        return Mth.m_14139_(fy, noise(seed + y0 * 7919L, x, z), noise(seed + (y0 + 1) * 7919L, x, z));
    }
}
