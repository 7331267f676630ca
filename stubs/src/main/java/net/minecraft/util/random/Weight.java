// Stand-in for Minecraft 1.20.1 (net.minecraft.util.random.Weight): the game is not served here; written from the mod's calls.
package net.minecraft.util.random;

public final class Weight {
    private final int value;
    private Weight(int value) { this.value = value; }
    public static Weight m_146282_(int value) {
        if (value < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(value);
    }
    public int m_146281_() { return value; }
    @Override public String toString() { return Integer.toString(value); }
}
