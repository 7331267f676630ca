// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ByteTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;
    public ByteTag(byte value) { this.value = value; }
    public static ByteTag m_128266_(byte v) { return new ByteTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public String m_7916_() { return value + "b"; }
    @Override public byte m_7060_() { return 1; }
}
