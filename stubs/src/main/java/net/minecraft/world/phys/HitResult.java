// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.HitResult): the game is not served here; written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) { f_82445_ = location; }

    public Vec3 m_82450_() { return f_82445_; }
    public abstract Type m_6662_();

    public enum Type { MISS, BLOCK, ENTITY }
}
