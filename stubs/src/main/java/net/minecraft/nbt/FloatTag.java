// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.FloatTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;
    public FloatTag(float value) { this.value = value; }
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public String m_7916_() { return value + "f"; }
    @Override public byte m_7060_() { return 5; }
}
