// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.navigation.PathNavigation): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/** Plain navigation: a path is a straight line from the mob to its target; ticking steers the mob along it. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    private BlockPos target;
    private int tick;
    private int lastStuckCheck;
    private net.minecraft.world.phys.Vec3 lastStuckCheckPos = net.minecraft.world.phys.Vec3.f_82478_;

    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) { this.f_26494_ = mob; this.f_26495_ = level; }

    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }
    public boolean m_26576_() { return canFloat; }
    public void m_26517_(double speed) { this.f_26497_ = speed; }
    public BlockPos m_26567_() { return target; }
    public Path m_26570_() { return f_26496_; }

    /**
     * Ignores accuracy and obstacles and always returns a path for a non-null target, while the
     * game runs a pathfinder bounded by follow range and may return null or a partial path.
     */
    public Path m_7864_(BlockPos to, int accuracy) {
        if (to == null) return null;
        BlockPos from = f_26494_.m_20183_();
        Node start = new Node(from.m_123341_(), from.m_123342_(), from.m_123343_());
        Node end = new Node(to.m_123341_(), to.m_123342_(), to.m_123343_());
        return new Path(from.equals(to) ? List.of(end) : List.of(start, end), to, true);
    }
    public Path m_6570_(Entity e, int accuracy) { return m_7864_(e.m_20183_(), accuracy); }

    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed); }
    public boolean m_5624_(Entity e, double speed) { return m_26536_(m_6570_(e, 1), speed); }
    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) { f_26496_ = null; target = null; return false; }
        f_26496_ = path;
        target = path.m_77406_();
        f_26497_ = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = f_26494_.m_20182_();
        return true;
    }

    public boolean m_26571_() { return f_26496_ == null; }
    public boolean m_26572_() { return !m_26571_(); }
    public void m_26573_() { f_26496_ = null; target = null; }

    public void m_7638_() {
        tick++;
        if (f_26496_ == null) return;
        // The game derives the required distance from the mob's speed, while here it is fixed at
        // 1.5 blocks (2.25 squared).
        if (tick - lastStuckCheck > 100) {
            // Gives up a path it made no headway on for 100 ticks (walking into a wall).
            if (f_26494_.m_20182_().m_82557_(lastStuckCheckPos) < 2.25) { m_26573_(); return; }
            lastStuckCheck = tick;
            lastStuckCheckPos = f_26494_.m_20182_();
        }
        double tx = target.m_123341_() + 0.5, ty = target.m_123342_(), tz = target.m_123343_() + 0.5;
        double dx = tx - f_26494_.m_20185_(), dz = tz - f_26494_.m_20189_();
        double reach = Math.max(0.5, f_26494_.m_20205_() * 0.75);
        if (dx * dx + dz * dz < reach * reach && Math.abs(ty - f_26494_.m_20186_()) < 1.5) { m_26573_(); return; }
        f_26494_.m_21566_().m_6849_(tx, ty, tz, f_26497_);
    }
}
