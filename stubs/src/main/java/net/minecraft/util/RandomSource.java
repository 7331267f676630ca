// Stand-in for Minecraft 1.20.1 (net.minecraft.util.RandomSource): the game is not served here; written from the mod's calls.
package net.minecraft.util;

public interface RandomSource {
    /** Seeds come from a fixed sequence, so a console run (and a test) plays the same way each time. */
    java.util.concurrent.atomic.AtomicLong SEEDS = new java.util.concurrent.atomic.AtomicLong(20230612L);
    static RandomSource m_216327_() { return new Seeded(SEEDS.getAndIncrement() * 0x9E3779B97F4A7C15L); }
    static RandomSource m_216335_(long seed) { return new Seeded(seed); }

    void m_188584_(long seed);
    int m_188502_();
    int m_188503_(int bound);
    long m_188505_();
    boolean m_188499_();
    float m_188501_();
    double m_188500_();
    double m_188583_();


    /** A 48-bit linear congruential generator, as the game's legacy random. */
    final class Seeded implements RandomSource {
        /**
         * The seed here is a plain long with no check for use from several threads. The game's
         * legacy random keeps it atomic and throws when two threads race on it.
         */
        private long seed;
        private double nextGaussian;
        private boolean haveGaussian;

        public Seeded(long seed) { m_188584_(seed); }

        @Override public void m_188584_(long s) { seed = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1); haveGaussian = false; }
        private int next(int bits) {
            seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1);
            return (int) (seed >>> (48 - bits));
        }
        @Override public int m_188502_() { return next(32); }
        @Override public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, val;
            do { bits = next(31); val = bits % bound; } while (bits - val + (bound - 1) < 0);
            return val;
        }
        @Override public long m_188505_() { return ((long) next(32) << 32) + next(32); }
        @Override public boolean m_188499_() { return next(1) != 0; }
        @Override public float m_188501_() { return next(24) * 5.9604645E-8F; }
        @Override public double m_188500_() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }
        @Override public double m_188583_() {
            if (haveGaussian) { haveGaussian = false; return nextGaussian; }
            double a, b, s;
            do { a = 2 * m_188500_() - 1; b = 2 * m_188500_() - 1; s = a * a + b * b; } while (s >= 1 || s == 0);
            double m = Math.sqrt(-2 * Math.log(s) / s);
            nextGaussian = b * m;
            haveGaussian = true;
            return a * m;
        }
    }
}
