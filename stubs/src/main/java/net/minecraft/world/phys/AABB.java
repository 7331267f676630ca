// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.AABB): the game is not served here; written from the mod's calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
        f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }


    public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    public AABB m_82400_(double d) { return m_82377_(d, d, d); }
    public AABB m_82406_(double d) { return m_82377_(-d, -d, -d); }
    public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    public AABB m_82363_(double x, double y, double z) {
        return new AABB(f_82288_ + Math.min(0, x), f_82289_ + Math.min(0, y), f_82290_ + Math.min(0, z),
                f_82291_ + Math.max(0, x), f_82292_ + Math.max(0, y), f_82293_ + Math.max(0, z));
    }
    public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); }
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }

    public double m_82309_() { return ((f_82291_ - f_82288_) + (f_82292_ - f_82289_) + (f_82293_ - f_82290_)) / 3; }

    /** Where the segment from a to b first enters this box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 a, Vec3 b) {
        double[] t = {0, 1};
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        if (!slab(a.f_82479_, dx, f_82288_, f_82291_, t) || !slab(a.f_82480_, dy, f_82289_, f_82292_, t)
                || !slab(a.f_82481_, dz, f_82290_, f_82293_, t)) return Optional.empty();
        // If a already lies inside the box, t[0] stays 0 and a itself is returned; the game's clip
        // returns empty then, since it only counts entry through a face.
        return Optional.of(a.m_82520_(dx * t[0], dy * t[0], dz * t[0]));
    }
    /** Clips the segment a..b against boxes offset by pos; the nearest hit with the face it entered, or null. */
    public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
        double best = Double.MAX_VALUE; Vec3 hit = null; Direction face = null;
        for (AABB box : boxes) {
            AABB w = box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            Optional<Vec3> at = w.m_82371_(a, b);
            if (at.isEmpty()) continue;
            double d = at.get().m_82557_(a);
            if (d < best) { best = d; hit = at.get(); face = w.faceAt(hit, b.m_82546_(a)); }
        }
        return hit == null ? null : new BlockHitResult(hit, face, pos, false);
    }
    private Direction faceAt(Vec3 p, Vec3 dir) {
        double e = 1.0E-7;
        if (Math.abs(p.f_82479_ - f_82288_) < e && dir.f_82479_ > 0) return Direction.WEST;
        if (Math.abs(p.f_82479_ - f_82291_) < e && dir.f_82479_ < 0) return Direction.EAST;
        if (Math.abs(p.f_82480_ - f_82289_) < e && dir.f_82480_ > 0) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - f_82292_) < e && dir.f_82480_ < 0) return Direction.UP;
        if (Math.abs(p.f_82481_ - f_82290_) < e && dir.f_82481_ > 0) return Direction.NORTH;
        if (Math.abs(p.f_82481_ - f_82293_) < e && dir.f_82481_ < 0) return Direction.SOUTH;
        // Reached when no entry face matches, as when the segment starts inside; in that case the
        // game's clip gives no hit at all.
        return Direction.UP;
    }
    static boolean slab(double o, double d, double min, double max, double[] t) {
        if (Math.abs(d) < 1.0E-9) return o >= min && o <= max;
        double t1 = (min - o) / d, t2 = (max - o) / d;
        if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
        t[0] = Math.max(t[0], t1); t[1] = Math.min(t[1], t2);
        return t[0] <= t[1];
    }

    /**
     * Compares with ==, so 0.0 equals -0.0 here, unlike the game, which compares each bound with
     * Double.compare.
     */
    @Override public boolean equals(Object o) {
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }
    @Override public int hashCode() { return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_); }
    @Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + " -> " + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
