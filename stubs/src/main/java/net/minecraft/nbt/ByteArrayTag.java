// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ByteArrayTag): the game is not served here; written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] m_128227_() { return data; }
    @Override public byte m_7060_() { return 7; }
    @Override public Tag m_6426_() { return new ByteArrayTag(data.clone()); }
    @Override public String m_7916_() {
        StringBuilder b = new StringBuilder("[B;");
        // Elements print with a lowercase b, as in "1b", where the game's tag printer writes "1B".
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append("b");
        return b.append(']').toString();
    }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
