// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.DoubleTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;
    public DoubleTag(double value) { this.value = value; }
    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public String m_7916_() { return value + "d"; }
    @Override public byte m_7060_() { return 6; }
}
