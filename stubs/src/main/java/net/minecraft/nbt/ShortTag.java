// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ShortTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;
    public ShortTag(short value) { this.value = value; }
    public static ShortTag m_129258_(short v) { return new ShortTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public String m_7916_() { return value + "s"; }
    @Override public byte m_7060_() { return 2; }
}
