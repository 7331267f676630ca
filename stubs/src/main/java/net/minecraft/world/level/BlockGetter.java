// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.BlockGetter): the game is not served here; written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);
    FluidState m_6425_(BlockPos pos);


    /** Walks the blocks from the context's start to its end and returns the first block or fluid shape hit. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        Direction back = Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_);
        if (from.equals(to)) return BlockHitResult.m_82426_(to, back, BlockPos.m_274446_(to));
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int ex = Mth.m_14107_(to.f_82479_), ey = Mth.m_14107_(to.f_82480_), ez = Mth.m_14107_(to.f_82481_);
        int sx = (int) Math.signum(d.f_82479_), sy = (int) Math.signum(d.f_82480_), sz = (int) Math.signum(d.f_82481_);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.f_82479_, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.f_82480_,
                tdz = sz == 0 ? Double.MAX_VALUE : sz / d.f_82481_;
        double tx = tdx * (sx > 0 ? 1 - (from.f_82479_ - x) : from.f_82479_ - x);
        double ty = tdy * (sy > 0 ? 1 - (from.f_82480_ - y) : from.f_82480_ - y);
        double tz = tdz * (sz > 0 ? 1 - (from.f_82481_ - z) : from.f_82481_ - z);
        // The walk stops after 100000 cells, a cap the game's traversal does not have.
        for (int guard = 0; guard < 100000; guard++) {
            BlockHitResult hit = clipAt(ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return BlockHitResult.m_82426_(to, back, BlockPos.m_274446_(to));
    }

    private BlockHitResult clipAt(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape bs = ctx.m_45694_(state, this, pos);
        // The block hit comes from the context's shape alone, whereas the game also traces the
        // block's interaction shape and, where that is hit nearer, takes its face.
        BlockHitResult b = bs.m_83281_() ? null : bs.m_83220_(from, to, pos);
        VoxelShape fs = ctx.m_45698_(m_6425_(pos), this, pos);
        BlockHitResult f = fs.m_83281_() ? null : fs.m_83220_(from, to, pos);
        if (b == null) return f;
        if (f == null) return b;
        return from.m_82557_(b.m_82450_()) <= from.m_82557_(f.m_82450_()) ? b : f;
    }
}
