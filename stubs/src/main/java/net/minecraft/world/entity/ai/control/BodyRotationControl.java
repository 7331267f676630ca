// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.control.BodyRotationControl): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    /** Turns the body toward the walking direction, keeping the head within its allowed angle of the body. */
    public void m_8121_() {
        double dx = mob.m_20185_() - mob.f_19854_, dz = mob.m_20189_() - mob.f_19856_;
        if (dx * dx + dz * dz > 2.5e-7) {
            mob.f_20883_ = mob.m_146908_();
        }
        // A mob standing still only gets this clamp. Minecraft's also eases the body toward the
        // head.
        float diff = mob.f_20885_ - mob.f_20883_;
        diff %= 360f; if (diff >= 180f) diff -= 360f; if (diff < -180f) diff += 360f;
        float max = mob.m_8085_();
        if (Math.abs(diff) > max) mob.f_20883_ = mob.f_20885_ - Math.signum(diff) * max;
    }
}
