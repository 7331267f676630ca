package com.taltanex.dread.signal.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taltanex.Taltanex;
import com.taltanex.dread.DreadSounds;
import com.taltanex.dread.client.DreadClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The figure from the tape: a client-only copy of the player, in the player's own
 * profile and holding what the player holds, placed on the ground 18 to 28 blocks away
 * within 35 degrees of where the player is looking.  It always faces the player, creeps
 * closer while out of view, and tears away when the player gets within 6 blocks.
 */
final class TapeFigure {

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static @Nullable RemotePlayer fig;
    private static int unseen;
    /** Whether the player has looked straight at the current figure and it was reported. */
    private static boolean seen;

    static boolean is(Object o) {
        // Identity check against the current figure; null never matches, even when no figure
        // exists.
        return o != null && o == fig;
    }

    /** A standing spot in the column at {@code around}, scanned from 8 blocks above
     *  {@code nearY} down to 12 below; null if the column isn't loaded or has none. */
    private static @Nullable Vec3 ground(Level level, Vec3 around, int nearY) {
        int x = Mth.m_14107_(around.f_82479_), z = Mth.m_14107_(around.f_82481_);
        if (!level.m_46805_(new BlockPos(x, nearY, z))) return null;
        // Scans top down, so the highest standing spot in the range wins, e.g. a roof 8 blocks up
        // beats the ground below it.
        for (int dy = 8; dy >= -12; dy--) {
            BlockPos feet = new BlockPos(x, nearY + dy, z);
            // The block below needs a full upward face, so the figure never stands on slabs edges,
            // fences or air.
            if (!level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) continue;
            if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) continue;   // nothing in it
            if (!level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) continue;   // head in a wall
            if (!level.m_6425_(feet).m_76178_()) continue;      // not in water
            return new Vec3(x + 0.5, feet.m_123342_(), z + 0.5);
        }
        return null;
    }

    static void spawn() {
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (mc.f_91073_ == null || p == null || p.m_5833_()) return;
        // Up to 16 tries for a loaded column with ground; if all fail, no figure appears and the
        // old one stays.
        for (int attempt = 0; attempt < 16; attempt++) {
            // Yaw spread is plus or minus 35 degrees around the view direction, so the figure
            // spawns roughly in front.
            float yaw = p.m_146908_() + (RANDOM.m_188501_() * 2 - 1) * 35.0F;
            double dist = 18 + RANDOM.m_188500_() * 10;
            // Minecraft yaw puts 0 at +Z, so x uses -sin and z uses cos; at yaw 0 and dist 20 the
            // spot is 20 blocks south.
            Vec3 at = p.m_20182_().m_82520_(-Mth.m_14031_(yaw * (float) (Math.PI / 180)) * dist, 0,
                    Mth.m_14089_(yaw * (float) (Math.PI / 180)) * dist);
            Vec3 out = ground(mc.f_91073_, at, p.m_146904_());
            if (out == null) continue;
            RemotePlayer f = new RemotePlayer(mc.f_91073_, p.m_36316_());
            // carrying what the player carries
            f.m_8061_(EquipmentSlot.MAINHAND, p.m_21205_().m_41777_());
            place(f, out);
            fig = f;
            unseen = 0;
            // A new figure can be reported again even if the previous one was seen.
            seen = false;
            face();
            return;
        }
    }

    /** Turns the figure's body and head toward the player's eyes, pitch clamped to 40 degrees. */
    private static void face() {
        Minecraft mc = Minecraft.m_91087_();
        if (fig == null || mc.f_91074_ == null) return;
        Vec3 to = mc.f_91074_.m_146892_().m_82546_(fig.m_146892_());
        // radians to degrees
        float yaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.295776F) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(to.f_82480_,
                Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)) * 57.295776F);
        fig.m_146922_(yaw);
        // Old values are set too, so the figure doesn't turn visibly between ticks.
        fig.f_19859_ = yaw;
        fig.f_20884_ = fig.f_20883_ = fig.f_20886_ = fig.f_20885_ = yaw;
        fig.m_146926_(Mth.m_14036_(pitch, -40, 40));
        fig.f_19860_ = fig.m_146909_();
    }

    /** Tears the figure away when the player comes within 6 blocks, reports the first
     *  straight look at it, and moves it 3 to 5 blocks toward the player after 60 ticks
     *  out of view while it is more than 12 blocks off. */
    static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (fig == null) return;
        // A world change leaves the figure in the old level, so it is dropped.
        if (mc.f_91074_ == null || mc.f_91073_ == null || fig.m_9236_() != mc.f_91073_) {
            clear();
            return;
        }
        // Advanced by hand because the figure is never added to the level and never ticks itself.
        fig.f_19797_++;
        face();
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 to = fig.m_146892_().m_82546_(eye);
        double dist = to.m_82553_();
        if (dist < 6) {
            clear();
            SignalClient.snap(2);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(DreadSounds.get("dread.signal.tear"), 1.0F, 0.5F));
            return;
        }
        double dot = mc.f_91074_.m_20252_(1).m_82526_(to.m_82541_());
        // 0.985 is a cone of about 10 degrees around the view; the report fires once per figure.
        if (dot > 0.985 && !seen) {
            seen = true;
            DreadClient.report("signal.figure");
        }
        // Below 0.5 the figure is over 60 degrees off the view, taken as out of sight; looking at
        // it restarts the count.
        if (dot < 0.5) {
            if (++unseen >= 60 && dist > 12) {
                unseen = 0;
                // Negative scale steps away from the eye toward the player, 3 to 5 blocks; only
                // the horizontal part is used.
                Vec3 step = to.m_82541_().m_82490_(-(3 + RANDOM.m_188500_() * 2));
                Vec3 next = fig.m_20182_().m_82520_(step.f_82479_, 0.0, step.f_82481_);
                Vec3 out = ground(mc.f_91073_, next, fig.m_146904_());
                // With no ground at the new spot the figure stays put and waits another 60 ticks.
                if (out != null) place(fig, out);
            }
        } else unseen = 0;
    }

    private static void place(RemotePlayer f, Vec3 at) {
        f.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Old and previous positions match the new one so interpolation doesn't draw it sliding.
        f.f_19854_ = f.f_19790_ = at.f_82479_;
        f.f_19855_ = f.f_19791_ = at.f_82480_;
        f.f_19856_ = f.f_19792_ = at.f_82481_;
    }

    static void render(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (fig == null || mc.f_91073_ == null) return;
        try {
            Vec3 cam = e.getCamera().m_90583_();
            PoseStack pose = e.getPoseStack();
            MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
            float pt = e.getPartialTick();
            EntityRenderDispatcher dispatcher = mc.m_91290_();
            // Light is sampled at the figure's own position, so it is lit like a real player
            // there.
            int light = dispatcher.m_114394_(fig, pt);
            dispatcher.m_114384_(fig,
                    fig.m_20185_() - cam.f_82479_, fig.m_20186_() - cam.f_82480_,
                    fig.m_20189_() - cam.f_82481_,
                    fig.m_146908_(), pt, pose, buf, light);
            // flush the figure's buffers right away
            buf.m_109911_();
        } catch (RuntimeException ex) {
            Taltanex.LOGGER.warn("Dread: tape figure failed to draw", ex);
            // A figure that failed once is dropped instead of throwing every frame.
            clear();
        }
    }

    static void clear() {
        // seen is left as is; spawn() resets it for the next figure.
        fig = null;
        unseen = 0;
    }

    private TapeFigure() {}
}
