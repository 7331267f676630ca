// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.goal.GoalSelector): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Runs goals by priority: a goal starts when it can be used and none of its flags is held by a goal of equal or better priority. */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> locks = new EnumMap<>(Goal.Flag.class);

    /**
     * The game keeps goals in an insertion-ordered set that ignores a goal added again, while this
     * list keeps duplicates and sorts them by priority.
     */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
    }

    public void m_25363_(Goal goal) {
        for (WrappedGoal w : goals) if (w.m_26015_() == goal && w.m_7620_()) w.m_8041_();
        goals.removeIf(w -> w.m_26015_() == goal);
        locks.values().removeIf(w -> w.m_26015_() == goal);
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(goals)) if (filter.test(w.m_26015_())) m_25363_(w.m_26015_());
    }

    public List<WrappedGoal> m_25386_() { return goals; }

    /**
     * The game also stops and skips goals whose flags are disabled on the selector.
     */
    public void m_25373_() {
        List<WrappedGoal> snapshot = new ArrayList<>(goals);
        for (WrappedGoal w : snapshot) {
            if (w.m_7620_() && !w.m_8045_()) {
                w.m_8041_();
                locks.values().removeIf(l -> l == w);
            }
        }
        for (WrappedGoal w : snapshot) {
            if (w.m_7620_() || !goals.contains(w) || !canTake(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) {
                WrappedGoal held = locks.get(f);
                if (held != null && held != w) {
                    held.m_8041_();
                    locks.values().removeIf(l -> l == held);
                }
                locks.put(f, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : snapshot) if (w.m_7620_() && goals.contains(w)) w.m_8037_();
    }

    private boolean canTake(WrappedGoal w) {
        for (Goal.Flag f : w.m_7684_()) {
            WrappedGoal held = locks.get(f);
            if (held != null && held != w && !held.m_26002_(w)) return false;
        }
        return true;
    }
}
