// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Rotations): the game is not served here; written from the mod's calls.
package net.minecraft.core;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

public class Rotations {
    protected final float x, y, z;

    public Rotations(float x, float y, float z) {
        this.x = Float.isInfinite(x) || Float.isNaN(x) ? 0 : x % 360.0F;
        this.y = Float.isInfinite(y) || Float.isNaN(y) ? 0 : y % 360.0F;
        this.z = Float.isInfinite(z) || Float.isNaN(z) ? 0 : z % 360.0F;
    }
    public Rotations(ListTag tag) { this(tag.m_128775_(0), tag.m_128775_(1), tag.m_128775_(2)); }

    public ListTag m_123149_() {
        ListTag t = new ListTag();
        t.add(FloatTag.m_128566_(x)); t.add(FloatTag.m_128566_(y)); t.add(FloatTag.m_128566_(z));
        return t;
    }
    public float m_123156_() { return x; }
    public float m_123157_() { return y; }
    public float m_123158_() { return z; }
    @Override public boolean equals(Object o) { return o instanceof Rotations r && r.x == x && r.y == y && r.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
}
