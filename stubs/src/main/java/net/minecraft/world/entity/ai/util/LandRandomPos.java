// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.util.LandRandomPos): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Picks a random spot around a mob where it could stand: air at feet and head, something solid below. */
public final class LandRandomPos {
    private LandRandomPos() {}

    public static Vec3 m_148488_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource r = mob.m_217043_();
        Level level = mob.m_9236_();
        BlockPos base = mob.m_20183_();
        // The first fit wins. Minecraft's keeps the best walk target value of its tries.
        for (int i = 0; i < 10; i++) {
            BlockPos p = base.m_7918_(r.m_188503_(2 * horizontal + 1) - horizontal, r.m_188503_(2 * vertical + 1) - vertical,
                    r.m_188503_(2 * horizontal + 1) - horizontal);
            if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_() && !level.m_8055_(p.m_7495_()).m_60795_()) {
                return Vec3.m_82539_(p);
            }
        }
        return null;
    }
}
