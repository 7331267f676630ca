// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.LongTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;
    public LongTag(long value) { this.value = value; }
    public static LongTag m_128882_(long v) { return new LongTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public String m_7916_() { return value + "L"; }
    @Override public byte m_7060_() { return 4; }
}
