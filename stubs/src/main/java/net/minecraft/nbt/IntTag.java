// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.IntTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;
    public IntTag(int value) { this.value = value; }
    public static IntTag m_128679_(int v) { return new IntTag(v); }
    @Override public Number m_8103_() { return value; }
    @Override public byte m_7060_() { return 3; }
}
