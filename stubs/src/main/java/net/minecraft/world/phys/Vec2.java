// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.Vec2): the game is not served here; written from the mod's calls.
package net.minecraft.world.phys;

public class Vec2 {
    public final float f_82470_, f_82471_;

    public Vec2(float x, float y) { this.f_82470_ = x; this.f_82471_ = y; }

    public float m_165912_() { return f_82470_ * f_82470_ + f_82471_ * f_82471_; }
}
