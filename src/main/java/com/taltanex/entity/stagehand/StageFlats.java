package com.taltanex.entity.stagehand;

import com.taltanex.world.Transfer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import org.jetbrains.annotations.Nullable;

/** Where the stagehand sets itself when it reappears: on the floor behind the player's back, out of view. */
public final class StageFlats {
    private StageFlats() {}

    /** A standable spot 4-8 blocks straight behind the player, nearest first; null if the floor there is gone. */
    @Nullable
    public static BlockPos setBehind(ServerLevel level, ServerPlayer p) {
        double rad = Math.toRadians(p.m_146908_());
        // Distances run from 4 to 8 blocks, and the first standable spot found is returned.
        for (int d = 4; d <= 8; d++) {
            // Yaw 0 looks along +z, so behind is +sin on x and -cos on z.
            BlockPos c = new BlockPos(Mth.m_14107_(p.m_20185_() + Math.sin(rad) * d), p.m_146904_(),
                    Mth.m_14107_(p.m_20189_() - Math.cos(rad) * d));
            // At each distance the player's own height is tried, then one up, one down, two up and
            // two down. dy > 0 keeps the same height from being tried twice.
            for (int dy = 0; dy <= 2; dy++) {
                if (Transfer.standable(level, c.m_6630_(dy))) return c.m_6630_(dy);
                if (dy > 0 && Transfer.standable(level, c.m_6625_(dy))) return c.m_6625_(dy);
            }
        }
        return null;
    }
}
