package com.taltanex.item;

import com.taltanex.director.RestorationLog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * THE PLUMB LINE — held in the main hand or off hand, it draws a private
 * thread of particles toward the nearest stale edit. Used on a block, it
 * reverts the stale edits there and takes one point of damage.
 */
public class PlumbLineItem extends Item {
    /**
     * 48000 ticks is two days of 24000.
     */
    private static final long STALE = 48000L; // two in-game days
    private static final DustParticleOptions THREAD = new DustParticleOptions(
            new Vector3f(0.75f, 0.72f, 0.66f), 0.6f);

    public PlumbLineItem(Properties props) { super(props); }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (!(level instanceof ServerLevel sl) || !(holder instanceof ServerPlayer sp)) return;
        // Every 10 ticks, and only while held in the main hand or off hand.
        if (sp.f_19797_ % 10 != 0) return;
        if (!selected && sp.m_21206_() != stack) return;
        RestorationLog.Edit e = nearestStale(sl, sp.m_20183_());
        if (e == null) return;
        // A short stepped line from just below the eyes toward the edit.
        Vec3 eye = sp.m_146892_().m_82520_(0, -0.5, 0);
        Vec3 dir = Vec3.m_82512_(e.pos).m_82546_(eye).m_82541_();
        for (int i = 1; i <= 6; i++) {
            Vec3 p = eye.m_82549_(dir.m_82490_(i * 0.35));
            // Sent to this player only.
            sl.m_8624_(sp, THREAD, true, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /** Nearest edit in this dimension, within 32 blocks, at least STALE
     *  ticks old. */
    private static RestorationLog.Edit nearestStale(ServerLevel level, BlockPos near) {
        RestorationLog log = RestorationLog.get(level.m_7654_());
        RestorationLog.Edit best = null;
        // Squared, so only edits closer than 32 blocks qualify.
        double bestDist = 1024; // 32-block radius, squared
        long now = level.m_46467_();
        for (RestorationLog.Edit e : log.edits) {
            // Edits from other dimensions and edits younger than STALE are skipped.
            if (e.dim != level.m_46472_() || now - e.time < STALE) continue;
            double d = e.pos.m_123331_(near);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        if (!(ctx.m_43725_() instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.m_8083_();
        long now = sl.m_46467_();
        RestorationLog log = RestorationLog.get(sl.m_7654_());
        // Reverts every stale edit whose position, second position, or the block above it is the clicked block.
        int n = log.revertWhere(sl.m_7654_(), e -> e.dim == sl.m_46472_()
                && now - e.time >= STALE && (e.pos.equals(pos) || pos.equals(e.pos2) || e.pos.m_7494_().equals(pos)));
        // PASS when nothing was reverted lets the click go on to normal block use.
        if (n == 0) return InteractionResult.PASS;
        sl.m_5594_(null, pos, SoundEvents.f_11745_, SoundSource.PLAYERS, 0.8f, 1.4f);
        // One point of damage; a null player (a dispenser, say) takes none. The callback handles
        // the break event for the hand used.
        if (ctx.m_43723_() != null) ctx.m_43722_().m_41622_(1, ctx.m_43723_(),
                p -> p.m_21190_(ctx.m_43724_()));
        return InteractionResult.CONSUME;
    }
}
