package com.taltanex.dread;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The one boundary around the photosensitivity fields (flash, strobe,
 * shake, desaturate), so every intrusive beat asks exactly one question
 * before firing.
 *
 * <p>When {@link #photosensitive} is set, {@link #near} always answers
 * true. Otherwise, on the server, it checks each nearby player's own
 * {@code dread.photosensitiveSafe} toggle.
 */
public final class DreadSafe {

    private DreadSafe() {}

    /** Global photosensitivity toggle. */
    public static volatile boolean photosensitive;

    /**
     * Whether a photosensitive-safe viewer is at {@code pos} in {@code level}:
     * always when the global toggle is on, never on the client otherwise, and
     * on the server when any player within {@code radius} has opted in.
     */
    public static boolean near(Level level, BlockPos pos, double radius) {
        // The global toggle short-circuits before any player scan, so it also holds on the client.
        if (photosensitive) return true;
        // Client levels never answer yes on a player's own toggle; only the global switch counts
        // there.
        if (level.m_5776_()) return false;
        for (Player pl : level.m_6907_()) {
            if (!(pl instanceof ServerPlayer sp)) continue;
            // Distance is squared against radius squared, measured to the block centre; a radius
            // of 0 never matches.
            if (sp.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < radius * radius
                    && DreadNet.prefExplicit(sp, "dread.photosensitiveSafe")) return true;
        }
        return false;
    }
}
