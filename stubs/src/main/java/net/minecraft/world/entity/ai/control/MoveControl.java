// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.control.MoveControl): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_;
    protected double f_24978_;
    protected float f_24979_, f_24980_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_24999_() { return f_24978_; }
    public double m_25000_() { return f_24975_; }
    public double m_25001_() { return f_24976_; }
    public double m_25002_() { return f_24977_; }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void m_24988_(float forward, float strafe) {
        f_24981_ = Operation.STRAFE; f_24979_ = forward; f_24980_ = strafe; f_24978_ = 0.25;
    }

    private float baseSpeed() {
        // Falls back to 0.1 when the mob lacks movement speed, while the game reads the attribute
        // outright, which throws in that case.
        return f_24974_.m_21204_().m_22171_(Attributes.f_22279_) ? (float) f_24974_.m_21133_(Attributes.f_22279_) : 0.1f;
    }

    public void m_8126_() {
        if (f_24981_ == Operation.STRAFE) {
            float speed = (float) (f_24978_ * baseSpeed());
            f_24974_.m_7910_(speed);
            f_24974_.m_21564_(f_24979_);
            f_24974_.m_21570_(f_24980_);
            f_24981_ = Operation.WAIT;
        } else if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.5e-7) { f_24974_.m_21564_(0f); return; }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90f));
            f_24974_.m_7910_((float) (f_24978_ * baseSpeed()));
            // The game also jumps when the block the mob stands in has a collision top above its
            // feet, unless that block is a door or fence.
            if (dy > f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0f, f_24974_.m_20205_())) {
                f_24974_.m_21569_().m_24901_();
                f_24981_ = Operation.JUMPING;
            }
        } else if (f_24981_ == Operation.JUMPING) {
            f_24974_.m_7910_((float) (f_24978_ * baseSpeed()));
            if (f_24974_.m_20096_()) f_24981_ = Operation.WAIT;
        } else {
            f_24974_.m_21564_(0f);
        }
    }

    protected float m_24991_(float from, float to, float max) {
        float d = to - from;
        d %= 360f; if (d >= 180f) d -= 360f; if (d < -180f) d += 360f;
        return from + Math.max(-max, Math.min(max, d));
    }
}
