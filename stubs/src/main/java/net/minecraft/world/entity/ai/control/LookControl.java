// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.control.LookControl): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_, f_24939_;
    protected int f_186068_;
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_24964_(Vec3 at) { m_24946_(at.f_82479_, at.f_82480_, at.f_82481_); }
    /**
     * Uses fixed limits of 10 and 40 here, where the game uses the mob's own head turn speed and
     * pitch limit.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10f, 40f); }
    public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), e.m_20188_(), e.m_20189_(), yMax, xMax); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z; f_24938_ = yMax; f_24939_ = xMax; f_186068_ = 2;
    }
    public boolean m_186069_() { return f_186068_ > 0; }
    public double m_24969_() { return f_24941_; }
    public double m_24970_() { return f_24942_; }
    public double m_24971_() { return f_24943_; }

    /**
     * Unlike the game, this tick does not reset pitch each tick and does not clamp the head to the
     * body.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dx) > 1e-5 || Math.abs(dz) > 1e-5) {
                float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
                f_24937_.f_20885_ = m_24991_(f_24937_.f_20885_, yaw, f_24938_);
            }
            float pitch = (float) -(Math.atan2(dy, h) * 180.0 / Math.PI);
            f_24937_.m_146926_(m_24991_(f_24937_.m_146909_(), pitch, f_24939_));
        } else {
            f_24937_.f_20885_ = m_24991_(f_24937_.f_20885_, f_24937_.f_20883_, 10f);
        }
    }

    protected float m_24991_(float from, float to, float max) {
        float d = to - from;
        d %= 360f; if (d >= 180f) d -= 360f; if (d < -180f) d += 360f;
        return from + Math.max(-max, Math.min(max, d));
    }
}
