package com.taltanex.item;

import com.taltanex.world.Margin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HOME THREAD — use it and a thread of red particles, visible only to the
 * user, is drawn from the player toward the way home, up to 96 blocks long.
 * With no way home it only makes a sound and goes on a short cooldown.
 */
public class HomeThreadItem extends Item {
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.72f, 0.06f, 0.08f), 0.9f);

    public HomeThreadItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sp) {
            BlockPos home = Margin.wayHomeFor(sp);
            // No way home: a low-pitched sound and a 40-tick cooldown instead of the 60-tick one.
            if (home == null) {
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12641_,
                        SoundSource.PLAYERS, 0.6F, 0.5F);
                sp.m_36335_().m_41524_(this, 40);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Drawn by the server as a particle line from the player toward home.
            Vec3 from = sp.m_20182_().m_82520_(0, 0.6, 0);
            Vec3 to = Vec3.m_82512_(home);
            double len = from.m_82554_(to);
            Vec3 dir = to.m_82546_(from).m_82541_();
            // Starts 1 block out so it does not block the view, with a particle every 0.6 blocks
            // up to 96 blocks. A 30-block distance gives 49 particles.
            for (double d = 1.0; d < Math.min(len, 96.0); d += 0.6) {
                // Sent only to sp, with force on, so the line can be seen from far away.
                sp.m_284548_().m_8624_(sp, RED, true,
                        from.f_82479_ + dir.f_82479_ * d, from.f_82480_ + dir.f_82480_ * d,
                        from.f_82481_ + dir.f_82481_ * d, 1, 0, 0, 0, 0);
            }
            sp.m_36335_().m_41524_(this, 60);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
