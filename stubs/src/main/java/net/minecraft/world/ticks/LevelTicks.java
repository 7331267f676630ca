// Stand-in for Minecraft 1.20.1 (net.minecraft.world.ticks.LevelTicks): the game is not served here; written from the mod's calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** A level's scheduled ticks (of blocks): what runs where, at which game time. */
public class LevelTicks<T> {
    private final List<Scheduled<T>> ticks = new ArrayList<>();

    public record Scheduled<T>(BlockPos pos, T type, long at) {}

    public void schedule(BlockPos pos, T type, long at) {
        if (!m_183582_(pos, type)) ticks.add(new Scheduled<>(pos.m_7949_(), type, at));
    }
    public boolean m_183582_(BlockPos pos, T type) {
        for (Scheduled<T> t : ticks) if (t.type() == type && t.pos().equals(pos)) return true;
        return false;
    }
    /** Removes and returns the ticks due at game time now. */
    public List<Scheduled<T>> takeDue(long now) {
        List<Scheduled<T>> due = new ArrayList<>();
        ticks.removeIf(t -> { if (t.at() <= now) { due.add(t); return true; } return false; });
        return due;
    }
}
